package org.daltalia.plugins.pagesubscription.observer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Value;
import javax.mail.MessagingException;

import org.daltalia.plugins.explorer.observation.ExplorerEvent;
import org.daltalia.plugins.explorer.observation.ExplorerEvent.EventType;
import org.daltalia.plugins.explorer.observation.ExplorerListener;
import org.daltalia.plugins.explorer.resources.Resource;
import org.daltalia.plugins.explorer.resources.jcr.JCRResource;
import org.daltalia.plugins.repository.DaltaliaObject;
import org.daltalia.plugins.repository.DaltaliaObjectResolver;
import org.daltalia.plugins.repository.jcr.JCRDaltaliaObject;
import org.daltalia.runtime.config.Config;
import org.daltalia.runtime.plugins.core.mail.SendMailHelper;
import org.daltalia.runtime.util.I18nUtils;
import org.daltalia.runtime.util.I18nizableText;
import org.daltalia.runtime.util.URLEncoder;
import org.daltalia.web.repository.page.Page;
import org.apache.avalon.framework.logger.LogEnabled;
import org.apache.avalon.framework.logger.Logger;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;

/**
 * Allows to observe resource modifications on pages in order to send mails in subscription context. 
 */
public class PageSubscriptionExplorerListener implements ExplorerListener, Serviceable, LogEnabled
{
    /**
     * The name of the property containing the recipients used when sending subscription email.
     */
    public static final String SUBSCRIBERS_PROPERTY_NAME = "daltalia-internal:subscriberMails";
    
    /**
     * Upper bound on the number of links listed in a multiple-create mail.
     */
    private static final int __MAX_RESOURCE_LINK = 20;
    
    private DaltaliaObjectResolver _resolver;
    
    private Logger _logger;
    private I18nUtils _i18nUtils;
    
    public void service(ServiceManager smanager) throws ServiceException
    {
        this._resolver = (DaltaliaObjectResolver) smanager.lookup(DaltaliaObjectResolver.ROLE);
        this._i18nUtils = (I18nUtils) smanager.lookup(I18nUtils.ROLE);
    }
    
    @Override
    public void enableLogging(Logger logger)
    {
        this._logger = logger;
    }
    
    public void onEvent(ExplorerEvent event)
    {
        EventType type = event.getEventType();
        // Only single create, multiple create, update and delete of resources lead to a mail;
        // every other explorer event is ignored.
        switch (type)
        {
            case RESOURCE_CREATE:
            case RESOURCES_CREATE:
            case RESOURCE_UPDATE:
            case RESOURCE_DELETE:
                _doObserve(event);
                break;
            default:
            // do nothing
        }
    }
    
    /**
     * Do the observation based on the event.
     * @param event The explorer event
     */
    protected void _doObserve(ExplorerEvent event)
    {
        Page page = _getPage(event);
        
        if (page != null)
        {
            // The cast assumes the page is JCR-backed. The set keeps each address once.
            Set<String> subscribers = _getSubscribers((JCRDaltaliaObject) page);
            // If no subscriber then nothing to do
            if (!subscribers.isEmpty())
            {
                // Subject and body are built once and shared by every recipient.
                String textBody = _getMailBody(event, page);
                String subject = _getMailSubject(event, page);
                // The sender address comes from the "smtp.mail.from" configuration value.
                String sender = Config.getInstance().getValueAsString("smtp.mail.from");
                for (String subscriberMail : subscribers)
                {
                    // A failed send is logged and the loop goes on to the next subscriber.
                    try
                    {
                        // Send the mail
                        SendMailHelper.sendMail(subject, null, textBody, subscriberMail, sender);
                    }
                    catch (MessagingException e)
                    {
                        _logger.error("Unable to send a mail to '" + subscriberMail);
                    }
                }
            }
        }
    }
    
    private String _getAbsolutePageUrl(Page page)
    {
        // The page URL is the site URL, the sitemap name and the page path, with ".html" appended.
        return page.getSite().getUrl() + "/" + page.getSitemapName() + "/" + page.getPathInSitemap() + ".html";
    }
    
    private String _getAbsoluteResourceUrl(Resource resource, Page page)
    {
        // The attachment link sits under the page path at "/_attachments", followed by the encoded
        // resource path and "?download=true".
        return page.getSite().getUrl() + "/" + page.getSitemapName() + "/" + page.getPathInSitemap() + "/_attachments" + _encodePath(resource.getResourcePath()) + "?download=true";
    }
    
    private String _getAbsoluteResourceUrl(Map<String, String> resources, Page page)
    {
        // One resource yields a bare URL. Otherwise each link is on its own line as "* name :
        // url". An empty map takes the else branch and yields an empty string.
        if (resources.size() == 1)
        {
            Resource resource = (Resource) _resolver.resolveById(resources.keySet().iterator().next());
            return _getAbsoluteResourceUrl(resource, page);
        }
        else
        {
            StringBuilder sb = new StringBuilder();
            int nbResources = resources.size();
            int count = 0;
            Iterator<String> it = resources.keySet().iterator();
            // At most __MAX_RESOURCE_LINK links are listed; the rest are only counted.
            while (it.hasNext() && count < __MAX_RESOURCE_LINK)
            {
                String id = it.next();
                Resource resource = (Resource) _resolver.resolveById(id);
                sb.append("\n")
                    .append("* ").append(resource.getName()).append(" : ").append(_getAbsoluteResourceUrl(resource, page));
                
                count++;
            }
            
            // The count of unlisted resources is the remainder. For example, 25 resources give 20
            // links and a "more" text with parameter "5".
            if ((nbResources - __MAX_RESOURCE_LINK) > 0)
            {
                List<String> i18nparams = new ArrayList<>();
                i18nparams.add(String.valueOf(nbResources - __MAX_RESOURCE_LINK));
                I18nizableText moreLinks = new I18nizableText("plugin.page-subscription", "PLUGINS_PAGE_SUBSCRIBE_SEND_MAIL_CREATE_MULTIPLE_MORE_LINKS", i18nparams);
                sb.append(_i18nUtils.translate(moreLinks));
            }
            
            return sb.toString();
        }
    }
    
    /**
     * Encode the file path.
     * @param path The file path to encode
     * @return The encoded file path
     */
    protected String _encodePath(String path)
    {
        StringBuffer sb = new StringBuffer();

        // Only one leading slash is removed, so each segment gets exactly one "/" in front of it.
        String pathToEncode = path.startsWith("/") ? path.substring(1) : path;
        // split drops trailing empty segments, so a trailing slash is lost. Empty middle segments,
        // as in "a//b", are kept.
        String[] parts = pathToEncode.split("/");

        for (String part : parts)
        {
            sb.append("/");
            // Each segment is encoded on its own, so the slashes stay path separators.
            sb.append(URLEncoder.encode(part));
        }
        
        return sb.toString();
    }
    
    private Set<String> _getSubscribers(JCRDaltaliaObject page)
    {
        Set<String> subscriberMails = new HashSet<>();
        
        try
        {
            Node node = page.getNode();
            // If the property is missing, the page has no subscribers.
            if (node.hasProperty(SUBSCRIBERS_PROPERTY_NAME))
            {
                // getValues() needs a multi-valued property; a single-valued one throws, and that
                // case is caught below.
                Value[] values = node.getProperty(SUBSCRIBERS_PROPERTY_NAME).getValues();
                for (Value value : values)
                {
                    subscriberMails.add(value.getString());
                }
            }
        }
        catch (RepositoryException e)
        {
            // On any repository error the set is returned empty, so no mail is sent.
            _logger.error("Unable to retrieve subscribers for page of id'" + page.getId() + "'", e);
        }
        
        return subscriberMails;
    }
    
    /**
     * Get the mail subject
     * @param event The event
     * @param page The page
     * @return The mail subject
     */
    protected String _getMailSubject(ExplorerEvent event, Page page)
    {
        // The parameter order matches the message placeholders: page title first, then the
        // resource count for a multiple create.
        List<String> i18nparam = new ArrayList<>();
        // The title of the page
        i18nparam.add(page.getTitle());
        
        I18nizableText i18nSubject = null;
        switch (event.getEventType())
        {
            case RESOURCE_CREATE:
                i18nSubject = new I18nizableText("plugin.page-subscription", "PLUGINS_PAGE_SUBSCRIBE_SEND_MAIL_CREATE_TITLE", i18nparam);
                break;
            case RESOURCES_CREATE:
                // The "ids" parameter maps resource ID to path; only its size is used here.
                Map<String, Object> eventParams = event.getParameters();
                // <Resource ID, Resource path>
                @SuppressWarnings({"unchecked", "checkstyle:RedundantLocalVariable"})
                Map<String, String> resources = (Map<String, String>) eventParams.get("ids");
    
                i18nparam.add(String.valueOf(resources.size()));
                i18nSubject = new I18nizableText("plugin.page-subscription", "PLUGINS_PAGE_SUBSCRIBE_SEND_MAIL_CREATE_MULTIPLE_TITLE", i18nparam);
                break;
            case RESOURCE_UPDATE:
                i18nSubject = new I18nizableText("plugin.page-subscription", "PLUGINS_PAGE_SUBSCRIBE_SEND_MAIL_UPDATE_TITLE", i18nparam);
                break;
            case RESOURCE_DELETE:
                i18nSubject = new I18nizableText("plugin.page-subscription", "PLUGINS_PAGE_SUBSCRIBE_SEND_MAIL_DELETE_TITLE", i18nparam);
                break;
            // Only the four types forwarded by onEvent reach this switch; any other type would
            // leave the subject text null.
            default:
            // do nothing
        }
        String subject = _i18nUtils.translate(i18nSubject);
        return subject;
    }
    
    /**
     * Get the mail body
     * @param event The event
     * @param page The page
     * @return The mail body
     */
    protected String _getMailBody(ExplorerEvent event, Page page)
    {
        // The parameter order is fixed by the message placeholders: page URL, page title, site
        // title, then the values for each type.
        List<String> i18nparam = new ArrayList<>();
        // The URL of the page
        i18nparam.add(_getAbsolutePageUrl(page));
        // The title of the page
        i18nparam.add(page.getTitle());
        // The title of the site
        i18nparam.add(page.getSite().getTitle());
        
        I18nizableText i18nTextBody = null;
        JCRResource resource = null;
        String resourceId = null;
        switch (event.getEventType())
        {
            case RESOURCE_CREATE:
                // The ID of the resource
                resourceId = event.getTarget();
                resource = (JCRResource) _resolver.resolveById(resourceId);
                // The name of the resource
                i18nparam.add(resource.getName());
                // The absolute resource URL
                i18nparam.add(_getAbsoluteResourceUrl(resource, page));
                i18nTextBody = new I18nizableText("plugin.page-subscription", "PLUGINS_PAGE_SUBSCRIBE_SEND_MAIL_CREATE_TEXT_BODY", i18nparam);
                break;
            case RESOURCES_CREATE:
                Map<String, Object> eventParams = event.getParameters();
                // <Resource ID, Resource path>
                @SuppressWarnings({"unchecked", "checkstyle:RedundantLocalVariable"})
                Map<String, String> resources = (Map<String, String>) eventParams.get("ids");
                // The number of resources created
                i18nparam.add(String.valueOf(resources.size()));

                // The absolute resource URL list
                i18nparam.add(_getAbsoluteResourceUrl(resources, page));
                i18nTextBody = new I18nizableText("plugin.page-subscription", "PLUGINS_PAGE_SUBSCRIBE_SEND_MAIL_CREATE_MULTIPLE_TEXT_BODY", i18nparam);
                break;
            case RESOURCE_UPDATE:
                // The ID of the resource
                resourceId = event.getTarget();
                resource = (JCRResource) _resolver.resolveById(resourceId);
                // The name of the resource
                i18nparam.add(resource.getName());
                // The absolute resource URL
                i18nparam.add(_getAbsoluteResourceUrl(resource, page));
                i18nTextBody = new I18nizableText("plugin.page-subscription", "PLUGINS_PAGE_SUBSCRIBE_SEND_MAIL_UPDATE_TEXT_BODY", i18nparam);
                break;
            // The resource is gone, so its name comes from the "name" event parameter instead of
            // from resolving the target.
            case RESOURCE_DELETE:
                // The name of the deleted resource
                i18nparam.add((String) event.getParameters().get("name"));
                i18nTextBody = new I18nizableText("plugin.page-subscription", "PLUGINS_PAGE_SUBSCRIBE_SEND_MAIL_DELETE_TEXT_BODY", i18nparam);
                break;
            default:
            // do nothing
        }
        String textBody = _i18nUtils.translate(i18nTextBody);
        return textBody;
    }
    
    /**
     * Get the page from the event
     * @param event The event
     * @return The page related to the event, null if the resource is not part of a page
     */
    protected Page _getPage(ExplorerEvent event)
    {
        DaltaliaObject object = null;
        // A deleted resource no longer resolves and a multiple create has no single target, so
        // these two types resolve the parent folder from the "parentID" event parameter instead.
        if (!event.getEventType().equals(EventType.RESOURCE_DELETE) && !event.getEventType().equals(EventType.RESOURCES_CREATE))
        {   // The event type is not a resources delete nor a resources create => get the object of the event target
            String targetId = event.getTarget();
            object = _resolver.resolveById(targetId);
        }
        else
        {   // The event type have no target anymore => use the parent
            String parentId = (String) event.getParameters().get("parentID");
            object = _resolver.resolveById(parentId);
        }
        
        // Seek for the first page in the ancestors
        for (DaltaliaObject parent = object.getParent(); parent != null; parent = parent.getParent())
        {
            // The search starts at the parent of the resolved object, so the object itself is
            // never returned; the nearest Page ancestor wins.
            if (parent instanceof Page)
            {
                return (Page) parent;
            }
        }
        
        // With no Page ancestor the caller sends no mail.
        return null;
    }
}
