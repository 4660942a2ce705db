/*
 * Stand-in of the Daltalia platform: the SQL dialect of each database type.
 */
package org.daltalia.core.datasource.dbtype;

/**
 * SQL that differs between database types.
 */
public class SQLDatabaseTypeExtensionPoint
{
    /** Avalon role */
    public static final String ROLE = SQLDatabaseTypeExtensionPoint.class.getName();

    /**
     * @param type a database type
     * @param tableName a table name
     * @return the name quoted for that database
     */
    public String languageEscapeTableName(String type, String tableName)
    {
        return "mysql".equals(type) || "mariadb".equals(type) ? "`" + tableName.replace("`", "``") + "`" : "\"" + tableName.replace("\"", "\"\"") + "\"";
    }

    /**
     * @param type a database type
     * @param query a query
     * @param limit how many rows at most
     * @param offset how many rows to skip
     * @return the query limited for that database
     */
    public String languageLimitQuery(String type, String query, String limit, String offset)
    {
        int rows = Integer.parseInt(limit);
        int skip = Integer.parseInt(offset);
        if ("oracle".equals(type) || "derby".equals(type))
        {
            return query + " OFFSET " + skip + " ROWS FETCH NEXT " + rows + " ROWS ONLY";
        }
        return query + " LIMIT " + rows + " OFFSET " + skip;
    }
}
