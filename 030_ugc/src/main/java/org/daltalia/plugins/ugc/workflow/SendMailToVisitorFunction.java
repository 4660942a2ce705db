/*
 * Workflow function that emails the visitor who proposed a web content to acknowledge the
 * proposal. initialize looks up the translation and site configuration components from _manager,
 * and it must run before execute. execute takes the content from the transient variables and acts
 * only on web contents whose contact metadata holds a mail address. It builds a translated subject
 * and body from the contact name, the content title and the site data, then sends the mail from
 * the site's configured sender. Without an address it returns after an optional debug log, and a
 * send failure is only logged.
 */
package org.daltalia.plugins.ugc.workflow;

import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.WorkflowException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.mail.MessagingException;

import org.daltalia.cms.repository.WorkflowAwareContent;
import org.daltalia.cms.workflow.AbstractContentWorkflowComponent;
import org.daltalia.plugins.repository.metadata.CompositeMetadata;
import org.daltalia.runtime.plugins.core.mail.SendMailHelper;
import org.daltalia.runtime.util.I18nUtils;
import org.daltalia.runtime.util.I18nizableText;
import org.daltalia.web.repository.content.WebContent;
import org.daltalia.web.repository.site.Site;
import org.daltalia.web.site.SiteConfigurationExtensionPoint;
import org.apache.avalon.framework.activity.Initializable;

/**
 * Send a mail to the visitor that has contributed.
 */
public class SendMailToVisitorFunction extends AbstractContentWorkflowComponent implements FunctionProvider, Initializable
{
    protected static final String ACTION_KEY = "action";

    /** The i18n utils */
    protected I18nUtils _i18nUtils;

    /** The site configuration extension point */
    protected SiteConfigurationExtensionPoint _siteConfiguration;

    @Override
    public void initialize() throws Exception
    {
        _i18nUtils = (I18nUtils) _manager.lookup(I18nUtils.ROLE);
        _siteConfiguration = (SiteConfigurationExtensionPoint) _manager.lookup(SiteConfigurationExtensionPoint.ROLE);
    }

    @Override
    public void execute(Map transientVars, Map args, PropertySet ps) throws WorkflowException
    {
        WorkflowAwareContent content = getContent(transientVars);

        if (content instanceof WebContent)
        {   
            sendContentProposedMail((WebContent) content);   
        }
    }

    /**
     * Send mail to visitor if available.
     * @param content The concerned content.
     */
    protected void sendContentProposedMail(WebContent content)
    {
        CompositeMetadata metadataHolder = content.getMetadataHolder();
        // The recipient is the mail entry of the contact composite; the default null marks a
        // content with no address.
        String to = metadataHolder.getCompositeMetadata("contact").getString("mail", null);

        if (to == null)
        {
            // No contact information; don't send any mail
            if (_logger.isDebugEnabled())
            {
                _logger.debug("Proposing UGC content " + content.getId() + " does not send email to visitor.");
            }
            return;
        }

        if (_logger.isDebugEnabled())
        {
            _logger.debug("Proposing UGC content " + content.getId() + " does send email to visitor " + to);
        }

        String siteName = content.getSiteName();
        // The sender is the site-mail-from parameter of the content's site configuration.
        String from = _siteConfiguration.getValueAsString(siteName, "site-mail-from");

        Site site = content.getSite();

        // Both translation keys read four parameters by position: contact name, content title,
        // site title and site URL, with an empty contact name when none is stored.
        List<String> i18nparam = new ArrayList<>();
        i18nparam.add(metadataHolder.getCompositeMetadata("contact").getString("name", ""));
        i18nparam.add(content.getTitle());
        i18nparam.add(site != null ? site.getTitle() : "");  // can be null if the site of the content is deleted
        i18nparam.add(site != null ? site.getUrl() : ""); // can be null if the site of the content is deleted

        // The subject and the body share one parameter list and are translated into the content's
        // language.
        I18nizableText i18nSubject = new I18nizableText("plugin.ugc", "PLUGINS_UGC_CONTENT_VISITORNOTIFICATION_PROPOSED_SUBJECT", i18nparam);
        String subject = _i18nUtils.translate(i18nSubject, content.getLanguage());
        I18nizableText i18nBody = new I18nizableText("plugin.ugc", "PLUGINS_UGC_CONTENT_VISITORNOTIFICATION_PROPOSED_BODY", i18nparam);
        String body = _i18nUtils.translate(i18nBody, content.getLanguage());

        try
        {
            // A MessagingException is logged as a warning and not rethrown, so execute never fails
            // because of a mail problem.
            SendMailHelper.sendMail(subject, null, body, to, from);
        }
        catch (MessagingException e)
        {
            _logger.warn("Could not send a proposition UGC content notification mail to " + to, e);
        }
    }
}
