package org.daltalia.plugins.datainclusion.data.sql;

/**
 * Constants for SQL datasource.
 */
public final class SqlConstants
{

    /** SQL datasource's type */
    public static final String SQL_TYPE = "SQL";

    /**
     * Never instantiated; the class only holds constant values.
     */
    private SqlConstants()
    {
    }

}
