/*
 * Sends each subscriber one HTML mail per site that lists the latest activity of every page they
 * follow by mail at this schedulable's frequency. The service and configure methods fill the
 * collaborators, the frequency and the mail texts, and both must run before execute. For each
 * site, execute switches the rendering context to FRONT and sets the request "site" attribute. It
 * then builds a subscriber-to-activities map through _getPageActivitiesBySubscriber and formats
 * each mail with _getLanguage, _getI18nSubject and _getMailBody, restoring the previous rendering
 * context afterwards.
 */
package org.daltalia.plugins.pagesubscription.schedulable.page;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.daltalia.cms.transformation.xslt.ResolveURIComponent;
import org.daltalia.core.schedule.progression.ContainerProgressionTracker;
import org.daltalia.core.user.User;
import org.daltalia.core.user.UserIdentity;
import org.daltalia.core.util.I18nUtils;
import org.daltalia.core.util.mail.SendMailHelper;
import org.daltalia.plugins.core.impl.schedule.AbstractStaticSchedulable;
import org.daltalia.plugins.pagesubscription.BroadcastChannelHelper;
import org.daltalia.plugins.pagesubscription.FrequencyHelper;
import org.daltalia.plugins.pagesubscription.Subscription;
import org.daltalia.plugins.pagesubscription.notification.PageNotificationsHelper;
import org.daltalia.plugins.pagesubscription.type.PageSubscriptionType;
import org.daltalia.plugins.pagesubscription.type.SubscriptionTypeExtensionPoint;
import org.daltalia.plugins.repository.DaltaliaObjectResolver;
import org.daltalia.plugins.repository.activities.Activity;
import org.daltalia.runtime.i18n.I18nizableText;
import org.daltalia.runtime.i18n.I18nizableTextParameter;
import org.daltalia.web.mail.ReportActivitiesMailBodyHelper;
import org.daltalia.web.renderingcontext.RenderingContext;
import org.daltalia.web.renderingcontext.RenderingContextHandler;
import org.daltalia.web.repository.page.PageDAO;
import org.daltalia.web.repository.site.Site;
import org.daltalia.web.repository.site.SiteManager;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.cocoon.components.ContextHelper;
import org.apache.cocoon.environment.Request;
import org.apache.commons.lang3.StringUtils;
import org.quartz.JobExecutionContext;

/**
 * {@link Schedulable} managing the sending of mail notification for the modified pages since previous notification.
 */
public class SendPageNotificationSummarySchedulable extends AbstractStaticSchedulable
{
    /** The page tag to redirect for the configuration page */
    public static final String FOLLOWED_PAGES_CONFIG_PAGE_TAG = "TAG_FOLLOWED_PAGES_CONFIG";

    /** The notifications frequency. */
    protected FrequencyHelper.Frequency _frequency;

    /** The mail subject. */
    protected I18nizableText _mailSubject;
    /** The mail title. */
    protected I18nizableText _mailTitle;
    /** The mail message. */
    protected I18nizableText _mailMessage;

    /** The extension point for subscriptions */
    protected SubscriptionTypeExtensionPoint _subscriptionTypeEP;

    /** Page subscriptions extension */
    protected PageSubscriptionType _pageSubscriptionType;
    /** The site manager */
    protected SiteManager _siteManager;
    /** The i18n utilities */
    protected I18nUtils _i18nUtils;

    /** The page notifications helper */
    protected PageNotificationsHelper _pageNotificationHelper;

    /** The Daltalia Resolver */
    protected DaltaliaObjectResolver _resolver;

    /** The PageDAO */
    protected PageDAO _pageDAO;

    /** Rendering context */
    protected RenderingContextHandler _renderingContextHandler;

    @Override
    public void service(ServiceManager smanager) throws ServiceException
    {
        super.service(smanager);
        _i18nUtils = (I18nUtils) smanager.lookup(I18nUtils.ROLE);
        _subscriptionTypeEP = (SubscriptionTypeExtensionPoint) smanager.lookup(SubscriptionTypeExtensionPoint.ROLE);
        // The page subscription type is fetched from the extension point by the id
        // "subscription.page" and cast, so that extension must be a PageSubscriptionType.
        _pageSubscriptionType = (PageSubscriptionType) _subscriptionTypeEP.getExtension("subscription.page");

        _siteManager = (SiteManager) smanager.lookup(SiteManager.ROLE);

        _pageNotificationHelper = (PageNotificationsHelper) smanager.lookup(PageNotificationsHelper.ROLE);

        _resolver = (DaltaliaObjectResolver) smanager.lookup(DaltaliaObjectResolver.ROLE);

        _pageDAO = (PageDAO) smanager.lookup(PageDAO.ROLE);

        _renderingContextHandler = (RenderingContextHandler) smanager.lookup(RenderingContextHandler.ROLE);
    }

    @Override
    public void configure(Configuration configuration) throws ConfigurationException
    {
        super.configure(configuration);
        // Same rule as the runnable: the default is DAILY, and a name that is not an enum constant
        // throws IllegalArgumentException.
        _frequency = FrequencyHelper.Frequency.valueOf(configuration.getChild("frequency").getValue(FrequencyHelper.Frequency.DAILY.name()));
        // Texts without an explicit catalogue default to "plugin." plus the inherited plugin name;
        // for example, a plugin named page-subscription gives "plugin.page-subscription".
        _mailSubject = I18nizableText.parseI18nizableText(configuration.getChild("mail-subject"), "plugin." + _pluginName);
        _mailTitle = I18nizableText.parseI18nizableText(configuration.getChild("mail-title"), "plugin." + _pluginName);
        _mailMessage = I18nizableText.parseI18nizableText(configuration.getChild("mail-message"), "plugin." + _pluginName);
    }

    public void execute(JobExecutionContext context, ContainerProgressionTracker progressionTracker) throws Exception
    {
        for (Site site : _siteManager.getSites())
        {
            Request request = ContextHelper.getRequest(_context);
            // The current rendering context is saved before it is switched, so the finally block
            // can put it back.
            RenderingContext currentContext = _renderingContextHandler.getRenderingContext();
            try
            {
                _renderingContextHandler.setRenderingContext(RenderingContext.FRONT);
                // The site attribute is set on the request before any mail is built for this site.
                request.setAttribute("site", site.getName());
                Map<UserIdentity, Set<Activity>> pageActivitiesBySubscriber = _getPageActivitiesBySubscriber(site);

                // Send mail
                for (UserIdentity subscriber : pageActivitiesBySubscriber.keySet())
                {
                    Set<Activity> pageActivities = pageActivitiesBySubscriber.get(subscriber);

                    // A subscriber whose followed pages had no last activity is still a key in the
                    // map, but with an empty set, so they are skipped here.
                    if (!pageActivities.isEmpty())
                    {
                        User user = _userManager.getUser(subscriber);
                        // _getLanguage accepts a null user and then falls back to the default
                        // language.
                        String lang = _getLanguage(user);

                        // The subject and body are computed before the null check, so they are
                        // built even for an identity that has no user; only the sending is
                        // skipped.
                        String subject = _i18nUtils.translate(_getI18nSubject(site), lang);
                        String body = _getMailBody(site, pageActivities, lang);

                        if (user != null)
                        {
                            SendMailHelper.newMail()
                                .withRecipient(user.getEmail())
                                .withSubject(subject)
                                .withHTMLBody(body)
                                .withInlineCSS(false)
                                .withAsync(true)
                                .sendMail();
                        }
                    }
                }
            }
            finally
            {
                // The previous context is restored even if building or sending a mail throws; the
                // exception still propagates and stops the loop over the remaining sites.
                _renderingContextHandler.setRenderingContext(currentContext);
            }
        }
    }

    private Map<UserIdentity, Set<Activity>> _getPageActivitiesBySubscriber(Site site)
    {
        Map<UserIdentity, Set<Activity>> pageActivitiesBySubscriber = new HashMap<>();
        // Only subscriptions for this site, at the configured frequency and on the MAIL broadcast
        // channel are returned; the last argument is passed as null.
        for (Subscription subscription : _pageSubscriptionType.getSubscriptions(site, _frequency, BroadcastChannelHelper.BroadcastChannel.MAIL, null))
        {
            // Optional.get() throws NoSuchElementException if a subscription has no subscriber,
            // and the value must be a UserIdentity.
            UserIdentity subscriber = (UserIdentity) subscription.getSubscriber().get();
            // Reusing the existing set makes several subscriptions of one subscriber build up in a
            // single set; for example, pages A and B where only A has an activity give the set
            // {activity of A}.
            Set<Activity> pages = pageActivitiesBySubscriber.getOrDefault(subscriber, new HashSet<>());

            String pageId = _pageSubscriptionType.getTarget(subscription);
            // The lookup uses the subscription's own frequency together with the site name and the
            // target page id; a null result means nothing is reported for that page.
            Activity lastActivity = _pageNotificationHelper.getLastActivity(site.getName(), pageId, subscription.getFrequency());

            if (lastActivity != null)
            {
                pages.add(lastActivity);
            }

            // The put is needed the first time a subscriber is seen, because getOrDefault only
            // returns the new set and does not store it; later puts store the same set again.
            pageActivitiesBySubscriber.put(subscriber, pages);
        }

        return pageActivitiesBySubscriber;
    }

    private String _getLanguage(User user)
    {
        String language = null;
        if (user != null)
        {
            language = user.getLanguage();
        }

        // Both a null and a blank user language fall back to the default; for example, "" or "  "
        // gives the default language.
        language = (String) StringUtils.defaultIfBlank(language, _userLanguagesManager.getDefaultLanguage());
        return language;
    }

    /**
     * Get the i18n mail subject.
     * @param site The current site
     * @return the i18nizable object mail subject
     */
    protected I18nizableText _getI18nSubject(Site site)
    {
        // The site title is passed as a plain text parameter named "site", and Map.of makes the
        // map immutable.
        Map<String, I18nizableTextParameter> params = Map.of("site", new I18nizableText(site.getTitle()));

        // Only the catalogue and key of the configured subject are kept; any parameters it was
        // configured with are replaced by the site parameter.
        return new I18nizableText(_mailSubject.getCatalogue(), _mailSubject.getKey(), params);
    }

    /**
     * get the mail body.
     * @param site The current site
     * @param pages The page to put in the notification
     * @param lang The language of the message.
     * @return the mail body
     * @throws IOException in case of error while computing mail body
     */
    protected String _getMailBody(Site site, Set<Activity> pages, String lang) throws IOException
    {
        // Each activity becomes a translated one-line entry; the order follows the iteration order
        // of the set passed in.
        List<ReportActivitiesMailBodyHelper.MailBodyBuilder.Activity> activities = pages
            .stream()
            .map(a -> _wrapActivity(a, lang))
            .toList();

        ReportActivitiesMailBodyHelper.MailBodyBuilder bodyBuilder = ReportActivitiesMailBodyHelper.newHTMLBody()
                                                                    .withLanguage(lang)
                                                                    .withTitle(_mailTitle)
                                                                    .withMessage(_mailMessage)
                                                                    .withActivities(activities)
                                                                    .withLink(site.getUrl(), new I18nizableText("plugin.page-subscription", "PLUGINS_PAGE_SUBSCRIPTION_MAIL_NOTIFICATIONS_MAIL_SITE_LINK"));

        // Looks for pages of this site in the mail language that carry the configuration tag, and
        // keeps the URL of the first id returned.
        Optional<String> pageTagUrl = _pageDAO.findPagedIdsByTag(site.getName(), lang, FOLLOWED_PAGES_CONFIG_PAGE_TAG)
                                                .stream()
                                                .map(id -> ResolveURIComponent.resolve("page", id, false, true))
                                                .findFirst();

        // The preferences footer link is added only when such a tagged page exists.
        if (pageTagUrl.isPresent())
        {
            bodyBuilder.withFooterLink(pageTagUrl.get(), new I18nizableText("plugin.page-subscription", "PLUGINS_PAGE_SUBSCRIPTION_MAIL_PAGE_NOTIFICATIONS_MAIL_PREFERENCE_LINK"), "core-ui", "img/mail/icon-letter.png");
        }

        return bodyBuilder.build();
    }

    private ReportActivitiesMailBodyHelper.MailBodyBuilder.Activity _wrapActivity(Activity activity, String lang)
    {
        Map<String, I18nizableTextParameter> parameters = new HashMap<>();
        // The activity must hold "pageTitle" and "pageId" as strings, because both are cast
        // directly.
        parameters.put("pageTitle", new I18nizableText((String) activity.getValue("pageTitle")));

        String pageId = (String) activity.getValue("pageId");
        String pageUrl = ResolveURIComponent.resolve("page", pageId, false, true);
        parameters.put("pageUrl", new I18nizableText(pageUrl));

        // The message is resolved from the page-subscription catalogue with the title and URL
        // parameters, then translated into the subscriber's language.
        I18nizableText messageI18n = new I18nizableText("plugin.page-subscription", "PLUGINS_PAGE_SUBSCRIPTION_MAIL_PAGE_NOTIFICATIONS_MAIL_CONTENT_MESSAGE", parameters);
        String message = _i18nUtils.translate(messageI18n, lang);

        // The first argument is passed as null, and the activity's date is kept for the entry.
        return new ReportActivitiesMailBodyHelper.MailBodyBuilder.Activity(null, activity.getDate(), message);
    }
}
