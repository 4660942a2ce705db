/*
 * Converts the "ects" metadata of synchronized containers to a single Double, and passes every
 * other metadata path to the parent content operator.
 */
package org.daltalia.plugins.odfsync.apogee.scc.operator;

import com.google.common.collect.ImmutableList;

import java.util.List;

import org.slf4j.Logger;

/**
 * ODF synchronization operator for containers from the Apogée package
 * <ul>
 * <li>ECTS is number</li>
 * </ul>
 */
public class ApogeeSynchronizingContainerOperator extends ApogeeSynchronizingContentOperator
{
    @Override
    protected List<Object> _transformMetadata(String metadataPath, List<Object> oldValues, Logger logger)
    {
        if (metadataPath.equals("ects"))
        {
            // Only the first old value is converted; any further values are dropped.
            Double ects = _transformToDouble(_getFirstValue(oldValues), metadataPath, logger);
            if (ects != null)
            {
                // The cast gives the list an Object element type to match the List<Object> return
                // type.
                return ImmutableList.of((Object) ects);
            }
            else
            {
                return ImmutableList.of();
            }
        }
        else
        {
            return super._transformMetadata(metadataPath, oldValues, logger);
        }
    }
}
