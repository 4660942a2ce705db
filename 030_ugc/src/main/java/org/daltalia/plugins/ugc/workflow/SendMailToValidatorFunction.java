/*
 * Workflow function that emails the site's UGC validator when a visitor proposes a web content.
 * initialize looks up the translation, site configuration and site manager components from
 * _manager, and it must run before execute. execute takes the content from the transient variables
 * and acts only on web contents. It builds a translated subject and body from the content title,
 * the site data, the contact metadata and a back-office link, then sends the mail from the site's
 * configured sender. Send failures are logged and never become a WorkflowException.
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
import org.daltalia.web.repository.site.SiteManager;
import org.daltalia.web.site.SiteConfigurationExtensionPoint;
import org.apache.avalon.framework.activity.Initializable;
import org.apache.cocoon.components.ContextHelper;
import org.apache.cocoon.environment.Request;

/**
 * Send a mail to the validator of the content.
 */
public class SendMailToValidatorFunction extends AbstractContentWorkflowComponent implements FunctionProvider, Initializable
{
    protected static final String ACTION_KEY = "action";

    /** The i18n utils */
    protected I18nUtils _i18nUtils;

    /** The site configuration extension point */
    protected SiteConfigurationExtensionPoint _siteConfiguration;

    /** The site manager */
    protected SiteManager _siteManager;

    @Override
    public void initialize() throws Exception
    {
        _i18nUtils = (I18nUtils) _manager.lookup(I18nUtils.ROLE);
        _siteConfiguration = (SiteConfigurationExtensionPoint) _manager.lookup(SiteConfigurationExtensionPoint.ROLE);
        _siteManager = (SiteManager) _manager.lookup(SiteManager.ROLE);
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
     * Send mail to validator if available.
     * @param content The concerned content.
     */
    protected void sendContentProposedMail(WebContent content)
    {
        // The current request is taken from _context, so a request must be active here to supply
        // the host part of the link.
        Request request = ContextHelper.getRequest(_context);
        String siteName = content.getSiteName();
        Site site = content.getSite();
        CompositeMetadata metadataHolder = content.getMetadataHolder();

        String from = _siteConfiguration.getValueAsString(siteName, "site-mail-from");
        // The recipient is the site's ugc-validator-mail parameter, not an address stored on the
        // content.
        String to = _siteConfiguration.getValueAsString(siteName, "ugc-validator-mail");

        // The translation keys read these six parameters by position: content title, site title,
        // site URL, contact name, contact mail and back-office link.
        List<String> i18nparam = new ArrayList<>();
        i18nparam.add(content.getTitle());
        // When the content has no site, the site title and URL become empty strings instead of
        // throwing.
        i18nparam.add(site != null ? site.getTitle() : "");
        i18nparam.add(site != null ? site.getUrl() : "");
        i18nparam.add(metadataHolder.getCompositeMetadata("contact").getString("name", ""));
        i18nparam.add(metadataHolder.getCompositeMetadata("contact").getString("mail", ""));
        String webpart = "/" + content.getSiteName();
        // The link joins the base address of the request with the site name and a uitool fragment,
        // in which %27 is a URL-encoded single quote around the id. Example: context /cms, site
        // www and id c1 give base/www/index.html?uitool=uitool-ugc-content,id:%27c1%27.
        i18nparam.add(_getRequestURI(request) + webpart + "/index.html?uitool=uitool-ugc-content,id:%27" + content.getId() + "%27");

        I18nizableText i18nSubject = new I18nizableText("plugin.ugc", "PLUGINS_UGC_CONTENT_CONTRIBNOTIFICATION_PROPOSED_SUBJECT", i18nparam);
        String subject = _i18nUtils.translate(i18nSubject, content.getLanguage());
        I18nizableText i18nBody = new I18nizableText("plugin.ugc", "PLUGINS_UGC_CONTENT_CONTRIBNOTIFICATION_PROPOSED_BODY", i18nparam);
        String body = _i18nUtils.translate(i18nBody, content.getLanguage());

        try
        {
            // Mail errors are only logged, so the workflow step still completes.
            SendMailHelper.sendMail(subject, null, body, to, from);
        }
        catch (MessagingException e)
        {
            _logger.warn("Could not send a proposition UGC content notification mail to " + to, e);
        }
    }

    // Following methods help to retrieve the complete current url
    protected String _getRequestURI(Request request)
    {
        StringBuilder sb = new StringBuilder();

        sb.append(request.getScheme());
        sb.append("://");
        sb.append(request.getServerName());

        // do not append port if it is default per protocol scheme
        if (request.isSecure())
        {
            // Example: a secure request on port 8443 adds :8443, while port 443 adds nothing.
            if (request.getServerPort() != 443)
            {
                sb.append(":");
                sb.append(request.getServerPort());
            }
        }
        else if (request.getServerPort() != 80)
        {
            // A plain request keeps its port unless that port is 80, so port 8080 adds :8080.
            sb.append(":");
            sb.append(request.getServerPort());
        }

        // Only the context path is appended, not the servlet path or the query, so the result is
        // the base address of the application.
        sb.append(request.getContextPath());

        return sb.toString();
    }
}
