package org.daltalia.plugins.datafiller;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.daltalia.cms.repository.ContentDAO;
import org.daltalia.core.util.dom.DOMUtils;
import org.daltalia.plugins.repository.DaltaliaObjectResolver;
import org.daltalia.plugins.repository.UnknownDaltaliaObjectException;
import org.daltalia.runtime.plugin.component.AbstractLogEnabled;
import org.daltalia.web.repository.page.ModifiablePage;
import org.daltalia.web.repository.page.PageDAO;
import org.daltalia.web.repository.page.SitemapElement;
import org.daltalia.web.repository.sitemap.Sitemap;
import org.apache.avalon.framework.activity.Initializable;
import org.apache.avalon.framework.component.Component;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;
import org.apache.commons.lang3.StringUtils;
import org.apache.excalibur.source.Source;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Fill Daltalia sitemap with page in given languages.
 */
public class SitemapPopulator extends AbstractLogEnabled implements Component, Serviceable, Initializable
{
    /**  The role. */
    public static final String ROLE = SitemapPopulator.class.getName();

    private PageDAO _pageDAO;
    private DaltaliaObjectResolver _resolver;
    
    /**
     * Cache of created pages, from the _getPageKey key to the page id. It lives as long as the
     * component, so pages from earlier runs are found again rather than recreated.
     */
    private Map<String, String> _createdPageIds;
    
    @Override
    public void initialize() throws Exception
    {
        _createdPageIds = new HashMap<>();
    }
    
    @Override
    public void service(ServiceManager manager) throws ServiceException
    {
        _pageDAO = (PageDAO) manager.lookup(PageDAO.ROLE);
        _resolver = (DaltaliaObjectResolver) manager.lookup(DaltaliaObjectResolver.ROLE);
    }

    /**
     * Create pages in the given sitemap from an xml file.
     * @param sitemap the sitemap.
     * @param source the xml file.
     * @throws Exception if the file can't be opened.
     */
    public void createSitemap(Sitemap sitemap, Source source) throws Exception
    {
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
        
        try (InputStream is = source.getInputStream())
        {
            Document doc = docBuilder.parse(is);
            
            Element root = doc.getDocumentElement();
            
            _createPagesForSitemap(root, sitemap);
        }
    }

    /**
     * Gets the created pages information as a map of pageKey -> pageId.
     *<ul>
     * <li>Side effects:</li>
     * <ul>
     *  <li>Will be pollute by previous execution of createSitemap with impacted pages.</li>
     * </ul>
     *</ul>
     * @return the map of the pageKey -> pageId.
     */
    public Map<String, String> getCreatedPages()
    {
        return _createdPageIds;
    }
    
    /**
     * Delete the given page and clear the cached created pages map.
     * @param page the page to delete.
     */
    public void deletePage(ModifiablePage page)
    {
        // The key is built before deletion, while the parent and title can still be read from the
        // page.
        String parentPath = ((SitemapElement) page.getParent()).getPathInSitemap();
        String key = _getPageKey(page.getTitle(), parentPath, page.getSitemapName());
        
        _pageDAO.deletePage(page, true);
        
        _createdPageIds.remove(key);
    }
    
    private void _createPagesForSitemap(Element root, Sitemap sitemap)
    {
        // Create pages
        List<Element> pageElementList = DOMUtils.getChildElementsByTagName(root, "page");
        for (Element pageElement : pageElementList)
        {
            _createPageForSitemap(sitemap, pageElement, sitemap.getSitemapName());
        }
    }

    private void _createPageForSitemap(SitemapElement parentPage, Element pageElement, String sitemapName)
    {
        String title = pageElement.getAttribute("title");
        // Without a title, the element and all its sub-pages are skipped.
        if (StringUtils.isBlank(title))
        {
            getLogger().error("Can't create page because no title is defined");
            return;
        }
        
        String titleLong = pageElement.getAttribute("longtitle");
        String name = pageElement.getAttribute("name");
        // The cache key and the created page use the name attribute when present; the title is
        // applied afterwards.
        ModifiablePage page = getOrCreatePage(parentPage, StringUtils.isNotBlank(name) ? name : title, titleLong);
        page.setTitle(title);
        page.saveChanges();
        
        // Sub-pages are created before this page's visibility, tags and template are set.
        List<Element> subPageElementList = DOMUtils.getChildElementsByTagName(pageElement, "page");
        for (Element subPageElement : subPageElementList)
        {
            _createPageForSitemap(page, subPageElement, sitemapName);
        }
        
        // Only the exact value "true" counts.
        boolean invisible = pageElement.getAttribute("invisible").equals("true");
        if (invisible)
        {
            _pageDAO.setVisibility(List.of(page.getId()), true);
        }
        
        String tags = pageElement.getAttribute("tags");
        if (StringUtils.isNotBlank(tags))
        {
            // Empty items from consecutive commas are dropped. Each tag is applied on its own, so
            // one failure does not stop the rest.
            for (String tag : StringUtils.split(tags, ","))
            {
                try
                {
                    _pageDAO.tag(List.of(page.getId()), List.of(tag), ContentDAO.TagMode.INSERT, new HashMap<>(), true);
                }
                catch(Exception e)
                {
                    getLogger().warn("Failed to tag page '{}' with tags '{}'.", new Object[] {page.getPathInSitemap(), tags, e});
                }
            }
        }
        
        String template = pageElement.getAttribute("template");
        if (StringUtils.isNotBlank(template))
        {
            try
            {
                _pageDAO.setTemplate(List.of(page.getId()), template);
            }
            catch (IllegalStateException e)
            {
                getLogger().warn("Failed to set template for page {}", title, e);
            }
        }
    }

    /**
     * Get the page previously created for the given parent and having the given title, create it otherwise.<br/>
     * To select a correct page, those information must match a created page: parent path, title, language
     * @param parentPage Its parent
     * @param title Its title (mandatory)
     * @return The page
     */
    public ModifiablePage getOrCreatePage(SitemapElement parentPage, String title)
    {
        // Same as the three-argument form with an empty long title.
        return getOrCreatePage(parentPage, title, "");
    }
    
    /**
     * Get the page previously created for the given parent and having the given title, create it otherwise.<br/>
     * To select a correct page, those information must match a created page: parent path, title, language
     * @param parentPage Its parent
     * @param title Its title (mandatory)
     * @param titleLong Its long title
     * @return The page
     */
    public ModifiablePage getOrCreatePage(SitemapElement parentPage, String title, String titleLong)
    {
        String key = _getPageKey(title, parentPage.getPathInSitemap(), parentPage.getSitemapName());
        ModifiablePage page = _getPage(key);

        if (page == null)
        {
            page = _createPage(parentPage, title, titleLong, key);
        }
        
        return page;
    }

    private ModifiablePage _getPage(String key)
    {
        if (_createdPageIds.containsKey(key))
        {
            try
            {
                // A cached id whose page no longer resolves is dropped, and returning null makes
                // the caller create a new page.
                return (ModifiablePage) _resolver.resolveById(_createdPageIds.get(key));
            }
            catch (UnknownDaltaliaObjectException e)
            {
                _createdPageIds.remove(key);
            }
        }
        
        return null;
    }
    
    private ModifiablePage _createPage(SitemapElement parentPage, String title, String titleLong, String key)
    {
        Map<String, Object> viewPageResult = _pageDAO.createPage(parentPage.getId(), title, titleLong);
        
        String pageId  = (String)viewPageResult.get("id");
        
        // Recorded right after creation so a later call with the same parent path, title and
        // language reuses this page.
        _createdPageIds.put(key, pageId);
        
        return (ModifiablePage) _resolver.resolveById(pageId);
    }

    /**
     * The key is the language, "#", then the parent path when not empty, then the title. Example:
     * lang "en", parent path "news", title "Sport" gives "en#/news/Sport"; an empty parent path
     * gives "en#/Sport".
     */
    private String _getPageKey(String title, String parentPath, String lang)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(lang).append("#");
        if (StringUtils.isNotEmpty(parentPath))
        {
            sb.append("/").append(parentPath);
        }
        sb.append("/").append(title);
        
        return sb.toString();
    }
}
