/*
 * Searches Apogee for course lists and plugs them into the inherited catalog-aware
 * synchronization. The search goes through the DAO, and the results pass through
 * _convertBigDecimal. The other overrides give the mapping name, the attribute that links a
 * synchronized list to its parent, and the model and attribute used for its child courses.
 */
package org.daltalia.plugins.odfsync.apogee.scc.impl;

import java.util.List;
import java.util.Map;

import org.daltalia.cms.repository.ModifiableContent;
import org.daltalia.odf.course.Course;
import org.daltalia.odf.program.TraversableProgramPart;
import org.daltalia.plugins.odfsync.apogee.scc.AbstractApogeeSynchronizableContentsWithCatalogCollection;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;

/**
 * Course lists SCC
 */
public class CourseListSynchronizableContentsCollection extends AbstractApogeeSynchronizableContentsWithCatalogCollection
{

    /** This SCC's model id */
    public static final String MODEL_ID = "org.daltalia.plugins.odfsync.apogee.scc.courselist";

    @Override
    protected List<Map<String, Object>> _search(Map<String, Object> searchParams, Logger logger)
    {
        // The DAO query combines the data source id, this collection's parameter values and the
        // caller's search parameters.
        return _convertBigDecimal(_apogeeDAO.searchCourseLists(getDataSourceId(), getParameterValues(), searchParams));
    }

    @Override
    protected String getMappingName()
    {
        return "courselist";
    }

    @Override
    protected Pair<String, Object> getParentAttribute(ModifiableContent parent)
    {
        // The program-part test runs first, so a parent that is both kinds is linked through
        // parentProgramParts; any other parent uses the superclass mapping.
        if (parent instanceof TraversableProgramPart)
        {
            // The value is a one-element array holding only the given parent.
            return Pair.of("parentProgramParts", new ModifiableContent[] {parent});
        }
        else if (parent instanceof Course)
        {
            return Pair.of("parentCourses", new ModifiableContent[] {parent});
        }
        else
        {
            return super.getParentAttribute(parent);
        }
    }

    @Override
    protected String getChildrenSCCModelId()
    {
        // Children are synchronized with the course model and stored under the attribute returned
        // by getChildrenAttributeName.
        return "org.daltalia.plugins.odfsync.apogee.scc.course";
    }

    @Override
    protected String getChildrenAttributeName()
    {
        return "courses";
    }
}
