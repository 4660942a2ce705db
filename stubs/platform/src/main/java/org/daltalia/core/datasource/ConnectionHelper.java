/*
 * Stand-in of the Daltalia platform: JDBC connections to the SQL data sources.
 */
package org.daltalia.core.datasource;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.daltalia.runtime.start.Host;

/**
 * Connections to the SQL data sources.
 */
public final class ConnectionHelper
{
    private ConnectionHelper()
    {
        // static
    }

    /**
     * @param dataSourceId an SQL data source id
     * @return a new connection
     * @throws SQLException if the connection fails
     */
    public static Connection getConnection(String dataSourceId) throws SQLException
    {
        SQLDataSourceManager manager = (SQLDataSourceManager) Host.getCurrent().getLoader().lookupQuietly(SQLDataSourceManager.ROLE);
        AbstractDataSourceManager.DataSourceDefinition definition = manager.getDataSourceDefinition(dataSourceId);
        if (definition == null)
        {
            throw new SQLException("Unknown SQL data source " + dataSourceId);
        }
        return DriverManager.getConnection(definition.getParameters().get("url"), definition.getParameters().get("user"), definition.getParameters().getOrDefault("password", ""));
    }

    /**
     * @param connection a connection
     * @return the type of its database (h2, hsql, derby, postgresql, mysql, oracle), or null if unknown
     */
    public static String getDatabaseType(Connection connection)
    {
        try
        {
            String product = connection.getMetaData().getDatabaseProductName().toLowerCase();
            for (String type : new String[] {"h2", "hsql", "derby", "postgresql", "mysql", "mariadb", "oracle"})
            {
                if (product.contains(type))
                {
                    return type;
                }
            }
            return null;
        }
        catch (SQLException e)
        {
            return null;
        }
    }

    /**
     * @param resultSet closed quietly, may be null
     */
    public static void cleanup(ResultSet resultSet)
    {
        _close(resultSet);
    }

    /**
     * @param statement closed quietly, may be null
     */
    public static void cleanup(Statement statement)
    {
        _close(statement);
    }

    /**
     * @param connection closed quietly, may be null
     */
    public static void cleanup(Connection connection)
    {
        _close(connection);
    }

    private static void _close(AutoCloseable closeable)
    {
        try
        {
            if (closeable != null)
            {
                closeable.close();
            }
        }
        catch (Exception e)
        {
            // closed quietly
        }
    }
}
