package org.daltalia.plugins.odfpilotage.clientsideelement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.daltalia.cms.clientsideelement.SmartContentClientSideElement;
import org.daltalia.core.ui.Callable;
import org.daltalia.plugins.odfpilotage.helper.PilotageStatusHelper;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;

/**
 * Client side element for editing the ODF pilotage catalog
 */
public class EditODFPilotageCatalogClientSideElement extends SmartContentClientSideElement
{

    protected PilotageStatusHelper _pilotageStatusHelper;

    @Override
    public void service(ServiceManager smanager) throws ServiceException
    {
        super.service(smanager);
        // The helper is used only by getStatus.
        _pilotageStatusHelper = (PilotageStatusHelper) smanager.lookup(PilotageStatusHelper.ROLE);
    }

    /**
     * Get the pilotage button information of the contents
     * @param contentsId the ids of the contents
     * @return the pilotage button information, under the "pilotage" key
     */
    @Override
    @Callable
    public Map<String, Object> getStatus(List<String> contentsId)
    {
        Map<String, Object> results = new HashMap<>();
        // The "pilotage" key is always present, so the client gets an empty list when no ids are
        // passed.
        results.put("pilotage", new ArrayList<>());
        
        // The result holds one entry per id, in the order of contentsId; duplicate ids give
        // duplicate entries.
        for (String contentId : contentsId)
        {
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> pilotageMap = (List<Map<String, Object>>) results.get("pilotage");
            
            pilotageMap.add(_pilotageStatusHelper.getPilotageButtonInfo(contentId));
        }
        
        return results;
    }

}
