package org.daltalia.plugins.datasourcesexplorer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.daltalia.core.ui.Callable;
import org.apache.avalon.framework.component.Component;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;
import org.apache.cocoon.ProcessingException;

/**
 * Callable that get the LDAP data
 */
public class GetLDAPData implements Component, Serviceable
{
    private LDAPConnector _ldapConnector;
    
    public void service(ServiceManager smanager) throws ServiceException
    {
        _ldapConnector = (LDAPConnector) smanager.lookup(LDAPConnector.ROLE);
    }
    
    /**
     * Get the LDAP data
     * @param datasourceId The datasource id
     * @param dn The current dn
     * @return A map containing the ldap data
     * @throws ProcessingException if an error occurred
     */
    @Callable(rights = { "Runtime_Rights_Admin_Access" }, context = "/admin")
    public Map<String, List<Map<String, String>>> getData(String datasourceId, String dn) throws ProcessingException
    {
        Map<String, List<Map<String, String>>> result = new HashMap<>();
        result.put("data", _ldapConnector.getAttributes(datasourceId, dn));
        return result;
    }
}
