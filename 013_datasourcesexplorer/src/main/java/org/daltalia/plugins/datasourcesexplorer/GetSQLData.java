/*
 * Returns one page of rows from an SQL table or view, with a description of its columns, for a
 * grid. act reads the data source, table, paging, filter and sort from request parameters. It runs
 * a count query, then a page query wrapped by the database-type extension point, and fills a map
 * that a JSON reader takes from a request attribute. _getDataStructure and _getPrimaryKeys
 * describe the columns. _getWhereCondition and _getSortCondition return SQL fragments that are
 * empty or start with a space, so they can be appended directly.
 */
package org.daltalia.plugins.datasourcesexplorer;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.daltalia.core.cocoon.JSonReader;
import org.daltalia.core.datasource.ConnectionHelper;
import org.daltalia.core.datasource.SQLDataSourceManager;
import org.daltalia.core.datasource.dbtype.SQLDatabaseTypeExtensionPoint;
import org.daltalia.core.util.JSONUtils;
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
 * Action that gets the SQL table data in JSON.
 */
public class GetSQLData extends ServiceableAction
{
    /**
     * Used only to parse the JSON sort parameter.
     */
    private JSONUtils _jsonUtils;
    /** The SQL database type extension point. */
    private SQLDatabaseTypeExtensionPoint _sqlDatabaseTypeExtensionPoint;
    /** The SQL datasource manager */
    private SQLDataSourceManager _sqlDataSourceManager; 
    
    @Override
    public void service(ServiceManager smanager) throws ServiceException
    {
        super.service(smanager);
        _jsonUtils = (JSONUtils) smanager.lookup(JSONUtils.ROLE);
        _sqlDatabaseTypeExtensionPoint = (SQLDatabaseTypeExtensionPoint) smanager.lookup(SQLDatabaseTypeExtensionPoint.ROLE);
        // this.manager is the manager stored by super.service above, so the lookup matches the
        // ones using smanager.
        _sqlDataSourceManager = (SQLDataSourceManager) this.manager.lookup(SQLDataSourceManager.ROLE);
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
    public Map act(Redirector redirector, SourceResolver resolver, Map objectModel, String source, Parameters parameters) throws Exception
    {
        Map<String, Object> results = new HashMap<>();
        Request request = ObjectModelHelper.getRequest(objectModel);
        // If an exception is thrown, the map may be left partly filled and without "success".
        request.setAttribute(JSonReader.OBJECT_TO_READ, results);
        
        String datasourceId = request.getParameter("datasourceId");
        String tableName = request.getParameter("sqlTableName");
        // The defaults of 10 rows and offset 0 apply only when the parameter is absent.
        String limit = StringUtils.defaultString(request.getParameter("limit"), "10");
        String offset = StringUtils.defaultString(request.getParameter("start"), "0");
        String whereCondition = _getWhereCondition(request);
        String sortCondition = _getSortCondition(request);
        
        Connection connection = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            connection = ConnectionHelper.getConnection(datasourceId);
            String dbType = ConnectionHelper.getDatabaseType(connection);
            
            // The table name is escaped according to the database type before it is put into SQL
            // text.
            String escapedTableName = _sqlDatabaseTypeExtensionPoint.languageEscapeTableName(dbType, tableName);
            
            stmt = connection.prepareStatement("SELECT count(*) FROM " + escapedTableName + whereCondition);
            
            rs = stmt.executeQuery();
            // count(*) without GROUP BY always yields exactly one row, so next() is not checked.
            rs.next();
            results.put("total", rs.getString(1));
           
            // An offset past the total goes back to the first page; for example, a total of 5 and
            // start 20 give offset 0. An offset equal to the total is kept and returns no rows.
            if (rs.getInt(1) < Integer.parseInt(offset))
            {
                offset = "0";
            }
            
            // Closes the count query's result set and statement before their variables are reused,
            // since finally only closes the last pair.
            ConnectionHelper.cleanup(rs);
            ConnectionHelper.cleanup(stmt);
            
            stmt = connection.prepareStatement(_sqlDatabaseTypeExtensionPoint.languageLimitQuery(dbType, "SELECT * FROM " + escapedTableName + whereCondition + sortCondition, limit, offset));
            
            rs = stmt.executeQuery();
            
            ResultSetMetaData metaData = rs.getMetaData();
            
            // Primary keys are looked up with the unescaped table name and null catalog and
            // schema.
            results.put("meta", _getDataStructure(_getPrimaryKeys(connection.getMetaData(), tableName), metaData, datasourceId));
            
            int columnCount = metaData.getColumnCount();
            List<Map<String, Object>> lines = new ArrayList<>();
            results.put("data", lines);
            while (rs.next())
            {
                Map<String, Object> line = new HashMap<>();
                for (int i=1; i<=columnCount; i++)
                {
                    String value = rs.getString(i);
                    // Long text is cut only in wide columns: a 300-character value in a column of
                    // display size 4000 becomes 255 characters plus an ellipsis. Values in columns
                    // of display size 255 or less are returned whole.
                    if (metaData.getColumnDisplaySize(i) > 255 && value != null && value.length() > 255)
                    {
                        line.put(metaData.getColumnName(i), value.substring(0, 255) + "\u2026");
                    }
                    else
                    {
                        line.put(metaData.getColumnName(i), value);
                    }
                }
                lines.add(line);
            }
        }
        catch (Exception e)
        {
            throw new ProcessingException("An error occurred while getting SQL table '" + tableName + "' data for datasource '" + datasourceId + "'", e);
        }
        finally
        {
            ConnectionHelper.cleanup(rs);
            ConnectionHelper.cleanup(stmt);
            ConnectionHelper.cleanup(connection);
        }
        
        // Set only after the whole page has been read without an exception.
        results.put("success", "true");
        return EMPTY_MAP;
    }
    
    /**
     * Builds the "meta" part: the data source name and one entry per result column, in result
     * order.
     */
    private Map<String, Object> _getDataStructure(Set<String> primaryKeys, ResultSetMetaData metaData, String datasourceId) throws SQLException
    {
        Map<String, Object> results = new HashMap<>();
        results.put("datasource", _sqlDataSourceManager.getDataSourceDefinition(datasourceId).getName());
        
        List<Map<String, String>> columns = new ArrayList<>();
        results.put("columns", columns);
        
        int columnCount = metaData.getColumnCount();
        for (int i=1; i<=columnCount; i++)
        {
            Map<String, String> column = new HashMap<>();
            columns.add(column);
            
            column.put("name", metaData.getColumnName(i));
            column.put("displaySize", Integer.toString(metaData.getColumnDisplaySize(i)));
            // The label is HTML, for example "ID<br/>INTEGER (10) NOT NULL<br/>Primary Key".
            column.put("label", metaData.getColumnLabel(i) + "<br/>" + metaData.getColumnTypeName(i) + " (" + metaData.getPrecision(i) + ")" + (metaData.isNullable(i) == ResultSetMetaData.columnNoNulls ? " NOT NULL" : "") + (primaryKeys.contains(metaData.getColumnName(i)) ? "<br/>Primary Key": ""));
            column.put("type", metaData.getColumnTypeName(i));
            column.put("isPrimary", Boolean.toString(primaryKeys.contains(metaData.getColumnName(i))));
            // True for both columnNullable and columnNullableUnknown.
            column.put("isNullable", Boolean.toString(metaData.isNullable(i) != ResultSetMetaData.columnNoNulls));
        }
        
        // Equal column lists give equal hash codes, so the same table structure yields the same
        // value across pages.
        results.put("columnsHashcode", columns.hashCode());
        
        return results;
    }
    
    private Set<String> _getPrimaryKeys(DatabaseMetaData databaseMetaData, String tableName) throws SQLException
    {
        Set<String> primaryKey = new HashSet<>();
        ResultSet primaryKeys = databaseMetaData.getPrimaryKeys(null, null, tableName);
        while (primaryKeys.next())
        {
            // Matched later by exact column name against the result metadata.
            primaryKey.add(primaryKeys.getString("COLUMN_NAME"));
        }
        return primaryKey;
    }
    
    private String _getWhereCondition(Request request)
    {
        String whereCondition = StringUtils.defaultString(request.getParameter("where"));
        if (StringUtils.isNotBlank(whereCondition))
        {
            // A blank but non-empty value such as "  " is returned as it is and adds only
            // whitespace.
            whereCondition = " WHERE " + whereCondition;
        }
        return whereCondition;
    }
    
    @SuppressWarnings("unchecked")
    private String _getSortCondition(Request request)
    {
        String sortCondition = StringUtils.defaultString(request.getParameter("sort"));
        if (StringUtils.isNotBlank(sortCondition))
        {
            List<String> sorts = new ArrayList<>();
            List<Object> sortInfos = _jsonUtils.convertJsonToList(sortCondition);
            for (Object sortInfo : sortInfos)
            {
                Map<String, String> sort = (Map<String, String>) sortInfo;
                // For example
                // [{"property":"name","direction":"ASC"},{"property":"id","direction":"DESC"}]
                // gives " ORDER BY name ASC, id DESC".
                sorts.add(((String) sort.get("property")) + " " + ((String)sort.get("direction")));
            }
            if (sorts.size() > 0)
            {
                sortCondition = " ORDER BY " + StringUtils.join(sorts, ", ");
            }
            else
            {
                // An empty JSON list "[]" adds no ORDER BY clause.
                sortCondition = "";
            }
        }
        return sortCondition;
    }
}
