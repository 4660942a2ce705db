package org.daltalia.plugins.datainclusion.data.sql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.daltalia.plugins.datainclusion.data.AbstractDataSource;
import org.daltalia.plugins.datainclusion.data.DataInclusionException;

/**
 * SQL source of data.
 */
public class SqlDataSource extends AbstractDataSource
{

    /** Driver class name */
    protected String _driver;

    /** Database URL */
    protected String _url;

    /** Database user name */
    protected String _user;

    /** Database password */
    protected String _password;

    /** SQL queries */
    protected Map<String, SqlQuery> _queries = new HashMap<>();
    
    @Override
    public String getType()
    {
        return SqlConstants.SQL_TYPE;
    }

    /**
     * @return the driver
     */
    public String getDriver()
    {
        return _driver;
    }

    /**
     * @param driver the driver to set
     */
    public void setDriver(String driver)
    {
        this._driver = driver;
    }

    /**
     * @return the url
     */
    public String getUrl()
    {
        return _url;
    }

    /**
     * @param url the url to set
     */
    public void setUrl(String url)
    {
        this._url = url;
    }

    /**
     * @return the user
     */
    public String getUser()
    {
        return _user;
    }

    /**
     * @param user the user to set
     */
    public void setUser(String user)
    {
        this._user = user;
    }

    /**
     * @return the password
     */
    public String getPassword()
    {
        return _password;
    }

    /**
     * @param password the password to set
     */
    public void setPassword(String password)
    {
        this._password = password;
    }

    /**
     * Unset fields appear as keys with null values; with exceptPassword true the password key is
     * left out entirely.
     */
    @Override
    public Map<String, String> getAdditionalValues(boolean exceptPassword)
    {
        Map<String, String> additionalConf = new HashMap<>();

        additionalConf.put("driver", _driver);
        additionalConf.put("url", _url);
        additionalConf.put("user", _user);
        if (!exceptPassword)
        {
            additionalConf.put("password", _password);
        }

        return additionalConf;
    }

    /**
     * Returns the field's own map, so changes made through it alter this source's queries.
     */
    @Override
    public Map<String, SqlQuery> getQueries()
    {
        return _queries;
    }
    
    /**
     * Connects to the SQL source
     * @return the connection
     * @throws SQLException if an error occurs while creating connection to the SQL source
     * @throws DataInclusionException if an error occurs while loading the configured JDBC driver
     */
    public Connection connect() throws SQLException, DataInclusionException
    {
        // Each call opens a new connection; the caller owns it and must close it.
        try
        {
            // Loading the class lets drivers that register themselves in a static initializer
            // become known to DriverManager.
            Class.forName(_driver);
            return DriverManager.getConnection(_url, _user, _password);
        }
        catch (ClassNotFoundException ex)
        {
            // Only a missing driver class is wrapped; a SQLException from getConnection reaches
            // the caller unchanged.
            throw new DataInclusionException("Unable to create an instance of the specified JDBC driver : " + _driver, ex);
        }
    }
}
