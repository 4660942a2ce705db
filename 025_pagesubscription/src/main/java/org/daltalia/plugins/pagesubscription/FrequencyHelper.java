package org.daltalia.plugins.pagesubscription;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.daltalia.core.util.I18nUtils;
import org.daltalia.plugins.pagesubscription.BroadcastChannelHelper.BroadcastChannel;
import org.daltalia.plugins.pagesubscription.type.SubscriptionType.FrequencyTiming;
import org.daltalia.plugins.repository.query.expression.DateExpression;
import org.daltalia.plugins.repository.query.expression.Expression;
import org.daltalia.plugins.repository.query.expression.Expression.Operator;
import org.daltalia.runtime.config.Config;
import org.daltalia.runtime.i18n.I18nizableText;
import org.daltalia.runtime.i18n.I18nizableTextParameter;
import org.daltalia.runtime.model.ElementDefinition;
import org.apache.avalon.framework.activity.Initializable;
import org.apache.avalon.framework.component.Component;
import org.apache.avalon.framework.logger.LogEnabled;
import org.apache.avalon.framework.logger.Logger;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;
import org.apache.cocoon.xml.AttributesImpl;
import org.apache.cocoon.xml.XMLUtils;
import org.apache.commons.lang3.StringUtils;
import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Helper dealing to sax frequencies. Loads it from the configuration
 */
public class FrequencyHelper implements Component, Serviceable, Initializable, LogEnabled
{
    /**
     * Enumeration of the accepted frequencies
     */
    public enum Frequency
    {
        /**
         * Instant
         */
        INSTANT,
        /**
         * Daily
         */
        DAILY,
        /**
         * Weekly
         */
        WEEKLY,
        /**
         * Monthly
         */
        MONTHLY;
    }
    
    /** I18n utils */
    protected static I18nUtils _i18nUtils;
    
    /**
     * Set only by initialize(), so both static getters return 0 and null until this component has
     * been initialized.
     */
    private static long _frequencyDay;
    private static String _frequencyTime;
    
    /**
     * Static so that the static _getEntry can log; it stays null until enableLogging() has run.
     */
    private static Logger _logger;

    @Override
    public void enableLogging(Logger logger)
    {
        _logger = logger;
    }
    
    @Override
    public void service(ServiceManager manager) throws ServiceException
    {
        _i18nUtils = (I18nUtils) manager.lookup(I18nUtils.ROLE);
    }
    
    @Override
    public void initialize() throws Exception
    {
        // Falls back to day 1 and "10:00" when the configuration holds no value; the day is stored
        // as a Long.
        _frequencyDay = (Long) Config.getInstance().getValue("page-subscription.frequency.day", true, 1L);
        _frequencyTime = (String) Config.getInstance().getValue("page-subscription.frequency.hour", true, "10:00");
    }

    /**
     * Gets the global default frequency day
     * @return the global default frequency day
     */
    public static long getDefaultFrequencyDay()
    {
        return _frequencyDay;
    }
    
    /**
     * Gets the global default frequency time. Format "HH:mm"
     * @return the global default frequency time
     */
    public static String getDefaultFrequencyTime()
    {
        return _frequencyTime;
    }
    
    /**
     * Returns null on any failure, including a day missing from the enumerator; callers then leave
     * out the "day" parameter instead of failing.
     */
    private static I18nizableText _getEntry(long day)
    {
        try
        {
            ElementDefinition def = (ElementDefinition) Config.getModel().getChild("page-subscription.frequency.day");
            return def.getEnumerator().getEntry(day);
        }
        catch (Exception e)
        {
            _logger.error("An error occurred getting day from value '" + day + "'", e);
            return null;
        }
    }
    
    /**
     * SAX the frequencies (without the instant one) for SO
     * 
     * @param contentHandler the content handler to SAX the frequencies into
     * @throws SAXException if an error occurs
     */
    public static void saxFrequencies(ContentHandler contentHandler) throws SAXException
    {
        XMLUtils.startElement(contentHandler, "frequencies");
        
        // INSTANT is skipped because it has no timing to show.
        for (Frequency frequency : Frequency.values())
        {
            if (frequency != Frequency.INSTANT)
            {
                AttributesImpl attrs = new AttributesImpl();
                attrs.addCDATAAttribute("name", frequency.name());
                XMLUtils.startElement(contentHandler, "frequency", attrs);

                getLabel(frequency).toSAX(contentHandler, "label");
                getSmartLabel(frequency).toSAX(contentHandler, "smartLabel");
                
                XMLUtils.endElement(contentHandler, "frequency");
            }
        }

        XMLUtils.endElement(contentHandler, "frequencies");
    }
    
    /**
     * Get the label for the frequency.
     * @param frequency the frequency
     * @return the label
     */
    public static I18nizableText getLabel(Frequency frequency)
    {
        return new I18nizableText("plugin.page-subscription", "PLUGINS_PAGE_SUBSCRIBE_USER_SUBSCRIPTIONS_FREQUENCY_LABEL_" + frequency.name());
    }
    
    /**
     * Get the 'smart' label for the frequency. That is to say label that takes into account the timing of the frequency
     * @param frequency the frequency
     * @return the label
     */
    public static I18nizableText getSmartLabel(Frequency frequency)
    {
        return getSmartLabel(frequency, null);
    }
    
    /**
     * Get the 'smart' label for the frequency. That is to say label that takes into account the timing of the frequency
     * @param frequency the frequency
     * @param timing the timing
     * @return the label
     */
    public static I18nizableText getSmartLabel(Frequency frequency, FrequencyTiming timing)
    {
        Map<String, I18nizableTextParameter> params = new HashMap<>();
        
        // Built for every frequency, INSTANT included, so the hour format is translated even when
        // it is not used.
        I18nizableText hourI18n = timing != null && timing.time() != null ? new I18nizableText(_getHour(timing.time())) : new I18nizableText(_getHour(_frequencyTime));
        
        switch (frequency)
        {
            case INSTANT:
                break;
            case DAILY:
                params.put("hour", hourI18n);
                break;
            case WEEKLY:
            case MONTHLY:
                // WEEKLY and MONTHLY share the day parameter; the timing's day wins over the
                // configured default only when it is non-null.
                I18nizableText dayI18n = timing != null && timing.day() != null ? _getEntry(timing.day()) : _getEntry(_frequencyDay);
                if (dayI18n != null)
                {
                    params.put("day", dayI18n);
                }
                
                params.put("hour", hourI18n);
                break;
        }
        
        return new I18nizableText("plugin.page-subscription", "PLUGINS_PAGE_SUBSCRIBE_USER_SUBSCRIPTIONS_FREQUENCY_SMART_LABEL_" + frequency.name(), params);
    }
    
    /**
     * Get the full label for the frequency. Includes the day and the broadcast channel
     * @param frequency the frequency
     * @param channels the channels
     * @return the full label
     */
    public static I18nizableText getFullLabel(Frequency frequency, List<BroadcastChannel> channels)
    {
        return getFullLabel(frequency, channels, null);
    }

    /**
     * Get the full label for the frequency. Includes the day and the broadcast channel
     * @param frequency the frequency
     * @param channels the channels
     * @param timing the timing
     * @return the full label
     */
    public static I18nizableText getFullLabel(Frequency frequency, List<BroadcastChannel> channels, FrequencyTiming timing)
    {
        Map<String, I18nizableTextParameter> params = new HashMap<>();
        
        // The day is added for every frequency, DAILY and INSTANT included, whenever it resolves.
        I18nizableText dayI18n = timing != null && timing.day() != null ? _getEntry(timing.day()) : _getEntry(_frequencyDay);
        if (dayI18n != null)
        {
            params.put("day", dayI18n);
        }
        
        I18nizableText broadcastChannelKey = new I18nizableText("plugin.page-subscription", _getBroadcastChannelKey(channels));
        params.put("broadcastChannel", broadcastChannelKey);
        
        return new I18nizableText("plugin.page-subscription", "PLUGINS_PAGE_SUBSCRIBE_USER_SUBSCRIPTIONS_FREQUENCY_" + frequency.name() + "_AND_BROADCAST_CHANNEL_LABEL", params);
    }

    /**
     * The combined case must be tested first, or a list holding both channels would match SITE
     * alone. An empty list gives the NONE key.
     */
    private static String _getBroadcastChannelKey(List<BroadcastChannel> channels)
    {
        if (channels.contains(BroadcastChannel.MAIL) && channels.contains(BroadcastChannel.SITE))
        {
            return "PLUGINS_PAGE_SUBSCRIBE_USER_SUBSCRIPTIONS_BROADCAST_CHANNEL_MSG_SITE_AND_MAIL";
        }
        else if (channels.contains(BroadcastChannel.SITE))
        {
            return "PLUGINS_PAGE_SUBSCRIBE_USER_SUBSCRIPTIONS_BROADCAST_CHANNEL_MSG_SITE";
        }
        else if (channels.contains(BroadcastChannel.MAIL))
        {
            return "PLUGINS_PAGE_SUBSCRIBE_USER_SUBSCRIPTIONS_BROADCAST_CHANNEL_MSG_MAIL";
        }
        else
        {
            return "PLUGINS_PAGE_SUBSCRIBE_USER_SUBSCRIPTIONS_BROADCAST_CHANNEL_MSG_NONE";
        }
    }
    
    /**
     * Reformats an "HH:mm" time with the translated pattern. For example, "09:30" with a pattern
     * of "h:mm a" gives "9:30 AM". An unparsable input is returned unchanged.
     */
    private static String _getHour(String time)
    {
        String stringFormat = _i18nUtils.translate(new I18nizableText("plugin.page-subscription", "PLUGINS_PAGE_SUBSCRIBE_USER_SUBSCRIPTIONS_FREQUENCY_HOUR_FORMAT"));
        
        SimpleDateFormat defaultFormat = new SimpleDateFormat("HH:mm");
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(stringFormat);
        
        try
        {
            return simpleDateFormat.format(defaultFormat.parse(time));
        }
        catch (ParseException e)
        {
            return  time;
        }
    }
    
    /**
     * Get the subscription interval period as a {@link FrequencyTiming}
     * @param subscription the subscription
     * @return the frequency interval
     */
    public static FrequencyTiming getTiming(Subscription subscription)
    {
        FrequencyTiming forceFrequencyTiming = subscription.getForceFrequencyTiming();
        
        // Forced values override the global defaults one field at a time, so a forced day can
        // still use the default time. A blank forced time also falls back to the default.
        long day = forceFrequencyTiming.day() != null ? forceFrequencyTiming.day() : getDefaultFrequencyDay();
        String time = StringUtils.isNotBlank(forceFrequencyTiming.time()) ? forceFrequencyTiming.time() : getDefaultFrequencyTime();

        return new FrequencyTiming(day, time);
    }
    
    /**
     * Get the cron for the subscription
     * @param frequency the frequency
     * @param frequencyTiming the timing
     * @return the cron
     */
    public static String getCron(Frequency frequency, FrequencyTiming frequencyTiming)
    {
        int minutes = (int) frequencyTiming.minutes();
        int hour = (int) frequencyTiming.hour();
        String cron;
        CronTrigger trigger;

        switch (frequency)
        {
            case DAILY:
                CronScheduleBuilder builder = CronScheduleBuilder.dailyAtHourAndMinute(hour, minutes);
                trigger = (CronTrigger) builder.build();
                cron = trigger.getCronExpression();
                break;
            case WEEKLY:
                // Quartz numbers cron days 1 = Sunday to 7 = Saturday, hence the _getDay
                // conversion.
                CronScheduleBuilder builder2 = CronScheduleBuilder.weeklyOnDayAndHourAndMinute(_getDay(frequencyTiming), hour, minutes);
                trigger = (CronTrigger) builder2.build();
                cron = trigger.getCronExpression();
                break;
            // With timing day 1 (Monday) at 10:30, the cron is "0 30 10 ? * 2#1".
            case MONTHLY:
                // First occurrence of the given day of the week in the month
                cron = "0 " + minutes + " " + hour + " ? * " + _getDay(frequencyTiming) + "#1";
                break;
            default:
                // INSTANT has no schedule, so asking for its cron throws.
                throw new IllegalArgumentException("Can create subscription schedulable with the given frequency: " + frequency);
        }
        return cron;
    }
    
    /**
     * Convert the timing day (1 = monday ... 7 = sunday) to the cron day (1 = sunday ... 7 = saturday)
     * @param frequencyTiming the timing
     * @return the cron day
     */
    private static int _getDay(FrequencyTiming frequencyTiming)
    {
        int day = frequencyTiming.day().intValue();
        // For example, 7 (Sunday) gives 1, 1 (Monday) gives 2 and 6 (Saturday) gives 7. A null day
        // fails on unboxing.
        return day == 7 ? 1 : day + 1;
    }
    
    /**
     * Compute the "intervals" of date to return the observed notifications of a subscriptions.
     * Depending on the frequency, adds to the notificationDate :
     * <ul>
     *  <li>INSTANT: month=-6</li>
     *  <li>DAILY: dayOfMonth=-1</li>
     *  <li>WEEKLY: dayOfMonth=-7</li>
     *  <li>MONTHLY: month=-1</li>
     * </ul>
     * @param frequency the frequency 
     * @param notificationDate the date of the notification
     * @return expressions about date to add observed
     */
    public static List<Expression> getDateExpressions(Frequency frequency, ZonedDateTime notificationDate)
    {
        List<Expression> dateExprs = new ArrayList<>();

        // Both bounds are strict, so a notification dated exactly at startDate or at
        // notificationDate is excluded. INSTANT has only a lower bound.
        switch (frequency)
        {
            case INSTANT:
                // For instant we look for the notification since the last 6 months
                ZonedDateTime startDate = notificationDate.minusMonths(6);
                dateExprs.add(new DateExpression("date", Operator.GT, startDate));
                break;
            case DAILY:
                startDate = notificationDate.minusDays(1);
                dateExprs.add(new DateExpression("date", Operator.GT, startDate));
                dateExprs.add(new DateExpression("date", Operator.LT, notificationDate));
                break;
            case WEEKLY:
                startDate = notificationDate.minusDays(7);
                dateExprs.add(new DateExpression("date", Operator.GT, startDate));
                dateExprs.add(new DateExpression("date", Operator.LT, notificationDate));
                break;
            case MONTHLY:
                startDate = notificationDate.minusMonths(1);
                dateExprs.add(new DateExpression("date", Operator.GT, startDate));
                dateExprs.add(new DateExpression("date", Operator.LT, notificationDate));
                break;
        }
        
        return dateExprs;
    }
    
    /**
     * Get the date of starting time of the notifications observation
     * @param frequency the frequency
     * @param frequencyTiming the frequency timing
     * @return the notification date
     */
    public static ZonedDateTime getNotificationDate(Frequency frequency, FrequencyTiming frequencyTiming)
    {
        // The timing's day is unboxed for every frequency, so a null day fails even for INSTANT
        // and DAILY; timings from getTiming always carry one.
        ZonedDateTime notificationDate;
        // Uses the system default time zone; every result below keeps that zone, with seconds and
        // nanoseconds zeroed.
        ZonedDateTime now = ZonedDateTime.now();

        // Get the day and the time from the timing
        long day = frequencyTiming.day();
        int hour = (int) frequencyTiming.hour();
        int minute = (int) frequencyTiming.minutes();
        
        switch (frequency)
        {
            case INSTANT:
                // INSTANT starts at midnight today.
                notificationDate = now.truncatedTo(ChronoUnit.DAYS);
                break;
            // With a 10:00 time, 09:15 gives yesterday at 10:00, and 10:00 exactly gives today at
            // 10:00.
            case DAILY:
                // if the current day is before the daily job, the notification date of the day is yesterday
                notificationDate = _isCurrentDayBeforeDailyTime(now, hour, minute) ? now.minusDays(1).truncatedTo(ChronoUnit.DAYS).withHour(hour).withMinute(minute) : now.truncatedTo(ChronoUnit.DAYS).withHour(hour).withMinute(minute);
                break;
            // DayOfWeek.of needs a day from 1 to 7 and throws otherwise. previousOrSame stays
            // within the last seven days, so an equal day of month means the date is today. For
            // example, with Monday at 10:00 and the current time Monday 08:00, the result is the
            // previous Monday at 10:00.
            case WEEKLY:
                // get the last occurrence (today included) of the configured day of the week
                ZonedDateTime dayOfWeek = now.with(TemporalAdjusters.previousOrSame(DayOfWeek.of((int) day)));
                notificationDate = dayOfWeek.getDayOfMonth() == now.getDayOfMonth() && _isCurrentDayBeforeDailyTime(now, hour, minute) ? dayOfWeek.minusDays(7).truncatedTo(ChronoUnit.DAYS).withHour(hour).withMinute(minute) : dayOfWeek.truncatedTo(ChronoUnit.DAYS).withHour(hour).withMinute(minute);
                break;
            // For example, if the first Monday is the 3rd and the time is 10:00, then the 5th
            // gives the 3rd at 10:00. The 2nd, or the 3rd at 09:00, takes the branch one month
            // back.
            case MONTHLY:
                // get the current month's first occurence of the dayOfTheWeek (i.e the first monday of the month)
                ZonedDateTime dayOfMonth = now.with(TemporalAdjusters.firstInMonth(DayOfWeek.of((int) day)));
                // take last month if that day is not reached yet, or if it is today but before the configured time
                notificationDate = (now.getDayOfMonth() >= dayOfMonth.getDayOfMonth()) && (now.getDayOfMonth() != dayOfMonth.getDayOfMonth() || !_isCurrentDayBeforeDailyTime(now, hour, minute)) ? dayOfMonth.truncatedTo(ChronoUnit.DAYS).withHour(hour).withMinute(minute) : dayOfMonth.minusMonths(1).truncatedTo(ChronoUnit.DAYS).withHour(hour).withMinute(minute);
                break;
            default:
                // Reached only if a frequency is added without a case here; callers would then get
                // null.
                notificationDate = null;
        }
        return notificationDate;
    }
    
    /**
     * Strictly before, so the exact configured minute already counts as reached; seconds are
     * ignored.
     */
    private static boolean _isCurrentDayBeforeDailyTime(ZonedDateTime now, int hour, int minute)
    {
        return now.getHour() < hour || (now.getHour() == hour && now.getMinute() < minute);
    }
    
}
