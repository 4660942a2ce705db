/*
 * Stand-in of the Daltalia platform: a content: typed, titled, in a language, with metadata.
 */
package org.daltalia.cms.repository;

import org.daltalia.plugins.repository.DaltaliaObject;
import org.daltalia.plugins.repository.metadata.CompositeMetadata;

/**
 * A content.
 */
public interface Content extends DaltaliaObject
{
    /**
     * @return the ids of its content types
     */
    String[] getTypes();

    /**
     * @return its title
     */
    String getTitle();

    /**
     * @return its language
     */
    String getLanguage();

    /**
     * @return the object it is stored in
     */
    DaltaliaObject getParent();

    /**
     * @return its metadata
     */
    CompositeMetadata getMetadataHolder();
}
