package org.daltalia.plugins.sms.dao;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.RepositoryException;

import org.daltalia.cms.FilterNameHelper;
import org.daltalia.plugins.repository.DaltaliaObject;
import org.daltalia.plugins.repository.DaltaliaObjectIterable;
import org.daltalia.plugins.repository.ModifiableDaltaliaObject;
import org.daltalia.plugins.repository.ModifiableTraversableDaltaliaObject;
import org.daltalia.plugins.repository.TraversableDaltaliaObject;
import org.daltalia.plugins.repository.jcr.JCRDaltaliaObject;
import org.daltalia.web.repository.site.SiteManager;
import org.apache.avalon.framework.component.Component;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;

/**
 * This class provides method to get, create and modify SMS subscriber lists.
 */
public class SubscriberListsDAO implements Component, Serviceable
{
    /** Avalon Role */
    public static final String ROLE = SubscriberListsDAO.class.getName();
    
    /** SiteManager */
    private SiteManager _siteManager;

    @Override
    public void service(ServiceManager manager) throws ServiceException
    {
        _siteManager = (SiteManager) manager.lookup(SiteManager.ROLE);
    }
    
    /**
     * Create a new SMS subscriber list in the repository
     * @param label The name of the new list
     * @param desc The description of the new list
     * @param sitename The name of the site where the list should be created
     * @param lang The lang of the list
     * @return the unique id of the new list
     * @throws RepositoryException if the creation of the list failed in the repository
     */
    public String add(String label, String desc, String sitename, String lang) throws RepositoryException
    {
        // This may create the sms, categories and language nodes as a side effect.
        TraversableDaltaliaObject object = _getRootNode(sitename, lang);
        
        // The label is turned into a node name, and the raw label is kept as the title.
        String name = FilterNameHelper.filterName(label);
        
        // Find a free name
        String smsListName = name;
        int index = 2;
        // On a name collision a numeric suffix is added. With "news" taken, this tries "news-2",
        // then "news-3", and so on.
        while (object.hasChild(smsListName))
        {
            smsListName = name + "-" + index++;
        }
        
        JCRSubscribersList subCategory = (JCRSubscribersList) ((ModifiableTraversableDaltaliaObject) object).createChild(smsListName, "daltalia:smslist");
        subCategory.setTitle(label);
        subCategory.setDescription(desc);
        
        ((ModifiableDaltaliaObject) object).saveChanges();
        
        return subCategory.getId();
    }
    
    /**
     * Get all the SMS subscriber lists for a site
     * @param sitename the name of the site concerned
     * @param lang the lang of the lists
     * @return a list of SMS subscriber lists for this site (empty list if none created yet)
     * @throws RepositoryException if an error occurred
     */
    public List<JCRSubscribersList> getSubscribersLists(String sitename, String lang) throws RepositoryException
    {
        List<JCRSubscribersList> subscribersLists = new ArrayList<>(); 
        
        // Reading lists also creates the root path for a new site or language.
        TraversableDaltaliaObject parentNode = _getRootNode(sitename, lang);
        DaltaliaObjectIterable<DaltaliaObject> children = parentNode.getChildren();

        // Children of other types under the language node are skipped.
        for (DaltaliaObject child: children)
        {
            if (child instanceof JCRSubscribersList)
            {
                subscribersLists.add((JCRSubscribersList) child);
            }
        }
        
        return subscribersLists;
    }
    
    private TraversableDaltaliaObject _getRootNode(String sitename, String lang) throws RepositoryException
    {
        // Plugin data is stored under the site's plugins root, at sms/daltalia:categories/<lang>.
        ModifiableTraversableDaltaliaObject pluginsNode = (ModifiableTraversableDaltaliaObject) _siteManager.getSite(sitename).getRootPlugins();
        
        ModifiableTraversableDaltaliaObject categoriesNode = null;
        
        if (!pluginsNode.hasChild("sms"))
        {
            // Both intermediate nodes are created together, so the categories node exists whenever
            // "sms" does.
            categoriesNode = (ModifiableTraversableDaltaliaObject) (((ModifiableTraversableDaltaliaObject) pluginsNode.createChild("sms", "daltalia:unstructured"))
                    .createChild( "daltalia:categories", "daltalia:unstructured"));
        }
        else
        {
            categoriesNode = (ModifiableTraversableDaltaliaObject) pluginsNode.getChild("sms/daltalia:categories");
        }
        
        // A freshly created categories node has no language child, so creating "sms" always
        // reaches this save too. One session save then persists the whole new path.
        if (!categoriesNode.hasChild(lang))
        {
            categoriesNode.createChild(lang, "daltalia:unstructured");
            ((JCRDaltaliaObject) pluginsNode).getNode().getSession().save();
        }

        return (TraversableDaltaliaObject) categoriesNode.getChild(lang);
    }

}
