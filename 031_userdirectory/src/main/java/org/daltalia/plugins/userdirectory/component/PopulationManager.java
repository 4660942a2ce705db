/*
 * Loads the configured populations and serves them by id, and converts between user logins and
 * user content names. The Avalon lifecycle calls contextualize and service before configure, which
 * depends on this because configure instantiates each population class by reflection and sets it
 * up with the stored logger, context and service manager. Configuration only checks ids and
 * classes; checking each population's content types and metadata paths against the content type
 * extension point is deferred to the first getPopulations call, which throws
 * IllegalArgumentException on the first invalid declaration. getUserLogin reverses the
 * "user-<login>-<lang>" naming produced by getUserContentName.
 */
package org.daltalia.plugins.userdirectory.component;

import java.util.HashMap;
import java.util.Map;

import org.daltalia.cms.contenttype.ContentType;
import org.daltalia.cms.contenttype.ContentTypeExtensionPoint;
import org.daltalia.cms.contenttype.MetadataDefinition;
import org.daltalia.cms.contenttype.MetadataType;
import org.daltalia.cms.repository.ContentTypeHelper;
import org.daltalia.plugins.userdirectory.population.Population;
import org.apache.avalon.framework.component.Component;
import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.avalon.framework.context.Context;
import org.apache.avalon.framework.context.ContextException;
import org.apache.avalon.framework.context.Contextualizable;
import org.apache.avalon.framework.logger.AbstractLogEnabled;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;
import org.apache.cocoon.components.LifecycleHelper;
import org.apache.commons.lang.StringUtils;

/**
 * Manager for population components
 */
public class PopulationManager extends AbstractLogEnabled implements Configurable, Serviceable, Component, Contextualizable
{
    /** The ROLE */
    public static final String ROLE = PopulationManager.class.getName();
    
    /** The Avalon service manager. */
    protected ServiceManager _serviceManager;
    
    /** The content type extension point. */
    protected ContentTypeExtensionPoint _cTypeEP;
    
    /** The context. */
    protected Context _context;
    
    /**
     * Populations keyed by their configured id, filled once by configure and handed out as is by
     * getPopulations.
     */
    private Map<String, Population> _populations;
    /**
     * Set on the first getPopulations call so the validation checks run only once.
     */
    private boolean _initialized;
    
    @Override
    public void contextualize(Context context) throws ContextException
    {
        _context = context;
    }
    
    @Override
    public void service(ServiceManager manager) throws ServiceException
    {
        // The service manager is kept because configure passes it on to each population it sets
        // up.
        _serviceManager = manager;
        _cTypeEP = (ContentTypeExtensionPoint) _serviceManager.lookup(ContentTypeExtensionPoint.ROLE);
    }
    
    @Override
    public void configure(Configuration configuration) throws ConfigurationException 
    {
        _populations = new HashMap<>();
        for (Configuration populationConf : configuration.getChildren("population"))
        {
            // getAttribute without a default throws ConfigurationException when the id or class
            // attribute is missing.
            String populationId = populationConf.getAttribute("id");
            // Ids must be unique: a repeated id stops configuration instead of replacing the
            // earlier population.
            if (_populations.containsKey(populationId))
            {
                throw new ConfigurationException("The population of id '" + populationId + "' is already used by an other population", populationConf);
            }
            String populationClass = populationConf.getAttribute("class");
            
            try
            {
                // newInstance needs an accessible no-argument constructor; when it fails, the
                // InstantiationException or IllegalAccessException is turned into a
                // ConfigurationException below.
                Class classToInstanciate  = Class.forName(populationClass);
                Object object = classToInstanciate.newInstance();
                
                if (object instanceof Population)
                {
                    Population population = (Population) object;
                    // The population goes through the Avalon lifecycle with its own population
                    // element as configuration before it is stored.
                    LifecycleHelper.setupComponent(population, getLogger(), _context, _serviceManager, populationConf);
                    _populations.put(populationId, population);
                }
                else
                {
                    throw new ConfigurationException(String.format("The population of id '%s' defines a invalid population class %s", populationId, populationClass), populationConf);
                }
            }
            catch (ClassNotFoundException e)
            {
                throw new ConfigurationException(String.format("The population of id '%s' defines a unknown population class %s", populationId, populationClass), populationConf);
            }
            catch (InstantiationException e)
            {
                throw new ConfigurationException(String.format("Unable to instanciate class %s for population of id '%s'", populationClass, populationId), populationConf);
            }
            catch (IllegalAccessException e)
            {
                throw new ConfigurationException(String.format("Illegal access to class class %s for population of id '%s'", populationClass, populationId), populationConf);
            }
            catch (Exception e)
            {
                // Failures raised while setting up the population as a component are wrapped here
                // with their cause attached.
                throw new ConfigurationException(String.format("Unable to set up the population %s of id '%s' as a component", populationClass, populationId), populationConf, e);
            }
        }
    }
    
    /**
     * Get the configured populations
     * @return the configured populations (key=id, value=population)
     */
    public Map<String, Population> getPopulations()
    {
        // Callers receive the internal map itself, not a copy, so changes one caller makes are
        // seen by every later caller.
        _lazyInitialize();
        return _populations;
    }
    
    private void _lazyInitialize()
    {
        if (!_initialized)
        {
            // The flag is set before the checks run, so if one throws, later calls return the map
            // without repeating the validation.
            _initialized = true;
            
            // Some validation checks
            for (Population population : _populations.values())
            {
                // Content types are checked first, so the metadata checks that follow only look up
                // content types the extension point knows.
                _checkContentTypes(population);
                _checkSearchCriteriaMetadata(population);
                _checkColumnResultsMetadata(population);
                _checkMappingMetadata(population);
                _checkUnlistedMetadata(population);
            }
        }
    }
    
    /**
     * Check for each population, that the content types exist
     * @param population The population to check
     * @throws IllegalArgumentException if customization is invalid
     */
    protected void _checkContentTypes(Population population)
    {
        for (String contentType : population.getContentTypes())
        {
            if (!_cTypeEP.hasExtension(contentType))
            {
                throw new IllegalArgumentException(String.format("The population of id '%s' references a non-existing content type '%s'", population.getId(), contentType));
            }
        }
    }
    
    /**
     * Check for each population, that the search criteria metadata exist
     * @param population The population to check
     * @throws IllegalArgumentException if customization is invalid
     */
    protected void _checkSearchCriteriaMetadata(Population population)
    {
        for (String contentType : population.getContentTypes())
        {
            ContentType cType = _cTypeEP.getExtension(contentType);
            
            // Every search criteria path must resolve in every content type of the population, not
            // just in one of them.
            for (String metadataPath : population.getSearchCriteriaMetadataPath().keySet())
            {
                if (ContentTypeHelper.getMetadataDefinitionByPath(cType, metadataPath) == null)
                {
                    throw new IllegalArgumentException(String.format("The population of id '%s' declares an invalid search criteria '%s' for content type '%s'", population.getId(), metadataPath, contentType));
                }
            }
        }
    }
    
    /**
     * Check for each population, that the columns results metadata exist
     * @param population The population to check
     * @throws IllegalArgumentException if customization is invalid
     */
    protected void _checkColumnResultsMetadata(Population population)
    {
        for (String contentType : population.getContentTypes())
        {
            ContentType cType = _cTypeEP.getExtension(contentType);
            
            // Same rule as the search criteria, applied to the result column paths: each must
            // exist in every content type.
            for (String metadataPath : population.getResultColumnsMetadataPath().keySet())
            {
                if (ContentTypeHelper.getMetadataDefinitionByPath(cType, metadataPath) == null)
                {
                    throw new IllegalArgumentException(String.format("The population of id '%s' declares a invalid column result '%s' for content type '%s'", population.getId(), metadataPath, contentType));
                }
            }
        }
    }
    
    /**
     * Check for each population, that the mapping metadata exist
     * @param population The population to check
     * @throws IllegalArgumentException if customization is invalid
     */
    protected void _checkMappingMetadata(Population population)
    {
        for (String contentType : population.getContentTypes())
        {
            ContentType cType = _cTypeEP.getExtension(contentType);
            
            // Only the keys of the mapping, the metadata paths, are validated; the values they map
            // to are not checked here.
            for (String metadataPath : population.getPopulationMapping().getMapping().keySet())
            {
                if (ContentTypeHelper.getMetadataDefinitionByPath(cType, metadataPath) == null)
                {
                    throw new IllegalArgumentException(String.format("The population of id '%s' declares a invalid mapping for metadata path '%s' and content type '%s'", population.getId(), metadataPath, contentType));
                }
            }
        }
    }
    
    /**
     * Check for each population, that the unlisted metadata exist
     * @param population The population to check
     * @throws IllegalArgumentException if customization is invalid
     */
    protected void _checkUnlistedMetadata(Population population)
    {
        String unlistedMetadataPath = population.getUnlistedMetadataPath();
        // An empty or null unlisted path skips this check entirely.
        if (StringUtils.isNotEmpty(unlistedMetadataPath))
        {
            for (String contentType : population.getContentTypes())
            {
                ContentType cType = _cTypeEP.getExtension(contentType);
                
                MetadataDefinition unlistedMetadataDefinition = ContentTypeHelper.getMetadataDefinitionByPath(cType, unlistedMetadataPath);
                if (unlistedMetadataDefinition == null)
                {
                    throw new IllegalArgumentException(String.format("The population of id '%s' declares a invalid unlisted attribute for metadata path '%s' and content type '%s'", population.getId(), unlistedMetadataPath, contentType));
                }
                // The unlisted metadata must also be typed BOOLEAN in each content type, not
                // merely exist.
                if (!unlistedMetadataDefinition.getType().equals(MetadataType.BOOLEAN))
                {
                    throw new IllegalArgumentException(String.format("The population of id '%s' declares a none boolean unlisted attribute for metadata path '%s' and content type '%s'", population.getId(), unlistedMetadataPath, contentType));
                }
            }
        }
    }
    
    /**
     * Get the user login from a user content name
     * @param contentName The user content name
     * @return the user login
     */
    public String getUserLogin(String contentName)
    {
        String name = contentName;
        // Example: "user-ab-cd-fr" loses its prefix to give "ab-cd-fr", then everything from the
        // last hyphen is cut, giving "ab-cd", so logins that contain hyphens survive.
        if (StringUtils.startsWith(name, "user-"))
        {
            name = StringUtils.substringAfter(name, "user-");
        }
        // A name with no hyphen left is returned unchanged, and a name without the "user-" prefix
        // is still cut at its last hyphen.
        if (StringUtils.contains(name, "-"))
        {
            name = StringUtils.substringBeforeLast(name, "-");
        }
        return name;
    }
    
    /**
     * Get the user content name from the login and the language
     * @param login The user login
     * @param lang The language
     * @return the user content name
     */
    public String getUserContentName(String login, String lang)
    {
        // Example: login "ab" and language "fr" give "user-ab-fr"; neither part is escaped, so a
        // hyphen in the language code would break the reverse mapping in getUserLogin.
        return "user-" + login + "-" + lang;
    }
}
