/*
 * Browses an LDAP data source as a tree and reads single entries through JNDI. Each public call
 * looks up the data source definition from the LDAP data source manager. It opens a fresh
 * directory context from the definition's url and optional user and password, and makes the
 * caller's DN absolute by appending the base DN. It then runs its search or attribute read and
 * closes the context in a finally block. The manager must be injected by service before either
 * public method is used, and no connection is kept between calls.
 */
package org.daltalia.plugins.datasourcesexplorer;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.apache.avalon.framework.component.Component;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;
import org.apache.cocoon.ProcessingException;
import org.apache.commons.lang3.StringUtils;
import org.daltalia.core.datasource.AbstractDataSourceManager;
import org.daltalia.core.datasource.LDAPDataSourceManager;

/**
 * Reads the entries of the LDAP data sources. A DN here is relative to the base DN of the data source:
 * the empty DN is the base itself.
 */
public class LDAPConnector implements Component, Serviceable
{
    /** Avalon role */
    public static final String ROLE = LDAPConnector.class.getName();

    /**
     * A child entry.
     */
    public static class DN
    {
        /**
         * The RDN as the search returned it, relative to the listed parent; it also serves as the
         * label.
         */
        private final String _dn;
        /**
         * Fixed at construction from a one-result search under the entry.
         */
        private final boolean _hasChild;

        DN(String dn, boolean hasChild)
        {
            _dn = dn;
            _hasChild = hasChild;
        }

        /**
         * @return the entry's RDN, relative to its parent
         */
        public String getDN()
        {
            return _dn;
        }

        /**
         * @return the text to show: the RDN
         */
        public String getLabel()
        {
            return _dn;
        }

        /**
         * @return true if the entry has children
         */
        public boolean hasChild()
        {
            return _hasChild;
        }
    }

    /**
     * Set by service and null until then, so each definition lookup depends on the component
     * having been serviced first.
     */
    private LDAPDataSourceManager _ldapDataSourceManager;

    public void service(ServiceManager manager) throws ServiceException
    {
        _ldapDataSourceManager = (LDAPDataSourceManager) manager.lookup(LDAPDataSourceManager.ROLE);
    }

    /**
     * @param datasourceId an LDAP data source id
     * @param dn an entry, relative to the base DN
     * @return its children, sorted by RDN
     * @throws ProcessingException if the directory cannot be read
     */
    public List<DN> getChildren(String datasourceId, String dn) throws ProcessingException
    {
        // The context is opened before the try, so a failed connection throws its own
        // ProcessingException and leaves nothing to close.
        DirContext context = _connect(datasourceId);
        try
        {
            List<DN> children = new ArrayList<>();
            // Lists the direct children of the entry with no count limit; the names come back
            // relative to the searched entry.
            for (String child : _childNames(context, _absolute(datasourceId, dn), 0))
            {
                // Probes each child with a limit of 1 to learn whether it has children, without
                // listing them all. The child's relative DN is the child RDN alone under the base,
                // or the child prefixed to dn: with dn "ou=people" and child "uid=alice", the
                // probe searches "uid=alice,ou=people" plus the base DN. This adds one search per
                // child.
                children.add(new DN(child, !_childNames(context, _absolute(datasourceId, StringUtils.isEmpty(dn) ? child : child + "," + dn), 1).isEmpty()));
            }
            // Sorts the RDNs in case-insensitive order, so "ou=groups" comes before "ou=People".
            children.sort((first, second) -> first.getDN().compareToIgnoreCase(second.getDN()));
            return children;
        }
        catch (NamingException e)
        {
            throw new ProcessingException("Cannot list the children of '" + dn + "' in the LDAP data source '" + datasourceId + "'", e);
        }
        finally
        {
            // Runs on success and failure alike, and _close swallows close errors so they never
            // replace the result or the thrown ProcessingException.
            _close(context);
        }
    }

    /**
     * @param datasourceId an LDAP data source id
     * @param dn an entry, relative to the base DN
     * @return its attribute values, one {name, value} map each
     * @throws ProcessingException if the entry cannot be read
     */
    public List<Map<String, String>> getAttributes(String datasourceId, String dn) throws ProcessingException
    {
        DirContext context = _connect(datasourceId);
        try
        {
            List<Map<String, String>> attributes = new ArrayList<>();
            // No attribute ids are given, so every attribute of the entry is read.
            NamingEnumeration<? extends Attribute> all = context.getAttributes(_absolute(datasourceId, dn)).getAll();
            while (all.hasMore())
            {
                Attribute attribute = all.next();
                NamingEnumeration<?> values = attribute.getAll();
                // Builds one map per value, so a multi-valued attribute yields several entries
                // with the same name, in the order the directory returns them.
                while (values.hasMore())
                {
                    Object value = values.next();
                    Map<String, String> entry = new LinkedHashMap<>();
                    entry.put("name", attribute.getID());
                    // Binary values arrive as byte arrays and are Base64-encoded to fit in a
                    // String; any other value goes through String.valueOf.
                    entry.put("value", value instanceof byte[] bytes ? Base64.getEncoder().encodeToString(bytes) : String.valueOf(value));
                    attributes.add(entry);
                }
            }
            return attributes;
        }
        catch (NamingException e)
        {
            throw new ProcessingException("Cannot read the entry '" + dn + "' of the LDAP data source '" + datasourceId + "'", e);
        }
        finally
        {
            _close(context);
        }
    }

    /**
     * Returns the RDNs of the entries one level below dn. A limit of 0 means no limit, and a
     * positive limit stops the search early; getChildren uses a limit of 1 as a has-children test.
     */
    private List<String> _childNames(DirContext context, String dn, long limit) throws NamingException
    {
        // The empty attribute array asks for no attributes, since only names are needed; there is
        // no time limit, no returned objects and no alias dereferencing.
        SearchControls controls = new SearchControls(SearchControls.ONELEVEL_SCOPE, limit, 0, new String[0], false, false);
        List<String> names = new ArrayList<>();
        // The filter objectClass=* matches every entry.
        NamingEnumeration<SearchResult> results = context.search(dn, "(objectClass=*)", controls);
        try
        {
            while (results.hasMore())
            {
                names.add(results.next().getName());
            }
        }
        catch (javax.naming.SizeLimitExceededException e)
        {
            // The limit was reached: enough to know.
        }
        // When the limit was hit, this list holds the names read before the exception, so a
        // non-empty list still signals that children exist.
        return names;
    }

    /**
     * Throws the "does not exist" ProcessingException for an unknown id; each public call reaches
     * this first through _connect.
     */
    private AbstractDataSourceManager.DataSourceDefinition _definition(String datasourceId) throws ProcessingException
    {
        AbstractDataSourceManager.DataSourceDefinition definition = _ldapDataSourceManager.getDataSourceDefinition(datasourceId);
        if (definition == null)
        {
            throw new ProcessingException("The LDAP data source '" + datasourceId + "' does not exist");
        }
        return definition;
    }

    /**
     * Builds the absolute DN by appending the data source's base DN, treating a missing baseDN
     * parameter as empty.
     */
    private String _absolute(String datasourceId, String dn) throws ProcessingException
    {
        String baseDN = StringUtils.defaultString(_definition(datasourceId).getParameters().get("baseDN"));
        // With the base "dc=example,dc=org", an empty or null dn gives the base itself and
        // "ou=people" gives "ou=people,dc=example,dc=org"; with no base, dn is used unchanged.
        return StringUtils.isEmpty(dn) ? baseDN : StringUtils.isEmpty(baseDN) ? dn : dn + "," + baseDN;
    }

    /**
     * Opens a directory context with the JDK's LDAP provider on the data source's url parameter.
     */
    private DirContext _connect(String datasourceId) throws ProcessingException
    {
        Map<String, String> parameters = _definition(datasourceId).getParameters();
        Hashtable<String, String> environment = new Hashtable<>();
        environment.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        environment.put(Context.PROVIDER_URL, parameters.get("url"));
        // Binds with simple authentication only when a user is set; otherwise the connection is
        // anonymous. A missing password is sent as an empty string.
        if (StringUtils.isNotEmpty(parameters.get("user")))
        {
            environment.put(Context.SECURITY_AUTHENTICATION, "simple");
            environment.put(Context.SECURITY_PRINCIPAL, parameters.get("user"));
            environment.put(Context.SECURITY_CREDENTIALS, StringUtils.defaultString(parameters.get("password")));
        }
        try
        {
            return new InitialDirContext(environment);
        }
        catch (NamingException e)
        {
            throw new ProcessingException("Cannot connect to the LDAP data source '" + datasourceId + "'", e);
        }
    }

    /**
     * Closes the context and ignores a NamingException on close.
     */
    private static void _close(DirContext context)
    {
        try
        {
            context.close();
        }
        catch (NamingException e)
        {
            // closed quietly
        }
    }
}
