/*
 * Builds a language menu that opens the connected user's own content, offering only the languages
 * in which such content exists. Both the menu's parameters and its script depend on _getLanguages,
 * which walks every available language and asks _hasContent whether a repository query for the
 * user's content in that language finds anything. The dependencies are looked up in service, which
 * must run before either public method. When no language qualifies, getScript returns null instead
 * of the inherited script.
 */
package org.daltalia.plugins.userdirectory.button;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.daltalia.cms.languages.Language;
import org.daltalia.cms.languages.LanguagesManager;
import org.daltalia.cms.repository.Content;
import org.daltalia.plugins.repository.DaltaliaObjectIterable;
import org.daltalia.plugins.repository.DaltaliaObjectResolver;
import org.daltalia.plugins.userdirectory.UserContentHelper;
import org.daltalia.plugins.userdirectory.component.PopulationManager;
import org.daltalia.plugins.userdirectory.population.Population;
import org.daltalia.runtime.ui.ClientSideElement;
import org.daltalia.runtime.util.I18nizableText;
import org.daltalia.web.clientsideelement.LanguageMenu;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;

/**
 * Menu to edit the content of the current connected user
 */
public class OpenCurrentUserMenu extends LanguageMenu
{
    private LanguagesManager _languagesManager;
    private PopulationManager _populationManager;
    private DaltaliaObjectResolver _daltaliaResolver;

    @Override
    public void service(ServiceManager smanager) throws ServiceException
    {
        super.service(smanager);
        _languagesManager = (LanguagesManager) smanager.lookup(LanguagesManager.ROLE);
        _populationManager = (PopulationManager) smanager.lookup(PopulationManager.ROLE);
        _daltaliaResolver = (DaltaliaObjectResolver) smanager.lookup(DaltaliaObjectResolver.ROLE);
    }

    /**
     * Starts from a copy of the configured initial parameters, so the shared _initialParameters
     * map is never modified, then lets the inherited _configureLanguages add entries for the
     * filtered languages only.
     */
    public Map<String, I18nizableText> getParameters(Map<String, Object> contextualParameters)
    {
        Map<String, I18nizableText> parameters = new HashMap<>();
        parameters.putAll(_initialParameters);
        
        _configureLanguages(parameters, _getLanguages());
        
        return parameters;
    }
    
    @Override
    public ClientSideElement.Script getScript(Map<String, Object> contextParameters)
    {
        // The language lookup runs again here, separately from getParameters, costing up to one
        // repository query per available language on each call.
        if (_getLanguages().isEmpty())
        {  // Disable the button if the current user has no content in any language
            return null;
        }
        return super.getScript(contextParameters);
    }
    
    private Map<String, Language> _getLanguages()
    {
        // A TreeMap keeps the languages ordered by their code, whatever order the languages
        // manager returns them in.
        Map<String, Language> languages = new TreeMap<>();
        String login = _currentUserProvider.getUser();
        Map<String, Language> availableLanguages = _languagesManager.getAvailableLanguages();
        for (String lang : availableLanguages.keySet())
        {
            if (_hasContent(lang, login))
            {
                languages.put(lang, availableLanguages.get(lang));
            }
        }
        
        return languages;
    }
    
    private boolean _hasContent(String lang, String login)
    {
        // Only the first population in the map's iteration order whose isBOSource() is true is
        // queried, and its answer is returned directly; when no population qualifies the result is
        // false.
        for (Population population : _populationManager.getPopulations().values())
        {
            if (population.isBOSource())
            {
                String xPathQuery = UserContentHelper.getContentPathQuery(population, lang, login, null);
                DaltaliaObjectIterable<Content> it = _daltaliaResolver.query(xPathQuery);
                // Only the presence of one match matters, so the iterable is tested with hasNext
                // and never consumed.
                return it.hasNext();
            }
        }
        
        return false;
    }
}
