/*
 * Computes the cron expression for a static scheduled runnable that sends notification summaries,
 * combining the configured frequency with the page-subscription day and hour settings.
 */
package org.daltalia.plugins.pagesubscription.schedulable;

import org.daltalia.plugins.core.impl.schedule.StaticRunnable;
import org.daltalia.plugins.pagesubscription.FrequencyHelper;
import org.daltalia.plugins.pagesubscription.type.SubscriptionType;
import org.daltalia.runtime.config.Config;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;

/**
 * {@link Runnable} scheduling the sending of notification summaries at the configured frequency.
 */
public class SendNotificationSummaryRunnable extends StaticRunnable
{

    @Override
    public void configure(Configuration configuration) throws ConfigurationException
    {
        super.configure(configuration);

        // Falls back to DAILY when the frequency child has no value; a value that is not the exact
        // name of an enum constant makes valueOf throw IllegalArgumentException and aborts
        // configuration.
        String frequency = configuration.getChild("frequency").getValue(FrequencyHelper.Frequency.DAILY.name());
        // The day defaults to 1 and the hour to "10:00" when unset; this assignment comes after
        // super.configure, so it is the cron value the runnable keeps.
        _cronExpression = FrequencyHelper.getCron(FrequencyHelper.Frequency.valueOf(frequency), new SubscriptionType.FrequencyTiming((Long) Config.getInstance().getValue("page-subscription.frequency.day", true, 1L), (String) Config.getInstance().getValue("page-subscription.frequency.hour", true, "10:00")));
    }
}
