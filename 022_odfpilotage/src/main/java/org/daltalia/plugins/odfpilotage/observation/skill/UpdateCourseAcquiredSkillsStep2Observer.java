/*
 * Runs when a course has been modified and strips, from the course's two MCC session repeaters,
 * the micro-skills that were dropped from its acquired-skills repeater. The previous
 * program-to-micro-skills map, read back from the request by course id, is compared with the saved
 * repeater. This builds a map from program id to removed skills. Each MCC skill row is then
 * matched to a program, either through its session's path or, in common sessions, through its own
 * path. A row is removed when its skill is among that program's removed skills. The content update
 * helper then receives the course and the change flag.
 */
package org.daltalia.plugins.odfpilotage.observation.skill;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.daltalia.cms.data.ContentValue;
import org.daltalia.cms.data.holder.group.IndexableRepeater;
import org.daltalia.cms.data.holder.group.ModifiableIndexableRepeater;
import org.daltalia.cms.data.holder.group.ModifiableIndexableRepeaterEntry;
import org.daltalia.core.observation.Event;
import org.daltalia.odf.course.Course;
import org.daltalia.odf.data.EducationalPath;
import org.daltalia.odf.observation.skill.AbstractSkillsStep2Observer;
import org.daltalia.plugins.repository.data.holder.group.RepeaterEntry;
import org.apache.commons.lang3.ArrayUtils;

/**
 * Observer that runs on "content.modified" for all courses on which acquired skills were modified.
 * Goal is to remove the removed skills from courses
 */
public class UpdateCourseAcquiredSkillsStep2Observer extends AbstractSkillsStep2Observer
{
    @Override
    protected Set<String> getSupportedEventsId()
    {
        // Listens to content.modified only. The previous values must already be in the request for
        // this course id.
        return Set.of("content.modified");
    }

    @Override
    protected String getSkillsAttributeName()
    {
        return "acquiredMicroSkills";
    }

    @Override
    public void observe(Event event, Map<String, Object> transientVars) throws Exception
    {
        String courseId = (String) event.getArguments().get("content.id");
        Course course = (Course) _resolver.resolveById(courseId);

        // When no program lost any skill, neither the course nor its content is touched.
        Map<String, ContentValue[]> skillsToRemoveByProgram = _getRemovedSkillsByProgram(course);

        if (!skillsToRemoveByProgram.isEmpty())
        {
            boolean hasChanged = updateCourseValues(course, skillsToRemoveByProgram);
            _updateContent(course, hasChanged);
        }
    }

    private Map<String, ContentValue[]> _getRemovedSkillsByProgram(Course course)
    {
        // Previous map keyed by program content value, as held in the request for this course id.
        Map<ContentValue, ContentValue[]> oldSkillsList = getPreviousSkillsFromRequest(course.getId());

        // Builds the current program-to-micro-skills map from the saved repeater. A missing
        // repeater gives an empty stream and so an empty map. Collectors.toMap throws
        // IllegalStateException if two entries name the same program.
        Map<ContentValue, ContentValue[]> newSkillsList = Optional.ofNullable(course.getRepeater(getSkillsAttributeName()))
                .map(IndexableRepeater::getEntries)
                .map(Collection::stream)
                .orElseGet(Stream::of)
                .collect(Collectors.toMap(e -> (ContentValue) e.getValue("program"), e -> (ContentValue[]) e.getValue("microSkills")));

        Map<String, ContentValue[]> skillsToRemoveByProgram = new HashMap<>();

        // Only programs in the old map are visited, so a program newly added to the acquired
        // skills has nothing removed.
        for (ContentValue oldProgram : oldSkillsList.keySet())
        {
            String programId = oldProgram.getContentId();
            if (newSkillsList.containsKey(oldProgram))
            {
                // keep only the skills which have been removed
                ContentValue[] skillsToRemove = ArrayUtils.removeElements(oldSkillsList.get(oldProgram), newSkillsList.get(oldProgram));

                // add the data only if there is something to remove.
                if (skillsToRemove.length > 0)
                {
                    // For example, old {P: [s1, s2, s3]} and new {P: [s2]} map P's id to [s1, s3].
                    // New {P: [s1, s2, s3]} adds nothing for P.
                    skillsToRemoveByProgram.put(programId, skillsToRemove);
                }
            }
            else
            {
                // All course skills were removed
                skillsToRemoveByProgram.put(programId, oldSkillsList.get(oldProgram));
            }
        }
        return skillsToRemoveByProgram;
    }

    /**
     * There is no parent step here; only the two MCC session repeaters are processed.
     */
    private boolean updateCourseValues(Course course, Map<String, ContentValue[]> skillsToRemoveByProgram)
    {
        boolean hasChanged = false;

        // The session update is on the left of || so it always runs, even after a previous change.
        hasChanged = _updateCourseMccSession(course, "mccSession1", skillsToRemoveByProgram) || hasChanged;
        hasChanged = _updateCourseMccSession(course, "mccSession2", skillsToRemoveByProgram) || hasChanged;

        return hasChanged;
    }

    private boolean _updateCourseMccSession(Course course, String sessionId, Map<String, ContentValue[]> skillsToRemoveByProgram)
    {
        boolean hasChanged = false;

        if (course.hasValue(sessionId))
        {
            Set<String> programs = skillsToRemoveByProgram.keySet();

            ModifiableIndexableRepeater sessionsRepeater = course.getRepeater(sessionId);

            for (ModifiableIndexableRepeaterEntry sessionRepeaterEntry : sessionsRepeater.getEntries())
            {
                // null for a common session, otherwise the session's program if it is one of the modified programs
                Optional<String> programOfSessionEntry = sessionRepeaterEntry.getValueOrDefault("common") ? null : _getProgramOfEntry(sessionRepeaterEntry).filter(programs::contains);

                // An empty Optional, meaning a non-common session without a path or one whose
                // program was not modified, skips the whole session.
                if ((programOfSessionEntry == null || programOfSessionEntry.isPresent()) && sessionRepeaterEntry.hasValue("notes"))
                {
                    ModifiableIndexableRepeater notesRepeater = sessionRepeaterEntry.getRepeater("notes");
                    for (ModifiableIndexableRepeaterEntry noteRepeaterEntry : notesRepeater.getEntries())
                    {
                        if (noteRepeaterEntry.hasValue("skills"))
                        {
                            Set<Integer> positionsToRemove = new HashSet<>();

                            ModifiableIndexableRepeater skillsRepeater = noteRepeaterEntry.getRepeater("skills");

                            for (ModifiableIndexableRepeaterEntry skillRepeaterEntry : skillsRepeater.getEntries())
                            {
                                // In a non-common session every skill row takes the session's
                                // program. In a common session each row is resolved from its own
                                // path. A row with no path, or whose program was not modified,
                                // gets null and is kept.
                                String programOfSkillEntry = programOfSessionEntry != null ?
                                        programOfSessionEntry.get() : _getProgramOfEntry(skillRepeaterEntry).filter(programs::contains).orElse(null);

                                if (programOfSkillEntry != null)
                                {
                                    ContentValue[] microSkillsToRemoveForProgram = skillsToRemoveByProgram.get(programOfSkillEntry);
                                    ContentValue skillValue = skillRepeaterEntry.getValueOrDefault("skill", null);
                                    // Only the removed skills of that row's program count. For
                                    // example, with {P1: [s1]}, a row of P2 holding s1 is kept. A
                                    // row with no skill value is dropped.
                                    if (skillValue == null || ArrayUtils.contains(microSkillsToRemoveForProgram, skillValue))
                                    {
                                        positionsToRemove.add(skillRepeaterEntry.getPosition());
                                    }
                                }
                            }

                            if (!positionsToRemove.isEmpty())
                            {
                                skillsRepeater.removeEntries(positionsToRemove);
                                hasChanged = true;
                            }
                        }
                    }
                }
            }
        }

        return hasChanged;
    }

    @SuppressWarnings("unchecked")
    private Optional<String> _getProgramOfEntry(RepeaterEntry skillRepeaterEntry)
    {
        // Yields the first program item id of the entry's path, or empty when there is no path or
        // no id.
        return Optional.ofNullable((EducationalPath) skillRepeaterEntry.getValue("path"))
                .map(EducationalPath::getProgramItemIds)
                .map(Collection::stream)
                .flatMap(Stream::findFirst);
    }

}
