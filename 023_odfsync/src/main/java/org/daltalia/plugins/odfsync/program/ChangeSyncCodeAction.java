/*
 * Changes the stored code of a subprogram or container, taking the content id and the new code
 * from the flow's parent context. The validity check differs by content type. service looks up the
 * object resolver and the sync manager. act resolves the content, validates the upper-cased code,
 * saves it only when it really changed, and hands a result map to the JSON reader through a
 * request attribute. The map holds invalidCode when the code is rejected and contentId when a
 * change is saved. It stays empty when nothing changed or the object is neither type.
 */
package org.daltalia.plugins.odfsync.program;

import java.util.HashMap;
import java.util.Map;

import org.daltalia.odf.program.Container;
import org.daltalia.odf.program.SubProgram;
import org.daltalia.plugins.odfsync.ODFSyncManager;
import org.daltalia.plugins.repository.DaltaliaObject;
import org.daltalia.plugins.repository.DaltaliaObjectResolver;
import org.daltalia.runtime.cocoon.JSonReader;
import org.apache.avalon.framework.parameters.Parameters;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.cocoon.acting.ServiceableAction;
import org.apache.cocoon.environment.ObjectModelHelper;
import org.apache.cocoon.environment.Redirector;
import org.apache.cocoon.environment.Request;
import org.apache.cocoon.environment.SourceResolver;

/**
 * Change sync code for a subprogram or a container
 */
public class ChangeSyncCodeAction extends ServiceableAction
{
    private DaltaliaObjectResolver _resolver;
    private ODFSyncManager _odfSyncManager;
    
    @Override
    public void service(ServiceManager sManager) throws ServiceException
    {
        // Must run first, because it sets the inherited manager that the next line reads.
        super.service(sManager);
        this._resolver = (DaltaliaObjectResolver) this.manager.lookup(DaltaliaObjectResolver.ROLE);
        this._odfSyncManager = (ODFSyncManager) sManager.lookup(ODFSyncManager.ROLE);
    }
    
    @Override
    public Map act(Redirector redirector, SourceResolver resolver, Map objectModel, String source, Parameters parameters) throws Exception
    {
        Map<String, Object> result = new HashMap<>();
        
        Map<String, Object> jsParameters = (Map<String, Object>) objectModel.get("parent-context");
        String contentId = (String) jsParameters.get("contentId");
        // The code must be present; it is upper-cased before validation and storage, so an input
        // of ab12 is checked and stored as AB12.
        String code = ((String) jsParameters.get("code")).toUpperCase();

        DaltaliaObject daltaliaObject = _resolver.resolveById(contentId);
        
        if (daltaliaObject instanceof SubProgram)
        {
            SubProgram subProgram = (SubProgram) daltaliaObject;

            // Subprogram codes go through the synchronization manager's program code rule.
            if (!_odfSyncManager.getSynchronizationManager().validateProgramSyncCode(code))
            {
                result.put("invalidCode", true);
                getLogger().error("The synchronisation code " + code + " is not valid");
            }
            else if (!code.equalsIgnoreCase(subProgram.getCode())) // if code changed
            {
                // Reached only when the code differs beyond letter case: with AB12 stored,
                // entering ab12 saves nothing and returns no contentId.
                result.put("contentId", subProgram.getId());
     
                // set the code
                subProgram.setCode(code);
                subProgram.saveChanges();
            }
        }
        else if (daltaliaObject instanceof Container)
        {
            Container container = (Container) daltaliaObject;
            
            // Containers are checked against this local pattern instead of the manager's rule.
            if (!code.matches("^([a-z,A-Z,0-9]+)$"))
            {
                result.put("invalidCode", true);
                getLogger().error("The synchronisation code " + code + " is not valid");
            }
            else if (!code.equalsIgnoreCase(container.getCode())) // if code changed
            {
                result.put("contentId", container.getId());
                
                // set the code
                container.setCode(code);
                container.saveChanges();
            }
        }
        
        Request request = ObjectModelHelper.getRequest(objectModel);
        // The caller reads the outcome from this request attribute, not from the returned map.
        request.setAttribute(JSonReader.MAP_TO_READ, result);
        return EMPTY_MAP;
    }
}
