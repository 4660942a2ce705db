package org.daltalia.plugins.odfsync.pegase;

import fr.pcscol.pegase.odf.ApiException;
import fr.pcscol.pegase.odf.api.EspacesExterneApi;
import fr.pcscol.pegase.odf.externe.model.Espace;
import fr.pcscol.pegase.odf.externe.model.Pageable;
import fr.pcscol.pegase.odf.externe.model.PagedEspaces;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.daltalia.core.cache.AbstractCacheManager;
import org.daltalia.core.cache.Cache;
import org.daltalia.plugins.odfsync.pegase.ws.PegaseApiManager;
import org.daltalia.runtime.config.Config;
import org.daltalia.runtime.i18n.I18nizableText;
import org.daltalia.runtime.plugin.component.AbstractLogEnabled;
import org.apache.avalon.framework.activity.Initializable;
import org.apache.avalon.framework.component.Component;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;

/**
 * Helps to interact with the pegase API.
 */
public class PegaseHelper extends AbstractLogEnabled implements Component, Serviceable, Initializable
{
    /** The component role. */
    public static final String ROLE = PegaseHelper.class.getName();
    
    /**
     * initialize creates the cache only when no cache with this id is registered yet.
     */
    private static final String __ESPACE_CACHE_ID = PegaseHelper.class.getName() + "$pegaseEspaces";

    /** The cache manager */
    protected AbstractCacheManager _cacheManager;
    /** The manager of api. */
    protected PegaseApiManager _pegaseApiManager;
    
    private String _structureCode;

    @Override
    public void service(ServiceManager manager) throws ServiceException
    {
        _cacheManager = (AbstractCacheManager) manager.lookup(AbstractCacheManager.ROLE);
        _pegaseApiManager = (PegaseApiManager)manager.lookup(PegaseApiManager.ROLE);
    }

    @Override
    public void initialize() throws Exception
    {
        // Read once at initialization, so a later configuration change is only seen after
        // reinitialization.
        _structureCode = (String) Config.getInstance().getValue("pegase.structure.code");

        if (!_cacheManager.hasCache(__ESPACE_CACHE_ID))
        {
            _cacheManager.createMemoryCache(
                __ESPACE_CACHE_ID,
                new I18nizableText("plugin.odf-sync", "PLUGINS_ODF_SYNC_CACHE_PEGASE_ESPACES_LABEL"),
                new I18nizableText("plugin.odf-sync", "PLUGINS_ODF_SYNC_CACHE_PEGASE_ESPACES_DESCRIPTION"),
                true,
                null
            );
        }

    }

    /**
     * Retrieve the structure code configured with the 'pegase.structure.code' parameter
     * @return the structure code configured
     */
    public String getStructureCode()
    {
        return _structureCode;
    }
    
    /**
     * Retrieve the configured id of the espace.
     * @param configurationParam the param configuring the espace
     * @return the id of the espace
     * @throws ApiException if an error occurs during the API call
     * @throws IOException if an error is occured
     */
    public UUID getConfiguredEspaceId(String configurationParam) throws ApiException, IOException
    {
        // The bound receiver of getEspacesByCodes()::get is evaluated when the chain is built, so
        // espaces are loaded before the configuration value is read. A null configurationParam
        // makes Optional.of throw NullPointerException. An unset value or a code matching no
        // espace ends in IllegalArgumentException.
        return Optional.of(configurationParam)
            .map(Config.getInstance()::getValue)
            .map(getEspacesByCodes()::get)
            .orElseThrow(() -> new IllegalArgumentException("Le code de l'espace de travail renseigné dans le paramètre de configuration '" + configurationParam + "' ne correspond à aucun espace existant."))
            .getId();
    }

    /**
     * Retrieve espaces for the configured structure and set it in the cache.
     * @throws ApiException if an error occurs during the API call
     * @throws IOException if an error is occured
     */
    private synchronized void _lazyInitializeEspaceCache() throws ApiException, IOException
    {
        EspacesExterneApi espacesExterneApi = _pegaseApiManager.getEspacesExterneApi();
        List<Espace> espaces = new ArrayList<>();
        String structureCode = getStructureCode();
        // Page 0 is fetched first to learn the total page count. The loop then requests pages 1 to
        // total - 1, so it does not run when there is one page or none.
        PagedEspaces pagedEspaces = _getPagedEspaces(0, structureCode, espacesExterneApi);
        espaces.addAll(pagedEspaces.getItems());
        int nbOfPages = pagedEspaces.getTotalPages();
        for (int pageIndex = 1; pageIndex < nbOfPages; pageIndex++)
        {
            espaces.addAll(_getPagedEspaces(pageIndex, structureCode, espacesExterneApi).getItems());
        }
        
        Cache<String, Espace> cache = _cacheManager.get(__ESPACE_CACHE_ID);
        for (Espace espace : espaces)
        {
            // Keyed by code. If two espaces share a code, the later one replaces the earlier.
            cache.put(espace.getCode(), espace);
        }
    }

    private PagedEspaces _getPagedEspaces(int page, String structureCode, EspacesExterneApi espacesExterneApi) throws ApiException
    {
        Pageable pageable = new Pageable();
        pageable.setPage(page);
        // A size of Integer.MAX_VALUE asks for every espace in page 0. Any further pages are still
        // driven by getTotalPages.
        pageable.setTaille(Integer.MAX_VALUE);
        return espacesExterneApi.rechercherEspaces(structureCode, pageable, null, null, true);
    }

    /**
     * Retrieve espaces for the configured structure and set it in the cache.
     * @return the espaces for the configured structure
     * @throws ApiException if an error occurs during the API call
     * @throws IOException if an error is occured
     */
    public Map<String, Espace> getEspacesByCodes() throws ApiException, IOException
    {
        // The cache is filled only when it reports not initialized. Later calls are served from
        // memory until the cache is emptied.
        if (!_cacheManager.get(__ESPACE_CACHE_ID).isInitialized())
        {
            _lazyInitializeEspaceCache();
        }
        
        return _cacheManager.get(__ESPACE_CACHE_ID).asMap();
    }

    /**
     * Build a pageable
     * @param page the page number
     * @param taille the page size
     * @param tri the sort criteria
     * @return the pageable
     */
    public fr.pcscol.pegase.odf.model.Pageable getPageable(int page, int taille, List<String> tri)
    {
        // Builds the odf.model Pageable, a different type from the odf.externe.model Pageable used
        // for espaces.
        fr.pcscol.pegase.odf.model.Pageable pageable = new fr.pcscol.pegase.odf.model.Pageable();
        pageable.setPage(page);
        pageable.setTaille(taille);
        pageable.setTri(tri);
        return pageable;
    }
}
