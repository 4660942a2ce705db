/*
 * Turns a course's two MCC session repeaters into JSON for a tree of micro skills with weights,
 * and merges weight edits from that tree back into the course. On load, content2Json adds each
 * session's evaluations and notes to a course node and lists the program micro skills the course
 * does not acquire as not editable. _skill2Json gives, for one skill, its weight in each note
 * keyed by educational path. On save, saveEdition reads both repeaters as plain maps including
 * disabled values, applies the changes by micro skill, session, evaluation position and note
 * index, then edits the course through the workflow. Before each rights check or workflow action,
 * the educational paths are stored as a request attribute so the rights checks can use them.
 */
package org.daltalia.plugins.odfpilotage.helper;

import com.opensymphony.workflow.WorkflowException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.daltalia.cms.data.ContentValue;
import org.daltalia.cms.data.holder.group.IndexableRepeater;
import org.daltalia.cms.data.holder.group.IndexableRepeaterEntry;
import org.daltalia.cms.repository.Content;
import org.daltalia.cms.repository.ModifiableContent;
import org.daltalia.cms.repository.WorkflowAwareContent;
import org.daltalia.cms.workflow.InvalidInputWorkflowException;
import org.daltalia.core.ui.Callable;
import org.daltalia.odf.ODFHelper;
import org.daltalia.odf.course.Course;
import org.daltalia.odf.data.EducationalPath;
import org.daltalia.odf.program.Program;
import org.daltalia.odf.rights.ODFRightHelper;
import org.daltalia.plugins.repository.model.RepeaterDefinition;
import org.daltalia.runtime.model.ModelHelper;
import org.daltalia.runtime.model.ModelItem;
import org.daltalia.runtime.model.ModelItemGroup;
import org.daltalia.runtime.model.View;
import org.daltalia.runtime.model.disableconditions.AbstractRelativeDisableCondition;
import org.daltalia.runtime.model.disableconditions.DisableCondition;
import org.daltalia.runtime.model.disableconditions.DisableConditions;
import org.daltalia.runtime.model.type.DataContext;
import org.daltalia.runtime.parameter.ValidationResults;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.cocoon.components.ContextHelper;
import org.apache.cocoon.environment.Request;
import org.apache.commons.lang3.StringUtils;

/**
 * Helper to load trees of micro skills with weight among courses.
 */
public class MicroSkillsWeightTreeHelper extends MicroSkillsTreeHelper
{
    /** Name of the MCC session 1 repeater */
    protected static final String MCC_SESSION_1_ATTRIBUTE_NAME = "mccSession1";
    /** Name of the MCC session 2 repeater */
    protected static final String MCC_SESSION_2_ATTRIBUTE_NAME = "mccSession2";

    /** The ODF helper */
    protected ODFHelper _odfHelper;

    @Override
    public void service(ServiceManager smanager) throws ServiceException
    {
        // The parent services are set up first, then the ODF helper used by saveEdition is looked
        // up.
        super.service(smanager);
        
        _odfHelper = (ODFHelper) smanager.lookup(ODFHelper.ROLE);
    }
    
    @Override
    protected Map<String, Object> content2Json(Content content, List<String> path)
    {
        // A null result from the parent means the node is not rendered, so nothing is added to it.
        Map<String, Object> json = super.content2Json(content, path);

        if (json != null && content instanceof Course course)
        {
            // The first element of the tree path is taken as the program ID and must resolve to a
            // Program.
            Program program = (Program) _resolver.resolveById(path.get(0));

            // A null skill ID selects label mode, which adds evaluation labels, nature,
            // coefficient and note labels. Each session is keyed by its repeater model name, so
            // both sessions sit side by side, and an empty session adds nothing.
            json.putAll(_sessionToJSON(course.getRepeater(MCC_SESSION_1_ATTRIBUTE_NAME), null));
            json.putAll(_sessionToJSON(course.getRepeater(MCC_SESSION_2_ATTRIBUTE_NAME), null));

            // Micro skills of the program not acquired by the course can't be edited
            json.computeIfAbsent("notEditableDataIndex", l -> new ArrayList<>());
            // The parent may already have filled this list, so entries are appended to it rather
            // than replacing it.
            List<String> notEditableDataIndex = (List<String>) json.get("notEditableDataIndex");

            ContentValue[] acquiredSkills = course.getAcquiredSkills(program.getId());
            // Only skills acquired for this program count, because a course can acquire different
            // skills in different programs.
            List<String> acquiredSkillsIds = Arrays.stream(acquiredSkills).map(ContentValue::getContentId).toList();

            List<ContentValue> macroSkills = getMacroskills(program);
            for (ContentValue macroSkillContentValue : macroSkills)
            {
                // Macro skills whose content no longer exists are skipped.
                Optional<ModifiableContent> optionalContent = macroSkillContentValue.getContentIfExists();
                if (optionalContent.isPresent())
                {
                    Content macroSkill = optionalContent.get();
                    ContentValue[] microSkills = (ContentValue[]) macroSkill.getValue("microSkills");

                    if (microSkills != null)
                    {
                        for (ContentValue microSkill : microSkills)
                        {
                            // Example: a macro skill lists micro skills A and B and the course
                            // acquires only A, so B is added. A micro skill listed under two macro
                            // skills is added twice.
                            if (!acquiredSkillsIds.contains(microSkill.getContentId()))
                            {
                                notEditableDataIndex.add(microSkill.getContentId());
                            }
                        }
                    }
                }
            }
        }

        return json;
    }

    @Override
    protected Object _skill2Json(Course course, String skillId)
    {
        // Same shape as the session JSON but in skill mode, so labels are left out and each note
        // becomes a map from path to this skill's weight.
        Map<String, Object> json = new LinkedHashMap<>();

        json.putAll(_sessionToJSON(course.getRepeater(MCC_SESSION_1_ATTRIBUTE_NAME), skillId));
        json.putAll(_sessionToJSON(course.getRepeater(MCC_SESSION_2_ATTRIBUTE_NAME), skillId));

        return json;
    }

    private Map<? extends String, ? extends Object> _sessionToJSON(IndexableRepeater session, String skillId)
    {
        Map<String, Object> json = new LinkedHashMap<>();

        // A missing or empty repeater gives an empty map, so the caller's putAll adds nothing.
        if (session != null && session.getSize() > 0)
        {
            Map<String, Object> evalsJson = new LinkedHashMap<>();
            for (IndexableRepeaterEntry evaluations : session.getEntries())
            {
                IndexableRepeater notes = evaluations.getRepeater("notes");
                // An evaluation counts as common unless the model defines "common" and its value
                // is exactly FALSE. A missing value therefore also means common, matching the
                // default used in _applyChanges.
                boolean isCommon = !evaluations.hasDefinition("common") || evaluations.getValue("common") != Boolean.FALSE;

                List<Object> notesJson = new ArrayList<>();
                if (notes != null && notes.getSize() > 0)
                {
                    for (IndexableRepeaterEntry note : notes.getEntries())
                    {
                        notesJson.add(_noteToJSON(isCommon, note, skillId));
                    }
                }
                else
                {
                    // An evaluation without notes still gets one placeholder note. In label mode
                    // it shows an empty label and weight 100, and in skill mode an empty map, so
                    // every evaluation has at least one note column.
                    notesJson.add(_noteToJSON(isCommon, null, skillId));
                }

                Map<String, Object> evalJson = new LinkedHashMap<>();
                if (StringUtils.isBlank(skillId))
                {
                    evalJson.put("label", StringUtils.defaultIfBlank((String) evaluations.getValue("label"), ""));
                    Optional.ofNullable((ContentValue) evaluations.getValue("nature")).map(ContentValue::getContentIfExists).orElse(Optional.empty()).ifPresent(nature -> evalJson.put("nature", nature.getTitle()));
                    evalJson.put("coefficient", evaluations.getValueOrDefault("coefficient", ""));
                }
                evalJson.put("notes", notesJson);
                evalJson.put("common", isCommon);
                // The path is sent as its string form, or an empty string when none is set.
                evalJson.put("path", _toString((EducationalPath) evaluations.getValue("path")));

                // Evaluations are keyed by their repeater position as a string. _applyChanges
                // reads these keys back and subtracts one to get the list index.
                evalsJson.put(Integer.toString(evaluations.getPosition()), evalJson);
            }

            if (evalsJson.size() > 0)
            {
                Map<String, Object> sessionJson = new LinkedHashMap<>();

                if (StringUtils.isBlank(skillId))
                {
                    sessionJson.put("label", session.getModel().getLabel());
                }
                sessionJson.put("data", evalsJson);
                // The session is wrapped under its model name so both sessions can be merged into
                // one node map.
                return Map.of(session.getModel().getName(), sessionJson);
            }
        }

        return json;
    }

    private Map<String, ? extends Object> _noteToJSON(boolean commonParentEvaluation, IndexableRepeaterEntry note, String skillId)
    {
        if (StringUtils.isBlank(skillId))
        {
            // Label mode ignores skills and returns the note label, blank if missing. When there
            // is no note, it returns a default weight of 100.
            return Map.of("label", StringUtils.defaultIfBlank(note != null ? (String) note.getValue("label") : null, ""), "ponderation", note != null ? note.getValueOrDefault("ponderation") : Double.valueOf(100));
        }

        // Maps path strings to this skill's weight within this note.
        Map<String, Double> skillPonderations = new HashMap<>();

        IndexableRepeater skills = note != null ? note.getRepeater("skills") : null;
        if (skills != null && skills.getSize() > 0)
        {
            for (IndexableRepeaterEntry skill : skills.getEntries())
            {
                // Every skill entry is expected to hold a skill value, since its content ID is
                // read without a null check.
                if (skillId.equals(((ContentValue) skill.getValue("skill")).getContentId()))
                {
                    EducationalPath p = (EducationalPath) skill.getValue("path");
                    // For a common evaluation, each path keeps its own weight, for example {"P1":
                    // 40.0, "P2": 60.0}. For a non-common evaluation, all matches share the key
                    // "", so the last one wins.
                    skillPonderations.put(commonParentEvaluation ? _toString(p) : "", (Double) skill.getValue("ponderation"));
                }
            }
        }

        return skillPonderations;
    }

    private String _toString(EducationalPath value)
    {
        return value != null ? value.toString() : "";
    }

    /**
     * Update some skills weight in courses.
     * @param courseId the ID of the course
     * @param changes the changes to apply
     * @param programRootId ID of the root of the program
     * @return if the edition succeeded or not
     */
    @Override
    @Callable(rights = "")
    public Map<String, Object> saveEdition(String courseId, Map<String, Object> changes, String programRootId)
    {
        // The course is edited in one workflow call whose values hold only the session repeaters
        // that exist.
        Content content = (Content) _resolver.resolveById(courseId);

        if (content instanceof Course course)
        {
            Map<String, Object> values = new HashMap<>();

            // Edit values of the repeaters, including their disabled values
            RepeaterDefinition mccSession1Def = (RepeaterDefinition) content.getDefinition(MCC_SESSION_1_ATTRIBUTE_NAME);
            // The repeater is read with its disabled values, so writing the whole list back keeps
            // entries and fields the form would otherwise drop.
            List<Map<String, Object>> mccSession1Values = _getRepeaterEntries(content, mccSession1Def);
            // A missing or empty repeater is not written back, and any changes aimed at it are
            // ignored.
            if (mccSession1Values != null && !mccSession1Values.isEmpty())
            {
                _applyChanges(mccSession1Values, MCC_SESSION_1_ATTRIBUTE_NAME, changes);
                values.put(MCC_SESSION_1_ATTRIBUTE_NAME, mccSession1Values);
            }
            RepeaterDefinition mccSession2Def = (RepeaterDefinition) content.getDefinition(MCC_SESSION_2_ATTRIBUTE_NAME);
            List<Map<String, Object>> mccSession2Values = _getRepeaterEntries(content, mccSession2Def);
            if (mccSession2Values != null && !mccSession2Values.isEmpty())
            {
                _applyChanges(mccSession2Values, MCC_SESSION_2_ATTRIBUTE_NAME, changes);
                values.put(MCC_SESSION_2_ATTRIBUTE_NAME, mccSession2Values);
            }
            try
            {
                // Only the course's educational paths that pass through the edited program root
                // are kept. They are placed in the request so rights checks during the edit use
                // them.
                List<EducationalPath> educationPaths = _odfHelper.getEducationalPaths(course, true, true).stream().filter(p -> p.getProgramItemIds().contains(programRootId)).toList();
                Request request = ContextHelper.getRequest(_context);
                request.setAttribute(ODFRightHelper.REQUEST_ATTR_EDUCATIONAL_PATHS, educationPaths);

                // Workflow action 2 is used when the course offers it, otherwise action 20. Both
                // get the same values.
                if (_contentWorkflowHelper.isAvailableAction(course, 2))
                {
                    _contentWorkflowHelper.editContent(course, values, 2);
                }
                else
                {
                    _contentWorkflowHelper.editContent(course, values, 20);
                }
                // A save failure is reported as a result map instead of an exception, so the
                // caller can show the message and any validation errors.
                return Map.of("success", true);
            }
            catch (WorkflowException e)
            {
                Map<String, Object> result = new HashMap<>();
                result.put("success", false);
                result.put("errorMsg", "An error occured while trying to save the changes of the course \"" + course.getTitle() + "\" (" + course.getId() + ") : " + e.getMessage());

                // Input validation failures also return the individual field errors.
                if (e instanceof InvalidInputWorkflowException iiwe)
                {
                    ValidationResults results = iiwe.getValidationResults();
                    result.put("errors", results.getAllErrors());
                }

                return result;
            }
        }

        // Reached when the resolved content is not a Course.
        throw new IllegalArgumentException("The content with id \"" + courseId + "\" is not a course or does not exist.");
    }

    /**
     * The expected shape of the changes is micro skill ID, then session name, then "data", then
     * evaluation position, then "notes", then a list of maps from path to weight. This mirrors
     * what _skill2Json sends. Each change is merged in place into the maps read from the repeater.
     */
    private void _applyChanges(List<Map<String, Object>> currentMccEntries, String mccSessionName, Map<String, Object> changes)
    {
        for (String microSkillId : changes.keySet())
        {
            Map<String, Object> microSkillChanges = (Map<String, Object>) changes.get(microSkillId);

            if (microSkillChanges.containsKey(mccSessionName))
            {
                Map<String, Object> microSkillChangesForMccSession = (Map<String, Object>) ((Map<String, Object>) microSkillChanges.get(mccSessionName)).getOrDefault("data", Map.of());

                for (String mccEntryPos : microSkillChangesForMccSession.keySet())
                {
                    // Positions are one-based, so position "1" updates the first entry. A
                    // non-numeric key or a position past the list end throws.
                    int entryPos = Integer.valueOf(mccEntryPos);

                    Map<String, Object> currentMCCEntry = currentMccEntries.get(entryPos - 1);

                    // Empty values are left out when the repeater is read, so a missing notes list
                    // is created here before it is used.
                    if (!currentMCCEntry.containsKey("notes"))
                    {
                        currentMCCEntry.put("notes", new ArrayList<>());
                    }
                    List<Map<String, Object>> currentNotes = (List<Map<String, Object>>) currentMCCEntry.get("notes");

                    Map<String, Object> mccEntryChanges = (Map<String, Object>) microSkillChangesForMccSession.get(mccEntryPos);
                    List<Map<String, Object>> notesChanges = (List<Map<String, Object>>) mccEntryChanges.getOrDefault("notes", List.of());

                    // Whether the evaluation is common comes from the stored entry, not from the
                    // changes. It defaults to true, as on load.
                    boolean common = (Boolean) currentMCCEntry.getOrDefault("common", true);

                    int noteIndex = 0;
                    // Notes changes are matched to stored notes by index. An index past the stored
                    // list appends a new note with weight 100.
                    for (Map<String, Object> noteChanges : notesChanges)
                    {
                        if (currentNotes.size() < noteIndex + 1)
                        {
                            // Add a new note
                            Map<String, Object> newNoteEntry = new HashMap<>();
                            newNoteEntry.put("ponderation", 100D);
                            currentNotes.add(newNoteEntry);
                        }
                        Map<String, Object> currentNote = currentNotes.get(noteIndex);
                        if (!currentNote.containsKey("skills"))
                        {
                            currentNote.put("skills", new ArrayList<>());
                        }
                        List<Map<String, Object>> currentSkills = (List<Map<String, Object>>) currentNote.get("skills");

                        for (String elpPath : noteChanges.keySet())
                        {
                            Number ponderation = (Number) noteChanges.get(elpPath);

                            // A common evaluation needs a non-empty path key, and empty keys are
                            // ignored. A non-common evaluation ignores the key, so with several
                            // keys each one updates the same skill entry and the last wins.
                            if (common && StringUtils.isNotEmpty(elpPath))
                            {
                                _applyChangesOnCommonEntry(currentSkills, microSkillId, elpPath, ponderation);
                            }
                            else if (!common)
                            {
                                _applyChangesOnNotCommonEntry(currentSkills, microSkillId, ponderation);
                            }
                        }

                        noteIndex++;
                    }
                }
            }

        }
    }

    private void _applyChangesOnCommonEntry(List<Map<String, Object>> currentSkills, String microSkillId, String elpPath, Number ponderation)
    {
        // A stored skill is a ContentValue when read from the repeater, or a String when added
        // earlier in the same merge, so both forms are compared against the ID.
        Optional<Map<String, Object>> matchedSkillEntry = currentSkills.stream()
                // The microskill is created, deleted or modified.
                .filter(e -> microSkillId.equals(e.get("skill") instanceof ContentValue skillContent ? skillContent.getContentId() : null) || microSkillId.equals(e.get("skill") instanceof String skillId ? skillId : null))
                // The microskill is created, deleted or modified with the correct ELP.
                .filter(e -> elpPath.equals(e.get("path").toString()))
                .findFirst();

        // A null weight deletes the matched entry and a number replaces its weight. A null weight
        // with no match does nothing.
        if (matchedSkillEntry.isPresent())
        {
            // Existing entry
            if (ponderation == null)
            {
                // Delete current skill
                currentSkills.remove(matchedSkillEntry.get());
            }
            else
            {
                // Update current skill
                matchedSkillEntry.get().put("ponderation", ponderation.doubleValue());
            }
        }
        else if (ponderation != null)
        {
            // New entry
            Map<String, Object> newSkillEntry = new HashMap<>();
            newSkillEntry.put("skill", microSkillId);
            newSkillEntry.put("ponderation", ponderation.doubleValue());
            newSkillEntry.put("path", elpPath);
            // The new entry stores the skill as an ID string and the path as the string key sent
            // by the client.
            currentSkills.add(newSkillEntry);
        }
    }

    private void _applyChangesOnNotCommonEntry(List<Map<String, Object>> currentSkills, String microSkillId, Number ponderation)
    {
        // Without a path filter, the first entry for this skill is used whatever its path.
        Optional<Map<String, Object>> matchedSkillEntry = currentSkills.stream()
                // The microskill is created, deleted or modified.
                .filter(e -> microSkillId.equals(e.get("skill") instanceof ContentValue skillContent ? skillContent.getContentId() : null) || microSkillId.equals(e.get("skill") instanceof String skillId ? skillId : null))
                .findFirst();

        if (matchedSkillEntry.isPresent())
        {
            // Existing entry
            if (ponderation == null)
            {
                // Delete current skill
                currentSkills.remove(matchedSkillEntry.get());
            }
            else
            {
                // Update current skill
                matchedSkillEntry.get().put("ponderation", ponderation.doubleValue());
            }
        }
        else if (ponderation != null)
        {
            // New entry
            Map<String, Object> newSkillEntry = new HashMap<>();
            newSkillEntry.put("skill", microSkillId);
            newSkillEntry.put("ponderation", ponderation.doubleValue());
            // Entries of non-common evaluations carry no path.
            currentSkills.add(newSkillEntry);
        }
    }

    private List<Map<String, Object>> _getRepeaterEntries(Content content, RepeaterDefinition repeaterDefinition)
    {
        List<String> itemPaths = new ArrayList<>();
        // The view covers the repeater and every item that its disable conditions point to.
        itemPaths.add(repeaterDefinition.getPath());
        itemPaths.addAll(_getDisabledConditionPaths(repeaterDefinition));

        View view = View.of(content.getModel(), itemPaths.toArray(String[]::new));
        // Disabled values are included and empty ones left out, so absent keys in the returned
        // maps mean empty values.
        Map<String, Object> dataToMap = content.dataToMap(view, DataContext.newInstance().withDisabledValues(true).withEmptyValues(false));

        return _getRepeaterEntries(dataToMap, repeaterDefinition.getPath());
    }

    private List<Map<String, Object>> _getRepeaterEntries(Map<String, Object> data, String path)
    {
        // Walks nested groups by path segment. For example, "a/b/rep" reads data["a"]["b"]["rep"],
        // and each intermediate group must be present in the map.
        String[] pathSegments = StringUtils.split(path, "/");

        if (pathSegments.length == 1)
        {
            return ((List<Map<String, Object>>) data.get(pathSegments[0]));
        }

        Map<String, Object> subData = (Map<String, Object>) data.get(pathSegments[0]);
        String remainPath = StringUtils.join(pathSegments, "/", 1, pathSegments.length);
        return _getRepeaterEntries(subData, remainPath);
    }

    @SuppressWarnings("unchecked")
    private Set<String> _getDisabledConditionPaths(ModelItem modelItem)
    {
        DisableConditions<? extends DisableCondition> disableConditions = modelItem.getDisableConditions();

        if (disableConditions != null)
        {
            // Only relative disable conditions are kept, made absolute against the item's own
            // path. Other condition kinds add no path.
            Set<String> disableConditionPaths = disableConditions.getConditions().stream().filter(AbstractRelativeDisableCondition.class::isInstance).map(c -> ModelHelper.getDisableConditionAbsolutePath((AbstractRelativeDisableCondition) c, modelItem.getPath())).collect(Collectors.toSet());

            // Children are visited only when this item's getDisableConditions returned non-null.
            if (modelItem instanceof ModelItemGroup group)
            {
                for (ModelItem childModelItem : group.getChildren())
                {
                    disableConditionPaths.addAll(_getDisabledConditionPaths(childModelItem));
                }
            }

            return disableConditionPaths;
        }
        else
        {
            return Set.of();
        }
    }

    @Override
    protected boolean _canEditCourse(Course course, List<String> path)
    {
        Request request = ContextHelper.getRequest(_context);
        // The node's path becomes the single educational path in the request, so the parent's
        // rights check works on that path.
        request.setAttribute(ODFRightHelper.REQUEST_ATTR_EDUCATIONAL_PATHS, List.of(EducationalPath.of(path.toArray(String[]::new))));

        // The course is editable if the parent allows it or if workflow action 20 is available for
        // it.
        return super._canEditCourse(course, path) || _contentWorkflowHelper.isAvailableAction(course, 20);
    }

    /**
     * Checks whether we can edit the repeater of a course
     * @param contentId The course id
     * @param path The path to check
     * @return true if the repeater can be edited
     */
    @Callable(rights = "*")
    public boolean canEditRepeaterWithPath(String contentId, List<String> path)
    {
        WorkflowAwareContent content = (WorkflowAwareContent) _daltaliaResolver.resolveById(contentId);
        
        Request request = ContextHelper.getRequest(_context);
        // Sets the same request attribute as _canEditCourse, so the action check below sees only
        // the given path.
        request.setAttribute(ODFRightHelper.REQUEST_ATTR_EDUCATIONAL_PATHS, List.of(EducationalPath.of(path.toArray(String[]::new))));

        return _contentWorkflowHelper.isAvailableAction(content, 20);
    }
}
