package org.daltalia.plugins.hyperplanning;

import com.indexeducation.hyperplanning.ApiClient;
import com.indexeducation.hyperplanning.ApiException;
import com.indexeducation.hyperplanning.api.CoursAnnulesApi;
import com.indexeducation.hyperplanning.api.EtudiantsApi;
import com.indexeducation.hyperplanning.api.MatieresApi;
import com.indexeducation.hyperplanning.api.PromotionsApi;
import com.indexeducation.hyperplanning.api.RegroupementsApi;
import com.indexeducation.hyperplanning.api.TdOptionsApi;
import com.indexeducation.hyperplanning.model.CoursAnnules;
import com.indexeducation.hyperplanning.model.CoursAnnulesCleDetailSeancesPlaceesGet200ResponseInner;
import com.indexeducation.hyperplanning.model.Etudiants;
import com.indexeducation.hyperplanning.model.Matieres;
import com.indexeducation.hyperplanning.model.PromotionsCleEtudiantsGet200Response;
import com.indexeducation.hyperplanning.model.Regroupements;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import org.daltalia.core.cache.AbstractCacheManager;
import org.daltalia.core.cache.Cache;
import org.daltalia.core.user.UserIdentity;
import org.daltalia.core.util.HttpUtils;
import org.daltalia.runtime.config.Config;
import org.daltalia.runtime.i18n.I18nizableText;
import org.daltalia.runtime.plugin.component.AbstractLogEnabled;
import org.apache.avalon.framework.activity.Initializable;
import org.apache.avalon.framework.component.Component;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;

/**
 * Component that provide access to the Hyperplanning service.
 */
public class HyperplanningManager extends AbstractLogEnabled implements Initializable, Component, Serviceable
{

    /**
     * Model class to represent a cancelled lesson at a specific time
     * 
     * @param code
     *            Code of the lesson in hyperplanning
     * @param label
     *            Short label of the lesson (abreviation)
     * @param fullLabel
     *            Full label of the lesson
     * @param lessonDate
     *            The day and time of the lesson
     * @param cancelRationale
     *            The rationale for the lesson cancellation (ex: 17 - Tech : "
     *            Réunion projet agile (Méthodo 2)")
     * @param cancelComment
     *            The comment about the cancellation if it exists (can be null,
     *            can be a list or a category+message)
     * @param cancelDate
     *            The date of the cancellation
     */
    public record CancelledLesson(String code, String label, String fullLabel, LocalDateTime lessonDate, String cancelRationale, String cancelComment, LocalDateTime cancelDate)
    {
    }

    /**
     * Model class to represent a report on cancelled lesson at a specific time
     * 
     * @param timeStamp
     *            The date of when the report was last generated
     * @param lessons
     *            The list of cancelled lessons
     */
    public record CancelledLessonReport(LocalDateTime timeStamp, List<CancelledLesson> lessons)
    {
    }

    /**
     * Avalon role
     */
    public static final String ROLE = HyperplanningManager.class.getName();

    private static final String __CANCELLED_LESSONS_CACHE = HyperplanningManager.class.getName() + "$cancelledLessons";

    private static final String __STUDENT_ICAL_CACHE = HyperplanningManager.class.getName() + "$studentsIcals";

    private static final String __CAS_IDENTIFIER_CACHE = HyperplanningManager.class.getName() + "$casIdentifiers";

    /**
     * Columns requested as the "vue" of both cancelled-lesson queries. Every CoursAnnules getter
     * used in this class reads one of these columns, so a new getter needs its column added here.
     */
    private static final List<String> __COURS_ANNULES_SELECT = List.of(
            "cle",
            "matiere",
            "commentaire",
            "motif_annulation",
            "date_heure_annulation"
    );

    private static final Comparator<CancelledLesson> __CANCELLED_LESSON_CHRONO_COMPARATOR = (c1, c2) -> c1.lessonDate().compareTo(c2.lessonDate());

    private String _connectionLogin;
    private String _connectionPass;
    private String _serverUrl;

    private CoursAnnulesApi _coursAnnulesApi;
    private EtudiantsApi _etudiantsApi;
    private MatieresApi _matiereApi;
    private PromotionsApi _promotionsApi;
    private RegroupementsApi _regroupementsApi;
    private TdOptionsApi _tdOptionsApi;

    private AbstractCacheManager _cacheManager;

    @Override
    public void service(ServiceManager manager) throws ServiceException
    {
        _cacheManager = (AbstractCacheManager) manager.lookup(AbstractCacheManager.ROLE);
    }

    @Override
    public void initialize() throws Exception
    {
        _connectionLogin = (String) Config.getInstance().getValue("org.daltalia.plugins.hyperplanning.login");
        _connectionPass = (String) Config.getInstance().getValue("org.daltalia.plugins.hyperplanning.password");
        // Trailing characters are normalised here because the API base path and the iCal URL are
        // both built by appending "/..." to this value.
        _serverUrl = HttpUtils.sanitize((String) Config.getInstance().getValue("org.daltalia.plugins.hyperplanning.url"));

        // All three caches take the same validity, in minutes, from config, and that config value
        // must be a Long.
        _cacheManager.createMemoryCache(__CANCELLED_LESSONS_CACHE, new I18nizableText("plugin.hyperplanning", "PLUGIN_HYPERPLANNING_CANCELLED_LESSONS_CACHE_LABEL"),
                new I18nizableText("plugin.hyperplanning", "PLUGIN_HYPERPLANNING_CANCELLED_LESSONS_CACHE_DESCRIPTION"), true,
                Duration.ofMinutes((Long) Config.getInstance().getValue("org.daltalia.plugins.hyperplanning.cache-validity")));

        _cacheManager.createMemoryCache(__STUDENT_ICAL_CACHE, new I18nizableText("plugin.hyperplanning", "PLUGIN_HYPERPLANNING_STUDENT_ICALS_CACHE_LABEL"),
                new I18nizableText("plugin.hyperplanning", "PLUGIN_HYPERPLANNING_STUDENT_ICALS_CACHE_DESCRIPTION"), true,
                Duration.ofMinutes((Long) Config.getInstance().getValue("org.daltalia.plugins.hyperplanning.cache-validity")));

        _cacheManager.createMemoryCache(__CAS_IDENTIFIER_CACHE, new I18nizableText("plugin.hyperplanning", "PLUGIN_HYPERPLANNING_CAS_IDENTIFIER_CACHE_LABEL"),
                new I18nizableText("plugin.hyperplanning", "PLUGIN_HYPERPLANNING_CAS_IDENTIFIER_CACHE_DESCRIPTION"), true,
                Duration.ofMinutes((Long) Config.getInstance().getValue("org.daltalia.plugins.hyperplanning.cache-validity")));

        // Must run after the three config values above are read, since the client is built from
        // the URL and credentials, and after service(), which supplies the cache manager.
        _initializeWebService();
    }

    /**
     * Retrieves the url of Hyperplanning iCal file for the specified user
     * 
     * @param userIdentity
     *            The user for which to retrieve the iCal URL
     * @return The iCal URL or null
     */
    public String getStudentIcal(UserIdentity userIdentity)
    {
        Cache<UserIdentity, String> cache = _cacheManager.get(__STUDENT_ICAL_CACHE);
        // Per-user cache. A miss triggers up to two Hyperplanning calls, first the student lookup
        // and then the iCal fetch.
        return cache.get(userIdentity, this::_getStudentIcal);
    }

    /**
     * Retrieves the url of Hyperplanning iCal file for the specified user
     * 
     * @param userIdentity
     *            The user for which to retrieve the iCal URL
     * @return The iCal URL
     */
    protected String _getStudentIcal(UserIdentity userIdentity)
    {
        try
        {
            Optional<Integer> etudiantCle = getEtudiantCle(userIdentity);
            if (etudiantCle.isEmpty())
            {
                return null;
            }

            // The API returns the iCal location as a path relative to the server, so it is joined
            // to the configured URL.
            return _serverUrl + "/" + _etudiantsApi.etudiantsCleGet(etudiantCle.get()).getUrlIcal();
        }
        catch (ApiException e)
        {
            // On API failure the user gets null, the same as when the user is not a student.
            getLogger().error("Failed to retrieve Ical for user", e);
            return null;
        }
    }

    /**
     * Retrieves the list of upcoming two weeks cancelled lesson for the given
     * user
     * 
     * @param userIdentity
     *            The user for which to find cancelled lessons
     * @return The list of cancelled lesson at the time of request or null
     * @throws UnknownStudentException
     *             In case the user is not related to a student
     */
    public CancelledLessonReport getUpcomingCancelledLessons(UserIdentity userIdentity) throws UnknownStudentException
    {
        // Anonymous access is rejected before any cache lookup, since the cache is keyed by
        // identity.
        if (userIdentity == null)
        {
            throw new IllegalArgumentException("User is not connected");
        }

        // A null report means no single student matched the login, or the Hyperplanning call
        // failed. Both cases surface to the caller as UnknownStudentException.
        CancelledLessonReport cancelledLessons = getCancelledLessonsCache().get(userIdentity, this::_getCancelledLessons);

        if (cancelledLessons == null)
        {
            throw new UnknownStudentException("User '" + userIdentity + "' has no link hyperplanning id");
        }

        return cancelledLessons;
    }

    /**
     * Clear the cache for the given users
     * 
     * @param userIdentities
     *            The users for which to clear the cache entry
     */
    public void clearCancelledLessonsCache(Collection<UserIdentity> userIdentities)
    {
        for (UserIdentity userIdentity : userIdentities)
        {
            // Only the cancelled-lessons cache is cleared. iCal URLs and CAS identifiers stay
            // cached until they expire.
            getCancelledLessonsCache().invalidate(userIdentity);
        }
    }

    /**
     * Retrieves the list of upcoming two weeks cancelled lesson for the given
     * user
     * 
     * @param userIdentity
     *            The user for which to find cancelled lessons
     * @return The list of cancelled lesson at the time of request or null
     */
    private CancelledLessonReport _getCancelledLessons(UserIdentity userIdentity)
    {
        try
        {
            Optional<Integer> hypIdentity = getEtudiantCle(userIdentity);
            if (hypIdentity.isEmpty())
            {
                return null;
            }

            // The window runs from today's midnight to midnight 14 days later. Called at 15:00 on
            // the 3rd, it covers the 3rd 00:00 to the 17th 00:00.
            LocalDateTime startDate = LocalDate.now().atStartOfDay();
            LocalDateTime endDate = startDate.plusWeeks(2);

            List<CoursAnnules> annulations = _coursAnnulesApi.coursAnnulesGet(
                    null, // cle
                    __COURS_ANNULES_SELECT, // vue
                    null, // code_recordid
                    null, // search
                    null, // filter
                    null, // filter_col
                    startDate.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME), // date_min
                    endDate.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME), // date_max
                    null, // promotions
                    null, // tdoptions
                    null, // regroupements
                    null, // enseignants
                    null, // exclure_promotions
                    List.of(hypIdentity.get()) // exclure_etudiants
            );

            List<CancelledLesson> result = new ArrayList<>();
            for (CoursAnnules annulation : annulations)
            {
                Integer cleMatiere = annulation.getMatiere();
                Matieres matiere = _matiereApi.matieresCleGet(cleMatiere);

                // Parsed as ISO local date-time. A value carrying an offset throws
                // DateTimeParseException, which the ApiException catch below does not handle.
                LocalDateTime dateAnnulation = LocalDateTime.parse(annulation.getDateHeureAnnulation());

                List<CoursAnnulesCleDetailSeancesPlaceesGet200ResponseInner> seances = _coursAnnulesApi.coursAnnulesCleDetailSeancesPlaceesGet(annulation.getCle());

                for (CoursAnnulesCleDetailSeancesPlaceesGet200ResponseInner seance : seances)
                {
                    LocalDateTime dateSeance = LocalDateTime.parse(seance.getJourHeureDebut());

                    // Both bounds are strict, so a lesson starting exactly at today's midnight or
                    // at the end instant is left out.
                    if (dateSeance.isAfter(startDate) && dateSeance.isBefore(endDate))
                    {
                        result.add(new CancelledLesson(matiere.getCode(), matiere.getLibelle(), matiere.getLibelleLong(), dateSeance, annulation.getMotifAnnulation(),
                                annulation.getCommentaire(), dateAnnulation));
                    }
                }
            }

            // Orders by lesson start only. List.sort is stable, so equal start times keep their
            // fetch order.
            result.sort(__CANCELLED_LESSON_CHRONO_COMPARATOR);

            // The timestamp records when this report was built, not when it is read from the
            // cache.
            return new CancelledLessonReport(LocalDateTime.now(), result);
        }
        catch (ApiException e)
        {
            getLogger().error("An error occured while contacting Hyperplanning", e);
            return null;
        }
    }

    /**
     * Get a list of cancelled lessons by students (after specified date)
     * 
     * @param cancellationMinDate
     *            The minimum date for the cancellation to occur
     * @param lessonMinDate
     *            The minimum date for the lesson to occur in the timeframe
     * @param lessonMaxDate
     *            The maximum date for the lesson to occur in the timeframe
     * @return The associated cancelled lessons by CAS identifier of students
     *         concerned. This may be empty.
     */
    public Map<CancelledLesson, List<String>> getCancelledLessons(LocalDateTime cancellationMinDate, LocalDateTime lessonMinDate, LocalDateTime lessonMaxDate)
    {
        // A null cancellationMinDate yields a predicate that accepts every cancellation.
        Predicate<CoursAnnules> cancellationMinDatePredicate = _getCancellationDateFilter(cancellationMinDate);

        Map<CancelledLesson, List<String>> result = new HashMap<>();

        try
        {
            /* Truncate dates to seconds */
            String minDate = lessonMinDate != null ? lessonMinDate.truncatedTo(ChronoUnit.SECONDS).format(DateTimeFormatter.ISO_DATE_TIME) : null;
            String maxDate = lessonMaxDate != null ? lessonMaxDate.truncatedTo(ChronoUnit.SECONDS).format(DateTimeFormatter.ISO_DATE_TIME) : null;

            List<CoursAnnules> coursAnnules = _coursAnnulesApi.coursAnnulesGet(
                    null, // cle
                    __COURS_ANNULES_SELECT, // vue
                    null, // code_recordid
                    null, // search
                    null, // filter
                    null, // filter_col
                    minDate, // date_min
                    maxDate, // date_max
                    null, // promotions
                    null, // tdoptions
                    null, // regroupements
                    null, // enseignants
                    null, // exclure_promotions
                    null // exclure_etudiants
            );

            // Read once so the per-lesson debug branches below do not query the logger again.
            boolean debugEnabled = getLogger().isDebugEnabled();
            if (debugEnabled)
            {
                getLogger().debug(coursAnnules.size() + " cancelled lessons reported between " + (lessonMinDate != null ? lessonMinDate.toString() : "null") + " and "
                        + (lessonMaxDate != null ? lessonMaxDate.toString() : "null"));
            }
            for (CoursAnnules coursAnnule : coursAnnules)
            {
                if (cancellationMinDatePredicate.test(coursAnnule))
                {
                    /* Retrieve associated course */
                    Matieres matiere = _matiereApi.matieresCleGet(coursAnnule.getMatiere());

                    /* Retrieve affected course lessons */
                    List<CoursAnnulesCleDetailSeancesPlaceesGet200ResponseInner> seances = _coursAnnulesApi.coursAnnulesCleDetailSeancesPlaceesGet(coursAnnule.getCle());

                    for (CoursAnnulesCleDetailSeancesPlaceesGet200ResponseInner seance : seances)
                    {
                        /* Check lesson date is in timeframe */
                        LocalDateTime dateSeance = LocalDateTime.parse(seance.getJourHeureDebut(), DateTimeFormatter.ISO_DATE_TIME);
                        if (_isInTimeFrame(dateSeance, lessonMinDate, lessonMaxDate))
                        {
                            // Attendees are collected from the session's promotions and TD
                            // options, plus those reached through its regroupements, as of the
                            // session day.
                            List<String> casIdentifiers = _getCASIdentifiers(_getAttendingStudent(seance));
                            if (!casIdentifiers.isEmpty())
                            {
                                /* The course is cancelled for students */
                                CancelledLesson cancelledLesson = new CancelledLesson(matiere.getCode(), matiere.getLibelle(), matiere.getLibelleLong(), dateSeance,
                                        coursAnnule.getMotifAnnulation(), coursAnnule.getCommentaire(), LocalDateTime.parse(coursAnnule.getDateHeureAnnulation()));

                                // The key uses record equality over all seven fields. Two sessions
                                // with identical values collapse into one entry, and the later
                                // identifier list replaces the earlier one.
                                result.put(cancelledLesson, casIdentifiers);
                            }
                            else
                            {
                                if (debugEnabled)
                                {
                                    getLogger().debug("The following cancellation has no student attendee and will be ignored.\n{}\n{}", coursAnnule, seance);
                                }
                            }
                        }
                        else
                        {
                            if (debugEnabled)
                            {
                                getLogger().debug("The following cancellation is not in the time frame and will be ignored.\n{}\n{}", coursAnnule, seance);
                            }
                        }
                    }
                }
                else
                {
                    if (debugEnabled)
                    {
                        // Reached only when the predicate rejects a cancellation, which can only
                        // happen when cancellationMinDate is non-null. So this toString() always
                        // has a value.
                        getLogger().debug("The following cancellation occured before the cancellation date threshold {} and will be ignored.\n{}", cancellationMinDate.toString(),
                                coursAnnule);
                    }
                }
            }
        }
        catch (ApiException e)
        {
            // Entries added before the failure are kept, so the caller may receive a partial map
            // rather than an empty one.
            getLogger().error("Failed to compute notification of cancelled course", e);
        }

        if (getLogger().isInfoEnabled())
        {
            getLogger().info("Found {} cancelled lessons between {} and {} cancelled after the {}\n{}", result.size(), lessonMinDate, lessonMaxDate, cancellationMinDate,
                    result.keySet());
        }

        return result;
    }

    /**
     * Both bounds are exclusive, and a null bound leaves that side open. With min 08:00 and max
     * 18:00, lessons at exactly 08:00 or 18:00 are rejected.
     */
    private boolean _isInTimeFrame(LocalDateTime dateSeance, LocalDateTime lessonMinDate, LocalDateTime lessonMaxDate)
    {
        return (lessonMinDate == null || dateSeance.isAfter(lessonMinDate)) && (lessonMaxDate == null || dateSeance.isBefore(lessonMaxDate));
    }

    /**
     * Gets the student keys of students planned for the given lesson
     * 
     * @param seance
     *            the lesson
     * @return the student keys
     * @throws ApiException
     *             if an error occurred calling the API
     */
    private Set<Integer> _getAttendingStudent(CoursAnnulesCleDetailSeancesPlaceesGet200ResponseInner seance) throws ApiException
    {
        Set<Integer> students = new HashSet<>();

        // Copied into sets so that promotions or TD options shared by several regroupements are
        // queried only once.
        Set<Integer> promotions = new HashSet<>(seance.getPromotions());
        Set<Integer> tdOptions = new HashSet<>(seance.getTdoptions());
        for (Integer regroupement : seance.getRegroupements())
        {
            Regroupements r = _regroupementsApi.regroupementsCleGet(regroupement);
            promotions.addAll(r.getPromotions());
            tdOptions.addAll(r.getTdOptions());
        }

        // Keeps the yyyy-MM-dd prefix of the start time, so group membership is resolved for the
        // lesson's day rather than for today.
        String seanceDate = seance.getJourHeureDebut().substring(0, 10);

        for (Integer clePromo : promotions)
        {
            // Each promotion and each TD option costs one API call, and the resulting Set removes
            // students who belong to several groups.
            PromotionsCleEtudiantsGet200Response etudiantPromo = _promotionsApi.promotionsCleEtudiantsGet(clePromo, seanceDate, null, null);
            students.addAll(etudiantPromo.getEtudiants());
        }

        for (Integer cleTD : tdOptions)
        {
            PromotionsCleEtudiantsGet200Response etudiantTDOption = _tdOptionsApi.tdoptionsCleEtudiantsGet(cleTD, seanceDate, null, null);
            students.addAll(etudiantTDOption.getEtudiants());
        }

        return students;
    }

    /**
     * Gets the CAS identifiers corresponding to the given student keys
     * 
     * @param etudiant
     *            the student keys
     * @return the CAS identifiers
     */
    private List<String> _getCASIdentifiers(Collection<Integer> etudiant)
    {
        // Keyed by student key. The cache is shared across all calls of getCancelledLessons and
        // lives for the configured validity.
        Cache<Integer, String> cache = _cacheManager.get(__CAS_IDENTIFIER_CACHE);

        return etudiant.stream().map(cle -> cache.get(cle, c ->
            {
                try
                {
                    return _etudiantsApi.etudiantsCleGet(c).getCasIdentifiant();
                }
                catch (ApiException e)
                {
                    // The exception itself is not logged, only the key.
                    getLogger().error("Failed to fetch CAS identifiant for student key: " + c);
                    return null;
                }
            })).filter(Objects::nonNull).toList();
    }

    private Predicate<CoursAnnules> _getCancellationDateFilter(LocalDateTime cancellationMinDate)
    {
        // The comparison is strictly after, so a cancellation made exactly at the threshold is
        // excluded.
        return cancellationMinDate != null
                ? c -> LocalDateTime.parse(c.getDateHeureAnnulation(), DateTimeFormatter.ISO_DATE_TIME).isAfter(cancellationMinDate)
                : c -> true;
    }

    /**
     * Get the Hyperplanning id associated with specified user. Return an empty
     * Optional if none are found or 2 or more are found
     * 
     * @param userIdentity
     *            The user for which to get the hyperplanning ID
     * @return The id of the identity in hyperplanning
     * @throws ApiException
     *             In case of error while calling the API
     */
    protected Optional<Integer> getEtudiantCle(UserIdentity userIdentity) throws ApiException
    {
        // Matches on the CAS identifier equal to the user's login, whatever the user's population,
        // and requests only the key column.
        List<Etudiants> etudiants = _etudiantsApi.etudiantsGet(
                null, // cle
                List.of("cle"), // vue
                null, // code_recordid
                null, // search
                null, // filter
                null, // filter_col
                null, // promotions_cles
                null, // tdoptions_cles
                null, // regroupements_cles
                null, // genre
                null, // nationalite
                List.of(userIdentity.getLogin()), // cas_identifiant
                null, // cas_obligatoire
                null // salles
        );

        if (etudiants.isEmpty())
        {
            getLogger().debug("No matching hyperplanning student for CAS login: " + userIdentity.getLogin());
            return Optional.empty();
        }
        // Ambiguous matches are treated the same as no match, so the user gets neither an iCal URL
        // nor a cancellation report.
        if (etudiants.size() > 1)
        {
            getLogger().info("Multiple hyperplanning student for CAS login: " + userIdentity.getLogin());
            return Optional.empty();
        }

        return Optional.of(etudiants.get(0).getCle());
    }

    /**
     * Initialize the webservice.
     */
    private void _initializeWebService()
    {
        // A single client, and so a single set of credentials, is shared by all six API wrappers.
        ApiClient client = new ApiClient();

        // Every API path is resolved under this fixed prefix on the configured server.
        client.setBasePath(_serverUrl + "/hpsw/api/v1");
        client.setUsername(_connectionLogin);
        client.setPassword(_connectionPass);

        _matiereApi = new MatieresApi(client);
        _coursAnnulesApi = new CoursAnnulesApi(client);
        _etudiantsApi = new EtudiantsApi(client);
        _promotionsApi = new PromotionsApi(client);
        _regroupementsApi = new RegroupementsApi(client);
        _tdOptionsApi = new TdOptionsApi(client);
    }

    private Cache<UserIdentity, CancelledLessonReport> getCancelledLessonsCache()
    {
        return _cacheManager.get(__CANCELLED_LESSONS_CACHE);
    }
}
