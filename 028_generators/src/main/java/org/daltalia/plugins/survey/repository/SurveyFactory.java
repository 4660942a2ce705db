package org.daltalia.plugins.survey.repository;

import javax.jcr.Node;

import org.daltalia.plugins.repository.jcr.DefaultTraversableDaltaliaObjectFactory;

/**
 * Factory of the {@link Survey}s, stored in nodes of type daltalia:survey.
 */
public class SurveyFactory extends DefaultTraversableDaltaliaObjectFactory
{
    @Override
    public Survey getDaltaliaObject(Node node, String parentPath)
    {
        return new Survey(node, parentPath, this);
    }
}
