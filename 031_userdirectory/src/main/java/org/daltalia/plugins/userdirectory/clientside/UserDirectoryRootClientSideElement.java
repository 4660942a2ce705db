/*
 * Computes the contextual parameters of the user directory page actions for the page given as
 * target. A page falls into one of three cases: a JCR page already marked as a user directory
 * root, another JCR page that could become one, and a page not backed by JCR. Each case fills its
 * own set of keys, building messages from the catalogue and key of text templates stored in
 * _initialParameters, with the page title or population label as parameters, so the client side
 * can tell the cases apart by which keys are present.
 */
package org.daltalia.plugins.userdirectory.clientside;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Value;

import org.daltalia.plugins.repository.DaltaliaObjectResolver;
import org.daltalia.plugins.repository.jcr.JCRDaltaliaObject;
import org.daltalia.plugins.userdirectory.component.PopulationManager;
import org.daltalia.plugins.userdirectory.page.VirtualUserDirectoryPageFactory;
import org.daltalia.plugins.userdirectory.population.Population;
import org.daltalia.runtime.ui.impl.StaticContextualClientSideElement;
import org.daltalia.runtime.util.I18nizableText;
import org.daltalia.web.repository.page.Page;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.commons.lang.StringUtils;

/**
 * Client side element for actions about add (or edit) user files page
 */
public class UserDirectoryRootClientSideElement extends StaticContextualClientSideElement
{
    /** The resolver */
    protected DaltaliaObjectResolver _resolver;
    
    private PopulationManager _populationManager;

    @Override
    public void service(ServiceManager smanager) throws ServiceException
    {
        super.service(smanager);
        
        _resolver = (DaltaliaObjectResolver) smanager.lookup(DaltaliaObjectResolver.ROLE);
        _populationManager = (PopulationManager) smanager.lookup(PopulationManager.ROLE);
    }
    
    @Override
    public Map<String, I18nizableText> getCurrentParameters(Map<String, Object> parameters)
    {
        Map<String, I18nizableText> results = new HashMap<>();
        // The target parameter is expected to hold the id of the selected page, and the resolved
        // object is cast to Page.
        final String pageId = (String) parameters.get("target");
        final Page page = (Page) _resolver.resolveById(pageId);
        
        if (page instanceof JCRDaltaliaObject)
        {
            // Check if the current page is a user directory root page
            if (_isUserDirectoryRootPage((JCRDaltaliaObject) page))
            {
                // The page title is the single positional parameter shared by the edit and remove
                // messages.
                final List<String> i18nParameters = new ArrayList<>();
                i18nParameters.add(page.getTitle());
                I18nizableText ed = (I18nizableText) _initialParameters.get("user-directory-page-description");
                I18nizableText msg = new I18nizableText(ed.getCatalogue(), ed.getKey(), i18nParameters);
                results.put("user-directory-page-title", msg);
                
                ed = (I18nizableText) _initialParameters.get("remove-user-directory-page-description");
                msg = new I18nizableText(ed.getCatalogue(), ed.getKey(), i18nParameters);
                results.put("remove-user-directory-page-title", msg);
                
                // The page is a user directory root page
                String populationId = page.getMetadataHolder().getString("user-directory-root-population", "");
                // The population id is read from the page metadata with an empty default, so pages
                // without it get no population description key.
                if (StringUtils.isNotEmpty(populationId))
                {
                    Population population = _populationManager.getPopulations().get(populationId);
                    // When the stored id matches no configured population, the raw id is shown as
                    // the label instead.
                    I18nizableText populationText = population != null ? population.getLabel() : new I18nizableText(populationId);
                    Map<String, I18nizableText> populationI18nParameters = new HashMap<>();
                    // This message takes a named parameter map keyed "0" rather than a list, so
                    // its single parameter is an I18nizableText instead of a plain string.
                    populationI18nParameters.put("0", populationText);
                    
                    ed = (I18nizableText) _initialParameters.get("population-user-directory-page-description");
                    msg = new I18nizableText(ed.getCatalogue(), ed.getKey(), populationI18nParameters);
                    results.put("population-user-directory-page-description", msg);
                }
               
                results.put("user-directory-page-id", new I18nizableText(page.getId()));
                
                // Set the depth value
                I18nizableText defaultDirectoryDeep = (I18nizableText) _initialParameters.get("default-depth");
                // -1 marks missing depth metadata: a stored depth of 3 yields the text "3", while
                // a page without depth falls back to the configured default-depth text.
                long depthMetadata = page.getMetadataHolder().getLong("depth", -1L);
                I18nizableText depth = depthMetadata == -1L ? defaultDirectoryDeep : new I18nizableText(String.valueOf(depthMetadata));
                results.put("depth", depth);
            }
            else
            {                  
                // Pages that are not roots receive only the add-related keys, carrying their id
                // and title for the add action.
                final List<String> i18nParameters = new ArrayList<>();
                i18nParameters.add(page.getTitle());
                
                I18nizableText ed = (I18nizableText) _initialParameters.get("add-user-directory-page-description");
                I18nizableText msg = new I18nizableText(ed.getCatalogue(), ed.getKey(), i18nParameters);

                results.put("add-user-directory-page-id", new I18nizableText(page.getId()));
                results.put("add-user-directory-page-title", msg);
            }
        }
        else
        {
            // Without a JCR node the root marker cannot be read, so such pages only get the no-jcr
            // keys.
            final List<String> noJcrI18nParameters = new ArrayList<>();
            noJcrI18nParameters.add(page.getTitle());
            
            I18nizableText ed = (I18nizableText) _initialParameters.get("no-jcr-page-description");
            I18nizableText msg = new I18nizableText(ed.getCatalogue(), ed.getKey(), noJcrI18nParameters);

            results.put("no-jcr-page-id", new I18nizableText(page.getId()));
            results.put("no-jcr-page-title", msg);
        }
        
        return results;
    }
    
    private boolean _isUserDirectoryRootPage(JCRDaltaliaObject jcrPage)
    {
        try
        {
            Node node = jcrPage.getNode();
            // A root page is recognised by the multi-valued "daltalia-internal:virtual" property
            // listing VirtualUserDirectoryPageFactory among its values.
            if (!node.hasProperty("daltalia-internal:virtual"))
            {
                return false;
            }
            
            final Value[] values = node.getProperty("daltalia-internal:virtual").getValues();
            boolean hasValue = false;
            
            // The loop stops at the first value equal to the factory's fully qualified class name,
            // and the result is true if any value matched.
            for (int i = 0; i < values.length && !hasValue; i++)
            {
                hasValue = VirtualUserDirectoryPageFactory.class.getName().equals(values[i].getString());
            }
            return hasValue;
        }
        catch (RepositoryException e)
        {
            // A repository error while reading the node or its property is treated as not being a
            // root page.
            return false;
        }
    }
}
