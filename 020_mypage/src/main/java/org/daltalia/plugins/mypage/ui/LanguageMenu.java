package org.daltalia.plugins.mypage.ui;

import java.util.HashMap;
import java.util.Map;

import org.daltalia.plugins.repository.DaltaliaObjectIterable;
import org.daltalia.runtime.ui.impl.StaticContextualClientSideElement;
import org.daltalia.runtime.util.I18nizableText;
import org.daltalia.web.repository.site.Site;
import org.daltalia.web.repository.site.SiteManager;
import org.daltalia.web.repository.sitemap.Sitemap;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;

/**
 * Building of the mypage language menu
 */
public class LanguageMenu extends StaticContextualClientSideElement
{
    /** The prefix of the i18n keys for languages */
    protected static final String _I18N_KEY_LANGUAGE_PREFIX = "I18NKEY_LANGUAGE_";
    
    /** The prefix of the small flag icons */
    protected static final String _ICON_PREFIX_SMALL = "img/flags/small/flag-";
    /** The prefix of the medium flag icons */
    protected static final String _ICON_PREFIX_MEDIUM = "img/flags/medium/flag-";
    /** The prefix of the large flag icons */
    protected static final String _ICON_PREFIX_LARGE = "img/flags/large/flag-";
    
    /** The site manager */
    protected SiteManager _siteManager;

    @Override
    public void service(ServiceManager serviceManager) throws ServiceException
    {
        super.service(serviceManager);
        _siteManager = (SiteManager) serviceManager.lookup(SiteManager.ROLE);
    }

    public Map<String, I18nizableText> getParameters(Map<String, Object> contextualParameters)
    {
        Map<String, I18nizableText> parameters = new HashMap<>();
        // Copy the initial parameters into a new map so the per-site gallery entries added below
        // never go into the shared _initialParameters.
        parameters.putAll(_initialParameters);
        
        String siteName = (String) contextualParameters.get("site");
        
        _configureLanguages(parameters, siteName);

        return parameters;
    }
    
    /**
     * Configure language parameters from available web locales in site passed in parameter.
     * @param parameters The client side element parameters. Will configure 'gallery-XXX' parameters.
     * @param siteName The site name for which to look for web locales.
     */
    protected void _configureLanguages(Map<String, I18nizableText> parameters, String siteName)
    {

        // The "site" context parameter must name an existing site; the result is used without a
        // check.
        Site site = _siteManager.getSite(siteName);
        DaltaliaObjectIterable<Sitemap> sitemaps = site.getSitemaps();
        // One gallery entry per sitemap, numbered gallery-0 to gallery-(size-1) in iteration
        // order. For example, sitemaps "en" and "fr" give gallery-size "2", gallery-0 "en" and
        // gallery-1 "fr".
        parameters.put("gallery-size", new I18nizableText(Long.toString(sitemaps.getSize())));

        int i = 0;
        for (Sitemap sitemap : sitemaps)
        {
            String lang = sitemap.getName();

            // Sitemap "fr" gives key I18NKEY_LANGUAGE_FR in the plugin.web catalogue.
            I18nizableText label = new I18nizableText("plugin.web", _I18N_KEY_LANGUAGE_PREFIX + lang.toUpperCase());

            String iconPrefix = "/plugins/" + _pluginName + "/resources/";

            parameters.put("gallery-" + i, new I18nizableText(lang));

            parameters.put("gallery-" + i + "-group", new I18nizableText("plugin." + _pluginName, "PLUGINS_MYPAGE_LANGUAGEMENU_GROUP_LABEL"));
            // Every language uses the same configured "language-action"; the chosen language
            // travels as the gallery-i value.
            parameters.put("gallery-" + i + "-action", _initialParameters.get("language-action"));

            parameters.put("gallery-" + i + "-label", label);
            parameters.put("gallery-" + i + "-description", new I18nizableText(""));

            // For "fr" this gives /plugins/<plugin>/resources/img/flags/small/flag-fr.png.
            parameters.put("gallery-" + i + "-iconSmall", new I18nizableText(iconPrefix + _ICON_PREFIX_SMALL + lang + ".png"));
            parameters.put("gallery-" + i + "-iconMedium", new I18nizableText(iconPrefix + _ICON_PREFIX_MEDIUM + lang + ".png"));
            parameters.put("gallery-" + i + "-iconLarge", new I18nizableText(iconPrefix + _ICON_PREFIX_LARGE + lang + ".png"));

            i++;
        }

    }
}
