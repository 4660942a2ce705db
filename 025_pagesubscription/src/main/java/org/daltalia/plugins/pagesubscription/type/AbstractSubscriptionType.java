package org.daltalia.plugins.pagesubscription.type;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.daltalia.core.group.Group;
import org.daltalia.core.group.GroupIdentity;
import org.daltalia.core.group.GroupManager;
import org.daltalia.core.user.User;
import org.daltalia.core.user.UserIdentity;
import org.daltalia.core.user.UserManager;
import org.daltalia.core.userpref.UserPreferencesException;
import org.daltalia.core.userpref.UserPreferencesManager;
import org.daltalia.core.util.DateUtils;
import org.daltalia.core.util.JSONUtils;
import org.daltalia.plugins.core.group.GroupHelper;
import org.daltalia.plugins.core.user.UserHelper;
import org.daltalia.plugins.pagesubscription.BroadcastChannelHelper;
import org.daltalia.plugins.pagesubscription.BroadcastChannelHelper.BroadcastChannel;
import org.daltalia.plugins.pagesubscription.FrequencyHelper;
import org.daltalia.plugins.pagesubscription.FrequencyHelper.Frequency;
import org.daltalia.plugins.pagesubscription.Subscription;
import org.daltalia.plugins.pagesubscription.SubscriptionException;
import org.daltalia.plugins.pagesubscription.SubscriptionException.Type;
import org.daltalia.plugins.pagesubscription.context.SubscriptionContext;
import org.daltalia.plugins.pagesubscription.type.SubscriptionType.FrequencyTiming;
import org.daltalia.plugins.repository.DaltaliaObject;
import org.daltalia.plugins.repository.DaltaliaObjectIterable;
import org.daltalia.plugins.repository.DaltaliaObjectResolver;
import org.daltalia.plugins.repository.DaltaliaRepositoryException;
import org.daltalia.plugins.repository.ModifiableTraversableDaltaliaObject;
import org.daltalia.plugins.repository.query.SortCriteria;
import org.daltalia.plugins.repository.query.expression.AndExpression;
import org.daltalia.plugins.repository.query.expression.BooleanExpression;
import org.daltalia.plugins.repository.query.expression.Expression;
import org.daltalia.plugins.repository.query.expression.Expression.Operator;
import org.daltalia.plugins.repository.query.expression.MetadataExpression;
import org.daltalia.plugins.repository.query.expression.OrExpression;
import org.daltalia.plugins.repository.query.expression.StringExpression;
import org.daltalia.plugins.repository.query.expression.UserExpression;
import org.daltalia.runtime.plugin.component.AbstractLogEnabled;
import org.daltalia.web.repository.site.Site;
import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;
import org.apache.cocoon.xml.AttributesImpl;
import org.apache.cocoon.xml.XMLUtils;
import org.apache.commons.lang3.StringUtils;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Subscription type component
 * @param <C> the type of subclass of the SubscriptionContext
 * @param <T> the type of the target
 */
public abstract class AbstractSubscriptionType<C extends SubscriptionContext, T> extends AbstractLogEnabled implements SubscriptionType<C, T>, Configurable, Serviceable
{
    private static final String __NOTIFICATION_USER_PREF_CONTEXT_PREFIX = "/page-subscription/notifications/";
    private static final String __NOTIFICATION_USER_PREF_LAST_UPDATE = "lastUpdate";

    private static final String __ROOT_NODE_NAME = "daltalia:subscriptions";
    private static final String __PLUGIN_NODE_NAME = "subscriptions";

    private static final String __SUBSCRIPTION_NAME_PREFIX = "daltalia-subscription_";

    /** The daltalia object resolver */
    protected DaltaliaObjectResolver _resolver;
    /** The group manager */
    protected GroupManager _groupManager;
    /** The UserHelper */
    protected UserHelper _userHelper;
    /** The UserManager */
    protected UserManager _userManager;
    /** The GroupHelper */
    protected GroupHelper _groupHelper;
    /** The UserPreferencesManager */
    protected UserPreferencesManager _userPrefManager;
    /** Used to parse objects to json */
    protected JSONUtils _jsonUtils;

    /** The subscription type id */
    private String _id;

    @Override
    public void service(ServiceManager manager) throws ServiceException
    {
        _groupManager = (GroupManager) manager.lookup(GroupManager.ROLE);
        _userManager = (UserManager) manager.lookup(UserManager.ROLE);
        _resolver = (DaltaliaObjectResolver) manager.lookup(DaltaliaObjectResolver.ROLE);
        _groupHelper = (GroupHelper) manager.lookup(GroupHelper.ROLE);
        _userHelper = (UserHelper) manager.lookup(UserHelper.ROLE);
        _userPrefManager = (UserPreferencesManager) manager.lookup(UserPreferencesManager.ROLE);
        _jsonUtils = (JSONUtils) manager.lookup(JSONUtils.ROLE);
    }

    @Override
    public void configure(Configuration configuration) throws ConfigurationException
    {
        // This id is stored as typeId on every subscription and is used to query them. Changing it
        // in the configuration orphans the existing subscriptions.
        _id = configuration.getAttribute("id");
    }

    @Override
    public String getId()
    {
        return _id;
    }
    

    @Override
    public Subscription subscribe(Site site, UserIdentity user, Frequency frequency, List<BroadcastChannel> broadcastChannels, C context) throws Exception
    {
        // A user already counts as subscribed when a direct subscription of this type and context
        // exists, or a forced one, including a forced group subscription. A plain group
        // subscription does not block, so a user can add a personal subscription on top of one
        // inherited from a group.
        boolean alreadySubscribe = getUserSubscriptions(site, user, false, context).stream().filter(s -> s.getSubscribersGroup().isEmpty() || s.isForced()).findAny().isPresent();
        if (alreadySubscribe)
        {
            throw new SubscriptionException("The user " + user + " try to subscribe whereas the subscription already exists", Type.ALREADY_EXIST);
        }
        
        // The current time becomes the subscription date. getUserSubscriptions sorts its result by
        // that date.
        Subscription subscription = _addSubscription(site, this, user, frequency, broadcastChannels, ZonedDateTime.now());
        setAdditionalData(subscription, context);
        // Save again after setAdditionalData so that data written by subclasses is persisted. The
        // base node was already saved when it was created.
        subscription.saveChanges();
        return subscription;
    }
    
    @Override
    public Subscription forceSubscription(Site site, UserIdentity user, Frequency frequency, FrequencyTiming forcedTiming, List<BroadcastChannel> broadcastChannels, C context) throws Exception
    {
        // Only forced subscriptions are looked up here, and only direct ones block. A forced group
        // subscription does not stop forcing the same user individually.
        boolean alreadySubscribe = getUserSubscriptions(site, user, true, context).stream().filter(s -> s.getSubscribersGroup().isEmpty()).findAny().isPresent();
        if (alreadySubscribe)
        {
            throw new SubscriptionException("The user " + user + " try to subscribe whereas the subscription already exists", Type.ALREADY_EXIST);
        }
        
        Subscription subscription = _forceSubscription(site, this, user, frequency, forcedTiming, broadcastChannels, ZonedDateTime.now());
        setAdditionalData(subscription, context);
        subscription.saveChanges();
        return subscription;
    }

    @Override
    public Subscription subscribe(Site site, GroupIdentity group, Frequency frequency, List<BroadcastChannel> broadcastChannels, C context) throws Exception
    {
        // Any existing subscription of this group for the same type and context blocks, forced or
        // not.
        boolean alreadySubscribe = !getGroupsSubscriptions(site, Set.of(group), false, context).isEmpty();
        if (alreadySubscribe)
        {
            throw new SubscriptionException("The group " + group + " try to subscribe whereas the subscription already exists", Type.ALREADY_EXIST);
        }
        
        Subscription subscription = _addSubscription(site, this, group, frequency, broadcastChannels, ZonedDateTime.now());
        setAdditionalData(subscription, context);
        subscription.saveChanges();
        return subscription;
    }
    
    @Override
    public Subscription forceSubscription(Site site, GroupIdentity group, Frequency frequency, FrequencyTiming forcedTiming, List<BroadcastChannel> broadcastChannels, C context) throws Exception
    {
        // Only an existing forced subscription of the group blocks. A plain group subscription can
        // still be forced as a second one.
        boolean alreadySubscribe = !getGroupsSubscriptions(site, Set.of(group), true, context).isEmpty();
        if (alreadySubscribe)
        {
            throw new SubscriptionException("The group " + group + " try to subscribe whereas the subscription already exists", Type.ALREADY_EXIST);
        }
        
        Subscription subscription = _forceSubscription(site, this, group, frequency, forcedTiming, broadcastChannels, ZonedDateTime.now());
        setAdditionalData(subscription, context);
        subscription.saveChanges();
        return subscription;
    }

    /**
     * Optional method to set to the {@link Subscription} additional data not contained in the data structure
     * @param subscription the subscription to add data
     * @param context the context used to add data
     */
    protected void setAdditionalData(Subscription subscription, C context)
    {
        // Nothing by default
    }

    @Override
    public Map<String, Object> subscriptionToJSON(Subscription subscription)
    {
        Map<String, Object> result = new HashMap<>();
        
        result.put("id", subscription.getId());
        
        result.put("frequency", _frequencyToJson(subscription));
        
        result.put("broadcastChannel", _channelsToJson(subscription));

        // The forced keys are written only for forced subscriptions, so their absence in the JSON
        // means not forced.
        if (subscription.isForced())
        {
            result.put("isForced", subscription.isForced());
            FrequencyTiming timing = subscription.getForceFrequencyTiming();
            result.put("forcedDay", timing.day());
            result.put("forcedHour", timing.time());
        }
        
        Optional<UserIdentity> subscriber = subscription.getSubscriber();
        if (subscriber.isPresent())
        {
            result.put("subscriber", _userHelper.user2json(subscriber.get()));
        }
        
        Optional<GroupIdentity> subscribersGroup = subscription.getSubscribersGroup();
        if (subscribersGroup.isPresent())
        {
            result.put("group", _groupHelper.group2JSON(subscribersGroup.get(), false));
        }
        
        return result;
    }

    /**
     * Get the json object of broadcast channels of a subscription
     * @param subscription the subscription to get broadcast channels
     * @return the json object
     */
    protected List<Map<String, Object>> _channelsToJson(Subscription subscription)
    {
        return subscription.getBroadcastChannels().stream().map(c -> Map.of(
            "name", c.name(),
            "label", BroadcastChannelHelper.getLabel(c)
        )).toList();
    }

    /**
     * Get the json object of the frequency of a subscription
     * @param subscription the subscription to get frequency
     * @return the json object
     */
    protected Map<String, Object> _frequencyToJson(Subscription subscription)
    {
        Frequency frequency = subscription.getFrequency();
        
        Map<String, Object> frequency2json = new HashMap<>();
        frequency2json.put("name", frequency.name());
        frequency2json.put("label", FrequencyHelper.getLabel(frequency));
        FrequencyTiming timing = subscription.getForceFrequencyTiming();
        frequency2json.put("smartLabel", FrequencyHelper.getSmartLabel(frequency, timing));
        frequency2json.put("fullLabel", FrequencyHelper.getFullLabel(frequency, subscription.getBroadcastChannels(), timing));

        return frequency2json;
    }
    
    @Override
    public void saxSubscription(ContentHandler contentHandler, Subscription subscription) throws SAXException
    {
        // Attributes must be complete before startElement, so the forced values are added ahead of
        // the child elements.
        AttributesImpl attrs = new AttributesImpl();
        attrs.addCDATAAttribute("id", subscription.getId());

        if (subscription.isForced())
        {
            attrs.addCDATAAttribute("isForced", String.valueOf(subscription.isForced()));
            FrequencyTiming timing = subscription.getForceFrequencyTiming();
            attrs.addCDATAAttribute("forcedDay", String.valueOf(timing.day()));
            attrs.addCDATAAttribute("forcedHour", timing.time());
        }

        XMLUtils.startElement(contentHandler, "subscription", attrs);
        
        _saxFrequency(contentHandler, subscription);

        _saxBroadcastChannel(contentHandler, subscription.getBroadcastChannels());
        
        _saxSubscriber(contentHandler, subscription);
        
        _saxSubscribersGroup(contentHandler, subscription);

        _saxAdditionalData(contentHandler, subscription);

        XMLUtils.endElement(contentHandler, "subscription");
    }

    /**
     * Optional method to add to sax data not contained in the data structure
     * @param contentHandler the contentHandler
     * @param subscription the subscription to add data
     * @throws SAXException on sax exception
     */
    protected void _saxAdditionalData(ContentHandler contentHandler, Subscription subscription) throws SAXException
    {
        // Nothing by default
    }

    /**
     * Generate the sax of a subscription frequency
     * @param contentHandler the contentHandler
     * @param subscription the subscription to get frequency
     * @throws SAXException on sax exception
     */
    protected void _saxFrequency(ContentHandler contentHandler, Subscription subscription) throws SAXException
    {
        Frequency frequency = subscription.getFrequency();
        AttributesImpl attrs = new AttributesImpl();
        attrs.addCDATAAttribute("name", frequency.name());
        XMLUtils.startElement(contentHandler, "frequency", attrs);
        
        FrequencyTiming timing = subscription.getForceFrequencyTiming();
        // Labels are written as children of the frequency element, after its name attribute.
        FrequencyHelper.getLabel(frequency).toSAX(contentHandler, "label");
        FrequencyHelper.getSmartLabel(frequency, timing).toSAX(contentHandler, "smartLabel");
        FrequencyHelper.getFullLabel(frequency, subscription.getBroadcastChannels(), timing).toSAX(contentHandler, "fullLabel");

        XMLUtils.endElement(contentHandler, "frequency");
    }

    /**
     * Generate a sax of broadcast channel elements
     * @param contentHandler the contentHandler
     * @param channels the broadcast channels to sax
     * @throws SAXException on sax exception
     */
    protected void _saxBroadcastChannel(ContentHandler contentHandler, List<BroadcastChannel> channels) throws SAXException
    {
        XMLUtils.startElement(contentHandler, "channels");
        
        for (BroadcastChannel channel : channels)
        {
            AttributesImpl attrs = new AttributesImpl();
            attrs.addCDATAAttribute("name", channel.name());
            XMLUtils.startElement(contentHandler, "channel", attrs);
            
            // The label is written with no element name, as text inside its channel element.
            BroadcastChannelHelper.getLabel(channel).toSAX(contentHandler);
            
            XMLUtils.endElement(contentHandler, "channel");
        }
        
        XMLUtils.endElement(contentHandler, "channels");
    }

    /**
     * Generate the sax of a subscription subscriber element
     * @param contentHandler the contentHandler
     * @param subscription the subscription to get the subscriber
     * @throws SAXException on sax exception
     */
    protected void _saxSubscriber(ContentHandler contentHandler, Subscription subscription) throws SAXException
    {
        Optional<UserIdentity> subscriber = subscription.getSubscriber();

        if (subscriber.isPresent())
        {
            _userHelper.saxUserIdentity(subscriber.get(), contentHandler, "subscriber");
        }
    }

    /**
     * Generate the sax of a subscription subscribersGroup element
     * @param contentHandler the contentHandler
     * @param subscription the subscription to get the subscribersGroup
     * @throws SAXException on sax exception
     */
    protected void _saxSubscribersGroup(ContentHandler contentHandler, Subscription subscription) throws SAXException
    {
        Optional<GroupIdentity> subscribersGroup = subscription.getSubscribersGroup();
        if (subscribersGroup.isPresent())
        {
            _groupHelper.saxGroupIdentity(subscribersGroup.get(), contentHandler, "group");
        }
    }
    
    @Override
    public void editSubscription(Subscription subscription, Frequency frequency, List<BroadcastChannel> broadcastChannels, C context) throws Exception
    {
        _editSubscription(subscription, frequency, broadcastChannels);
        subscription.saveChanges();
    }
    
    @Override
    public void editForceSubscription(Subscription subscription, Frequency frequency, List<BroadcastChannel> broadcastChannels, FrequencyTiming forcedTiming, C context) throws Exception
    {
        _editSubscription(subscription, frequency, broadcastChannels);
        
        // Forcing an edited subscription overwrites the flag and the timing. Plain editing through
        // editSubscription leaves any existing forced values unchanged.
        subscription.setValue("isForced", true);
        subscription.setValue("forcedDay", forcedTiming.day(), "long");
        subscription.setValue("forcedHour", forcedTiming.time(), "string");
        
        subscription.saveChanges();
    }

    private void _editSubscription(Subscription subscription, Frequency frequency, List<BroadcastChannel> broadcastChannels)
    {
        subscription.setValue("frequency", frequency.name());
        String[] broadcastChannelNames = broadcastChannels.stream().map(Enum::name).toArray(String[]::new);
        // The channel list is replaced as a whole by the new names.
        subscription.setValue("broadcastChannel", broadcastChannelNames);
    }
    
    @Override
    public long unsubscribeAll(Site site, UserIdentity user) throws Exception
    {
        // A null context adds no type-specific filter, so every subscription of this type for the
        // user is considered.
        return unsubscribe(site, user, null);
    }
    
    @Override
    public long unsubscribe(Site site, UserIdentity user, C context) throws Exception
    {
        long removed = 0;
        // Only direct subscriptions are removed. Those the user gets through a group stay, because
        // they belong to the group.
        List<Subscription> subscriptions = getUserSubscriptions(site, user, false, context);
        for (Subscription subscription : subscriptions)
        {
            if (subscription.getSubscribersGroup().isEmpty())
            {
                unsubscribe(subscription);
                removed ++;
            }
        }
        site.saveChanges();
        return removed;
    }

    @Override
    public long unsubscribeAll(Site site, GroupIdentity group) throws Exception
    {
        // A null context removes every subscription of this type for the group, whatever its
        // context.
        return unsubscribe(site, group, null);
    }
    
    @Override
    public long unsubscribe(Site site, GroupIdentity group, C context) throws Exception
    {
        long removed = 0;
        // Each removal saves the site itself, so no final save is needed here.
        for (Subscription subscription : getGroupsSubscriptions(site, Set.of(group), false, context))
        {
            unsubscribe(subscription);
            removed ++;
        }
        return removed;
    }

    @Override
    public void unsubscribe(Subscription subscription) throws Exception
    {
        Site site = subscription.getSite();
        // Preferences are cleaned before removal, while the subscription can still report its
        // subscribers and its preference id.
        _removeUsersPreference(subscription);
        subscription.remove();
        site.saveChanges();
    }

    @Override
    public Set<UserIdentity> getSubscribers(Site site, Frequency frequency, BroadcastChannel broadcastChannel, C context)
    {
        // Collected into a set, so a user reached through several subscriptions appears once.
        return getSubscriptions(site, frequency, broadcastChannel, context)
            .stream()
            .map(s -> getSubscribers(s))
            .flatMap(Collection::stream)
            .collect(Collectors.toSet());
    }

    
    @Override
    public Set<UserIdentity> getSubscribers(Subscription subscription)
    {
        Set<UserIdentity> subscribers = new HashSet<>();
        Optional<UserIdentity> subscriber = subscription.getSubscriber();
        Optional<GroupIdentity> subscribersGroup = subscription.getSubscribersGroup();
        if (subscriber.isPresent())
        {
            // A direct subscriber whose user no longer resolves yields an empty set.
            User user = _userManager.getUser(subscriber.get());
            if (user != null)
            {
                subscribers.add(subscriber.get());
            }
        }
        else if (subscribersGroup.isPresent())
        {
            Group group = _groupManager.getGroup(subscribersGroup.get());
            if (group != null)
            {
                subscribers.addAll(group.getUsers());
            }
        }
        
        return subscribers;
    }
    
    /**
     * Get all the {@link Subscription} for the given frequency and broadcastChannel
     * @param site the current site
     * @param frequency the given frequency
     * @param broadcastChannel the given broadcastChannel
     * @param context the context of the subscription type
     * @return The list of all the corresponding {@link Subscription}
     */
    public List<Subscription> getSubscriptions(Site site, Frequency frequency, BroadcastChannel broadcastChannel, C context)
    {
        Expression filterExpr = getSubscriptionsExpressions(frequency, broadcastChannel, null, null, false, false, context);
        String xpathQuery = _getSubscriptionXPathQuery(site.getName(), filterExpr);
        DaltaliaObjectIterable<Subscription> subscriptions = _resolver.query(xpathQuery);
        
        // Invalid subscriptions are only left out of the result here. Nothing is deleted.
        return subscriptions.stream().filter(this::isSubscriptionValid).toList();
    }

    /**
     * Get all the {@link Subscription} for the given user
     * @param site the current site
     * @param user the given user
     * @param onlyForced true to only get forced subscriptions, false to get all the valid subscriptions
     * @param context the context of the subscription type
     * @return The list of all the corresponding {@link Subscription}
     */
    public List<Subscription> getUserSubscriptions(Site site, UserIdentity user, boolean onlyForced, C context)
    {
        return getUserSubscriptions(site, null, null, user, onlyForced, context);
    }
    
    /**
     * Get all the {@link Subscription} for the given frequency and broadcastChannel for the given user
     * @param site the current site
     * @param frequency the given frequency
     * @param broadcastChannel the given broadcastChannel
     * @param user the given user
     * @param onlyForced true to only get forced subscriptions, false to get all the valid subscriptions
     * @param context the context of the subscription type
     * @return The list of all the corresponding {@link Subscription}
     */
    public List<Subscription> getUserSubscriptions(Site site, Frequency frequency, BroadcastChannel broadcastChannel, UserIdentity user, boolean onlyForced, C context)
    {
        Set<GroupIdentity> userGroups = _groupManager.getUserGroups(user);
        // Frequency and channel are passed as null on purpose and applied only after merging. A
        // group subscription with another frequency still hides the user's direct one for the same
        // target.
        Expression filterExpr = getSubscriptionsExpressions(null, null, user, userGroups, false, onlyForced, context);
        
        String xpathQuery = _getSubscriptionXPathQuery(site.getName(), filterExpr);
        
        DaltaliaObjectIterable<Subscription> userSubscriptions = _resolver.query(xpathQuery);
        
        // Results are merged per target, as returned by the subscription's own type, so the key
        // depends on the target's equals and hashCode. Group subscriptions are added first. This
        // order is required because the second pass checks the map for them.
        Map<Object, List<Subscription>> subscriptionsByTarget = new HashMap<>();
        userSubscriptions.stream().filter(s -> s.getSubscribersGroup().isPresent()).filter(this::isSubscriptionValid)
            .forEach(s -> {
                List<Subscription> list = subscriptionsByTarget.getOrDefault(s.getSubscriptionType().getTarget(s), new ArrayList<>());
                list.add(s);
                subscriptionsByTarget.put(s.getSubscriptionType().getTarget(s), list);
            });
        // A direct subscription is kept only when no group subscription covers the same target,
        // unless it is forced. A forced personal subscription therefore appears next to the group
        // one, while a plain one is hidden by it.
        userSubscriptions.stream().filter(s -> s.getSubscriber().isPresent()).filter(this::isSubscriptionValid)
            .filter(s -> !subscriptionsByTarget.containsKey(s.getSubscriptionType().getTarget(s)) || s.isForced())
            .forEach(s -> {
                List<Subscription> list = subscriptionsByTarget.getOrDefault(s.getSubscriptionType().getTarget(s), new ArrayList<>());
                list.add(s);
                subscriptionsByTarget.put(s.getSubscriptionType().getTarget(s), list);
            });
        
        // The map loses the query order, so the merged list is sorted again by subscription date,
        // oldest first.
        return subscriptionsByTarget.values().stream().flatMap(x -> x.stream())
            .filter(s -> frequency == null || s.getFrequency() == frequency)
            .filter(s -> broadcastChannel == null || s.getBroadcastChannels().contains(broadcastChannel))
            .sorted(Comparator.comparing(Subscription::getDate))
            .toList();
    }
    
    /**
     * Get all the {@link Subscription} for the given groups
     * @param site the current site
     * @param groups the given groups
     * @param onlyForced true to only get forced subscriptions, false to get all the valid subscriptions
     * @param context the context of the subscription type
     * @return The list of all the corresponding {@link Subscription}
     */
    public List<Subscription> getGroupsSubscriptions(Site site, Set<GroupIdentity> groups, boolean onlyForced, C context)
    {
        return getGroupsSubscriptions(site, null, null, groups, onlyForced, context);
    }
    
    /**
     * Get all the {@link Subscription} for the given groups
     * @param site the current site
     * @param frequency the given frequency
     * @param broadcastChannel the given broadcastChannel
     * @param groups the given groups
     * @param onlyForced true to only get forced subscriptions, false to get all the valid subscriptions
     * @param context the context of the subscription type
     * @return The list of all the corresponding {@link Subscription}
     */
    public List<Subscription> getGroupsSubscriptions(Site site, Frequency frequency, BroadcastChannel broadcastChannel, Set<GroupIdentity> groups, boolean onlyForced, C context)
    {        
        Expression filterExpr = getSubscriptionsExpressions(frequency, broadcastChannel, null, groups, true, onlyForced, context);
        
        String xpathQuery = _getSubscriptionXPathQuery(site.getName(), filterExpr);
        
        // Query results that are not Subscription instances are dropped. Subscriptions whose group
        // no longer exists are skipped as well.
        return _resolver.query(xpathQuery).stream()
            .filter(Subscription.class::isInstance).map(Subscription.class::cast)
            .filter(this::_isGroupExist)
            .filter(this::isSubscriptionValid)
            .toList();
    }

    private boolean _isGroupExist(Subscription subscription)
    {
        // A subscription without a group gives false, as does a group the group manager cannot
        // find.
        return (boolean) subscription.getSubscribersGroup().map(g -> _groupManager.getGroup(g) != null).orElse(false);
    }

    /**
     * Get the validity of the subscription
     * @param subscription the subscription to check
     * @return true if the subscription is valid, false if it should be deleted
     */
    protected abstract boolean isSubscriptionValid(Subscription subscription);

    /**
     * Get all the {@link Subscription} expression for the given filter
     * @param frequency the given frequency, null to accept all frequencies
     * @param broadcastChannel the given broadcastChannel, null to accept all broadcastChannels
     * @param user the given user, null for no user filter
     * @param userGroups the given groups, null for no group filter
     * @param onlyGroup true to keep only subscriptions for groups, false to filter by user or groups
     * @param onlyForced true to only get forced subscriptions, false for no filter on forced subscriptions
     * @param context the context of the subscription type
     * @return the query expression
     */
    protected Expression getSubscriptionsExpressions(Frequency frequency, BroadcastChannel broadcastChannel, UserIdentity user, Set<GroupIdentity> userGroups, boolean onlyGroup, boolean onlyForced, C context)
    {
        // The typeId condition is always present, so the AND never ends up empty and only
        // subscriptions of this type match.
        List<Expression> filterExprs = new ArrayList<>();
        filterExprs.add(new StringExpression("typeId", Operator.EQ, _id));
        if (frequency != null)
        {
            filterExprs.add(new StringExpression("frequency", Operator.EQ, frequency.name()));
        }
        if (broadcastChannel != null) 
        {
            filterExprs.add(new StringExpression("broadcastChannel", Operator.EQ, broadcastChannel.name()));
        }
        
        // In group mode the group property must exist. With null or empty groups, every group
        // subscription of this type matches.
        if (onlyGroup)
        {
            filterExprs.add(new MetadataExpression("group"));
            if (userGroups != null && !userGroups.isEmpty())
            {
                StringExpression[] groupsExpr = userGroups.stream()
                    .map(GroupIdentity::groupIdentityToString)
                    .map(id -> new StringExpression("group", Operator.EQ, id))
                    .toArray(StringExpression[]::new);
                filterExprs.add(new OrExpression(groupsExpr));
            }
        }
        else
        {
            // A subscription matches when the user is its subscriber or when its group is one of
            // the user's groups. When neither a user nor groups are given, no owner filter is
            // added and every owner matches.
            if (user != null || (userGroups != null && !userGroups.isEmpty()))
            {
                List<Expression> userExprs = new ArrayList<>();
                if (user != null)
                {
                    userExprs.add(new UserExpression("subscriber", Operator.EQ, user));
                }
                
                if (userGroups != null && !userGroups.isEmpty())
                {
                    userGroups.stream()
                        .map(GroupIdentity::groupIdentityToString)
                        .forEach(id -> userExprs.add(new StringExpression("group", Operator.EQ, id)));
                }
                
                filterExprs.add(new OrExpression(userExprs));
            }
        }

        if (onlyForced)
        {
            filterExprs.add(new BooleanExpression("isForced", true));
        }
        
        // A null context skips the subclass filter entirely. A subclass may also return null to
        // add nothing.
        if (context != null)
        {
            Expression additionalExpr = getAdditionalFilterExpression(context);
            if (additionalExpr != null)
            {
                filterExprs.add(additionalExpr);
            }
        }

        return new AndExpression(filterExprs.toArray(new Expression[filterExprs.size()]));
    }

    private String _getSubscriptionXPathQuery(String siteName, Expression filterExpression)
    {
        String predicats = null;
        
        // A blank built expression yields no predicate brackets, so the query selects every
        // subscription of the site.
        if (filterExpression != null)
        {
            predicats = StringUtils.trimToNull(filterExpression.build());
        }
        
        StringBuilder sb = new StringBuilder();
        // The site name is used as the element name test, so only subscriptions stored under that
        // site node are found.
        sb.append("//element(" + siteName +", daltalia:site)");
        sb.append("//element(*, daltalia:subscription)");
        
        if (predicats != null)
        {
            sb.append("[").append(predicats).append("]");
        }
        
        SortCriteria sort = new SortCriteria();
        sort.addCriterion("date", false, false);
        sb.append(" ").append(sort.build());
        
        return sb.toString();
    }

    /**
     * Return an expression to add additional filter
     * @param context the context to add additional expressions
     * @return the expression containing all additional filters, null is the subscription type doesn't need them
     */
    protected abstract Expression getAdditionalFilterExpression(C context);

    @Override
    public ZonedDateTime getLastReadDate(Subscription subscription, UserIdentity user)
    {
        try
        {
            // All read dates of a site are kept in one JSON map. The map is stored under the key
            // lastUpdate in a per-site context, e.g. site "www" gives
            // "/page-subscription/notifications/www". Each subscription has its own entry, keyed
            // by getUserPreferenceContextId.
            String context = __NOTIFICATION_USER_PREF_CONTEXT_PREFIX + subscription.getSite().getName();
            Map<String, Object> userPreferences = _getUserPreferences(context, user);
            String userPreferenceContextId = getUserPreferenceContextId(subscription);
            
            // No entry means the user never marked this subscription as read, and null is
            // returned.
            if (!userPreferences.containsKey(userPreferenceContextId))
            {
                return null;
            }
            
            return DateUtils.parseZonedDateTime((String) userPreferences.get(userPreferenceContextId));
        }
        catch (UserPreferencesException e)
        {
            // Preference errors are logged and handled as if nothing was ever read.
            getLogger().warn("Unable to get last unread notifications date from user preferences", e);
            return null;
        }
    }
    
    @Override
    public void markAsRead(Subscription subscription, UserIdentity user)
    {
        try
        {
            String context = __NOTIFICATION_USER_PREF_CONTEXT_PREFIX + subscription.getSite().getName();
            Map<String, Object> userPreferences = _getUserPreferences(context, user);
            // The entry is stored with the current time.
            userPreferences.put(getUserPreferenceContextId(subscription), DateUtils.zonedDateTimeToString(ZonedDateTime.now()));

            // The whole map is written back, so the entries of the site's other subscriptions are
            // kept.
            _userPrefManager.setUserPreferences(user, context, Map.of(), Map.of(__NOTIFICATION_USER_PREF_LAST_UPDATE, _jsonUtils.convertObjectToJson(userPreferences)));
        }
        catch (UserPreferencesException e)
        {
            getLogger().warn("Unable to set last unread notifications date from user preferences", e);
        }
    }
    
    private void _removeUsersPreference(Subscription subscription)
    {
        // Only users that currently resolve, or current members of the group, get their entry
        // removed. A failure for one user is logged and the loop goes on with the next.
        Set<UserIdentity> subscribers = getSubscribers(subscription);
        for (UserIdentity subscriber : subscribers)
        {
            try
            {
                String context = __NOTIFICATION_USER_PREF_CONTEXT_PREFIX + subscription.getSite().getName();
                Map<String, Object> userPreferences = _getUserPreferences(context, subscriber);
                
                userPreferences.remove(getUserPreferenceContextId(subscription));
                
                _userPrefManager.setUserPreferences(subscriber, context, Map.of(), Map.of(__NOTIFICATION_USER_PREF_LAST_UPDATE, _jsonUtils.convertObjectToJson(userPreferences)));
            }
            catch (UserPreferencesException e)
            {
                getLogger().warn("Unable to remove user preferences", e);
            }
        }
    }

    private Map<String, Object> _getUserPreferences(String context, UserIdentity user) throws UserPreferencesException
    {
        String userPreferencesAsString = _userPrefManager.getUserPreferenceAsString(user, context, Map.of(), __NOTIFICATION_USER_PREF_LAST_UPDATE);
        // A blank or missing preference gives a new mutable map, because callers put and remove
        // entries in it.
        return StringUtils.isNotBlank(userPreferencesAsString)
            ? _jsonUtils.convertJsonToMap(userPreferencesAsString)
            : new HashMap<>();
    }

    /**
     * Get the id of the preference to store the last unread notifications date (it must be unique for each subscription)
     * @param subscription the subscription to get the preference id
     * @return the preference id to store the last unread notifications
     */
    protected abstract String getUserPreferenceContextId(Subscription subscription);

    /**
     * Get the root node of subscriptions for the given site
     * @param site the current site
     * @return the node to store subscriptions in the given site
     */
    protected ModifiableTraversableDaltaliaObject _getSiteRootNode(Site site) throws DaltaliaRepositoryException
    {
        try
        {
            return _getOrCreateRootNode(site);
        }
        catch (DaltaliaRepositoryException e)
        {
            // The cause is rethrown wrapped with a message naming the subscriptions root node.
            throw new DaltaliaRepositoryException("Unable to get the susbcriptions root node", e);
        }
    }

    private ModifiableTraversableDaltaliaObject _getOrCreateRootNode(Site site) throws DaltaliaRepositoryException
    {
        ModifiableTraversableDaltaliaObject pluginsNode = site.getRootPlugins();
        
        // Storage layout is site plugins root, then subscriptions (unstructured), then
        // daltalia:subscriptions (collection), and subscription nodes go under that collection.
        ModifiableTraversableDaltaliaObject pluginNode = (ModifiableTraversableDaltaliaObject) _getOrCreateNode(pluginsNode, __PLUGIN_NODE_NAME, "daltalia:unstructured");
        
        return (ModifiableTraversableDaltaliaObject) _getOrCreateNode(pluginNode, __ROOT_NODE_NAME, "daltalia:collection");
    }
    
    private DaltaliaObject _getOrCreateNode(ModifiableTraversableDaltaliaObject parentNode, String nodeName, String nodeType) throws DaltaliaRepositoryException
    {
        DaltaliaObject definitionsNode;
        if (parentNode.hasChild(nodeName))
        {
            definitionsNode = parentNode.getChild(nodeName);
        }
        else
        {
            definitionsNode = parentNode.createChild(nodeName, nodeType);
            // A new node is saved at once, so the parent exists before any subscription is created
            // under it.
            parentNode.saveChanges();
        }
        return definitionsNode;
    }
    
    /**
     * Add a subscription for a given user to a given site
     * @param site the current site
     * @param type the subscription type
     * @param user the user concerned by the subscription
     * @param frequency the newsletter delivering frequency
     * @param broadcastChannels the broadcast channels to deliver subscription 
     * @param date the date of the subscription
     * @return the created subscription
     */
    protected Subscription _addSubscription(Site site, SubscriptionType type, UserIdentity user, Frequency frequency, List<BroadcastChannel> broadcastChannels, ZonedDateTime date)
    {
        ModifiableTraversableDaltaliaObject siteRootNode = _getSiteRootNode(site);
        Subscription subscription = _addSubscription(siteRootNode, type, frequency, broadcastChannels, date);
        // The subscriber is set after the common values, and the root save persists the whole new
        // node.
        subscription.setValue("subscriber", user, "user");
        siteRootNode.saveChanges();
        return subscription;
    }
    
    /**
     * Force a subscription for a given user to a given site
     * @param site the current site
     * @param type the subscription type
     * @param user the user concerned by the subscription
     * @param frequency the newsletter delivering frequency
     * @param forcedTiming the user forced timing to deliver subscription
     * @param broadcastChannels the broadcast channels to deliver subscription 
     * @param date the date of the subscription
     * @return the created subscription
     */
    protected Subscription _forceSubscription(Site site, SubscriptionType type, UserIdentity user, Frequency frequency, FrequencyTiming forcedTiming, List<BroadcastChannel> broadcastChannels, ZonedDateTime date)
    {
        Subscription subscription = _addSubscription(site, type, user, frequency, broadcastChannels, date);
        // The node is saved a first time as a plain subscription and again once the forced values
        // are set.
        _forceSubscription(subscription, forcedTiming);
        return subscription;
    }
    
    /**
     * Add a subscription for a given group to a given site
     * @param site the current site
     * @param type the subscription type
     * @param group the group concerned by the subscription
     * @param frequency the newsletter delivering frequency
     * @param broadcastChannels the broadcast channels to deliver subscription 
     * @param date the date of the subscription
     * @return the created subscription
     */
    protected Subscription _addSubscription(Site site, SubscriptionType type, GroupIdentity group, Frequency frequency, List<BroadcastChannel> broadcastChannels, ZonedDateTime date)
    {
        ModifiableTraversableDaltaliaObject siteRootNode = _getSiteRootNode(site);
        Subscription subscription = _addSubscription(siteRootNode, type, frequency, broadcastChannels, date);
        // The group is stored in its string form. This is the form that
        // getSubscriptionsExpressions compares against.
        subscription.setValue("group", GroupIdentity.groupIdentityToString(group), "string");
        siteRootNode.saveChanges();
        return subscription;
    }
    
    /**
     * Force a subscription for a given group to a given site
     * @param site the current site
     * @param type the subscription type
     * @param group the group concerned by the subscription
     * @param frequency the newsletter delivering frequency
     * @param forcedTiming the group forced timing to deliver subscription
     * @param broadcastChannels the broadcast channels to deliver subscription 
     * @param date the date of the subscription
     * @return the created subscription
     */
    protected Subscription _forceSubscription(Site site, SubscriptionType type, GroupIdentity group, Frequency frequency, FrequencyTiming forcedTiming, List<BroadcastChannel> broadcastChannels, ZonedDateTime date)
    {
        Subscription subscription = _addSubscription(site, type, group, frequency, broadcastChannels, date);
        _forceSubscription(subscription, forcedTiming);
        return subscription;
    }

    private Subscription _addSubscription(ModifiableTraversableDaltaliaObject siteRootNode, SubscriptionType type, Frequency frequency, List<BroadcastChannel> broadcastChannels, ZonedDateTime date)
    {
        // The random UUID keeps node names unique under the shared root. The prefix keeps them
        // recognisable.
        String subscriptionName = __SUBSCRIPTION_NAME_PREFIX + UUID.randomUUID().toString();
        Subscription subscription = (Subscription) siteRootNode.createChild(subscriptionName, "daltalia:subscription");
        subscription.setValue("typeId", type.getId(), "string");
        subscription.setValue("date", date, "datetime");
        subscription.setValue("frequency", frequency.name(), "string");
        
        // Channels are stored by enum name. Renaming a constant of the channel enum breaks reading
        // stored values.
        String[] broadcastChannelNames = broadcastChannels.stream().map(Enum::name).toArray(String[]::new);
        subscription.setValue("broadcastChannel", broadcastChannelNames, "string");
        return subscription;
    }

    private void _forceSubscription(Subscription subscription, FrequencyTiming forcedTiming)
    {
        // The forced day is stored as long and the hour as a string. The edit path writes them
        // with the same types.
        subscription.setValue("isForced", true, "boolean"); 
        subscription.setValue("forcedDay", forcedTiming.day(), "long"); 
        subscription.setValue("forcedHour", forcedTiming.time(), "string");
        subscription.saveChanges();
    }
}
