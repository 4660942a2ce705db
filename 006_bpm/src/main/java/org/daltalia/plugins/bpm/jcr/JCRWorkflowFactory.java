package org.daltalia.plugins.bpm.jcr;

import javax.jcr.Node;

import org.daltalia.plugins.repository.DaltaliaRepositoryException;
import org.daltalia.plugins.repository.jcr.DefaultTraversableDaltaliaObjectFactory;

/**
 * Factory for {@link JCRWorkflow}
 */
public class JCRWorkflowFactory extends DefaultTraversableDaltaliaObjectFactory
{
    /** The JCR node type of instances managed by this factory */
    public static final String WORKFLOW_NODE_TYPE = "daltalia:workflow";

    @Override
    public JCRWorkflow getDaltaliaObject(Node node, String parentPath) throws DaltaliaRepositoryException
    {
        // Each call wraps the node in a new JCRWorkflow; nothing is cached here.
        return new JCRWorkflow(node, parentPath, this);
    }
}
