/*
 * Answers a tree request with the children of one node: all SQL and LDAP data sources for the
 * root, the tables and views of one SQL data source, or the entries just below an LDAP entry. act
 * reads the "node" parameter, picks the branch from the form of the id, and stores the id and the
 * children list in a map that a JSON reader takes from a request attribute. Child ids carry the
 * path needed for the next request: "datasourceId#table" for SQL tables and "datasourceId;DN" for
 * LDAP entries. The lookups in service must run before act.
 */
package org.daltalia.plugins.datasourcesexplorer;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.daltalia.core.cocoon.JSonReader;
import org.daltalia.core.datasource.AbstractDataSourceManager;
import org.daltalia.core.datasource.ConnectionHelper;
import org.daltalia.core.datasource.DataSourceConsumer;
import org.daltalia.core.datasource.DataSourceConsumerExtensionPoint;
import org.daltalia.core.datasource.LDAPDataSourceManager;
import org.daltalia.core.datasource.SQLDataSourceManager;
import org.apache.avalon.framework.parameters.Parameters;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.cocoon.ProcessingException;
import org.apache.cocoon.acting.ServiceableAction;
import org.apache.cocoon.environment.ObjectModelHelper;
import org.apache.cocoon.environment.Redirector;
import org.apache.cocoon.environment.Request;
import org.apache.cocoon.environment.SourceResolver;
import org.apache.commons.lang3.StringUtils;

/**
 * Action that gets the whole datasources hierarchy in JSON.
 */
public class GetDatasources extends ServiceableAction
{
    /** The SQL data source manager. */
    private SQLDataSourceManager _sqlDataSourceManager;
    /** The LDAP data source manager.*/
    private LDAPDataSourceManager _ldapDataSourceManager;
    /** The data source consumers extension point */
    private DataSourceConsumerExtensionPoint _dataSourceConsumerEP;
    /** The LDAP connector component */
    private LDAPConnector _ldapConnector;
    
    /**
     * Calls super.service first so the inherited manager is set, then looks up the components used
     * by the three branches of act.
     */
    @Override
    public void service(ServiceManager smanager) throws ServiceException
    {
        super.service(smanager);
        _sqlDataSourceManager = (SQLDataSourceManager) smanager.lookup(SQLDataSourceManager.ROLE);
        _ldapDataSourceManager = (LDAPDataSourceManager) smanager.lookup(LDAPDataSourceManager.ROLE);
        _ldapConnector = (LDAPConnector) smanager.lookup(LDAPConnector.ROLE);
        _dataSourceConsumerEP = (DataSourceConsumerExtensionPoint) smanager.lookup(DataSourceConsumerExtensionPoint.ROLE);
    }
    
    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public Map act(Redirector redirector, SourceResolver resolver, Map objectModel, String source, Parameters parameters) throws Exception
    {
        Map<String, Object> results = new HashMap<>();
        Request request = ObjectModelHelper.getRequest(objectModel);
        // The map is registered before it is filled; the attribute keeps the same reference, so
        // the later puts still reach the JSON reader.
        request.setAttribute(JSonReader.OBJECT_TO_READ, results);
        
        String id = request.getParameter("node");
        // A missing or blank node parameter, such as "" or "  ", loads the root level.
        if (StringUtils.isBlank(id))
        {
            id = "root";
        }
        
        Object children;
        if ("root".equals(id))
        {
            children = _datasources2JSON();
        }
        else if (id.startsWith("SQL-"))
        {
            // Any id other than "root" that lacks the "SQL-" prefix is read as an LDAP path, for
            // example "ldap1" or "ldap1;ou=people,dc=example".
            children = _sqlDatasource2JSON(id);
        }
        else
        {
            children = _ldapDatasource2JSON(id);
        }
        
        results.put("id", id);
        results.put("children", children);
        
        // The client gets its data through the request attribute, so the returned map is empty.
        return EMPTY_MAP;
    }

    private Object _datasources2JSON()
    {
        List<Map<String, Object>> datasources = new ArrayList<>();
        
        // SQL
        Map<String, AbstractDataSourceManager.DataSourceDefinition> sqlDatasourceDefinitions = _sqlDataSourceManager.getDataSourceDefinitions(true, true, false);
        // The order of SQL entries follows the values order of the returned map.
        for (AbstractDataSourceManager.DataSourceDefinition dataSourceDefinition : sqlDatasourceDefinitions.values())
        {
            Map<String, Object> datasource = new HashMap<>();
            datasources.add(datasource);
            
            // A default data source counts as in use when consumers refer to it by its own id or
            // by the manager's default id; the two usage values are merged and only a merged
            // NOT_USED gives false.
            boolean isInUse = DataSourceConsumer.TypeOfUse.merge(_dataSourceConsumerEP.isInUse(dataSourceDefinition.getId()), dataSourceDefinition.isDefault() ? _dataSourceConsumerEP.isInUse(_sqlDataSourceManager.getDefaultDataSourceId()) : DataSourceConsumer.TypeOfUse.NOT_USED) != DataSourceConsumer.TypeOfUse.NOT_USED;
            datasource.put("id", dataSourceDefinition.getId());
            datasource.put("nodetype", "datasource");
            datasource.put("type", "SQL");
            datasource.put("isDefault", dataSourceDefinition.isDefault());
            datasource.put("isInUse", isInUse);
            datasource.put("text", dataSourceDefinition.getName());
            datasource.put("description", dataSourceDefinition.getDescription());
            datasource.put("iconCls", "ametysicon-data110");
            // Data source nodes are not leaves, so opening one sends a new request with this id as
            // the node.
            datasource.put("leaf", "false");
        }
        
        // LDAP
        Map<String, AbstractDataSourceManager.DataSourceDefinition> ldapDatasourceDefinitions = _ldapDataSourceManager.getDataSourceDefinitions(true, true, false);
        for (AbstractDataSourceManager.DataSourceDefinition dataSourceDefinition : ldapDatasourceDefinitions.values())
        {
            Map<String, Object> datasource = new HashMap<>();
            datasources.add(datasource);
            
            // Same usage rule as for SQL, checked against the LDAP manager's default id.
            boolean isInUse = DataSourceConsumer.TypeOfUse.merge(_dataSourceConsumerEP.isInUse(dataSourceDefinition.getId()), dataSourceDefinition.isDefault() ? _dataSourceConsumerEP.isInUse(_ldapDataSourceManager.getDefaultDataSourceId()) : DataSourceConsumer.TypeOfUse.NOT_USED) != DataSourceConsumer.TypeOfUse.NOT_USED;
            datasource.put("id", dataSourceDefinition.getId());
            datasource.put("nodetype", "datasource");
            datasource.put("type", "LDAP");
            datasource.put("isDefault", dataSourceDefinition.isDefault());
            datasource.put("isInUse", isInUse);
            datasource.put("text", dataSourceDefinition.getName());
            datasource.put("description", dataSourceDefinition.getDescription());
            datasource.put("iconCls", "ametysicon-agenda3");
            datasource.put("leaf", "false");
        }
        
        // SQL data sources come before LDAP ones in the returned list.
        return datasources;
    }
    
    private Object _sqlDatasource2JSON(String sqlDatasourceId) throws ProcessingException
    {
        List<Map<String, String>> tables = new ArrayList<>();
        
        Connection connection = null;
        ResultSet rs = null;
        try
        {
            connection = ConnectionHelper.getConnection(sqlDatasourceId);
            String databaseType = ConnectionHelper.getDatabaseType(connection);
            // A null database type means the id names no data source; the catch below wraps this
            // exception in a ProcessingException.
            if (databaseType == null)
            {
                throw new IllegalArgumentException("The datasource '" + sqlDatasourceId + "' does not exist");
            }
            
            DatabaseMetaData md = connection.getMetaData();
            // Limits the listing to the connection's current catalog and schema; "%" matches every
            // name and only TABLE and VIEW types are kept.
            rs = md.getTables(connection.getCatalog(), connection.getSchema(), "%", new String[] {"TABLE", "VIEW"});
            while (rs.next())
            {
                // Column 3 of the JDBC getTables result is TABLE_NAME.
                String tableName = rs.getString(3);
                
                Map<String, String> table = new HashMap<>();
                // For example "SQL-main" and table "users" give "SQL-main#users".
                table.put("id", sqlDatasourceId + "#" + tableName);
                table.put("datasourceId", sqlDatasourceId);
                table.put("nodetype", "sqltable");
                table.put("text", tableName);
                table.put("iconCls", "ametysicon-tables1");
                // Tables are leaves, so the tree never asks for their children.
                table.put("leaf", "true");
                
                tables.add(table);
            }
        }
        catch (Exception e)
        {
            // Any failure, including the missing data source check, leaves the action as a
            // ProcessingException naming the data source.
            throw new ProcessingException("Cannot list SQL tables of datasource '" + sqlDatasourceId + "'", e);
        }
        finally
        {
            // Runs in finally, so the result set and connection are released on success and on
            // failure.
            ConnectionHelper.cleanup(rs);
            ConnectionHelper.cleanup(connection);
        }
        
        return tables;
    }
    
    private Object _ldapDatasource2JSON(String ldapDatasourcePath) throws ProcessingException
    {
        List<Map<String, String>> nodes = new ArrayList<>();
        // Splits at the first ";": "ldap1;ou=people,dc=example" gives id "ldap1" and DN
        // "ou=people,dc=example". A plain "ldap1" from the root level gives an empty DN.
        String ldapDatasourceId = StringUtils.substringBefore(ldapDatasourcePath, ";");
        String currentDN = StringUtils.substringAfter(ldapDatasourcePath, ";");
        
        for (LDAPConnector.DN dn : _ldapConnector.getChildren(ldapDatasourceId, currentDN))
        {
            Map<String, String> node = new HashMap<>();
            // Prepends the child's DN to the current one. For example "cn=john" under "ou=people"
            // gives "ldap1;cn=john,ou=people", while at the top level no comma is added.
            node.put("id", ldapDatasourceId + ";" + dn.getDN() + (StringUtils.isEmpty(currentDN) ? "" : "," + currentDN));
            node.put("datasourceId", ldapDatasourceId);
            node.put("nodetype", "ldapnode");
            node.put("text", dn.getLabel());
            node.put("iconCls", "ametysicon-menu");
            // An entry is a leaf only if the connector reports that it has no child.
            node.put("leaf", dn.hasChild() ? "false" : "true");
            nodes.add(node);
        }
        
        return nodes;
    }
}
