package org.daltalia.plugins.datainclusion.data.ldap;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import org.daltalia.plugins.datainclusion.data.AbstractDataSource;
import org.daltalia.plugins.datainclusion.data.DataInclusionException;

/**
 * LDAP source of data.
 */
public class LdapDataSource extends AbstractDataSource
{

    /** the base URL of LDAP server. */
    protected String _baseUrl;

    /** LDAP complete base filter */
    protected String _filter;

    /** LDAP search scope */
    protected String _scope;

    /** Distinguished Name of Admin connector to ldap server */
    protected String _adminDn;

    /** Password of Admin connector to ldap server */
    protected String _adminPassword;

    /** Authentication method to use to connect to LDAP server */
    protected String _authMethod;

    /** Flag that indicates if connections to LDAP server use SSL */
    protected boolean _useSsl;

    /** LDAP queries */
    protected Map<String, LdapQuery> _queries = new HashMap<>();

    @Override
    public String getType()
    {
        return LdapConstants.LDAP_TYPE;
    }

    /**
     * @return the baseUrl
     */
    public String getBaseUrl()
    {
        return _baseUrl;
    }

    /**
     * @param baseUrl the baseUrl to set
     */
    public void setBaseUrl(String baseUrl)
    {
        this._baseUrl = baseUrl;
    }

    /**
     * @return the filter
     */
    public String getFilter()
    {
        return _filter;
    }

    /**
     * @param filter the filter to set
     */
    public void setFilter(String filter)
    {
        this._filter = filter;
    }

    /**
     * @return the scope
     */
    public String getScope()
    {
        return _scope;
    }

    /**
     * @param scope the scope to set
     */
    public void setScope(String scope)
    {
        this._scope = scope;
    }

    /**
     * @return the adminDn
     */
    public String getAdminDn()
    {
        return _adminDn;
    }

    /**
     * @param adminDn the adminDn to set
     */
    public void setAdminDn(String adminDn)
    {
        this._adminDn = adminDn;
    }

    /**
     * @return the adminPassword
     */
    public String getAdminPassword()
    {
        return _adminPassword;
    }

    /**
     * @param adminPassword the adminPassword to set
     */
    public void setAdminPassword(String adminPassword)
    {
        this._adminPassword = adminPassword;
    }

    /**
     * @return the authMethod
     */
    public String getAuthMethod()
    {
        return this._authMethod;
    }

    /**
     * @param authMethod the authMethod to set
     */
    public void setAuthMethod(String authMethod)
    {
        this._authMethod = authMethod;
    }

    /**
     * @return the useSsl
     */
    public boolean useSsl()
    {
        return this._useSsl;
    }

    /**
     * @param useSsl the useSsl to set
     */
    public void setUseSsl(boolean useSsl)
    {
        this._useSsl = useSsl;
    }

    /**
     * Builds the source-specific settings as strings; unset fields appear as keys with null
     * values.
     */
    @Override
    public Map<String, String> getAdditionalValues(boolean exceptPassword)
    {
        Map<String, String> additionalConf = new HashMap<>();

        additionalConf.put("baseUrl", _baseUrl);
        additionalConf.put("filter", _filter);
        additionalConf.put("scope", _scope);
        additionalConf.put("adminDn", _adminDn);
        // With exceptPassword true the adminPassword key is left out entirely, not mapped to null.
        if (!exceptPassword)
        {
            additionalConf.put("adminPassword", _adminPassword);
        }
        additionalConf.put("authMethod", _authMethod);
        // The flag is stored as the text "true" or "false".
        additionalConf.put("useSsl", String.valueOf(_useSsl));

        return additionalConf;
    }

    /**
     * Returns the field's own map, so changes made through it alter this source's queries.
     */
    @Override
    public Map<String, LdapQuery> getQueries()
    {
        return _queries;
    }

    /**
     * Connects to the LDAP source
     * @return the connection
     * @throws NamingException if an error occurs when creating connection to the LDAP source
     * @throws DataInclusionException if an error occurs when creating connection to the LDAP server
     */
    public DirContext connect() throws NamingException, DataInclusionException
    {
        // Each call builds a new context from a fresh environment; the caller owns it and should
        // close it.
        return new InitialDirContext(_getContextEnv());
    }

    /**
     * Returns the JNDI environment to use to create connection to LDAP source
     * @return the JNDI environment
     */
    protected Hashtable<String, String> _getContextEnv()
    {
        // InitialDirContext takes its environment as a Hashtable, hence this type.
        Hashtable<String, String> env = new Hashtable<>();

        // Selects the JDK's built-in LDAP service provider.
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, _baseUrl);
        env.put(Context.SECURITY_AUTHENTICATION, _authMethod);
        // _authMethod must be set before connecting, or this comparison throws
        // NullPointerException. For "none" the bind is anonymous, so no principal or credentials
        // are sent.
        if (!_authMethod.equals("none"))
        {
            env.put(Context.SECURITY_PRINCIPAL, _adminDn);
            env.put(Context.SECURITY_CREDENTIALS, _adminPassword);
        }
        // Use connection pool (if the JVM type supports it)
        env.put("com.sun.jndi.ldap.connect.pool", "true");
        // activates "SSL" if selected 
        if (_useSsl)
        {
            // Asks the LDAP provider to use SSL for the connection; when _useSsl is false this key
            // is left unset.
            env.put(Context.SECURITY_PROTOCOL, "ssl");
        }

        return env;
    }
}
