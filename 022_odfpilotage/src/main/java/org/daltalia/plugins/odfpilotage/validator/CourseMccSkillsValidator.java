/*
 * Checks the skills attached to course MCC notes: within one note entry a skill may appear only
 * once per educational path, and it must be one of the course's acquired skills for that path's
 * first program item. Only Course contents are checked, and only when skills are enabled in the
 * configuration. Both validate methods walk the two session repeaters, then the session entries,
 * note entries and skill entries. The stored-values walk reports errors; the synchronization walk
 * reads submitted maps, falls back to stored values for untouched items, limits checks to the
 * request's editable paths and reports warnings.
 */
package org.daltalia.plugins.odfpilotage.validator;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import org.daltalia.cms.contenttype.validation.AbstractContentValidator;
import org.daltalia.cms.data.ContentValue;
import org.daltalia.cms.data.holder.group.IndexableRepeater;
import org.daltalia.cms.data.holder.group.IndexableRepeaterEntry;
import org.daltalia.cms.repository.Content;
import org.daltalia.core.right.RightManager;
import org.daltalia.core.user.CurrentUserProvider;
import org.daltalia.core.user.UserIdentity;
import org.daltalia.core.util.StringUtils;
import org.daltalia.odf.ODFHelper;
import org.daltalia.odf.course.Course;
import org.daltalia.odf.data.EducationalPath;
import org.daltalia.odf.rights.ODFRightHelper;
import org.daltalia.plugins.repository.data.holder.values.SynchronizableRepeater;
import org.daltalia.plugins.repository.data.holder.values.SynchronizableValue;
import org.daltalia.plugins.repository.data.holder.values.UntouchedValue;
import org.daltalia.plugins.repository.model.RepeaterDefinition;
import org.daltalia.runtime.config.Config;
import org.daltalia.runtime.i18n.I18nizableText;
import org.daltalia.runtime.i18n.I18nizableTextParameter;
import org.daltalia.runtime.model.View;
import org.daltalia.runtime.model.disableconditions.DefaultDisableConditionsEvaluator;
import org.daltalia.runtime.model.disableconditions.DisableConditionsEvaluator;
import org.daltalia.runtime.parameter.ValidationResult;
import org.apache.avalon.framework.activity.Initializable;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.avalon.framework.context.Context;
import org.apache.avalon.framework.context.ContextException;
import org.apache.avalon.framework.context.Contextualizable;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;
import org.apache.cocoon.components.ContextHelper;
import org.apache.cocoon.environment.Request;

/**
 * Check that course MCC skills are unique for each educational path, and that they are consistent with the skills acquired by the course.
 */
public class CourseMccSkillsValidator extends AbstractContentValidator implements Serviceable, Initializable, Contextualizable
{
    /**
     * The two session repeaters are validated one after the other with identical rules.
     */
    private static final String __MCC_SESSION1 = "mccSession1";
    private static final String __MCC_SESSION2 = "mccSession2";

    /**
     * Child item names: common, path and notes inside a session entry, skills inside a note entry,
     * and skill and path inside a skill entry. Both "path" constants name the same item at
     * different depths.
     */
    private static final String __MCC_SESSION_COMMON             = "common";
    private static final String __MCC_SESSION_PATH               = "path";
    private static final String __MCC_SESSION_NOTES              = "notes";
    private static final String __MCC_SESSION_NOTES_SKILLS       = "skills";
    private static final String __MCC_SESSION_NOTES_SKILLS_SKILL = "skill";
    private static final String __MCC_SESSION_NOTES_SKILLS_PATH  = "path";

    /** The disable conditions evaluator */
    private DisableConditionsEvaluator _disableConditionsEvaluator;
    /** The ODF helper. */
    private ODFHelper _odfHelper;
    /** The right manager. */
    private RightManager _rightManager;
    /** User provider */
    private CurrentUserProvider _currentUserProvider;
    /** ODF skills are enabled. */
    private boolean _isSkillsEnabled;

    /**
     * Kept so that _getCurrentEducationPaths can reach the current request during synchronization
     * validation.
     */
    private Context _context;

    @Override
    public void service(ServiceManager smanager) throws ServiceException
    {
        _disableConditionsEvaluator = (DisableConditionsEvaluator) smanager.lookup(DefaultDisableConditionsEvaluator.ROLE);
        _odfHelper = (ODFHelper) smanager.lookup(ODFHelper.ROLE);
        _rightManager = (RightManager) smanager.lookup(RightManager.ROLE);
        _currentUserProvider = (CurrentUserProvider) smanager.lookup(CurrentUserProvider.ROLE);
    }

    @Override
    public void contextualize(Context context) throws ContextException
    {
        _context = context;
    }

    @Override
    public void initialize() throws ConfigurationException
    {
        super.initialize();
        // Read once at initialization, so both validate methods use the value found at that time.
        _isSkillsEnabled = (Boolean) Config.getInstance().getValue("odf.skills.enabled");
    }

    @Override
    public ValidationResult validate(Content content)
    {
        ValidationResult result = new ValidationResult();

        // Any other content type, or disabled skills, gives an empty result.
        if (_isSkillsEnabled && content instanceof Course course)
        {
            // Resolved once and shared by both sessions: it is present only when the course has
            // exactly one educational path.
            Optional<EducationalPath> courseEducationalPath = _getUniqueEducationalPath(course);

            // Check both session1 & session2
            result.addResult(_checkSession(course, __MCC_SESSION1, courseEducationalPath));
            result.addResult(_checkSession(course, __MCC_SESSION2, courseEducationalPath));
        }

        return result;
    }

    private ValidationResult _checkSession(Course course, String mccSession, Optional<EducationalPath> courseEducationalPath)
    {
        ValidationResult result = new ValidationResult();

        RepeaterDefinition mccSessionDefinition = (RepeaterDefinition) course.getDefinition(mccSession);
        // A session repeater whose disable conditions apply is skipped entirely.
        if (!_disableConditionsEvaluator.evaluateDisableConditions(mccSessionDefinition, mccSession, course))
        {
            RepeaterDefinition noteDefinition = (RepeaterDefinition) mccSessionDefinition.getModelItem(__MCC_SESSION_NOTES);

            Map<String, I18nizableTextParameter> i18nParams = new HashMap<>();
            // These label parameters are common to all entries of the session. Each entry copies
            // the map before adding its own position.
            i18nParams.put("sessionRepeater", mccSessionDefinition.getLabel());
            i18nParams.put("noteRepeater", noteDefinition.getLabel());
            i18nParams.put("skillRepeater", noteDefinition.getModelItem(__MCC_SESSION_NOTES_SKILLS).getLabel());

            // A missing session repeater becomes an empty stream, so it adds no results.
            Optional.ofNullable(course.<IndexableRepeaterEntry>getRepeater(mccSession))
                    .map(IndexableRepeater::getEntries)
                    .map(Collection::stream)
                    .orElseGet(() -> Stream.empty())
                    .map(e -> _checkSessionEntry(course, e, courseEducationalPath, i18nParams))
                    .forEach(result::addResult);
        }

        return result;
    }


    private ValidationResult _checkSessionEntry(Course course, IndexableRepeaterEntry sessionEntry, Optional<EducationalPath> courseEducationalPath, Map<String, I18nizableTextParameter> commonI18nParams)
    {
        ValidationResult result = new ValidationResult();

        // The common map is copied so that this entry's position does not leak into sibling
        // entries.
        Map<String, I18nizableTextParameter> i18nParams = new HashMap<>(commonI18nParams);
        i18nParams.put("sessionPosition", new I18nizableText(Integer.toString(sessionEntry.getPosition())));

        // Path resolution order: the course's single path if it has one; otherwise the session's
        // own path when its "common" flag is false. When the flag is true the result is empty, and
        // each skill entry supplies its own path.
        Optional<EducationalPath> sessionEntryEducationalPath = courseEducationalPath
            .or(() -> Optional.of(sessionEntry)
                              .filter(e -> !(Boolean) e.getValueOrDefault(__MCC_SESSION_COMMON))
                              .map(e -> (EducationalPath) e.getValue(__MCC_SESSION_PATH)));

        Optional.ofNullable(sessionEntry.<IndexableRepeaterEntry>getRepeater(__MCC_SESSION_NOTES))
                .map(IndexableRepeater::getEntries)
                .map(Collection::stream)
                .orElseGet(() -> Stream.empty())
                .map(e -> _checkNoteEntry(course, e, sessionEntryEducationalPath, i18nParams))
                .forEach(result::addResult);

        return result;
    }

    private ValidationResult _checkNoteEntry(Course course, IndexableRepeaterEntry noteEntry, Optional<EducationalPath> sessionEntryEducationalPath, Map<String, I18nizableTextParameter> i18nParams)
    {
        ValidationResult result = new ValidationResult();
        
        // Scoped to a single note entry, so the same skill in two different note entries is never
        // a duplicate. Each educational path keeps its own set of skills.
        Map<EducationalPath, Set<ContentValue>> encounteredEducationalPaths = new HashMap<>();
        
        // A note entry without a skills repeater yields an empty list and no results.
        List<? extends IndexableRepeaterEntry> skills = Optional.ofNullable(noteEntry.<IndexableRepeaterEntry>getRepeater(__MCC_SESSION_NOTES_SKILLS))
                                                                .map(IndexableRepeater::getEntries)
                                                                .map(Collection::stream)
                                                                .orElseGet(() -> Stream.empty())
                                                                .toList();
        for (IndexableRepeaterEntry skillEntry : skills)
        {
            ContentValue skill = (ContentValue) skillEntry.getValue(__MCC_SESSION_NOTES_SKILLS_SKILL);
            EducationalPath educationalPath = sessionEntryEducationalPath.orElseGet(() -> (EducationalPath) skillEntry.getValue(__MCC_SESSION_NOTES_SKILLS_PATH));
            
            // Skill entries lacking either a skill or a resolvable path are ignored.
            if (skill != null && educationalPath != null)
            {
                Map<String, I18nizableTextParameter> skillI18nParams = new HashMap<>(i18nParams);
                skillI18nParams.put("notePosition", new I18nizableText(Integer.toString(noteEntry.getPosition())));
                
                // Example: entries (S1,P1), (S2,P1), (S1,P1) give one duplication error on the
                // third entry. (S1,P2) would go into a separate set and pass.
                Set<ContentValue> skills2 = encounteredEducationalPaths.computeIfAbsent(educationalPath, k -> new HashSet<>());
                if (!skills2.add(skill))
                {
                    result.addError(_buildDuplicationMessage(skillI18nParams, skill, educationalPath));
                }
                else if (educationalPath.getProgramItemIds().size() > 0)
                {
                    // Only the first program item id of the path is used to fetch acquired skills.
                    // A path with no program item ids skips the consistency check, and a duplicate
                    // is never also checked for consistency.
                    String programId = educationalPath.getProgramItemIds().get(0);
                    
                    ContentValue[] acquiredSkills = course.getAcquiredSkills(programId);
                    
                    // Membership relies on ContentValue equality against the course's acquired
                    // skills for that program.
                    if (!Arrays.asList(acquiredSkills).contains(skill))
                    {
                        // The message uses the skill entry's stored position.
                        result.addError(_buildInconsistentMessage(skillI18nParams, skillEntry.getPosition(), skill, course));
                    }
                }
            }
        }
        
        return result;
    }

    @Override
    public ValidationResult validate(Content content, Map<String, Object> syncValues, View view)
    {
        ValidationResult result = new ValidationResult();

        if (_isSkillsEnabled && content instanceof Course course)
        {
            // Both lookups are done once per validation and shared by the two sessions.
            Optional<EducationalPath> courseEducationalPath = _getUniqueEducationalPath(course);
            List<EducationalPath> currentEducationPaths = _getCurrentEducationPaths(course);

            // Check both session1 & session2
            result.addResult(_checkSession(course, syncValues, __MCC_SESSION1, courseEducationalPath, currentEducationPaths));
            result.addResult(_checkSession(course, syncValues, __MCC_SESSION2, courseEducationalPath, currentEducationPaths));
        }

        return result;
    }

    private ValidationResult _checkSession(Course course, Map<String, Object> syncValues, String mccSession, Optional<EducationalPath> courseEducationalPath, List<EducationalPath> currentEducationPaths)
    {
        ValidationResult result = new ValidationResult();

        // An absent or untouched session repeater gives no entries, so the session is not checked.
        List<Map<String, Object>> entries = _getRepeaterEntries(syncValues, mccSession);
        
        if (!entries.isEmpty())
        {
            RepeaterDefinition mccSessionDefinition = (RepeaterDefinition) course.getDefinition(mccSession);
            RepeaterDefinition noteDefinition = (RepeaterDefinition) mccSessionDefinition.getModelItem(__MCC_SESSION_NOTES);

            Map<String, I18nizableTextParameter> i18nParams = new HashMap<>();
            i18nParams.put("sessionRepeater", mccSessionDefinition.getLabel());
            i18nParams.put("noteRepeater", noteDefinition.getLabel());
            i18nParams.put("skillRepeater", noteDefinition.getModelItem(__MCC_SESSION_NOTES_SKILLS).getLabel());

            // The 1-based index rebuilds paths such as "mccSession1[2]" that match the stored
            // data. _getValue needs them to read untouched items from the course.
            int index = 1;
            for (Map<String, Object> sessionEntry : entries)
            {
                String entryPath = mccSession + "[" + index + "]";
                result.addResult(_checkSessionEntry(course, entryPath, sessionEntry, index, courseEducationalPath, currentEducationPaths, i18nParams));
                index++;
            }
        }

        return result;
    }

    private ValidationResult _checkSessionEntry(Course course, String entryPath, Map<String, Object> sessionEntry, int sessionEntryPosition, Optional<EducationalPath> courseEducationalPath, List<EducationalPath> currentEducationPaths, Map<String, I18nizableTextParameter> i18nParams)
    {
        ValidationResult result = new ValidationResult();

        // A session entry without submitted notes produces nothing, not even its path resolution.
        List<Map<String, Object>> entries = _getRepeaterEntries(sessionEntry, __MCC_SESSION_NOTES);
        
        if (!entries.isEmpty())
        {
            // The parameter is reassigned to a copy so the map shared by the whole session stays
            // unchanged.
            i18nParams = new HashMap<>(i18nParams);
            i18nParams.put("sessionPosition", new I18nizableText(Integer.toString(sessionEntryPosition)));
    
            // Same order as the stored-values check, except that an absent "common" value counts
            // as true here. Such an entry then has no session path, and each skill entry must
            // provide one.
            Optional<EducationalPath> sessionEntryEducationalPath = courseEducationalPath
                .or(() -> Optional.of(sessionEntry)
                                  .filter(e -> !Objects.requireNonNullElse((Boolean) _getValue(course, e, entryPath, __MCC_SESSION_COMMON), true))
                                  .map(e -> _getValue(course, e, entryPath, __MCC_SESSION_PATH))
                                  .map(EducationalPath.class::cast));
    
            int index = 1;
            for (Map<String, Object> noteEntry : entries)
            {
                // Builds paths such as "mccSession1[2]/notes[3]" for the nested lookups.
                String parentPath = entryPath + "/" + __MCC_SESSION_NOTES;
                String notePath = parentPath + "[" + index + "]";
                result.addResult(_checkNoteEntry(course, notePath, noteEntry, index, sessionEntryEducationalPath, currentEducationPaths, i18nParams));
                index++;
            }
        }

        return result;
    }

    private ValidationResult _checkNoteEntry(Course course, String entryPath, Map<String, Object> noteEntry, int noteEntryPosition, Optional<EducationalPath> sessionEntryEducationalPath, List<EducationalPath> currentEducationPaths, Map<String, I18nizableTextParameter> i18nParams)
    {
        ValidationResult result = new ValidationResult();
        
        List<Map<String, Object>> entries = _getRepeaterEntries(noteEntry, __MCC_SESSION_NOTES_SKILLS);
        
        if (!entries.isEmpty())
        {
            // As in the stored-values check, duplicates are tracked per note entry and per
            // educational path.
            Map<EducationalPath, Set<ContentValue>> encounteredEducationalPaths = new HashMap<>();

            int index = 1;
            for (Map<String, Object> skillEntry : entries)
            {
                String parentPath = entryPath + "/" + __MCC_SESSION_NOTES_SKILLS;
                // Full path such as "mccSession1[2]/notes[3]/skills[1]", used to read an untouched
                // skill or path from the stored course.
                String skillEntryPath = parentPath + "[" + index + "]";
                ContentValue skill = (ContentValue) _getValue(course, skillEntry, skillEntryPath, __MCC_SESSION_NOTES_SKILLS_SKILL);
                EducationalPath educationalPath = sessionEntryEducationalPath.orElseGet(() -> (EducationalPath) _getValue(course, skillEntry, skillEntryPath, __MCC_SESSION_NOTES_SKILLS_PATH));

                // Besides requiring a skill and a path, this keeps only paths the current request
                // may edit. An empty list of current paths means every path is checked.
                if (skill != null && educationalPath != null && (currentEducationPaths.isEmpty() || currentEducationPaths.contains(educationalPath)))
                {
                    Map<String, I18nizableTextParameter> skillI18nParams = new HashMap<>(i18nParams);
                    skillI18nParams.put("notePosition", new I18nizableText(Integer.toString(noteEntryPosition)));

                    Set<ContentValue> skills = encounteredEducationalPaths.computeIfAbsent(educationalPath, k -> new HashSet<>());
                    if (!skills.add(skill))
                    {
                        // Same rules as the stored-values check, but reported as warnings.
                        result.addWarning(_buildDuplicationMessage(skillI18nParams, skill, educationalPath));
                    }
                    else if (educationalPath.getProgramItemIds().size() > 0)
                    {
                        String programId = educationalPath.getProgramItemIds().get(0);
                        ContentValue[] acquiredSkills = course.getAcquiredSkills(programId);

                        if (!Arrays.asList(acquiredSkills).contains(skill))
                        {
                            // The position passed here is the loop index, i.e. the skill entry's
                            // 1-based position in the submitted list.
                            result.addWarning(_buildInconsistentMessage(skillI18nParams, index, skill, course));
                        }
                    }
                }
                
                // Incremented for skipped entries as well, so paths and positions stay aligned
                // with the submitted repeater.
                index++;
            }
        }

        return result;
    }

    @SuppressWarnings("unchecked")
    private List<EducationalPath> _getCurrentEducationPaths(Course course)
    {
        Request request = ContextHelper.getRequest(_context);
        UserIdentity user = _currentUserProvider.getUser();
        // The course-wide edit right is checked once. If it is held, every path from the request
        // is kept; otherwise each path is kept only if the user has the edit right on the course
        // in that path's context.
        boolean hasRightToEdit = _rightManager.hasRight(user, "ODF_Rights_Course_Edit", course) == RightManager.RightResult.RIGHT_ALLOW;
        List<EducationalPath> ep = (List<EducationalPath>) request.getAttribute(ODFRightHelper.REQUEST_ATTR_EDUCATIONAL_PATHS);
        // A request without the educational paths attribute gives an empty list, which
        // _checkNoteEntry treats as no restriction.
        return ep == null ? List.of() : ep.stream()
                                          .filter(p -> hasRightToEdit || _hasRightToEditOnPath(course, p, user))
                                          .toList();
    }

    private boolean _hasRightToEditOnPath(Course course, EducationalPath p, UserIdentity user)
    {
        return _rightManager.hasRight(user, "ODF_Rights_Course_Edit", new ODFRightHelper.ContextualizedContent(course, p)) == RightManager.RightResult.RIGHT_ALLOW;
    }

    private Optional<EducationalPath> _getUniqueEducationalPath(Course course)
    {
        List<EducationalPath> educationalPaths = _odfHelper.getEducationalPaths(course, true, true);
        // Exactly one path gives that path; none or several give empty, leaving the choice to
        // session or skill entries.
        return educationalPaths.size() == 1 ? Optional.of(educationalPaths.get(0)) : Optional.empty();
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private List<Map<String, Object>> _getRepeaterEntries(Map<String, Object> syncValues, String attributeName)
    {
        // An absent or UntouchedValue repeater means nothing to check. A raw List is used as the
        // entries, and any other value is cast to SynchronizableRepeater.
        Object value = syncValues.get(attributeName);
        return value == null || value instanceof UntouchedValue ? List.<Map<String, Object>>of() :
            value instanceof List ? (List<Map<String, Object>>) value :
                    ((SynchronizableRepeater) value).getEntries();
    }

    private Object _getValue(Course course, Map<String, Object> syncValues, String parentPath, String attributeName)
    {
        Object value = syncValues.get(attributeName);
        // An UntouchedValue means the item was not resubmitted, so the stored value at
        // "parentPath/attribute" is read from the course. A SynchronizableValue is unwrapped using
        // its externalizable status, and any other value is returned unchanged.
        return switch (value)
        {
            case null -> null;
            case UntouchedValue uv -> course.getValue(parentPath + "/" + attributeName);
            case SynchronizableValue sv -> sv.getValue(Optional.ofNullable(sv.getExternalizableStatus()));
            default -> value;
        };
    }

    private I18nizableText _buildDuplicationMessage(Map<String, I18nizableTextParameter> i18nParams, ContentValue skill, EducationalPath educationalPath)
    {
        i18nParams = new HashMap<>(i18nParams);
        // The title is HTML-escaped. When the skill content cannot be loaded, its content id is
        // used instead, unescaped.
        i18nParams.put("skill", new I18nizableText(skill.getContentIfExists().map(Content::getTitle).map(StringUtils::escapeHTML).orElseGet(skill::getContentId)));
        // The path is rendered to text by the ODF helper, then HTML-escaped.
        i18nParams.put("educationalPath", new I18nizableText(StringUtils.escapeHTML(_odfHelper.getEducationalPathAsString(educationalPath))));
        return new I18nizableText("plugin.odf-pilotage", "PLUGINS_ODF_PILOTAGE_COURSE_MCCSKILLS_VALIDATOR_ERROR_DUPLICATED", i18nParams);
    }

    private I18nizableText _buildInconsistentMessage(Map<String, I18nizableTextParameter> i18nParams, int skillPosition, ContentValue skill, Course course)
    {
        i18nParams = new HashMap<>(i18nParams);
        // Position of the offending skill entry within its note entry's skills repeater.
        i18nParams.put("skillPosition", new I18nizableText(Integer.toString(skillPosition)));
        i18nParams.put("skill", new I18nizableText(skill.getContentIfExists().map(Content::getTitle).map(StringUtils::escapeHTML).orElseGet(skill::getContentId)));
        i18nParams.put("course", new I18nizableText(StringUtils.escapeHTML(course.getTitle())));
        return new I18nizableText("plugin.odf-pilotage", "PLUGINS_ODF_PILOTAGE_COURSE_MCCSKILLS_VALIDATOR_ERROR_INCONSISTENT", i18nParams);
    }

}
