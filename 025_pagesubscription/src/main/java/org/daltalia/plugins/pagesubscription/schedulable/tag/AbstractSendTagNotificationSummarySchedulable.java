package org.daltalia.plugins.pagesubscription.schedulable.tag;

import java.io.IOException;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.daltalia.cms.repository.Content;
import org.daltalia.cms.tag.CMSTag;
import org.daltalia.cms.transformation.xslt.ResolveURIComponent;
import org.daltalia.core.schedule.progression.ContainerProgressionTracker;
import org.daltalia.core.user.User;
import org.daltalia.core.user.UserIdentity;
import org.daltalia.core.util.I18nUtils;
import org.daltalia.core.util.mail.SendMailHelper;
import org.daltalia.plugins.core.impl.schedule.AbstractStaticSchedulable;
import org.daltalia.plugins.pagesubscription.FrequencyHelper;
import org.daltalia.plugins.pagesubscription.mail.TagSubscriptionSummaryMailBodyHelper;
import org.daltalia.plugins.pagesubscription.notification.TagNotificationsHelper;
import org.daltalia.plugins.pagesubscription.type.SubscriptionType;
import org.daltalia.plugins.pagesubscription.type.SubscriptionTypeExtensionPoint;
import org.daltalia.plugins.pagesubscription.type.TagSubscriptionType;
import org.daltalia.plugins.repository.DaltaliaObjectResolver;
import org.daltalia.runtime.i18n.I18nizable;
import org.daltalia.runtime.i18n.I18nizableText;
import org.daltalia.runtime.i18n.I18nizableTextParameter;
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
 * {@link Schedulable} managing the sending of mail notification for the updated contents with subscribed tags.
 */
public abstract class AbstractSendTagNotificationSummarySchedulable extends AbstractStaticSchedulable
{
    /** The page tag to redirect for the configuration page */
    public static final String SUBSCRIPTIONS_CONFIG_PAGE_TAG = "TAG_SUBSCRIPTIONS_CONFIG";

    /** The mail subject. */
    protected I18nizableText _mailSubject;
    /** The extension point for subscriptions */
    protected SubscriptionTypeExtensionPoint _subscriptionTypeEP;

    /** Tag subscriptions extension */
    protected TagSubscriptionType _tagSubscriptionType;
    /** The site manager */
    protected SiteManager _siteManager;
    /** Internationalization service */
    protected I18nUtils _i18nUtils;

    /** The tag notifications helper */
    protected TagNotificationsHelper _tagNotificationHelper;

    /** The page DAO */
    protected PageDAO _pageDAO;

    /** The Daltalia Resolver */
    protected DaltaliaObjectResolver _resolver;

    /** The rendering context handler */
    protected RenderingContextHandler _renderingContextHandler;

    @Override
    public void service(ServiceManager smanager) throws ServiceException
    {
        super.service(smanager);
        _i18nUtils = (I18nUtils) smanager.lookup(I18nUtils.ROLE);
        _subscriptionTypeEP = (SubscriptionTypeExtensionPoint) smanager.lookup(SubscriptionTypeExtensionPoint.ROLE);
        // The "subscription.tag" extension must be a TagSubscriptionType, or servicing fails.
        _tagSubscriptionType = (TagSubscriptionType) _subscriptionTypeEP.getExtension("subscription.tag");

        _siteManager = (SiteManager) smanager.lookup(SiteManager.ROLE);

        _tagNotificationHelper = (TagNotificationsHelper) smanager.lookup(TagNotificationsHelper.ROLE);

        _pageDAO = (PageDAO) smanager.lookup(PageDAO.ROLE);

        _resolver = (DaltaliaObjectResolver) smanager.lookup(DaltaliaObjectResolver.ROLE);

        _renderingContextHandler = (RenderingContextHandler) smanager.lookup(RenderingContextHandler.ROLE);
    }

    @Override
    public void configure(Configuration configuration) throws ConfigurationException
    {
        super.configure(configuration);
        // Only the subject is configurable. The body title and hint use fixed keys of the
        // page-subscription catalogue.
        _mailSubject = I18nizableText.parseI18nizableText(configuration.getChild("mail-subject"), "plugin." + _pluginName);
    }

    /**
     * Subclasses supply the frequency, timing, sites and subscribers. One mail is sent per tag and
     * subscriber pair, so a user following three tags that all have updates receives three mails.
     */
    public void execute(JobExecutionContext context, ContainerProgressionTracker progressionTracker) throws Exception
    {
        FrequencyHelper.Frequency frequency = getFrequency(context);
        SubscriptionType.FrequencyTiming timing = getFrequencyTiming(context);
        // Computed once per run, so every site and every mail shows the same date in its hint.
        ZonedDateTime notificationDate = FrequencyHelper.getNotificationDate(frequency, timing);

        List<Site> sites = getSiteToNotify(context);
        for (Site site : sites)
        {
            Request request = ContextHelper.getRequest(_context);
            // Set before the try block and never restored. Each site overwrites the value left by
            // the previous one.
            request.setAttribute("site", site.getName());
            RenderingContext currentContext = _renderingContextHandler.getRenderingContext();
            try
            {
                // FRONT is in effect only while mails for this site are built. The finally block
                // restores the caller's context.
                _renderingContextHandler.setRenderingContext(RenderingContext.FRONT);

                Map<CMSTag, Set<UserIdentity>> subscribersByTag = getSubscribersByTag(context, site, frequency);
    
                // Send mail
                for (CMSTag tag : subscribersByTag.keySet())
                {
                    // Each tag must map to a non-null set, or this loop throws a
                    // NullPointerException.
                    for (UserIdentity subscriber : subscribersByTag.get(tag))
                    {
                        // An empty map means nothing changed for this tag and subscriber, and no
                        // mail is sent. Only the contents are used; their dates are dropped.
                        Map<Content, ZonedDateTime> updatedContents = _tagNotificationHelper.getUpdatedContents(site.getName(), tag.getName(), frequency, timing, subscriber);
                        if (!updatedContents.isEmpty())
                        {
                            Set<Content> contents = updatedContents.keySet();

                            // Unlike the page variant, language, subject and body are computed
                            // only once the user resolves.
                            User user = _userManager.getUser(subscriber);
                            
                            if (user != null)
                            {
                                String lang = _getLanguage(user);
        
                                String subject = _i18nUtils.translate(_getI18nSubject(site, tag), lang);
                                String body = getMailBody(site, tag, contents, frequency, notificationDate, lang);
        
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
            }
            finally
            {
                _renderingContextHandler.setRenderingContext(currentContext);
            }
        }
    }

    private String _getLanguage(User user)
    {
        String language = null;
        if (user != null)
        {
            language = user.getLanguage();
        }

        // Falls back to the default language when the user is null or has a blank language.
        language = (String) StringUtils.defaultIfBlank(language, _userLanguagesManager.getDefaultLanguage());
        return language;
    }

    /**
     * Get the list of sites where a notification must be send.
     * @param context The job context
     * @return the list of sites where a notification must be send.
     */
    protected abstract List<Site> getSiteToNotify(JobExecutionContext context);

    /**
     * Get the frequency to use for this schedulable.
     * @param context The job context
     * @return The frequency to use for this schedulable
     */
    protected abstract FrequencyHelper.Frequency getFrequency(JobExecutionContext context);

    /**
     * Get the frequency timing to use for this schedulable.
     * @param context The job context
     * @return The frequency timing to use for this schedulable
     */
    protected abstract SubscriptionType.FrequencyTiming getFrequencyTiming(JobExecutionContext context);
    
    /**
     * Get the subscribers by tag
     * @param context The job context
     * @param site the site
     * @param frequency the frequency to use for this schedulable.
     * @return the subscribers by tag.
     */
    protected abstract Map<CMSTag, Set<UserIdentity>> getSubscribersByTag(JobExecutionContext context, Site site, FrequencyHelper.Frequency frequency);

    /**
     * Get the i18n mail subject.
     * @param site the site
     * @param tag the tag
     * @return the i18nizable object mail subject
     */
    protected I18nizable _getI18nSubject(Site site, CMSTag tag)
    {
        // The tag title is passed as is, and the site title is wrapped as literal text. Map.of
        // rejects null values, so a tag without a title throws here.
        Map<String, I18nizableTextParameter> params = Map.of("tag", tag.getTitle(), 
                                                             "site", new I18nizableText(site.getTitle()));
        
        return new I18nizableText(_mailSubject.getCatalogue(), _mailSubject.getKey(), params);
    }

    /**
     * get the mail body.
     * 
     * @param site the site.
     * @param tag the tag
     * @param updatedContents The updated contents to put in the notification
     * @param frequency the frequency
     * @param notificationDate date of notification
     * @param lang The language of the message.
     * @return the mail body
     * @throws IOException in case of error while computing mail body
     */
    protected String getMailBody(Site site, CMSTag tag, Set<Content> updatedContents, FrequencyHelper.Frequency frequency, ZonedDateTime notificationDate, String lang) throws IOException
    {
        TagSubscriptionSummaryMailBodyHelper.MailBodyBuilder bodyBuilder = TagSubscriptionSummaryMailBodyHelper.newHTMLBody()
                                                                          .withLanguage(lang)
                                                                          .withTitle(_getMailBodyTitle(tag))
                                                                          .withHint(_getMailBodyHint(frequency, notificationDate, lang))
                                                                          .withContents(updatedContents)
                                                                          .withLink(site.getUrl(), new I18nizableText("plugin.page-subscription", "PLUGINS_PAGE_SUBSCRIPTION_MAIL_NOTIFICATIONS_MAIL_SITE_LINK"));

        // The preferences page is looked up in the mail language. Only the first tagged page is
        // linked, and the footer is omitted when none exists.
        Optional<String> pageTagUrl = _pageDAO.findPagedIdsByTag(site.getName(), lang, SUBSCRIPTIONS_CONFIG_PAGE_TAG)
                                                .stream()
                                                .map(id -> ResolveURIComponent.resolve("page", id, false, true))
                                                .findFirst();

        if (pageTagUrl.isPresent())
        {
            bodyBuilder.withFooterLink(pageTagUrl.get(), new I18nizableText("plugin.page-subscription", "PLUGINS_PAGE_SUBSCRIPTION_MAIL_TAG_NOTIFICATIONS_MAIL_PREFERENCE_LINK"), "core-ui", "img/mail/icon-letter.png");
        }

        return bodyBuilder.build();
    }

    /**
     * Get the title of the mail
     * @param tag the tag
     * @return the title of the mail
     */
    protected I18nizableText _getMailBodyTitle(CMSTag tag)
    {
        Map<String, I18nizableTextParameter> params = Map.of("tag", tag.getTitle());

        return new I18nizableText("plugin.page-subscription", "PLUGINS_PAGE_SUBSCRIPTION_MAIL_TAG_NOTIFICATIONS_MAIL_TITLE", params);
    }

    /**
     * Get the hint of the mail
     * @param frequency the frequency
     * @param notificationDate date of notification
     * @param lang The language of the message.
     * @return hint of the mail
     */
    protected I18nizableText _getMailBodyHint(FrequencyHelper.Frequency frequency, ZonedDateTime notificationDate, String lang)
    {
        // The date pattern comes from the catalogue, so each language can format the date
        // differently. A malformed translated pattern makes ofPattern throw
        // IllegalArgumentException.
        String pattern = _i18nUtils.translate(new I18nizableText("plugin.page-subscription", "PLUGINS_PAGE_SUBSCRIPTION_MAIL_DATE_FORMAT"), lang);
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(pattern);
        
        // The locale built from lang is used for textual fields such as month names. A lang of
        // "fr" yields French month names.
        Map<String, I18nizableTextParameter> params = Map.of("date", new I18nizableText(formatter.withLocale(Locale.of(lang)).format(notificationDate)));

        // The key suffix is the enum constant name, so DAILY selects
        // "PLUGINS_PAGE_SUBSCRIPTION_MAIL_TAG_NOTIFICATIONS_MAIL_MESSAGE_DAILY". Every Frequency
        // constant needs its own catalogue entry.
        String key = "PLUGINS_PAGE_SUBSCRIPTION_MAIL_TAG_NOTIFICATIONS_MAIL_MESSAGE_" + frequency.name();

        return new I18nizableText("plugin.page-subscription", key, params);
    }
}
