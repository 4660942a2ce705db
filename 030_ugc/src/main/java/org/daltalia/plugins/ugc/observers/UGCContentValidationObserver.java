/*
 * Reacts to content-validation events by emailing the visitor who contributed the content, once
 * per content item. The service method looks up the translation, site configuration and object
 * resolver components that the mail step uses, so it must run before observe. observe keeps only
 * validated web contents that carry a ugc composite whose mailSent flag is unset. It builds the
 * mail from the ugc metadata, the site and the first referencing page, then sets mailSent so that
 * a later validation of the same content sends nothing. The flag is set even when no address is
 * stored or sending fails.
 */
package org.daltalia.plugins.ugc.observers;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.mail.MessagingException;

import org.daltalia.cms.observation.Event;
import org.daltalia.cms.observation.Observer;
import org.daltalia.cms.repository.Content;
import org.daltalia.cms.repository.ModifiableContent;
import org.daltalia.plugins.repository.DaltaliaObjectResolver;
import org.daltalia.plugins.repository.metadata.CompositeMetadata;
import org.daltalia.plugins.repository.metadata.ModifiableCompositeMetadata;
import org.daltalia.runtime.plugins.core.mail.SendMailHelper;
import org.daltalia.runtime.util.I18nUtils;
import org.daltalia.runtime.util.I18nizableText;
import org.daltalia.runtime.util.parameter.ParameterHelper;
import org.daltalia.web.repository.content.WebContent;
import org.daltalia.web.repository.page.Page;
import org.daltalia.web.repository.site.Site;
import org.daltalia.web.site.SiteConfigurationExtensionPoint;
import org.apache.avalon.framework.logger.AbstractLogEnabled;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;

/**
 * Observe WebContent validation in order to send a mail to visitor.
 */
public class UGCContentValidationObserver extends AbstractLogEnabled implements Observer, Serviceable
{
    /** The i18n utils */
    protected I18nUtils _i18nUtils;
    /** The site configuration extension point */
    protected SiteConfigurationExtensionPoint _siteConfiguration;

    /** Resolver of Daltalia Object */
    protected DaltaliaObjectResolver _resolver;

    public void service(ServiceManager smanager) throws ServiceException
    {
        _i18nUtils = (I18nUtils) smanager.lookup(I18nUtils.ROLE);
        _siteConfiguration = (SiteConfigurationExtensionPoint) smanager.lookup(SiteConfigurationExtensionPoint.ROLE);
        _resolver = (DaltaliaObjectResolver) smanager.lookup(DaltaliaObjectResolver.ROLE);
    }

    @Override
    public boolean supports(Event event)
    {
        // Only the event id "content.validated" is handled; the observer skips every other event
        // id.
        return event.getId().equals("content.validated");
    }

    @Override
    public int getPriority(Event event)
    {
        return 0;
    }

    @Override
    public void observe(Event event)
    {
        Content content = (Content) event.getTarget();

        // The order of the checks matters: _isUGCContent runs first so that _mailIsSent only reads
        // the ugc composite once its presence is confirmed, and non-web contents are skipped at
        // the end.
        if (_isUGCContent(content) && !_mailIsSent(content) && content instanceof WebContent)
        {   
            _sendContentValidatedMail((WebContent) content);   
            // Mark the fact that the content is validated and an email is sent so that
            // the observer does not do it a second time.
            ModifiableCompositeMetadata ugcMetadata = ((ModifiableContent) content).getMetadataHolder().getCompositeMetadata("ugc");
            // The flag is set even when _sendContentValidatedMail returned early for lack of an
            // address or only logged a send failure, so a later validation does not try again.
            ugcMetadata.setMetadata("mailSent", true);   
        }
    }

    private boolean _isUGCContent(Content content)
    {
        // A content counts as user-generated just by having a ugc metadata entry, whatever that
        // entry holds.
        return content.getMetadataHolder().hasMetadata("ugc");
    }

    private boolean _mailIsSent(Content content)
    {
        // A missing mailSent entry defaults to false, so a new contribution is treated as not yet
        // notified.
        return content.getMetadataHolder().getCompositeMetadata("ugc").getBoolean("mailSent", false);
    }

    private void _sendContentValidatedMail(WebContent content)
    {
        CompositeMetadata metadataHolder = content.getMetadataHolder();
        String to = metadataHolder.getCompositeMetadata("ugc").getString("mail", null);
        // Without a mail address in the ugc metadata no message is built or sent; the method
        // returns after an optional debug log.
        if (to == null)
        {
            if (getLogger().isDebugEnabled())
            {
                getLogger().debug("Validating UGC content " + content.getId() + " does not send email to visitor.");
            }
            return;
        }

        if (getLogger().isDebugEnabled())
        {
            getLogger().debug("Validating UGC content " + content.getId() + " does send email to visitor " + to);
        }

        String siteName = content.getSiteName();
        Site site = content.getSite();

        // The sender address is the site-mail-from parameter of the content's site configuration.
        String from = _siteConfiguration.getValueAsString(siteName, "site-mail-from");

        // The translation keys read these parameters by position: author, title, formatted
        // creation date, site title and site URL, plus the page URL as a sixth entry for the page
        // body.
        List<String> i18nparam = new ArrayList<>();
        i18nparam.add(metadataHolder.getCompositeMetadata("ugc").getString("author", ""));
        i18nparam.add(content.getTitle());
        Date creationDate = metadataHolder.getCompositeMetadata("ugc").getDate("creationDate");
        // The creation date is formatted with a long date style and a short time style in the
        // locale of the content's language, so the language code fr gives French month names.
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT, new Locale(content.getLanguage()));
        String dateAsStr = df.format(creationDate);
        i18nparam.add(ParameterHelper.valueToString(dateAsStr));
        i18nparam.add(site.getTitle());
        i18nparam.add(site.getUrl());

        I18nizableText i18nSubject = new I18nizableText("plugin.ugc", "PLUGINS_UGC_CONTENT_VISITORNOTIFICATION_VALIDATED_SUBJECT", i18nparam);
        String subject = _i18nUtils.translate(i18nSubject, content.getLanguage());
        String body;

        Collection<Page> referencingPages = content.getReferencingPages();
        if (referencingPages.size() > 0)
        {
            String pageId = referencingPages.iterator().next().getId();
            // Only the first page in the iteration order of the referencing pages is used, and it
            // is resolved again by its id before its URL is built.
            Page page = (Page) _resolver.resolveById(pageId);
            // Example: site URL S, sitemap name fr and path news/item give S/fr/news/item.html.
            String pageUrl = site.getUrl() + "/" + page .getSitemapName() + "/" + page.getPathInSitemap() + ".html";

            // The subject was translated before this entry is appended, so the subject sees five
            // parameters while the body sees six.
            i18nparam.add(pageUrl);

            I18nizableText i18nBody = new I18nizableText("plugin.ugc", "PLUGINS_UGC_CONTENT_VISITORNOTIFICATION_VALIDATED_BODY", i18nparam);
            body = _i18nUtils.translate(i18nBody, content.getLanguage());
        }
        else
        {
            // With no referencing page the body uses a separate key and only the five common
            // parameters.
            I18nizableText i18nBody = new I18nizableText("plugin.ugc", "PLUGINS_UGC_CONTENT_VISITORNOTIFICATION_VALIDATED_NO_PAGE_BODY", i18nparam);
            body = _i18nUtils.translate(i18nBody, content.getLanguage());
        }

        try
        {
            // A MessagingException is only logged as a warning, so a mail problem never stops the
            // handling of the event.
            SendMailHelper.sendMail(subject, null, body, to, from);
        }
        catch (MessagingException e)
        {
            getLogger().warn("Could not send a validation UGC content notification mail to " + to, e);
        }
    }
}
