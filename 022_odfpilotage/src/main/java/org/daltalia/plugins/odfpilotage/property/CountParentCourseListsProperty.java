/*
 * Counts the parentCourseLists values of a content and returns the count as a long; a content
 * without that value falls back to an empty array and gives 0.
 */
package org.daltalia.plugins.odfpilotage.property;

import org.daltalia.cms.data.ContentValue;
import org.daltalia.cms.model.properties.AbstractStaticProperty;
import org.daltalia.cms.repository.Content;

/**
 *  Return the number of parentCourseLists associated to a course
 */
public class CountParentCourseListsProperty extends AbstractStaticProperty<Long, Content>
{
    @Override
    public Object getValue(Content daltaliaObject)
    {
        return (long) ((ContentValue[]) daltaliaObject.getValueOrDefault("parentCourseLists", new ContentValue[0])).length;
    }

    protected String getTypeId()
    {
        return "long";
    }
}
