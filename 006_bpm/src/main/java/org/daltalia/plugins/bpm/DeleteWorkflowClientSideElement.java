package org.daltalia.plugins.bpm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.daltalia.core.right.RightManager;
import org.daltalia.core.ui.Callable;
import org.daltalia.core.ui.StaticClientSideElement;
import org.daltalia.core.user.UserIdentity;
import org.daltalia.plugins.bpm.jcr.JCRWorkflow;
import org.daltalia.plugins.repository.DaltaliaObjectResolver;
import org.daltalia.plugins.repository.UnknownDaltaliaObjectException;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;

/**
 * Client side actions for workflow deletion
 */
public class DeleteWorkflowClientSideElement extends StaticClientSideElement
{
    /** BPM Workflow manager */
    private BPMWorkflowManager _bpmWorkflowManager;
    
    /** Daltalia object resolver */
    private DaltaliaObjectResolver _resolver;

    @Override
    public void service(ServiceManager manager) throws ServiceException
    {
        super.service(manager);

        _bpmWorkflowManager = (BPMWorkflowManager) manager.lookup(BPMWorkflowManager.ROLE);
        _resolver = (DaltaliaObjectResolver) manager.lookup(DaltaliaObjectResolver.ROLE);
    }
    
    /**
     * Check the rights on workflow given as argument
     * @param workflowIds Workflow IDs to check access
     * @return Status.
     */
    @Callable
    public Map<String, Object> getStatus(List<String> workflowIds)
    {
        Map<String, Object> results = new HashMap<>();
        
        // allright-workflows : list of workflows the user can delete without right issue and not used in any process
        results.put("allright-workflows", new ArrayList<Map<String, String>>());
        // noright-workflows : list of workflows the user can't delete for rights issues
        results.put("noright-workflows", new ArrayList<Map<String, String>>());
        // inuse-workflows : list of workflows used in processes
        results.put("inuse-workflows", new ArrayList<Map<String, String>>());
        // unknown-workflows : list of ids that could not be resolved
        results.put("unknown-workflows", new ArrayList<String>());

        UserIdentity user = _currentUserProvider.getUser();
        // Each id lands in exactly one list. Unknown ids are stored as bare strings, and resolved
        // ones as id/title maps.
        for (String workflowId : workflowIds)
        {
            JCRWorkflow workflow = null;
            try
            {
                // Only a missing object is caught here. An object that is not a JCRWorkflow throws
                // ClassCastException out of the call.
                workflow = (JCRWorkflow) _resolver.resolveById(workflowId);
            }
            catch (UnknownDaltaliaObjectException e)
            {
                // No workflow : add id to unknown-workflows list
                List<String> unknownWorkflow = (List<String>) results.get("unknown-workflows");
                unknownWorkflow.add(workflowId);
            }
            
            if (workflow != null)
            {
                // Workflows exists : get associated process
                List<Object> workflowProcessus = _bpmWorkflowManager.getWorkflowProcessus(workflow);
                
                // Target list for this workflow
                List<Map<String, String>> listWorkflows = null;
                
                // Ownership alone grants deletion. For anyone else, the delete right is checked
                // globally with a null context, not on this workflow. A null owner falls back to
                // the right check alone.
                UserIdentity owner = workflow.getOwner();
                if (
                    // Is Workflow owner
                    (owner != null && owner.equals(user)) ||
                    // Has delete right
                    _rightManager.currentUserHasRight("BPM_Rights_Workflow_Delete", null) == RightManager.RightResult.RIGHT_ALLOW)
                {
                    // Sort workflow with or without linked process
                    if (workflowProcessus.size() > 0)
                    {
                        // Usage is only considered for users allowed to delete. An in-use workflow
                        // that the user cannot delete goes to noright-workflows instead.
                        listWorkflows = (List<Map<String, String>>) results.get("inuse-workflows");
                    }
                    else
                    {
                        listWorkflows = (List<Map<String, String>>) results.get("allright-workflows");
                    }
                }
                else
                {
                    // Other cases (has no right)
                    listWorkflows = (List<Map<String, String>>) results.get("noright-workflows");
                }
                
                Map<String, String> workflowData = new HashMap<>();
                // The id is echoed exactly as received, so the client can match entries to its
                // selection.
                workflowData.put("id", workflowId);
                workflowData.put("title", workflow.getTitle());
                
                listWorkflows.add(workflowData);
            }
        }
        
        return results;
    }
}
