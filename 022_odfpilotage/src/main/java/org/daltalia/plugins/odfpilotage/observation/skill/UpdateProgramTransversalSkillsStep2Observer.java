/*
 * Extends the base transversal-skills observer. After the parent has updated the course, it also
 * purges skills removed from one program's transversal skills from the course's two MCC session
 * repeaters. A non-common session belongs to a program through the first program item id of its
 * path. Sessions of another program are skipped, and sessions of this program have every skill row
 * checked. Common sessions and sessions without a path check each row's own path.
 */
package org.daltalia.plugins.odfpilotage.observation.skill;

import java.util.Collection;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import org.daltalia.cms.data.ContentValue;
import org.daltalia.cms.data.holder.group.ModifiableIndexableRepeater;
import org.daltalia.cms.data.holder.group.ModifiableIndexableRepeaterEntry;
import org.daltalia.odf.course.Course;
import org.daltalia.odf.data.EducationalPath;
import org.daltalia.plugins.repository.data.holder.group.RepeaterEntry;
import org.apache.commons.lang3.ArrayUtils;

/**
 * Observer for all courses for which transversal skills were modified on a program
 * Goal is to remove the removed skills from the courses
 */
public class UpdateProgramTransversalSkillsStep2Observer extends org.daltalia.odf.observation.skill.UpdateProgramTransversalSkillsStep2Observer
{
    @Override
    protected boolean updateCourseValues(Course course, ContentValue[] skillsToRemove, String programId)
    {
        boolean hasChanged = super.updateCourseValues(course, skillsToRemove, programId);

        // The session update sits before || hasChanged so the parent's true result cannot
        // short-circuit it.
        hasChanged = _updateCourseMccSession(course, "mccSession1", skillsToRemove, programId) || hasChanged;
        hasChanged = _updateCourseMccSession(course, "mccSession2", skillsToRemove, programId) || hasChanged;

        return hasChanged;
    }

    private boolean _updateCourseMccSession(Course course, String sessionId, ContentValue[] skillsToRemove, String programId)
    {
        boolean hasChanged = false;
        if (course.hasValue(sessionId))
        {
            ModifiableIndexableRepeater sessionsRepeater = course.getRepeater(sessionId);

            for (ModifiableIndexableRepeaterEntry sessionRepeaterEntry : sessionsRepeater.getEntries())
            {
                // Null for a common session or one without a path; otherwise, whether the path's
                // first program id equals programId.
                Boolean isSessionOfProgram = sessionRepeaterEntry.getValueOrDefault("common") ? null : _isEntryOfProgram(sessionRepeaterEntry, programId);

                // Only FALSE skips the session; both null and TRUE go on to scan the notes.
                if (isSessionOfProgram != Boolean.FALSE && sessionRepeaterEntry.hasValue("notes"))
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
                                // When the session result is null, each row's own path decides,
                                // and a row whose result is null or FALSE is kept. For example, in
                                // a common session, a row whose path starts at programId and whose
                                // skill s1 is in skillsToRemove is removed.
                                if (Optional.ofNullable(isSessionOfProgram).orElseGet(() -> _isEntryOfProgram(skillRepeaterEntry, programId)) == Boolean.TRUE)
                                {
                                    ContentValue skillValue = skillRepeaterEntry.getValueOrDefault("skill", null);
                                    // A matching row with no skill value is removed as well.
                                    if (skillValue == null || ArrayUtils.contains(skillsToRemove, skillValue))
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
    private Boolean _isEntryOfProgram(RepeaterEntry skillRepeaterEntry, String programId)
    {
        // Compares only the first program item id of the path; a missing path or an empty id list
        // gives null.
        return Optional.ofNullable((EducationalPath) skillRepeaterEntry.getValue("path"))
                .map(EducationalPath::getProgramItemIds)
                .map(Collection::stream)
                .flatMap(Stream::findFirst)
                .map(programId::equals)
                .orElse(null);
    }

}
