/*
 * Extends the base program-deletion observer. After the parent has updated the course, it also
 * cleans data tied to the deleted program from the course's two MCC session repeaters. An entry is
 * tied to a program by the first program item id of its educational path. Sessions of the deleted
 * program are dropped whole. Common sessions and sessions without a path are scanned note by note,
 * dropping the skill entries whose own path starts with the deleted program. Sessions of other
 * programs are left as they are.
 */
package org.daltalia.plugins.odfpilotage.observation.skill;

import java.util.Collection;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import org.daltalia.cms.data.holder.group.ModifiableIndexableRepeater;
import org.daltalia.cms.data.holder.group.ModifiableIndexableRepeaterEntry;
import org.daltalia.odf.course.Course;
import org.daltalia.odf.data.EducationalPath;
import org.daltalia.plugins.repository.data.holder.group.RepeaterEntry;

/**
 * Observer that observes the step 2 of deleting a program. Remove the removed program's skills from the courses.
 */
public class DeleteProgramStep2Observer extends org.daltalia.odf.observation.skill.DeleteProgramStep2Observer
{
    @Override
    protected boolean updateCourseValues(Course course, String programId)
    {
        boolean hasChanged = super.updateCourseValues(course, programId);

        // The session update comes first in each expression, so it runs even when the parent
        // already returned true.
        hasChanged = _updateCourseMccSession(course, "mccSession1", programId) || hasChanged;
        hasChanged = _updateCourseMccSession(course, "mccSession2", programId) || hasChanged;

        return hasChanged;
    }

    private boolean _updateCourseMccSession(Course course, String sessionId, String programId)
    {
        boolean hasChanged = false;
        if (course.hasValue(sessionId))
        {
            Set<Integer> sessionPositionsToRemove = new HashSet<>();

            ModifiableIndexableRepeater sessionsRepeater = course.getRepeater(sessionId);

            for (ModifiableIndexableRepeaterEntry sessionRepeaterEntry : sessionsRepeater.getEntries())
            {
                // Gives a three-way result: null for a common session or one without a path, TRUE
                // when the path's first program id equals programId, and FALSE otherwise. For
                // example, a non-common session whose path ids start with "prog-A" gives TRUE for
                // programId "prog-A" and is deleted whole.
                Boolean isSessionFromProgramToDelete = sessionRepeaterEntry.getValueOrDefault("common") ? null : _isEntryOfProgram(sessionRepeaterEntry, programId);

                if (isSessionFromProgramToDelete == null)
                {
                    if (sessionRepeaterEntry.hasValue("notes"))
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
                                    // Comparing with Boolean.TRUE treats null, meaning a skill
                                    // entry without a path, like FALSE, so such entries are kept.
                                    if (_isEntryOfProgram(skillRepeaterEntry, programId) == Boolean.TRUE)
                                    {
                                        positionsToRemove.add(skillRepeaterEntry.getPosition());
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
                else if (isSessionFromProgramToDelete)
                {
                    // Sessions that are FALSE match neither branch and are kept; only TRUE
                    // sessions are marked here.
                    sessionPositionsToRemove.add(sessionRepeaterEntry.getPosition());
                }
            }

            // Whole sessions are removed only after the loop has finished iterating over the
            // sessions repeater.
            if (!sessionPositionsToRemove.isEmpty())
            {
                sessionsRepeater.removeEntries(sessionPositionsToRemove);
                hasChanged = true;
            }
        }

        return hasChanged;
    }

    @SuppressWarnings("unchecked")
    private Boolean _isEntryOfProgram(RepeaterEntry skillRepeaterEntry, String programId)
    {
        // Only the first program item id of the path is compared. An absent path or an empty id
        // collection yields null rather than FALSE.
        return Optional.ofNullable((EducationalPath) skillRepeaterEntry.getValue("path"))
                .map(EducationalPath::getProgramItemIds)
                .map(Collection::stream)
                .flatMap(Stream::findFirst)
                .map(programId::equals)
                .orElse(null);
    }

}
