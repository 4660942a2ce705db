/*
 * Imports a list of containers from the remote database under a parent content named in the flow's
 * parent context, and reports the outcome as JSON. act first resolves the parent with _getParent
 * and refuses to import when it is missing or locked by another user. Otherwise it walks the
 * elements, fetches each remote item, skips those already present locally, and imports the rest
 * through the import manager. Counters, the new content ids and an HTML report go into a map that
 * the JSON reader picks up from a request attribute.
 */
package org.daltalia.plugins.odfsync.program;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.daltalia.odf.SynchronizableContent;
import org.daltalia.odf.program.Container;
import org.daltalia.plugins.odfsync.RemoteItem;
import org.daltalia.plugins.odfsync.SynchronizationReport;
import org.daltalia.plugins.repository.UnknownDaltaliaObjectException;
import org.daltalia.plugins.repository.lock.LockHelper;
import org.daltalia.runtime.cocoon.JSonReader;
import org.apache.avalon.framework.parameters.Parameters;
import org.apache.cocoon.environment.ObjectModelHelper;
import org.apache.cocoon.environment.Redirector;
import org.apache.cocoon.environment.Request;
import org.apache.cocoon.environment.SourceResolver;
import org.apache.commons.lang.StringUtils;

/**
 * Action used to import container contents from Apogee database
 */
public class ImportContainerAction extends AbstractImportAction
{
    
    @Override
    public Map act(Redirector redirector, SourceResolver resolver, Map objectModel, String source, Parameters parameters) throws Exception
    {
        Map<String, Object> result = new HashMap<>();
        
        int countImported = 0;
        int countFailed = 0;
        int countAlreadyImported = 0;
        
        SynchronizationReport report = new SynchronizationReport();
        
        // Collects ids of containers created by this call only; already imported ones are not
        // added.
        Set<String> contentsId = new HashSet<>();
        
        Map<String, Object> jsParameters = (Map<String, Object>) objectModel.get("parent-context");

        List<Map<String, String>> containers = (List<Map<String, String>>) jsParameters.get("elements");
        
        String parentID = (String) jsParameters.get("parentId");
        
        SynchronizableContent parentContent = _getParent(parentID);

        // check if parent is locked before import
        if (parentContent == null)
        {
            report.error("Le contenu parent manque");
            getLogger().error("The parent content is missing");
        }
        else if (parentContent.isLocked() && !LockHelper.isLockOwner(parentContent, _currentUserProvider.getUser()))
        {
            report.error("La contenu " + parentContent.getName() + " est verrouillé, l'import ne peut être effectué");
            getLogger().error("The content " + parentContent.getName() + " is locked, no import can be done.");
            // Lets the client tell a lock refusal apart from other problems; the missing-parent
            // case sets no such flag.
            result.put("parentLocked", true);
        }
        else
        {
            // Here the parent is either unlocked or locked by the current user, and that user's
            // lock is released before the import.
            if (parentContent.isLocked())
            {
                parentContent.unlock();
            }
            
            if (containers != null)
            {
                report.info("Import des conteneurs ...");
                
                for (Map<String, String> params : containers)
                {
                    // Each element is a parameter map that is decoded first; the decoded map is
                    // then used for the remote fetch, the local check and every message.
                    Map<String, String> decodeParams = decodeParameters(params);
                    
                    RemoteItem containerItem = _odfSyncManager.getImportManager().getRemoteContainer(decodeParams);
                    
                    if (containerItem != null)
                    {
                        // The local lookup gets both the decoded parameters and the parent; a
                        // non-null match counts as already imported and is not imported again.
                        if (_odfSyncManager.getImportManager().getLocalContainer(decodeParams, parentContent) == null)
                        {
                            try
                            {
                                Container container = _odfSyncManager.getImportManager().importContainer(containerItem, parentContent, report);
                                
                                contentsId.add(container.getId());
                                countImported++;
                            }
                            catch (Exception e)
                            {
                                // A failure is counted and reported, and the loop moves on to the
                                // next element; the exception itself is not passed to the report.
                                countFailed++;
                                
                                report.error("L'import du conteneur " + parametersToString(decodeParams) + " a échoué");
                                getLogger().error("The import of container " + parametersToString(decodeParams) + " has failed");
                            }
                        }
                        else
                        {
                            countAlreadyImported++;
                            
                            report.info("Le conteneur " + parametersToString(decodeParams) + " a déjà été importé");
                        }
                    }
                    else
                    {
                        // A container missing from the remote database is reported but not counted
                        // as failed, so the three counters need not add up to the number of
                        // elements.
                        report.error("Le conteneur " + parametersToString(decodeParams) + " n'a pas été trouvé dans la base Apogee");
                    }
                }
                
                report.info("Import terminé");
            }
            else
            {
                report.error("La liste des conteneurs à importer est vide");
            }
        }
        
        result.put("parentId", parentID);
        result.put("contentIds", contentsId);
        // Counts are sent as strings.
        result.put("countImported", String.valueOf(countImported));
        result.put("countFailed", String.valueOf(countFailed));
        result.put("countAlreadyImported", Integer.toString(countAlreadyImported));
        result.put("report", report.report2Html());
        
        Request request = ObjectModelHelper.getRequest(objectModel);
        request.setAttribute(JSonReader.MAP_TO_READ, result);
        
        return EMPTY_MAP;
    }
    
    /**
     * Returns null for an empty id or for an id the resolver does not know, and act treats both as
     * a missing parent.
     */
    private SynchronizableContent _getParent(String parentID)
    {
        if (StringUtils.isEmpty(parentID))
        {
            return null;
        }
        
        try
        {
            return (SynchronizableContent) _resolver.resolveById(parentID);
        }
        catch (UnknownDaltaliaObjectException e)
        {
            return null;
        }
    }
}
