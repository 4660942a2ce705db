/*
 * Stand-in of the Daltalia platform: decides whether contents may be set in a metadata of another content.
 */
package org.daltalia.cms.clientsideelement.relations;

import java.util.Collection;

import org.daltalia.cms.contenttype.MetadataDefinition;
import org.daltalia.cms.repository.Content;

/**
 * A filter of the metadata that may receive contents.
 */
public interface CompatibleContentMetadataFilter
{
    /**
     * @param targetContentTypeName the content type of the target
     * @param targetMetadataDefinition the target metadata
     * @param sourceContents the contents to set
     * @param sourceContentTypes the content types of the contents to set
     * @return true if the metadata may receive them
     */
    boolean filter(String targetContentTypeName, MetadataDefinition targetMetadataDefinition, Collection<Content> sourceContents, Collection<String> sourceContentTypes);
}
