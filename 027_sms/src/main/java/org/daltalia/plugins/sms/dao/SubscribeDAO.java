package org.daltalia.plugins.sms.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;

import org.daltalia.runtime.datasource.ConnectionHelper;
import org.daltalia.runtime.util.parameter.ParameterHelper;
import org.apache.avalon.framework.component.Component;
import org.apache.avalon.framework.logger.AbstractLogEnabled;
import org.joda.time.DateTime;

/**
 * This class provides methods to acces the SMS subscribers database
 */
public class SubscribeDAO extends AbstractLogEnabled implements Component
{  
    /** Avalon Role **/
    public static final String ROLE = SubscribeDAO.class.getName();
    
    /**
     * Check if a phone number is in a list in the database
     * @param phoneNumber the phone number to check
     * @param list the list where the phone number might be in
     * @return true if the phone number exists, false if not
     */
    public boolean numberAlreadyExists(String phoneNumber, String list)
    {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try
        {
            con = ConnectionHelper.getConnection("runtime.datasource.core.jdbc.pool");
            
            // SQL Query
            String sql = "SELECT * FROM SMS_Subscribers WHERE PhoneNumber = ? AND ListId = ?";
                        
            // Process the query
            stmt = con.prepareStatement(sql);
            stmt.setString(1, phoneNumber);
            stmt.setString(2, list);
 
            // Any matching row is enough, so only the first row is read.
            rs = stmt.executeQuery();
 
            // Return the result
            return rs.next();
        }
        catch (SQLException e)
        {
            // A database error is logged and reported as false, the same answer as an absent
            // number.
            getLogger().error("Error during the connection to the database", e);
            
            return false;
        }
        finally
        {
            ConnectionHelper.cleanup(rs);
            ConnectionHelper.cleanup(stmt);
            ConnectionHelper.cleanup(con);
        }
    }
    
    /**
     * Insert a phone number to the database
     * @param phoneNumber the phone number to insert
     * @param list the list where the phone number goes
     * @throws SQLException if an SQL error occurs
     */
    public void insertNumber(String phoneNumber, String list) throws SQLException
    {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try
        {
            con = ConnectionHelper.getConnection("runtime.datasource.core.jdbc.pool");
            
            // SQL Query
            String sqlUpdate = "INSERT INTO SMS_Subscribers (PhoneNumber, ListId, date) VALUES (?, ?, ?)";
                        
            // Process the query
            stmt = con.prepareStatement(sqlUpdate);
            stmt.setString(1, phoneNumber);
            stmt.setString(2, list);
            // The subscription date is the current time at insertion, stored as a SQL timestamp.
            DateTime dateToday = new DateTime();
            Timestamp date = new Timestamp(dateToday.getMillis());          
            stmt.setTimestamp(3, date);
            
            // This does not check for an existing row. Callers use numberAlreadyExists for that
            // before inserting.
            stmt.execute();
        }
        finally
        {
            ConnectionHelper.cleanup(rs);
            ConnectionHelper.cleanup(stmt);
            ConnectionHelper.cleanup(con);
        }
    }
    
    /**
     * Delete an phone number from the database
     * @param phoneNumber the phone number to delete
     * @param list the list where the phone number should be
     * @throws SQLException if an SQL error occurs
     */
    public void deleteNumber(String phoneNumber, String list) throws SQLException
    {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try
        {
            con = ConnectionHelper.getConnection("runtime.datasource.core.jdbc.pool");
            
            // SQL Query
            String sql = "DELETE FROM SMS_Subscribers WHERE PhoneNumber = ?" + (list != null ? " AND ListId = ?" : "");
                        
            // Process the query
            stmt = con.prepareStatement(sql);
            stmt.setString(1, phoneNumber);
            // The second parameter is bound only when the clause was added, so the bound
            // parameters match the placeholders.
            if (list != null) 
            {
                stmt.setString(2, list);
            }
            
            stmt.execute();   
        }
        finally
        {
            ConnectionHelper.cleanup(rs);
            ConnectionHelper.cleanup(stmt);
            ConnectionHelper.cleanup(con);
        }
    }
    
    /**
     * Delete all phone numbers from the database
     * @param list the list to clear
     */
    public void deleteAllNumbers(String list)
    {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try
        {
            con = ConnectionHelper.getConnection("runtime.datasource.core.jdbc.pool");
            
            // SQL Query
            String sql = "DELETE FROM SMS_Subscribers WHERE ListId = ? ";
                        
            // Process the query
            stmt = con.prepareStatement(sql);
            // Errors here are logged and swallowed, unlike deleteNumber, so callers get no signal
            // that the list was not cleared.
            stmt.setString(1, list);           
            stmt.execute();   
        }
        catch (SQLException e)
        {
            getLogger().error("Error during the connection to the database", e);
        }
        finally
        {
            ConnectionHelper.cleanup(rs);
            ConnectionHelper.cleanup(stmt);
            ConnectionHelper.cleanup(con);
        }
    }
    
    /**
     * Get all phone numbers from a list in the database
     * @param list the list concerned
     * @return a hashmap containing the list of phone numbers as keys, and their subscription date as values
     * @throws SQLException if an SQL error occurs
     */
    public HashMap<String, String> getPhoneNumbersFromList(String list) throws SQLException
    {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try
        {
            con = ConnectionHelper.getConnection("runtime.datasource.core.jdbc.pool");
            
            // SQL Query
            String sql = "SELECT PhoneNumber, Date FROM SMS_Subscribers WHERE ListId = ?";
            
            // Process the query
            stmt = con.prepareStatement(sql);
            stmt.setString(1, list);
      
            rs = stmt.executeQuery();
      
            // Get the result
            HashMap<String, String> listPhoneNumbers = new HashMap<>();
            // No matching rows gives an empty map.
            while (rs.next())
            {
                // Keyed by number, so duplicate rows for the same number collapse and the last row
                // read sets the date.
                listPhoneNumbers.put(rs.getString("PhoneNumber"), ParameterHelper.valueToString(rs.getDate("Date")));
            }
            
            return listPhoneNumbers;
       }
       finally
       {
           ConnectionHelper.cleanup(rs);
           ConnectionHelper.cleanup(stmt);
           ConnectionHelper.cleanup(con);
       }
   }
    
    /**
     * Get the number of phone numbers for each list
     * @return a hashmap containing the number of phone numbers for each subscriber list taken from the database
     * @throws SQLException if an SQL error occurs
     */
    public HashMap<String, Integer> getNbUserFromList() throws SQLException
    {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try
        {
            con = ConnectionHelper.getConnection("runtime.datasource.core.jdbc.pool");
            
            // SQL Query
            String sql = "SELECT s1.ListId, (SELECT count(*) FROM SMS_Subscribers s2 WHERE s1.ListId = s2.ListId) as nb FROM SMS_Subscribers s1";
            
            // Process the query
            stmt = con.prepareStatement(sql);
      
            rs = stmt.executeQuery();
      
            // Get the result
            HashMap<String, Integer> smsListMap = new HashMap<>();
            while (rs.next())
            {
                // Repeated ListIds overwrite each other with the same count, leaving one entry per
                // list. Lists with no subscribers have no entry.
                smsListMap.put(rs.getString("ListId"), rs.getInt("nb"));
            }
            
            return smsListMap;
       }
       finally
       {
           ConnectionHelper.cleanup(rs);
           ConnectionHelper.cleanup(stmt);
           ConnectionHelper.cleanup(con);
       }
   }
 
}
