package org.daltalia.plugins.userdirectory.population;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;

import org.daltalia.plugins.userdirectory.synchronize.SyncReport;
import org.daltalia.runtime.config.Config;
import org.daltalia.runtime.plugins.core.util.ldap.ScopeEnumerator;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.avalon.framework.logger.Logger;
import org.apache.commons.collections.EnumerationUtils;

/**
 * LDAP population generator
 */
public class LDAPPopulation extends AbstractPopulation
{    
    private static int _DEFAULT_PAGE_SIZE = 1000;
    /**
     * This is the maximum number of successive reconnects without progress before the import is
     * stopped.
     */
    private static int _NB_MAX_CONNECT_ATTEMPTS = 3;
    
    // Configuration parameters
    
    /** LDAP server URL */
    protected String _ldapUrl;
    
    /** Base DN of the user down tree */
    protected String _ldapBaseDN;
    
    /** LDAP dereference mode */
    protected String _ldapAliasDerefMode;
    
    /** DN of the account to connect to the LDAP */
    protected String _ldapAdminRelativeDN;
    
    /** Password of the account to connect to the LDAP */
    protected String _ldapAdminPassword;
    
    /** LDAP authentication method */
    protected String _ldapAuthenticationMethod;
    
    /** Is ldap using SSL */
    protected boolean _ldapUseSSL;
    
    /** Is ldap following referrals automatically */
    protected boolean _ldapFollowReferrals;
    
    /** Relative user base DN where the search will be performed */
    protected String _usersRelativeDN;
    
    /** LDAP request to identify users */
    protected String _usersBaseFilter;
    
    /** Search scope */
    protected String _scopeParam;
    
    /** Page size of the result */
    protected int _pageSize;
    
    /** Number of tries to reconnect LDAP server */
    protected int _nbConnectAttempts = 0;
    
    /** The number of handled contents since last failure */
    protected int _nbHandledContentsSinceLastFailure = 0;
    
    private boolean _pagingSupported;
    
    private boolean _pagingSupportedInitialized;

    @Override
    public void configure(Configuration configuration) throws ConfigurationException
    {
        super.configure(configuration);
        
        // Each configured parameter holds the id of a runtime Config entry, and the actual value
        // is read from Config.
        _ldapUrl = Config.getInstance().getValueAsString(_getConfigParameter(configuration, "ldapBaseUrl"));
        _ldapUseSSL = Config.getInstance().getValueAsBoolean(_getConfigParameter(configuration, "ldapUseSSL"));
        _ldapBaseDN = Config.getInstance().getValueAsString(_getConfigParameter(configuration, "ldapBaseDN"));
        _ldapFollowReferrals = Config.getInstance().getValueAsBoolean(_getConfigParameter(configuration, "ldapFollowReferrals"));
        _ldapAuthenticationMethod = Config.getInstance().getValueAsString(_getConfigParameter(configuration, "ldapAuthMethod"));
        // Admin DN and password are read only when authentication is not "none". They stay null
        // otherwise, and _getContextEnv checks the same condition.
        if (!_ldapAuthenticationMethod.equals("none"))
        {
            _ldapAdminRelativeDN = Config.getInstance().getValueAsString(_getConfigParameter(configuration, "ldapAdminDN"));    
            _ldapAdminPassword = Config.getInstance().getValueAsString(_getConfigParameter(configuration, "ldapAdminPasswd"));
        }
        _ldapAliasDerefMode = Config.getInstance().getValueAsString(_getConfigParameter(configuration, "ldapAliasDereferencing"));
        _usersRelativeDN = Config.getInstance().getValueAsString(_getConfigParameter(configuration, "ldapRelativeDN")); 
        _usersBaseFilter = Config.getInstance().getValueAsString(_getConfigParameter(configuration, "ldapBaseFilter"));
        _scopeParam = Config.getInstance().getValueAsString(_getConfigParameter(configuration, "ldapScope"));
        // Page size comes straight from the configuration, not from Config, and defaults to 1000
        // when absent.
        _pageSize = configuration.getChild("pageSize").getValueAsInteger(_DEFAULT_PAGE_SIZE);
    }
    
    /**
     * Get a parameter in the configuration
     * @param configuration The configuration
     * @param param The parameter id
     * @return The parameter value
     * @throws ConfigurationException If parameter is missing
     */
    protected String _getConfigParameter(Configuration configuration, String param) throws ConfigurationException
    {
        String value = configuration.getChild("parameters").getChild(param).getValue();
        if (value == null)
        {
            throw new ConfigurationException("An error occurred : missing parameter " + param);
        }
        return value;
    }
    
    /**
     * Return the context environment for user request.
     * @return a Hashtable object with the parameters to set in a new Context
     */
    protected Hashtable<String, String> _getContextEnv()
    {
        Hashtable<String, String> env = new Hashtable<String, String>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        // The base DN is part of the provider URL, so _usersRelativeDN is searched relative to it.
        env.put(Context.PROVIDER_URL, _ldapUrl + "/" + _ldapBaseDN);
        
        env.put(Context.SECURITY_AUTHENTICATION, _ldapAuthenticationMethod);
        if (!_ldapAuthenticationMethod.equals("none"))
        {
            env.put(Context.SECURITY_PRINCIPAL, _ldapAdminRelativeDN);
            env.put(Context.SECURITY_CREDENTIALS, _ldapAdminPassword);
        }
        
        if (_ldapUseSSL)
        {
            env.put (Context.SECURITY_PROTOCOL, "ssl");
        }
        
        if (_ldapFollowReferrals)
        {
            env.put(Context.REFERRAL, "follow");
        }
        else
        {
            env.put(Context.REFERRAL, "ignore");
        }
        
        env.put("java.naming.ldap.derefAliases", _ldapAliasDerefMode);
        
        // Contexts are drawn from the JNDI LDAP connection pool, so each close in _cleanup returns
        // the connection to the pool.
        env.put("com.sun.jndi.ldap.connect.pool", "true");
        
        return env;
    }
    
    /**
     * Return the context environment for root request.
     * @return a Hashtable object with the parameters to set in a new Root Context
     */
    protected Hashtable<String, String> _getRootContextEnv()
    {
        Hashtable<String, String> env = _getContextEnv();
        // The base DN is dropped so the empty name in _testPagingSupported addresses the server
        // root entry.
        env.put(Context.PROVIDER_URL, _ldapUrl);
        return env;
    }
    
    /**
     * Return true if the LDAP server support the paged results control.
     * Execute it only once.
     * @param logger The logger
     * @param syncReport Log report
     * @return true if paged results control is supported. 
     */
    protected boolean isPagingSupported(Logger logger, SyncReport syncReport)
    {
        if (!_pagingSupportedInitialized)
        {
            // On first access, test if the LDAP server supports the paged results
            // control
            _pagingSupported = _testPagingSupported(logger, syncReport);
        }
        return _pagingSupported;
    }
    
    /**
     * Cleanup LDAP enumerator closing a search result and its associated Ldap
     * Context.
     * @param context the Ldap context
     * @param result the enumeration of search result
     * @param logger the logger
     * @param syncReport the log report
     */
    protected void _cleanup(Context context, NamingEnumeration result, Logger logger, SyncReport syncReport)
    {
        // Each close is attempted separately, so a failure on the result still lets the context
        // close. Close errors are counted and logged, not thrown.
        if (result != null)
        {
            try
            {
                result.close();
            }
            catch (NamingException e)
            {
                syncReport.incrementNbError();
                logger.error("Error while closing ldap result", e);
            }    
        }
        
        if (context != null)
        {
            try
            {
                context.close();
            }
            catch (NamingException e)
            {
                syncReport.incrementNbError();
                logger.error("Error while closing ldap result", e);
            }
        }
    }
    
    /**
     * Construct the search constraint object
     * @param logger The LDAP's logger
     * @param syncReport
     * @return a SearchControls object with all parameters of the request
     */
    protected SearchControls _getSearchConstraint(Logger logger, SyncReport syncReport)
    {
        SearchControls constraints = new SearchControls();
        
        Map<String, Map<String, Object>> mapping = getPopulationMapping().getMapping();
        List<String> attributes = new ArrayList<String>();
        for (Map<String, Object> attribute : mapping.values())
        {
            attributes.add((String) attribute.get(PopulationMapping.MAPPING_ATTRIBUTE));
        }
        // Only mapped attributes are requested, and the key attribute is among them, since the id
        // must be a mapping key.
        String[] attrs = attributes.toArray(new String[attributes.size()]);
        
        constraints.setReturningAttributes(attrs);
        constraints.setSearchScope(_getSearchScope(_scopeParam, logger, syncReport));
        
        return constraints;
    }
    
    /**
     * Parse the scope value. If the scope value is invalid, -1 is returned. 
     * @param scopeParam The scope parameter
     * @param logger The logger
     * @param syncReport The log report
     * @return The SearchControls integer value : -1 is valid ! -1 is the default
     *         value.
     */
    protected int _getSearchScope(String scopeParam, Logger logger, SyncReport syncReport)
    {
        try
        {
            return ScopeEnumerator.parseScope(scopeParam);
        }
        catch (IllegalArgumentException e)
        {
            syncReport.incrementNbError();
            logger.error("An error occurred with scope parameter : " + scopeParam, e);
            // An unparseable scope is counted as an error and -1 is passed to the search
            // constraints.
            return -1;
        }
    }
    
    /**
     * Get all user attributes valued from a LDAP entry
     * @param entry a LDAP entry
     * @return a HashMap correlating each metadata name and its values
     */
    @SuppressWarnings("unchecked")
    protected Map<String, List<Object>> getAttributes(SearchResult entry) throws NamingException
    {
        Map<String, List<Object>> result = new HashMap<>();
        
        Attributes attrs = entry.getAttributes();
        
        for (Map.Entry<String, Map<String, Object>> mappingEntry : getPopulationMapping().getMapping().entrySet())
        {
            String metadataRef = mappingEntry.getKey();
            Map<String, Object> ldapMap = mappingEntry.getValue();
            
            Attribute ldapAttr = attrs.get((String) ldapMap.get(PopulationMapping.MAPPING_ATTRIBUTE));
            
            if (ldapAttr == null)
            {
                // Every mapped metadata gets an entry, with an empty list when the entry lacks the
                // attribute.
                result.put(metadataRef, Collections.EMPTY_LIST);
                continue;
            }
            
            result.put(metadataRef, EnumerationUtils.toList(ldapAttr.getAll()));
        }

        return result;
    }
    
    /**
     * Returns the first value of the attribute mapped to the population id, or null when the entry
     * lacks it; that case is counted as an error. The mapping must contain the id, or the lookup
     * fails with a NullPointerException.
     */
    protected Object getKeyAttributeValue(SearchResult entry, Logger logger, SyncReport report) throws NamingException
    {
        PopulationMapping populationMapping = getPopulationMapping();
        String key = populationMapping.getId();
        String attributeKey = (String) populationMapping.getMapping().get(key).get(PopulationMapping.MAPPING_ATTRIBUTE);
        
        Attributes attrs = entry.getAttributes();

        Attribute ldapAttr = attrs.get(attributeKey);
        
        if (ldapAttr == null)
        {
            report.incrementNbError();
            logger.error("LDAP attribut not found '" + attributeKey + "'.");
        }
        
        return ldapAttr != null ? ldapAttr.get() : null;
    }
    
    @Override
    protected void internalPopulate(Logger logger, SyncReport syncReport)
    {
        LdapContext ldapContext = null;
        NamingEnumeration<SearchResult> results = null;
        boolean hasCommunicationException = false;
        
        byte[] cookie = null;
        
        try
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("Connect to the LDAP server");
            }
            
            // Paging support is tested once per successful run and cached in _pagingSupported
            // until reset after the run.
            if (!_pagingSupportedInitialized)
            {
                // On first access, test if the LDAP server supports the paged results
                // control
                _pagingSupported = _testPagingSupported(logger, syncReport);
                _pagingSupportedInitialized = true;
                if (logger.isDebugEnabled())
                {
                    logger.debug("Test of support of LDAP paging feature returned " + _pagingSupported);
                }
            }
            
            // Creates the initial context
            ldapContext = new InitialLdapContext(_getContextEnv(), null);
            
            // Process in pages of _pageSize
            _setPagedResultsControlIfSupported(ldapContext, cookie, logger, syncReport);
            
            do
            {
                // The search is reissued for each page. The paged control currently set on the
                // context selects which page comes back.
                results = ldapContext.search(_usersRelativeDN, _usersBaseFilter, _getSearchConstraint(logger, syncReport));
                
                while (results != null && results.hasMore())
                {
                    SearchResult searchResult = results.next();
                    
                    // Get the key value
                    String valueKey = (String) getKeyAttributeValue(searchResult, logger, syncReport);
                    
                    // A null key is skipped, and the error was already counted. A key already in
                    // the report is skipped too, so duplicates and entries replayed after a
                    // reconnect are imported at most once.
                    if (valueKey != null && !syncReport.isHandled(valueKey))
                    {
                        // Tell the synchronizer it is processed, even if it failed
                        syncReport.handleContent(valueKey);
                        
                        // Get the user type
                        String contentType = getContentTypes().get(0);
                        
                        try
                        {
                            // Get all attributes to save
                            Map<String, List<Object>> attributes = getAttributes(searchResult);
                            
                            // Import content
                            importContent(valueKey, contentType, "user-directory", 11, attributes, logger, syncReport);
                        }
                        catch (Exception e)
                        {
                            syncReport.incrementNbError();
                            logger.error("Failed to import the content '" + valueKey + "'", e);
                        }
                    }
                }
                
                // Examine the paged results control response
                cookie = _updatePagedResultsControlIfSupported(ldapContext, logger, syncReport);
                // Re-activate paged results
                
            } while ((cookie != null));
        }
        catch (CommunicationException e)
        {
            hasCommunicationException = true;
            
            // The attempt counter resets only when this run handled more contents than the
            // previous failed run. Only failures in a row that make no progress count toward the
            // limit of _NB_MAX_CONNECT_ATTEMPTS.
            if (_nbHandledContentsSinceLastFailure < syncReport.getHandleContents().size())
            {
                _nbConnectAttempts = 0;
                _nbHandledContentsSinceLastFailure = syncReport.getHandleContents().size();
            }
        }
        catch (NamingException e)
        {
            // Any other naming error stops the population without retry and flags it as failed.
            syncReport.setPopulationError(true);
            syncReport.incrementNbError();
            logger.error("An error occurred while setting the LDAP request controls.", e);
        }
        finally
        {
            // Close resources
            _cleanup(ldapContext, results, logger, syncReport);
        }
        
        if (hasCommunicationException)
        {
            if (_nbConnectAttempts < _NB_MAX_CONNECT_ATTEMPTS)
            {
                _nbConnectAttempts++;
                
                logger.warn("The connection to LDAP was lost, try to restart import in 1s (attempt n° " + _nbConnectAttempts + ") ...");
                
                try
                {
                    Thread.sleep(1000L);
                    // Each retry opens a new context and restarts the search from the first page.
                    // Keys handled before the failure are skipped by the isHandled check, so only
                    // the remaining entries get imported.
                    internalPopulate(logger, syncReport);
                }
                catch (InterruptedException ie)
                {
                    // When interrupted during the wait, the retry is abandoned.
                    logger.error("An error occurred during waiting 1s.", ie);
                }
            }
            else
            {
                // After _NB_MAX_CONNECT_ATTEMPTS retries without progress, the population is
                // flagged as failed.
                syncReport.setPopulationError(true);
                syncReport.incrementNbError();
                logger.error("Max " +
                              "number of successive" +
                              " attempts to connect to LDAP server was reached : the import" +
                              " was stopped.");
            }
        }
        else
        {
            // The run ended without a communication failure. State is reset so the next populate()
            // tests paging support again and starts with a fresh retry budget.
            _pagingSupported = false;
            _pagingSupportedInitialized = false;
            _nbConnectAttempts = 0;
            _nbHandledContentsSinceLastFailure = 0;
        }
    }
    
    /**
     * Set the page control if it is supported by the server.
     * @param ldapContext the LDAP Context (used to pass the control)
     * @param cookie a byte[] instance previously obtained from a paged result
     *            control
     * @param logger the logger
     * @param syncReport Log report
     * @throws NamingException if the setRequestControls encounter an error
     */
    protected void _setPagedResultsControlIfSupported(LdapContext ldapContext, byte[] cookie, Logger logger, SyncReport syncReport) throws NamingException
    {
        if (isPagingSupported(logger, syncReport))
        {
            try
            {
                ldapContext.setRequestControls(new Control[] {new PagedResultsControl(_pageSize, cookie, false)});
            }
            catch (IOException ioe)
            {
                syncReport.setPopulationError(true);
                syncReport.incrementNbError();
                logger.error("An error occurred while constructing the LDAP paged results control", ioe);
            }
        }
    }
    
    /**
     * If the paging is supported, examine the paged results control response. If
     * paging is not supported or there is no pagedResultsResponseControl, just
     * ignore it.
     * @param ldapContext the LDAP Context (used to get the response controls)
     * @param logger the logger
     * @param syncReport Log report
     * @return a byte[] instance to be used in the constructor of a subsequent
     *         PagedResultsControl.
     * @throws NamingException if the setRequestContol encounter an error
     */
    protected byte[] _updatePagedResultsControlIfSupported(LdapContext ldapContext, Logger logger, SyncReport syncReport) throws NamingException
    {
        byte[] cookie = null;
        
        Control[] controls = ldapContext.getResponseControls();
        if (controls != null)
        {
            for (int i = 0; i < controls.length; i++)
            {
                if (controls[i] instanceof PagedResultsResponseControl)
                {
                    PagedResultsResponseControl prrc = (PagedResultsResponseControl)controls[i];
                    cookie = prrc.getCookie();
                }
            }
        }
        
        // The next request control is installed with the new cookie before the next search. A null
        // cookie means the server has no more entries, or paging is off, and the loop stops.
        _setPagedResultsControlIfSupported(ldapContext, cookie, logger, syncReport);
        
        return cookie;
    }    
    
    /**
     * Test the LDAP server for the capability to support the paged results
     * control.
     * @param logger the logger
     * @param syncReport Log report
     * @return true if the LDAP server support the paged results control
     */
    protected boolean _testPagingSupported(Logger logger, SyncReport syncReport)
    {
        boolean supported = false;
        
        LdapContext context = null;
        NamingEnumeration<SearchResult> results = null;
        
        try 
        {
            context = new InitialLdapContext(_getRootContextEnv(), null);
            
            SearchControls controls = new SearchControls();
            controls.setReturningAttributes(new String[] {"supportedControl"});
            controls.setSearchScope(SearchControls.OBJECT_SCOPE);
            
            // An empty name with object scope reads the server root entry. Its supportedControl
            // values list the control OIDs the server accepts.
            results = context.search("", "(objectClass=*)", controls);
            // Scanning stops at the first value equal to the paged results OID.
            while (results.hasMore() && !supported) 
            {
                SearchResult entry = results.next();
                NamingEnumeration<?> attrs = entry.getAttributes().getAll();
                while (attrs.hasMore() && !supported) 
                {
                    Attribute attr = (Attribute) attrs.next();
                    NamingEnumeration<?> vals = attr.getAll();
                    while (vals.hasMore() && !supported) 
                    {
                        String value = (String)vals.next();
                        if (PagedResultsControl.OID.equals(value)) 
                        {
                            supported = true;
                        }
                    }
                }
            }
        } 
        catch (NamingException e) 
        {
            // Any error counts as no paging support, so searches then run as a single unpaged
            // request.
            logger.warn("Error while testing the LDAP server for paging feature, assuming false.", e);
            // if an error occurs, assume paging is not supported
        } 
        finally
        {
            _cleanup(context, results, logger, syncReport);
        }
        
        return supported;
    }
    
    @Override
    protected Boolean valueToBoolean(Object untypedValue)
    {
        String strValue = String.valueOf(untypedValue);
        // The test ignores case. null becomes "null" through String.valueOf and yields false.
        return strValue != null && "true".equals(strValue.toLowerCase());
    }

    @Override
    protected Date valueToDate(Object untypedValue)
    {
        String strValue = String.valueOf(untypedValue);
        // Fourteen digits are read as GMT. Trailing characters such as a final 'Z' are ignored
        // because parse does not need to consume the whole text. Unparseable input yields null.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        try
        {
            return sdf.parse(strValue);
        }
        catch (ParseException e)
        {
            return null;
        }
    }

    @Override
    protected Double valueToDouble(Object untypedValue)
    {
        // These casts throw ClassCastException when the value is not of that type.
        return (Double) untypedValue;
    }

    @Override
    protected Long valueToLong(Object untypedValue)
    {
        return (Long) untypedValue;
    }

    @Override
    protected String valueToString(Object untypedValue)
    {
        return (String) untypedValue;
    }
    
}
