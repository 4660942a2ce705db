package org.daltalia.plugins.userdirectory.synchronize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.MessagingException;

import org.daltalia.cms.engine.BackgroundEngineHelper;
import org.daltalia.plugins.userdirectory.component.PopulationManager;
import org.daltalia.plugins.userdirectory.population.Population;
import org.daltalia.runtime.config.Config;
import org.daltalia.runtime.plugins.core.mail.SendMailHelper;
import org.daltalia.runtime.util.I18nUtils;
import org.daltalia.runtime.util.I18nizableText;
import org.daltalia.runtime.util.LoggerFactory;
import org.apache.avalon.framework.context.ContextException;
import org.apache.avalon.framework.logger.Logger;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.cocoon.environment.Context;
import org.apache.cocoon.environment.Request;
import org.apache.cocoon.environment.background.BackgroundEnvironment;
import org.apache.commons.lang.StringUtils;

/**
 * Class which populates the user directory from all the user populations.
 */
public class UserDirectoryPopulateEngine implements Runnable
{
    /** The logger to use here **/
    private static Logger _logger = LoggerFactory.getLoggerFor(UserDirectoryPopulateEngine.class);
    
    /**
     * These static fields are shared by every engine instance, so a run started by one engine is
     * visible to a new engine created by the scheduler.
     */
    private static boolean _RUNNING;

    private static boolean _AUTOMATIC;

    /**
     * Only initialize resets this; after a failed run it stays true until the next engine is
     * initialized.
     */
    private static boolean _hasError;

    /**
     * This is set when a run starts, before the initialization check, so it holds the start time
     * even if that run then fails.
     */
    private static Date _exportDate;

    /**
     * This is per instance; populate refuses to run until initialize has been called on this
     * object.
     */
    private boolean _initialized;

    private I18nUtils _i18nTranslator;

    private ServiceManager _manager;
    private Context _environmentContext;

    private PopulationManager _populationManager;

    /**
     * Initialize the component.
     * @param manager The service manager. Can't be null.
     * @param context The contextualization of the automatic import. Can't be null.
     * @param isAutomatic Defines if the import is automatic or not
     * @throws ContextException the context exception
     * @throws ServiceException the service exception
     */
    public void initialize(ServiceManager manager, org.apache.avalon.framework.context.Context context, Boolean isAutomatic) throws ContextException, ServiceException
    {
        _manager = manager;
        // The Avalon context must hold "environment-context"; it is needed later to enter the
        // background environment.
        _environmentContext = (Context) context.get("environment-context");
        
        _i18nTranslator = (I18nUtils) _manager.lookup(I18nUtils.ROLE);
        _populationManager = (PopulationManager) _manager.lookup(PopulationManager.ROLE);
        
        // This clears the shared error flag left by a previous run, so hasError describes only the
        // coming run.
        setError(false);
        setAutomatic(isAutomatic);
        
        _initialized = true;
    }

    private void _checkInitialization()
    {
        if (!_initialized)
        {
            String message = "Export engine must be initialized before populating user directories.";
            _logger.error(message);
            
            throw new IllegalStateException(message);
        }
    }

    @Override
    public void run()
    {
        // When another run is active, this returns before the try, so the finally block cannot
        // clear the other run's flag.
        if (isRunning())
        {
            _logger.warn("Unable to start user directory populate process: a process is already running.");
            return;
        }
        
        // The flag is set inside the try so the finally always clears it, even when the
        // initialization check throws; otherwise every later run would be refused.
        try
        {
            setRunning(true);
            
            Date date = new Date(System.currentTimeMillis());
            setExportDate(date);
            
            _checkInitialization();
            
            populate();
        }
        finally
        {
            setRunning(false);
        }
    }
    
    /**
     * Get if an user directory engine is running
     * @return the running state
     */
    public static boolean isRunning()
    {
        return _RUNNING;
    }

    /**
     * Check if the current processing is automatic or not
     * @return true if the current processing is automatic
     */
    public static boolean isAutomatic()
    {
        return _AUTOMATIC;
    }

    /**
     * Get if the engine encounter an error
     * @return the error state
     */
    public static boolean hasError()
    {
        return _hasError;
    }

    /**
     * Get the date of the last synchronization
     * @return The date of the last synchronization
     */
    public static Date getExportDate()
    {
        return _exportDate;
    }

    /**
     * Set the status of the error, can be access only by synchronized methods
     * @param hasError to set
     */
    private static synchronized void setError(Boolean hasError)
    {
        _hasError = hasError;
    }

    /**
     * Set the date of the last export
     * @param date the date of the export
     */
    private static synchronized void setExportDate(Date date)
    {
        _exportDate = date;
    }

    /**
     * Set the running state
     * @param running the running state
     */
    private static synchronized void setRunning(boolean running)
    {
        _RUNNING = running;
    }
    
    /**
     * Set the status of the running process
     * @param isAutomatic to set.
     */
    private static synchronized void setAutomatic(boolean isAutomatic)
    {
        _AUTOMATIC = isAutomatic;
    }
    
    /**
     * Method to populate the internal directory
     */
    protected void populate()
    {
        Map<String, Object> environmentInformation = BackgroundEngineHelper.createAndEnterEngineEnvironment(
                _manager, _environmentContext, _logger);
        BackgroundEnvironment environment = (BackgroundEnvironment) environmentInformation.get("environment");
        Request request = (Request) environment.getObjectModel().get("request");
        request.setAttribute("Runtime:InternalAllowedRequest", true);

        long time_0 = System.currentTimeMillis();
        boolean error = false;
        
        // Each report is stored before its population runs, so errors counted before an exception
        // are still added up in the finally block.
        Map<String, SyncReport> reports = new HashMap<>(); 
        
        try
        {
            Collection<Population> populations = _populationManager.getPopulations().values();
            for (Population population: populations)
            {
                SyncReport syncReport = new SyncReport();
                reports.put(population.getId(), syncReport);
                
                // An exception from one population ends the loop, and the remaining populations
                // are not synchronized in this run.
                population.populate(_logger, syncReport);
            }
        }
        catch (Throwable ex)
        {
            error = true;
            _logger.error("An error occurred during populating user directory", ex);
        }
        finally
        {
            // For example, reports with 2 and 1 errors plus a thrown exception give 2 + 1 + 1 = 4.
            int nbErrors = getError(reports) + (error ? 1 : 0);
            if (nbErrors > 0)
            {
                setError(true);
                
                try
                {
                    _sendErrorMail(nbErrors);
                }
                catch (MessagingException e)
                {
                    // A mail failure is only logged; the run still counts as having an error.
                    _logger.warn("Unable to send mail");
                }
            }
            else if (_logger.isInfoEnabled())
            {
                // The duration is logged only when the run has no errors.
                String ms = String.valueOf(System.currentTimeMillis() - time_0);
                _logger.info("Synchronization of user populations ended in " + ms + " ms");
            }
            
            // This leaves the background environment entered at the start of populate.
            BackgroundEngineHelper.leaveEngineEnvironment(environmentInformation);
        }
    }

    private int getError(Map<String, SyncReport> reports)
    {
        int nbError = 0;
        for (SyncReport report : reports.values())
        {
            nbError += report.getNbError();
        }
        return nbError;
    }
    
    /**
     * Send an error mail to the administrator for the given statistics
     * @param nbError The number of error
     * @throws MessagingException if an error occured
     */
    protected void _sendErrorMail(int nbError) throws MessagingException
    {
        String subject = _i18nTranslator.translate(new I18nizableText("plugin.user-directory", "PLUGINS_USER_DIRECTORY_REPORT_MAIL_SUBJECT"));
        
        String smtpFrom = Config.getInstance().getValueAsString("smtp.mail.from");
        String email = Config.getInstance().getValueAsString("user.directory.automatic.populate.admin.mail");
        // A trailing "index.html" (in any case) is removed, then trailing slashes, so the log page
        // path below is joined with a single slash.
        String cmsUrl = StringUtils.stripEnd(StringUtils.removeEndIgnoreCase(Config.getInstance().getValueAsString("cms.url"), "index.html"), "/");
        
        List<String> i18nParams = new ArrayList<String>();
        // The order of the parameters is the error count first, then the log page address,
        // matching the two placeholders of the body message.
        i18nParams.add(String.valueOf(nbError));
        i18nParams.add(cmsUrl + "/_admin/_plugins/core/administrator/logs/view.html");

        String body = _i18nTranslator.translate(new I18nizableText("plugin.user-directory", "PLUGINS_USER_DIRECTORY_REPORT_MAIL_BODY_ERROR", i18nParams));

        SendMailHelper.sendMail(subject, null, body, email, smtpFrom);
    }
}
