/*
 * Handles a visitor's proposal of user-generated content and returns a map that tells the sitemap
 * where to redirect and which errors occurred. act first validates the request with getErrors, and
 * writes nothing if any error is found. When a text parameter is present, createContent starts a
 * workflow that creates a new content and setRichText fills its body. Otherwise an existing
 * content is resolved from its id. In both cases the author's contact metadata is saved and
 * workflow action 3 is run on the content, all while the "default" workspace is forced on the
 * request.
 */
package org.daltalia.plugins.ugc.actions;

import com.opensymphony.workflow.WorkflowException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.daltalia.cms.FilterNameHelper;
import org.daltalia.cms.repository.ModifiableContent;
import org.daltalia.cms.repository.RequestAttributeWorkspaceSelector;
import org.daltalia.cms.repository.WorkflowAwareContent;
import org.daltalia.cms.workflow.AbstractContentWorkflowComponent;
import org.daltalia.plugins.repository.DaltaliaObjectResolver;
import org.daltalia.plugins.repository.metadata.ModifiableCompositeMetadata;
import org.daltalia.plugins.repository.metadata.ModifiableRichText;
import org.daltalia.plugins.repository.version.VersionableDaltaliaObject;
import org.daltalia.plugins.workflow.Workflow;
import org.daltalia.runtime.captcha.CaptchaHelper;
import org.daltalia.runtime.user.UsersManager;
import org.daltalia.web.cache.PageHelper;
import org.daltalia.web.pageaccess.PageAccessManager;
import org.daltalia.web.repository.page.Page;
import org.daltalia.web.repository.site.SiteManager;
import org.daltalia.web.site.SiteConfigurationExtensionPoint;
import org.apache.avalon.framework.parameters.Parameters;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.thread.ThreadSafe;
import org.apache.cocoon.acting.ServiceableAction;
import org.apache.cocoon.environment.ObjectModelHelper;
import org.apache.cocoon.environment.Redirector;
import org.apache.cocoon.environment.Request;
import org.apache.cocoon.environment.SourceResolver;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Action to create UGC content
 */
public class ProposeUGCContentAction extends ServiceableAction implements ThreadSafe
{
    /** The email validator */
    public static final Pattern EMAIL_VALIDATOR = Pattern.compile("^([a-zA-Z0-9]+(([\\.\\-\\_]?[a-zA-Z0-9]+)+)?)\\@(([a-zA-Z0-9]+[\\.\\-\\_])+[a-zA-Z0-9]{2,})$");

    /** Parameter to access the contentId. */
    public static final String PARAMETER_CONTENTID = "content-id";
    /** Parameter to access the page id. */
    public static final String PARAMETER_PAGE_ID = "page-id";
    /** Parameter to access the content type. */
    public static final String PARAMETER_CTYPE = "content-type";
    /** Parameter to access the language. */
    public static final String PARAMETER_LANG = "lang";
    /** Parameter to access the site name. */
    public static final String PARAMETER_SITE = "siteName";
    /** Parameter to access the title. */
    public static final String PARAMETER_TITLE = "title";
    /** Parameter to access the text. */
    public static final String PARAMETER_TEXT = "text";
    /** Parameter to access the author name. */
    public static final String PARAMETER_AUTHOR_NAME = "name";
    /** Parameter to access the author email. */
    public static final String PARAMETER_AUTHOR_EMAIL = "email";
    /** Parameter to access the hide email bit. */
    public static final String PARAMETER_AUTHOR_HIDE_EMAIL = "hide-email";
    /** Parameter to access to captcha key. */
    public static final String PARAMETER_CAPTCHA_KEY = "captcha-key";
    /** Parameter to access to captcha value. */
    public static final String PARAMETER_CAPTCHA_VALUE = "captcha-value";

    /** Avalon role */
    protected DaltaliaObjectResolver _resolver;
    /** Avalon role */
    protected UsersManager _usersManager;
    /** Avalon role */
    protected Workflow _workflow;
    /** Avalon role */
    protected SiteManager _siteManager;
    /** Avalon role */
    protected PageAccessManager _accessManager;
    /** Avalon role */
    protected SiteConfigurationExtensionPoint _siteConfiguration;
    /** Avalon role */
    protected PageHelper _pageHelper;

    /**
     * Looks up the components used by act and getErrors, so it must run before either.
     */
    @Override
    public void service(ServiceManager smanager) throws ServiceException
    {
        // super.service stores the manager in the inherited field that the next two lookups use,
        // so it has to come first.
        super.service(smanager);

        _resolver = (DaltaliaObjectResolver) manager.lookup(DaltaliaObjectResolver.ROLE);
        _usersManager = (UsersManager) manager.lookup(UsersManager.ROLE);
        _workflow = (Workflow) smanager.lookup(Workflow.ROLE);
        _siteManager = (SiteManager) smanager.lookup(SiteManager.ROLE);
        _accessManager = (PageAccessManager) smanager.lookup(PageAccessManager.ROLE);
        _siteConfiguration = (SiteConfigurationExtensionPoint) smanager.lookup(SiteConfigurationExtensionPoint.ROLE);
        _pageHelper = (PageHelper) smanager.lookup(PageHelper.ROLE);
    }

    @SuppressWarnings("rawtypes")
    @Override
    public Map act(Redirector redirector, SourceResolver resolver, Map objectModel, String source, Parameters parameters) throws Exception
    {
        Request request = ObjectModelHelper.getRequest(objectModel);

        // The forced workspace in place before this action, possibly null, is kept so the finally
        // block can put it back.
        String currentWorkspace = RequestAttributeWorkspaceSelector.getForcedWorkspace(request);

        try
        {
            // force the "default" workspace
            RequestAttributeWorkspaceSelector.setForcedWorkspace(request, "default");

            Map<String, String> results = new HashMap<>();

            List<String> errors = getErrors(objectModel);
            // The redirect entry is always the Referer header, even when validation fails, so the
            // visitor returns to the form page. It is null when the header is absent.
            results.put("redirect", request.getHeader("Referer"));

            // The map is returned in both branches, so callers detect failure only by the presence
            // of the "errors" entry.
            if (errors.isEmpty())
            {

                ModifiableContent content;
                String text = request.getParameter(PARAMETER_TEXT);

                // The presence of text picks the path. For example, text "Hello" creates a new
                // content, while no text and content-id "abc" reuse the existing content "abc".
                // getErrors has already rejected blank text.
                if (text != null)
                {
                    content = createContent(objectModel);
                    setRichText(objectModel, content);
                }
                else
                {
                    String contentId = request.getParameter(PARAMETER_CONTENTID);
                    if (StringUtils.isBlank(contentId))
                    {
                        throw new IllegalArgumentException("Missing or empty '" + PARAMETER_CONTENTID + "' parameter to propose a content");
                    }
                    // The resolved object must be a ModifiableContent, or the cast throws
                    // ClassCastException.
                    content = (ModifiableContent) _resolver.resolveById(contentId);
                }

                ModifiableCompositeMetadata ugcMetas = content.getMetadataHolder();
                ModifiableCompositeMetadata contact = ugcMetas.getCompositeMetadata("contact", true);
                contact.setMetadata("name", request.getParameter(PARAMETER_AUTHOR_NAME));
                contact.setMetadata("mail", request.getParameter(PARAMETER_AUTHOR_EMAIL));

                // Only the checkbox value "on" writes hidemail. Any other value writes nothing, so
                // a true flag already stored on an existing content is kept.
                if ("on".equals(request.getParameter(PARAMETER_AUTHOR_HIDE_EMAIL)))
                {
                    contact.setMetadata("hidemail", true);
                }
                // Changes are saved before the workflow runs, so the workflow step works on
                // content that already holds the contact data.
                content.saveChanges();

                Map<String, Object> inputs = new HashMap<>();
                // The workflow gets a fresh result map and the content itself. Nothing reads that
                // result map afterwards.
                inputs.put(AbstractContentWorkflowComponent.RESULT_MAP_KEY, new HashMap<String, Object>());
                inputs.put(AbstractContentWorkflowComponent.CONTENT_KEY, content);

                // The content must also be a WorkflowAwareContent. Its workflow id selects the
                // instance on which action 3 runs.
                _workflow.doAction(((WorkflowAwareContent) content).getWorkflowId(), 3, inputs);
            }
            else
            {
                // Errors are joined with ";". For example, a missing name and a bad email give
                // "plugin.ugc:PLUGINS_UGC_CONTENT_ERROR_NAME;plugin.ugc:PLUGINS_UGC_CONTENT_ERROR_EMAIL".
                results.put("errors", StringUtils.join(errors, ";"));
            }

            return results;
        }
        finally
        {
            // restore workspace
            RequestAttributeWorkspaceSelector.setForcedWorkspace(request, currentWorkspace);
            // This runs even when an exception escapes. It restores the caller's workspace and
            // clears the site cache, so later requests see the new or changed content.
            _siteManager.clearCache();
        }
    }

    /**
     * Create a new content
     * @param objectModel The objectModel
     * @return The new content
     * @throws WorkflowException If a content cant be created
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected ModifiableContent createContent(Map objectModel) throws WorkflowException
    {
        // create the content
        Request request = ObjectModelHelper.getRequest(objectModel);
        // The workflow-name request parameter chooses the workflow definition that creates the
        // content.
        String workflowName = request.getParameter("workflow-name");

        String cTypeId = request.getParameter(PARAMETER_CTYPE);
        String lang = request.getParameter(PARAMETER_LANG);
        String title = request.getParameter(PARAMETER_TITLE);
        String siteName = request.getParameter(PARAMETER_SITE);
        // action-id must be a decimal integer. A missing or non-numeric value makes
        // Integer.parseInt throw NumberFormatException before any workflow starts.
        int actionId = Integer.parseInt(request.getParameter("action-id"));
        // The content's repository name is derived from the title. getErrors only rejects a title
        // that is present but blank, so an absent title reaches this call as null.
        String contentName = FilterNameHelper.filterName(title);

        Map<String, Object> params = new HashMap<>();
        Map<String, Object> workflowResult = new HashMap<>();
        // workflowResult is passed by reference, and the creation step is expected to put the new
        // id under "contentId", which is read back below.
        params.put(AbstractContentWorkflowComponent.RESULT_MAP_KEY, workflowResult);
        params.put("workflowName", workflowName);
        // The keys carry site, name, title, type and language to the workflow functions under the
        // names those functions look them up by.
        params.put("org.daltalia.web.repository.site.Site", siteName);
        params.put("org.daltalia.cms.workflow.CreateContentFunction$contentName", contentName);
        params.put("org.daltalia.cms.workflow.CreateContentFunction$contentTitle", title);
        params.put("org.daltalia.cms.workflow.CreateContentFunction$contentType", cTypeId);
        params.put("org.daltalia.cms.workflow.CreateContentFunction$contentLanguage", lang);
        // Creates a new instance of the named workflow by running its initial action actionId with
        // the parameters above.
        _workflow.initialize(workflowName, actionId, params);

        // The id comes only from what the workflow wrote into the shared result map.
        String contentId = (String) workflowResult.get("contentId");

        return (ModifiableContent) _resolver.resolveById(contentId);
    }

    /**
     * Set the content with the specified text
     * @param objectModel The object model
     * @param content The content to edit
     * @throws IOException if an error occurs
     */
    protected void setRichText(Map objectModel, ModifiableContent content) throws IOException
    {
        // edit the content
        Request request = ObjectModelHelper.getRequest(objectModel);
        String text = request.getParameter(PARAMETER_TEXT);

        ModifiableCompositeMetadata metaHolder = content.getMetadataHolder();
        // The body is stored in the "content" rich text metadata, with its type, encoding and date
        // set before the stream.
        ModifiableRichText richtText = metaHolder.getRichText("content", true);
        richtText.setMimeType("text/xml");
        richtText.setEncoding("UTF-8");
        richtText.setLastModified(new Date());

        // The visitor's text is XML-escaped so characters such as < and & cannot break the markup,
        // then wrapped in a single DocBook para. For example, "a<b" becomes <para>a&lt;b</para>.
        // The bytes are UTF-8 to match the declared encoding.
        richtText.setInputStream(new ByteArrayInputStream(("<?xml version='1.0' encoding='UTF-8'?><article xmlns=\"http://docbook.org/ns/docbook\"><para>" + StringEscapeUtils.escapeXml(text) + "</para></article>").getBytes("UTF-8")));

        // Saving must come before the checkpoint call that follows, so the version it records
        // holds the new body.
        content.saveChanges();

        ((VersionableDaltaliaObject) content).checkpoint();
    }

    /**
     * Check parameters for the ugc proposition
     * @param objectModel The objectModel
     * @return The list of errors
     */
    protected List<String> getErrors(Map objectModel)
    {
        Request request = ObjectModelHelper.getRequest(objectModel);

        // Every check runs and adds its own message key, so one call reports all problems at once.
        // An empty list means the request is valid.
        List<String> errors = new ArrayList<>();

        // A proposal needs either an existing content id or a text parameter. Without both it gets
        // the same text error as a blank text.
        if (StringUtils.isBlank(request.getParameter(PARAMETER_CONTENTID)) && request.getParameter(PARAMETER_TEXT) == null)
        {
            errors.add("plugin.ugc:PLUGINS_UGC_CONTENT_ERROR_TEXT");
        }
        // Title is checked only when sent, so an absent title passes but "   " fails.
        if (request.getParameter(PARAMETER_TITLE) != null && StringUtils.isBlank(request.getParameter(PARAMETER_TITLE)))
        {
            errors.add("plugin.ugc:PLUGINS_UGC_CONTENT_ERROR_CONTENT_TITLE");
        }
        if (request.getParameter(PARAMETER_TEXT) != null && StringUtils.isBlank(request.getParameter(PARAMETER_TEXT)))
        {
            errors.add("plugin.ugc:PLUGINS_UGC_CONTENT_ERROR_TEXT");
        }
        if (StringUtils.isBlank(request.getParameter(PARAMETER_AUTHOR_NAME)))
        {
            errors.add("plugin.ugc:PLUGINS_UGC_CONTENT_ERROR_NAME");
        }
        // trimToEmpty turns a missing email into "", which fails, and ignores surrounding spaces.
        // The domain needs at least one ".", "-" or "_" separator followed by two or more letters
        // or digits, so "a@b" fails.
        if (!EMAIL_VALIDATOR.matcher(StringUtils.trimToEmpty(request.getParameter(PARAMETER_AUTHOR_EMAIL))).matches())
        {
            errors.add("plugin.ugc:PLUGINS_UGC_CONTENT_ERROR_EMAIL");
        }
        String pageId = request.getParameter(PARAMETER_PAGE_ID);
        // The page given by page-id decides whether a captcha is checked.
        Page page = (Page) _resolver.resolveById(pageId);
        
        if (_pageHelper.isCaptchaRequired(page)) 
        {
            String captchaKey = request.getParameter(PARAMETER_CAPTCHA_KEY);
            String captchaValue = request.getParameter(PARAMETER_CAPTCHA_VALUE);
            // Key and value go together to CaptchaHelper, and a failed check only adds an error
            // instead of stopping the request.
            if (!CaptchaHelper.checkAndInvalidate(captchaKey, captchaValue))
            {
                errors.add("plugin.ugc:PLUGINS_UGC_CONTENT_ERROR_CAPTCHA");
            }
        }

        return errors;
    }
}
