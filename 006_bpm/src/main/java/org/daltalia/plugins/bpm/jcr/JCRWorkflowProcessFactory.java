package org.daltalia.plugins.bpm.jcr;

import javax.jcr.Node;

import org.daltalia.plugins.repository.DaltaliaRepositoryException;
import org.daltalia.plugins.repository.jcr.DefaultTraversableDaltaliaObjectFactory;

/**
 * Factory for {@link JCRWorkflowProcess}
 */
public class JCRWorkflowProcessFactory extends DefaultTraversableDaltaliaObjectFactory
{
    /** The JCR node type of instances managed by this factory */
    public static final String WORKFLOW_PROCESS_NODE_TYPE = "daltalia:workflowProcess";

    @Override
    public JCRWorkflowProcess getDaltaliaObject(Node node, String parentPath) throws DaltaliaRepositoryException
    {
        // Each call wraps the node in a new JCRWorkflowProcess; nothing is cached here.
        return new JCRWorkflowProcess(node, parentPath, this);
    }
}
