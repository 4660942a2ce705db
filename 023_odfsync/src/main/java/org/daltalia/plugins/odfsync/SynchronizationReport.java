package org.daltalia.plugins.odfsync;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * Report of synchronization cursus engine2.
 */
public class SynchronizationReport 
{
    /** Format date used in report messages */
    private static final DateFormat __DATEFORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Holds every message of all levels in the order added; the per-level lists hold the same
     * formatted strings.
     */
    private List<String> _messages;

    private List<String> _infoMessages;
    
    private List<String> _warnMessages;
    
    private List<String> _errorMessages;

    /**
     * Constructor
     */
    public SynchronizationReport()
    {
        _messages = new ArrayList<>();
        _infoMessages = new ArrayList<>();
        _warnMessages = new ArrayList<>();
        _errorMessages = new ArrayList<>();
    }
    
    /**
     * hasChanged
     * @return Returns the hasChanged.
     */
    public boolean hasChanged()
    {
        // Returns true whatever has been recorded.
        return true;
    }

    /**
     * @return the error
     */
    public boolean hasError()
    {
        // True as soon as one error message has been added, including each stack trace entry.
        return _errorMessages.size() != 0;
    }

    /**
     * @return the warning
     */
    public boolean hasWarning()
    {
        return _warnMessages.size() != 0;
    }
    
    /**
     * @return the info
     */
    public boolean hasInfo()
    {
        return _infoMessages.size() != 0;
    }
    
    /**
     * @return the messages
     */
    public List<String> getMessages()
    {
        // Returns the internal list itself, so entries added by a caller also appear in
        // report2Html().
        return _messages;
    }

    /**
     * @return the warnMessages
     */
    public List<String> getWarnMessages()
    {
        return _warnMessages;
    }
    
    /**
     * @return the errorMessages
     */
    public List<String> getErrorMessages()
    {
        return _errorMessages;
    }
    
    /**
     * @return the infoMessages
     */
    public List<String> getInfoMessages()
    {
        return _infoMessages;
    }

    /**
     * Add a warning message.
     * @param msg the message
     */
    public void warn(String msg)
    {
        // Each entry is prefixed with a timestamp and a level tag, e.g. "2000-01-01 10:00:00
        // [WARN] msg"; report2Html() relies on these tags.
        String formattedMsg = __DATEFORMAT.format(new Date()) + " [WARN] " + msg;
        _messages.add(formattedMsg);
        _warnMessages.add(formattedMsg);
    }
    
    /**
     * Add an error message.
     * @param msg the message
     */      
    public void error(String msg)
    {
        String formattedMsg = __DATEFORMAT.format(new Date()) + " [ERROR] " + msg;
        _messages.add(formattedMsg);
        _errorMessages.add(formattedMsg);
    }
    


    /**
     * Add an error message.
     * @param msg the message
     * @param t the exception
     */    
    public void error(String msg, Throwable t)
    {
        // Adds two error entries: the message first, then the stack trace.
        error(msg);
        // The stack trace is escaped so its angle brackets show as text in report2Html().
        error(_escape(ExceptionUtils.getFullStackTrace(t)));
    }
    
    /**
     * Add an info message.
     * @param msg the message
     */
    public void info(String msg)
    {
        String formattedMsg = __DATEFORMAT.format(new Date()) + " [INFO] " + msg;
        _messages.add(formattedMsg);
        _infoMessages.add(formattedMsg);
    }
    
    /**
     * Give the report in a html format
     * @return the report to html 
     */
    public String report2Html()
    {
        // Conversion HTML 
        StringBuffer sb = new StringBuffer();
        List<String> l = getMessages();
        
        Iterator<String> it = l.iterator();
        while (it.hasNext())
        {
            String value = it.next();
            
            String cssClass = "debug";
            
            // The tag is searched anywhere in the line, with WARN checked before ERROR and INFO.
            // Lines carrying none of the tags keep the "debug" class.
            if (value.contains("[WARN]"))
            {
                cssClass = "warn";
            } 
            else if (value.contains("[ERROR]"))
            {
                cssClass = "error";
            } 
            else if (value.contains("[INFO]"))
            {
                cssClass = "info";
            }
            
            sb.append("<span class=\"" + cssClass + "\">");
            sb.append(value);
            sb.append("</span><br/>");
        }

        return sb.toString();
    }
    
    private String _escape(String value)
    {
        // The ampersand is replaced first so the entities added afterwards are not escaped twice.
        return value.replaceAll("&", "&amp;")
                    .replaceAll("<", "&lt;").replaceAll(">", "&gt;");
    }
}
