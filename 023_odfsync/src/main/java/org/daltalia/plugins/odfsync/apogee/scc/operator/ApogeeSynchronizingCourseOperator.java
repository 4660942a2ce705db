/*
 * Converts the "nbHours" and "ects" metadata of synchronized courses to a single Double each, and
 * passes every other path to the parent content operator.
 */
package org.daltalia.plugins.odfsync.apogee.scc.operator;

import com.google.common.collect.ImmutableList;

import java.util.List;

import org.slf4j.Logger;

/**
 * ODF synchronization operator for courses from the Apogée package
 * <ul>
 * <li>NbHours and ECTS are numbers</li>
 * </ul>
 */
public class ApogeeSynchronizingCourseOperator extends ApogeeSynchronizingContentOperator
{
    @Override
    protected List<Object> _transformMetadata(String metadataPath, List<Object> oldValues, Logger logger)
    {
        if (metadataPath.equals("nbHours") || metadataPath.equals("ects"))
        {
            // Both paths share this conversion, so for "nbHours" the variable holds the hours
            // value.
            Double ects = _transformToDouble(_getFirstValue(oldValues), metadataPath, logger);
            if (ects != null)
            {
                return ImmutableList.of((Object) ects);
            }
            else
            {
                // A null conversion yields an empty list, since Guava's ImmutableList rejects null
                // elements.
                return ImmutableList.of();
            }
        }
        else
        {
            return super._transformMetadata(metadataPath, oldValues, logger);
        }
    }
}
