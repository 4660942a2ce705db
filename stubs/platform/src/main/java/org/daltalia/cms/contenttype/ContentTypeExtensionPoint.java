/*
 * Stand-in of the Daltalia platform: the content types.
 */
package org.daltalia.cms.contenttype;

import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.daltalia.plugins.repository.query.expression.Expression;
import org.daltalia.runtime.plugin.component.AbstractThreadSafeComponentExtensionPoint;

/**
 * The content types, by id.
 */
public class ContentTypeExtensionPoint extends AbstractThreadSafeComponentExtensionPoint<DefaultContentType>
{
    /** Avalon role */
    public static final String ROLE = ContentTypeExtensionPoint.class.getName();

    /**
     * @param contentTypeId a content type id
     * @return the ids of the type and of all the types below it
     */
    public Set<String> getSubTypesAndSelf(String contentTypeId)
    {
        Set<String> ids = new TreeSet<>();
        ids.add(contentTypeId);
        for (String id : getExtensionsIds())
        {
            if (getExtension(id).getSupertypeIds().contains(contentTypeId))
            {
                ids.addAll(getSubTypesAndSelf(id));
            }
        }
        return ids;
    }

    /**
     * @param contentTypeId a content type id
     * @return the predicate of the contents of the type or of a type below it
     */
    public Expression createHierarchicalCTExpression(String contentTypeId)
    {
        String predicate = getSubTypesAndSelf(contentTypeId).stream().map(id -> "@daltalia-internal:contentType = '" + id.replace("'", "''") + "'")
                                                            .collect(Collectors.joining(" or "));
        return () -> predicate;
    }
}
