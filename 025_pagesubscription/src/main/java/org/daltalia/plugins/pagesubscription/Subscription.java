package org.daltalia.plugins.pagesubscription;

import java.time.ZonedDateTime;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import javax.jcr.Node;

import org.daltalia.core.group.GroupIdentity;
import org.daltalia.core.user.UserIdentity;
import org.daltalia.plugins.pagesubscription.BroadcastChannelHelper.BroadcastChannel;
import org.daltalia.plugins.pagesubscription.FrequencyHelper.Frequency;
import org.daltalia.plugins.pagesubscription.type.SubscriptionType;
import org.daltalia.plugins.pagesubscription.type.SubscriptionType.FrequencyTiming;
import org.daltalia.plugins.repository.DaltaliaObject;
import org.daltalia.plugins.repository.jcr.SimpleDaltaliaObject;
import org.daltalia.web.repository.site.Site;
import org.apache.commons.lang3.StringUtils;

/**
 * Daltalia object representing a subscription.
 */
public class Subscription extends SimpleDaltaliaObject<SubscriptionFactory>
{
    
    /**
     * Id key in various contents
     */
    public static final String ACTIVITY_ID_KEY = "id";
    /**
     * Name key in various contents
     */
    public static final String ACTIVITY_NAME_KEY = "name";

    /**
     * Constructor
     * 
     * @param node The node
     * @param parentPath The path to the parent
     * @param factory The factory
     */
    public Subscription(Node node, String parentPath, SubscriptionFactory factory)
    {
        // Each getter reads a stored property by name; a value that is missing or of another type
        // shows up as null, a default or a cast failure.
        super(node, parentPath, factory);
    }
    
    /**
     * Get the subscription type
     * @return subscription type
     */
    public SubscriptionType getSubscriptionType()
    {
        return _getFactory().getSubscriptionType((String) getValue("typeId"));
    }

    /**
     * Get the subscriber if necessary
     * @return the user identity
     */
    public Optional<UserIdentity> getSubscriber()
    {
        // Empty when no single user is stored.
        return Optional.ofNullable((UserIdentity) getValue("subscriber"));
    }
    
    /**
     * Get the subscribers group if necessary
     * @return the group identity
     */
    public Optional<GroupIdentity> getSubscribersGroup()
    {
        String value = (String) getValue("group");
        
        // A null or blank group value gives an empty result instead of a parse attempt.
        return StringUtils.isNoneBlank(value) ? Optional.of(GroupIdentity.stringToGroupIdentity(value)) : Optional.empty();
    }
    
    /**
     * Get the broadcast channels
     * @return the broadcast channels
     */
    public List<BroadcastChannel> getBroadcastChannels()
    {
        // A missing value gives an empty list. An unknown channel name throws
        // IllegalArgumentException. The list returned is unmodifiable.
        return Stream.of((String[]) getValueOrDefault("broadcastChannel", new String[0])).map(c -> BroadcastChannel.valueOf(c)).toList();
    }
    
    /**
     * Get the frequency of the subscription
     * @return the frequency
     */
    public Frequency getFrequency()
    {
        String frequencyType = (String) getValue("frequency");
        // A missing value makes valueOf throw NullPointerException, and an unknown name makes it
        // throw IllegalArgumentException.
        return Frequency.valueOf(frequencyType);
    }
    
    /**
     * Get whether the subscription is forced or not
     * @return whether the subscription is forced or not
     */
    public boolean isForced()
    {
        return (Boolean) getValueOrDefault("isForced", false);
    }
    
    /**
     * Get the forced frequency timing
     * @return the forced timing
     */
    public FrequencyTiming getForceFrequencyTiming()
    {
        // Never null itself, but either field may be null when nothing is forced; getTiming fills
        // the gaps with defaults.
        return new FrequencyTiming(((Long) getValue("forcedDay")), ((String) getValue("forcedHour")));
    }
    
    /**
     * Get the subscription date
     * @return the subscription date
     */
    public ZonedDateTime getDate()
    {
        return (ZonedDateTime) getValue("date");
    }
    
    /**
     * Get the affected {@link Site} of this Subscription.
     * @return the affected {@link Site} of this Subscription.
     */
    public Site getSite()
    {
        // Walk up the hierarchy until the site is found
        DaltaliaObject parent = getParent();
        // Requires a Site among the ancestors.
        while (!(parent instanceof Site))
        {
            parent = parent.getParent();
        }
        
        return (Site) parent;
    }
}
