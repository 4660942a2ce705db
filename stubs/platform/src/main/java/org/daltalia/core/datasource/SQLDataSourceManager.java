/*
 * Stand-in of the Daltalia platform: the SQL data sources (settings sql.ID.*; ids begin with SQL-).
 */
package org.daltalia.core.datasource;

/**
 * The SQL data sources: name, description, url, user, password.
 */
public class SQLDataSourceManager extends AbstractDataSourceManager
{
    /** Avalon role */
    public static final String ROLE = SQLDataSourceManager.class.getName();

    @Override
    protected String getSettingsPrefix()
    {
        return "sql";
    }
}
