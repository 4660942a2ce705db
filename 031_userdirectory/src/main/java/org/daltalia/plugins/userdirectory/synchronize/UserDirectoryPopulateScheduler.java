/*
 * Runs the user directory synchronization once a day at a configured time, when activation is
 * switched on in the configuration. initialize works out the first firing time and registers this
 * task on a Timer with a 24-hour period. Each firing builds a fresh UserDirectoryPopulateEngine,
 * initializes it in automatic mode and runs it on its own thread. The service manager and context
 * from the container are passed to every engine, so they must be set before the first firing, and
 * dispose stops later firings.
 */
package org.daltalia.plugins.userdirectory.synchronize;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;

import org.daltalia.runtime.config.Config;
import org.apache.avalon.framework.activity.Disposable;
import org.apache.avalon.framework.activity.Initializable;
import org.apache.avalon.framework.component.Component;
import org.apache.avalon.framework.context.Context;
import org.apache.avalon.framework.context.ContextException;
import org.apache.avalon.framework.context.Contextualizable;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;
import org.apache.avalon.framework.thread.ThreadSafe;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Scheduler for the {@link UserDirectoryPopulateEngine}.
 */
public class UserDirectoryPopulateScheduler extends TimerTask implements Contextualizable, Initializable, ThreadSafe, Component, Serviceable, Disposable
{
    /** Avalon Role */
    public static final String ROLE = UserDirectoryPopulateScheduler.class.getName();
    
    private ServiceManager _manager;
    private Context _context;
    private Logger _logger = LoggerFactory.getLogger(UserDirectoryPopulateEngine.class);

    private Timer _timer;

    public void service(ServiceManager m) throws ServiceException
    {
        _manager = m;
    }

    public void contextualize(Context context) throws ContextException
    {
        _context = context;
    }

    /**
     * Runs on the Timer thread and hands the engine work to a new thread, so the timer is not held
     * for the length of a synchronization. An engine that finds the static running flag still set
     * from an earlier run logs a warning and returns at once.
     */
    @Override
    public void run()
    {
        UserDirectoryPopulateEngine userDirectoryPopulateEngine = new UserDirectoryPopulateEngine();
        
        try
        {
            userDirectoryPopulateEngine.initialize(_manager, _context, true);
        }
        catch (Exception e)
        {
            throw new RuntimeException("Unable to initialize the user directory populate engine", e);
        }
        
        if (_logger.isInfoEnabled())
        {
            _logger.info("Starting the user directories synchronization process ...");
        }
        
        new Thread(userDirectoryPopulateEngine, "AutoUserDirectoryPopulateEngine").start();
    }

    public void initialize() throws Exception
    {
        Config config = Config.getInstance();
        boolean enabled = config.getValueAsBoolean("user.directory.automatic.populate.activate");
        
        if (enabled)
        {
            if (_logger.isDebugEnabled())
            {
                _logger.debug("Initializing the user directory populate scheduler...");
            }
            
            // A value such as "07:30" gives hour 7 and minute 30, while an empty value or one with
            // no colon after its first character leaves the run at 00:00.
            String hourStr = config.getValueAsString("user.directory.automatic.populate.hour");
            int hour = 0;
            int minute = 0;
    
            if (StringUtils.isNotEmpty(hourStr))
            {
                if (hourStr.indexOf(':') > 0)
                {
                    String[] hourArray = StringUtils.split(hourStr, ':');
                    hour = Integer.parseInt(hourArray[0]);
                    minute = Integer.parseInt(hourArray[1]);
                }
            }
            
            GregorianCalendar calendar = new GregorianCalendar();
            // The 24-hour value is split into half-day and 12-hour parts on today's date: hour 14
            // sets PM and HOUR 2, and hour 9 sets AM and HOUR 9.
            calendar.set(Calendar.AM_PM, (hour < 12) ? Calendar.AM : Calendar.PM);
            calendar.set(Calendar.HOUR, hour % 12);
            calendar.set(Calendar.MINUTE, minute);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
    
            long period = 1000*60*60*24; // 24 hours = 1 day
    
            Date firstTime = calendar.getTime();
            Date now = new Date();
    
            // With a 02:00 setting and a start at 10:00, today's 02:00 has already passed, so the
            // first run moves to 02:00 tomorrow.
            if (firstTime.compareTo(now) < 0)
            {   // If the first time is before the current time, add one day
                calendar.add(Calendar.DATE, 1);
                firstTime = calendar.getTime();
            }
    
            if (_logger.isInfoEnabled())
            {
                _logger.info("The synchronization of user directories will run each day, starting "+firstTime.toString());
            }
            
            _timer = new Timer("UserDirectoryPopulateTimer", true); // always thread a daemon thread (background activity)
            _timer.schedule(this, firstTime, period);
        }
    }

    public void dispose()
    {
        _logger = null;
        _manager = null;
        // Cancelling both this task and the Timer stops future firings, but an engine thread
        // already started by run keeps going.
        cancel();

        if (_timer != null)
        {
            _timer.cancel();
        }

        _timer = null;
    }
}
