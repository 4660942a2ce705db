/*
 * Checks whether a code belongs to one of ten Pegase reference lists, sending each list name
 * either to the parametrage API or to the nomenclature API according to a fixed table. On the
 * first request for a list, every page is fetched and only the codes are kept. These are stored
 * under the list name in one of two memory caches, so later checks of that list make no API call.
 * Service must run before initialize, since initialize creates the caches through the cache
 * manager.
 */
package org.daltalia.plugins.odfsync.pegase;

import fr.pcscol.pegase.odf.ApiException;
import fr.pcscol.pegase.odf.ref.model.ChampsFormation;
import fr.pcscol.pegase.odf.ref.model.DiplomeSise;
import fr.pcscol.pegase.odf.ref.model.DomaineFormation;
import fr.pcscol.pegase.odf.ref.model.MentionDiplome;
import fr.pcscol.pegase.odf.ref.model.ModaliteEnseignement;
import fr.pcscol.pegase.odf.ref.model.NiveauDiplome;
import fr.pcscol.pegase.odf.ref.model.Nomenclature;
import fr.pcscol.pegase.odf.ref.model.Pagination;
import fr.pcscol.pegase.odf.ref.model.TypeDiplome;
import fr.pcscol.pegase.odf.ref.model.TypeFormation;
import fr.pcscol.pegase.odf.ref.model.TypeHeure;
import fr.pcscol.pegase.odf.ref.model.TypeObjetFormation;

import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.daltalia.core.cache.AbstractCacheManager;
import org.daltalia.core.cache.Cache;
import org.daltalia.plugins.odfsync.pegase.ws.PegaseApiManager;
import org.daltalia.runtime.i18n.I18nizableText;
import org.apache.avalon.framework.activity.Initializable;
import org.apache.avalon.framework.component.Component;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;

/**
 * Manager helping to manage reference codes stored in Pegase.
 */
public class PegaseRefManager implements Component, Serviceable, Initializable
{

    /** The component role. */
    public static final String ROLE = PegaseRefManager.class.getName();

    /**
     * Ids of the two caches, prefixed with the class name; initialize creates them and the code
     * lookups read them.
     */
    private static final String __NOMENCLATURES_CACHE_ID = PegaseRefManager.class.getName() + "$pegaseNomenclatures";
    private static final String __PARAMETRAGE_CACHE_ID = PegaseRefManager.class.getName() + "$pegaseParametrage";
    /**
     * Page size sent to both APIs: a list of 250 entries takes three calls, for pages 0, 1 and 2.
     */
    private static final Integer __MAX_BY_PAGE = 100;
    /**
     * Field that the date predicate filters on in both searches.
     */
    private static final String __END_VALIDITY_DATE_NAME = "dateFinValidite";
    /**
     * Keys are simple class names such as "NiveauDiplome", and these ten are the only ref codes
     * accepted. A true value routes the code to the parametrage cache and API, a false value to
     * the nomenclature ones.
     */
    private static final Map<String, Boolean> __IS_PARAMETRAGE_BY_CODE = Map.of(
        TypeObjetFormation.class.getSimpleName(), true, 
        TypeFormation.class.getSimpleName(), true,
        ModaliteEnseignement.class.getSimpleName(), false,
        TypeHeure.class.getSimpleName(), false,
        DiplomeSise.class.getSimpleName(), false,
        TypeDiplome.class.getSimpleName(), false,
        NiveauDiplome.class.getSimpleName(), false,
        DomaineFormation.class.getSimpleName(), false,
        MentionDiplome.class.getSimpleName(), false,
        ChampsFormation.class.getSimpleName(), false);
    
    private PegaseApiManager _pegaseApiManager;

    private AbstractCacheManager _cacheManager;

    @Override
    public void service(ServiceManager manager) throws ServiceException
    {
        _pegaseApiManager = (PegaseApiManager) manager.lookup(PegaseApiManager.ROLE);
        _cacheManager = (AbstractCacheManager) manager.lookup(AbstractCacheManager.ROLE);
    }

    @Override
    public void initialize() throws Exception
    {
        // Each cache is created only if no cache with that id is already registered, so an
        // existing one and its entries are kept.
        if (!_cacheManager.hasCache(__NOMENCLATURES_CACHE_ID))
        {
            _cacheManager.createMemoryCache(
                    __NOMENCLATURES_CACHE_ID,
                    new I18nizableText("plugin.odf-sync", "PLUGINS_ODF_SYNC_CACHE_PEGASE_NOMENCLATURE_LABEL"),
                    new I18nizableText("plugin.odf-sync", "PLUGINS_ODF_SYNC_CACHE_PEGASE_NOMENCLATURE_DESCRIPTION"),
                    true,
                    null);
        }
        if (!_cacheManager.hasCache(__PARAMETRAGE_CACHE_ID))
        {
            _cacheManager.createMemoryCache(
                    __PARAMETRAGE_CACHE_ID,
                    new I18nizableText("plugin.odf-sync", "PLUGINS_ODF_SYNC_CACHE_PEGASE_PARAMETRAGE_LABEL"),
                    new I18nizableText("plugin.odf-sync", "PLUGINS_ODF_SYNC_CACHE_PEGASE_PARAMETRAGE_DESCRIPTION"),
                    true,
                    null);
        }
    }

    /**
     * Get the codes for the nomenclature or parametrage <code>refCode</code> (eg. {@link NiveauDiplome}) and
     * check if the content <code>code</code> is present in this list
     * 
     * @param refCode The ref code used in the nomenclature or parametrage
     * @param code The code which is checked
     * @return <code>true</code>:if the content is in the code list
     *         <code>false</code>:if the content is not in the code list
     * @throws ApiException if an error occurs during the API call
     * @throws IOException if an error is occured
     */
    public boolean codeExistsInPegase(String refCode, String code) throws ApiException, IOException
    {
        // Rejecting unknown names here also keeps the Boolean lookup below from returning null and
        // failing on unboxing.
        if (!__IS_PARAMETRAGE_BY_CODE.containsKey(refCode))
        {
            throw new IllegalArgumentException(
                    "La nomenclature ou le paramétrage '" + refCode + "' n'existe pas dans Pégase.");
        }
        // The result is an exact match of the code against the cached list for this ref code.
        if (__IS_PARAMETRAGE_BY_CODE.get(refCode))
        {
            return getCodesCacheForParametrage(refCode).contains(code);
        }
        return getCodesCacheForNomenclature(refCode).contains(code);
    }

    protected List<String> getCodesCacheForParametrage(String refCode) throws ApiException, IOException
    {
        // Each ref code has its own entry, filled on the first call and read back from the cache
        // on later calls, until the cache is cleared.
        Cache<String, List<String>> cache = _cacheManager.get(__PARAMETRAGE_CACHE_ID);
        if (!cache.hasKey(refCode))
        {
            cache.put(refCode, _retrieveParametrage(refCode));
        }
        return cache.get(refCode);
    }

    private List<String> _retrieveParametrage(String refCode) throws ApiException, IOException
    {

        // Today's date in ISO form, year-month-day, as the value of the validity predicate.
        String currentDate = LocalDate.now().format(DateTimeFormatter.ISO_LOCAL_DATE);
        // Keeps entries whose end of validity is today or later, so an entry ending today still
        // counts as valid here; the nomenclature search uses a strict comparison instead.
        Map<String, Object> requestPredicats = Map.of(__END_VALIDITY_DATE_NAME,
            Map.of(
                "operateur", ">=",
                "valeur", currentDate
            )
        );

        List<Nomenclature> listeParametrage = new ArrayList<>();
        // Page 0 is fetched first because its response gives the total page count; the loop then
        // fetches pages 1 to n-1, and does not run when there is one page or none.
        Pagination pagedParametrage = _pegaseApiManager.getParametrageApi().lireListeParametragesAvecCriteresPage(refCode, 0, __MAX_BY_PAGE, "AND", requestPredicats);
        listeParametrage.addAll(pagedParametrage.getNomenclatures());
        int nbOfPages = pagedParametrage.getNbTotalPages();
        for (int pageIndex = 1; pageIndex < nbOfPages; pageIndex++)
        {
            Pagination currentPageNomenclature = _pegaseApiManager.getParametrageApi().lireListeParametragesAvecCriteresPage(refCode, pageIndex, __MAX_BY_PAGE, "AND", requestPredicats);
            listeParametrage.addAll(currentPageNomenclature.getNomenclatures());
        }

        // Only the codes are kept, in page order, in an unmodifiable list that becomes the cached
        // value.
        return listeParametrage.stream().map(n -> n.getCode()).toList();
    }
    
    /**
     * Follows the same fill-once pattern as the parametrage lookup, but uses the separate
     * nomenclatures cache.
     */
    protected List<String> getCodesCacheForNomenclature(String refCode) throws ApiException, IOException
    {
        Cache<String, List<String>> cache = _cacheManager.get(__NOMENCLATURES_CACHE_ID);
        if (!cache.hasKey(refCode))
        {
            cache.put(refCode, _retrieveNomenclature(refCode));
        }
        return cache.get(refCode);
    }

    private List<String> _retrieveNomenclature(String refCode) throws ApiException, IOException
    {
        String currentDate = LocalDate.now().format(DateTimeFormatter.ISO_LOCAL_DATE);
        // Strictly greater than today, so a nomenclature entry whose validity ends today is left
        // out, unlike in the parametrage search.
        Map<String, Object> requestPredicats = Map.of(__END_VALIDITY_DATE_NAME,
            Map.of(
                "operateur", ">",
                "valeur", currentDate
            )
        );

        List<Nomenclature> listeNomenclatures = new ArrayList<>();
        // Pages are collected in the same way as for parametrages, but through the nomenclature
        // API.
        Pagination pagedNomenclature = _pegaseApiManager.getNomenclatureApi().lireListeNomenclaturesAvecCriteresPage(refCode, 0, __MAX_BY_PAGE, "AND", requestPredicats);
        listeNomenclatures.addAll(pagedNomenclature.getNomenclatures());
        int nbOfPages = pagedNomenclature.getNbTotalPages();
        for (int pageIndex = 1; pageIndex < nbOfPages; pageIndex++)
        {
            Pagination currentPageNomenclature = _pegaseApiManager.getNomenclatureApi().lireListeNomenclaturesAvecCriteresPage(refCode, pageIndex, __MAX_BY_PAGE, "AND", requestPredicats);
            listeNomenclatures.addAll(currentPageNomenclature.getNomenclatures());
        }

        return listeNomenclatures.stream().map(n -> n.getCode()).toList();
    }
}
