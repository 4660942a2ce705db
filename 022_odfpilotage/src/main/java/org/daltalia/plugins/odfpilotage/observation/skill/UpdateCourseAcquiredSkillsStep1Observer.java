package org.daltalia.plugins.odfpilotage.observation.skill;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import org.daltalia.cms.data.ContentValue;
import org.daltalia.cms.repository.Content;
import org.daltalia.odf.course.Course;
import org.daltalia.odf.observation.skill.AbstractSkillsStep1Observer;

/**
 * This observer observes the editing of course acquired skills (Mcc). Its goal is to remember the microskills that are currently attached to
 * courses. To do so, the values of the properties acquiredMicroSkills is stored in the request.
 */
public class UpdateCourseAcquiredSkillsStep1Observer extends AbstractSkillsStep1Observer
{

    @Override
    protected Set<String> getSupportedEventsId()
    {
        // Runs before the modification is saved, so the values read here are still the previous
        // ones.
        return Set.of("content.modifying");
    }

    @Override
    protected boolean supportsContent(Content content)
    {
        return content instanceof Course;
    }

    @Override
    protected String getSkillsAttributeName()
    {
        return "acquiredMicroSkills";
    }

    @SuppressWarnings("unchecked")
    @Override
    protected <T> T getPreviousSkillsValue(Content content)
    {
        // An empty acquired skills map is returned as null, the same as having no previous value.
        return (T) Optional.of(((Course) content).getAcquiredSkills())
                .filter(Predicate.not(Map::isEmpty))
                .map(map -> (Map<ContentValue, ContentValue[]>) map)
                .orElse(null);
    }

}
