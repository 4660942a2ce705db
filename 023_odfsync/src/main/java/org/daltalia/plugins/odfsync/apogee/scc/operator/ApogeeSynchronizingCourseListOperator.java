package org.daltalia.plugins.odfsync.apogee.scc.operator;

import java.util.List;
import java.util.Map;

import org.daltalia.cms.contenttype.ContentType;
import org.daltalia.odf.courselist.CourseList;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;

/**
 * Operator for synchronizing course lists
 */
public class ApogeeSynchronizingCourseListOperator extends ApogeeSynchronizingContentOperator
{

    @Override
    public Map<String, List<Object>> transform(ContentType cType, Map<String, List<Object>> remoteValues, Logger logger)
    {
        // The generic transformation runs first. The min, max and choiceType entries it produced
        // are then overwritten below from the raw remote values.
        Map<String, List<Object>> result = super.transform(cType, remoteValues, logger);

        String min = _getFirstValueAsString(remoteValues.get("min"));
        String choiceType = _getFirstValueAsString(remoteValues.get("choiceType"));

        // Adapt values according to Daltalia data model
        if (choiceType.equalsIgnoreCase("O"))
        {
            // Elements are all mandatory
            // The number of mandatory elements is store using the number of children objects
            choiceType = CourseList.ChoiceType.MANDATORY.toString();
            result.put("min", List.of(0l));
            result.put("max", List.of(0l));
        }
        else if (StringUtils.isNotEmpty(min))
        {
            // We have a min number => the user must choose x elements among [all the course list children]
            // The choice involves all the course list children
            choiceType = CourseList.ChoiceType.CHOICE.toString();
            // A non-numeric min or max makes Long.valueOf throw NumberFormatException. For
            // example, min "2" with an empty max gives min [2] and max [].
            result.put("min", List.of(Long.valueOf(min)));

            // There may be a max
            String max = _getFirstValueAsString(remoteValues.get("max"));
            if (StringUtils.isNotEmpty(max))
            {
                result.put("max", List.of(Long.valueOf(max)));
            }
            else
            {
                result.put("max", List.of());
            }
        }
        else
        {
            // No min number => there are optional elements
            choiceType = CourseList.ChoiceType.OPTIONAL.toString();
            // Empty lists leave min and max with no value rather than 0.
            result.put("min", List.of());
            result.put("max", List.of());
        }

        result.put("choiceType", List.of(choiceType));

        return result;
    }

}
