/*
 * Extends the base macro-skill removal observer. After the parent has updated the course, it also
 * purges the removed skills from the course's two MCC session repeaters. Each session entry holds
 * a notes repeater, and each note holds a skills repeater. Matching skill entries are collected by
 * position and removed once per skills repeater. The returned flag tells the caller whether any
 * course data changed.
 */
package org.daltalia.plugins.odfpilotage.observation.skill;

import java.util.HashSet;
import java.util.Set;

import org.daltalia.cms.data.ContentValue;
import org.daltalia.cms.data.holder.group.ModifiableIndexableRepeater;
import org.daltalia.cms.data.holder.group.ModifiableIndexableRepeaterEntry;
import org.daltalia.odf.course.Course;
import org.apache.commons.lang3.ArrayUtils;

/**
 * Observer for all courses on which a macro-skill was removed.
 * Goal is to remove the removed skills from courses, including their MCC sessions
 */
public class DeleteOrUpdateMacroSkillStep2Observer extends org.daltalia.odf.observation.skill.DeleteOrUpdateMacroSkillStep2Observer
{
    @Override
    protected boolean updateCourseValues(Course course, ContentValue[] skillsToRemove)
    {
        boolean hasChanged = super.updateCourseValues(course, skillsToRemove);

        // The session update sits before || hasChanged so that it still runs when the parent
        // already reported a change. Reversing the operands would short-circuit and skip the
        // session cleanup.
        hasChanged = _updateCourseMccSession(course, "mccSession1", skillsToRemove) || hasChanged;
        hasChanged = _updateCourseMccSession(course, "mccSession2", skillsToRemove) || hasChanged;

        return hasChanged;
    }

    /**
     * Walks session entries, then their notes, then each note's skills. Returns true if at least
     * one skill entry was removed from any note of this session repeater.
     */
    private boolean _updateCourseMccSession(Course course, String sessionId, ContentValue[] skillsToRemove)
    {
        boolean hasChanged = false;
        if (course.hasValue(sessionId))
        {
            ModifiableIndexableRepeater sessionsRepeater = course.getRepeater(sessionId);

            for (ModifiableIndexableRepeaterEntry sessionRepeaterEntry : sessionsRepeater.getEntries())
            {
                if (sessionRepeaterEntry.hasValue("notes"))
                {
                    ModifiableIndexableRepeater notesRepeater = sessionRepeaterEntry.getRepeater("notes");

                    for (ModifiableIndexableRepeaterEntry noteRepeaterEntry : notesRepeater.getEntries())
                    {
                        if (noteRepeaterEntry.hasValue("skills"))
                        {
                            // Positions are collected first and removed after the loop, so the
                            // skills repeater is not modified while its entries are being
                            // iterated.
                            Set<Integer> positionsToRemove = new HashSet<>();

                            ModifiableIndexableRepeater skillsRepeater = noteRepeaterEntry.getRepeater("skills");

                            for (ModifiableIndexableRepeaterEntry skillRepeaterEntry : skillsRepeater.getEntries())
                            {
                                ContentValue skillValue = skillRepeaterEntry.getValueOrDefault("skill", null);
                                // An entry with no skill value is removed along with any entry
                                // whose skill is in the array. Empty skill rows are therefore
                                // cleared as well.
                                if (skillValue == null || ArrayUtils.contains(skillsToRemove, skillValue))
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
        }

        return hasChanged;
    }

}
