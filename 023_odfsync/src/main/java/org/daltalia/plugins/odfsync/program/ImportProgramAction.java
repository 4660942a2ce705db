/*
 * Imports programs from the remote program database for a chosen language and reports the outcome
 * as JSON. act resolves the language and snapshots the root org unit's sub-units. It then imports
 * each remote program that has no local match in that language. Afterwards it applies root org
 * unit changes when the snapshot differs and validates each imported program. Counters, content
 * ids and an HTML report go into a map that the JSON reader picks up from a request attribute.
 */
package org.daltalia.plugins.odfsync.program;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.daltalia.odf.orgunit.OrgUnit;
import org.daltalia.odf.program.Program;
import org.daltalia.plugins.odfsync.RemoteItem;
import org.daltalia.plugins.odfsync.SynchronizationReport;
import org.daltalia.runtime.cocoon.JSonReader;
import org.daltalia.runtime.config.Config;
import org.apache.avalon.framework.parameters.Parameters;
import org.apache.cocoon.environment.ObjectModelHelper;
import org.apache.cocoon.environment.Redirector;
import org.apache.cocoon.environment.Request;
import org.apache.cocoon.environment.SourceResolver;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Action used to import program contents from the remote programs database
 */
public class ImportProgramAction extends AbstractImportAction
{
    
    @Override
    public Map act(Redirector redirector, SourceResolver resolver, Map objectModel, String source, Parameters parameters) throws Exception
    {
        Map<String, Object> result = new HashMap<>();
        
        int countProgramsImported = 0;
        int countProgramsFailed = 0;
        int countAlreadyImported = 0;

        SynchronizationReport report = new SynchronizationReport();

        Set<String> contentsId = new HashSet<>();
        
        Map<String, Object> jsParameters = (Map<String, Object>) objectModel.get("parent-context");

        List<Map<String, String>> programs = (List<Map<String, String>>) jsParameters.get("elements");

        String lang = (String) jsParameters.get("lang");
        // A missing or empty lang falls back to the odf.programs.lang configuration value.
        if (StringUtils.isEmpty(lang))
        {
            lang = Config.getInstance().getValueAsString("odf.programs.lang");
        }

        List<Program> importedPrograms = new ArrayList<>();
        
        if (programs != null)
        {
            report.info("Import des formations ...");
            
            OrgUnit rootOU = _rootOUProvider.getRoot();
            // Taken before the loop so that org units created by the imports can be detected
            // afterwards.
            List<String> orgUnitsBeforeImport = rootOU.getSubOrgUnits();
            
            for (Map<String, String> params : programs)
            {
                Map<String, String> decodeParams = decodeParameters(params);
                
                RemoteItem remoteProgram = _odfSyncManager.getImportManager().getRemoteProgram(decodeParams);
                
                if (remoteProgram != null)
                {
                    // The local lookup is keyed on the decoded parameters together with the
                    // language.
                    if (_odfSyncManager.getImportManager().getLocalProgram(decodeParams, lang) == null)
                    {
                        try
                        {
                            List<Program> remotePrograms = _odfSyncManager.getImportManager().importPrograms(remoteProgram, lang, report, getLogger());

                            importedPrograms.addAll(remotePrograms);
                            // One remote item may yield several programs: if importPrograms
                            // returns three, the counter grows by three, whereas a failure adds
                            // only one to countProgramsFailed.
                            countProgramsImported += remotePrograms.size();
                        }
                        catch (Exception e)
                        {
                            countProgramsFailed++;

                            // The exception goes to both the report and the log, and the loop then
                            // continues with the next element.
                            report.error("L'import avec de la formation " + parametersToString(decodeParams) + " a échoué", e);
                            getLogger().error("The import of program " + parametersToString(decodeParams) + " has failed", e);
                        }
                    }
                    else
                    {
                        countAlreadyImported++;

                        report.info("La formation " + parametersToString(decodeParams) + " a déjà été importée");
                    }
                }
                else
                {
                    // A remote miss is reported but counted nowhere.
                    report.error("La formation " + parametersToString(decodeParams) + " n'a pas été trouvée dans la base des formations");
                }
            }
        
            List<String> orgUnitsAfterImport = rootOU.getSubOrgUnits();
            // The lists are compared with equals, so any change in the content or order of the
            // sub-unit list triggers the root update.
            if (!ArrayUtils.isEquals(orgUnitsBeforeImport, orgUnitsAfterImport))
            {
                applyChangesToRootOrgUnit(rootOU, report);
                
                // The root org unit is validated only when direct validation is on, while the
                // imported programs below are validated regardless.
                if (_isDirectValidation)
                {
                    validateContent(rootOU, report);
                }
            }
            
            for (Program program : importedPrograms)
            {
                validateContent(program, report);
            }
        }
        else
        {
            report.error("La liste des formations à importer est vide");
        }
        
        // Logged even when the element list was missing.
        report.info("Import terminé");

        // Ids are gathered after validation, from every program that was imported.
        for (Program program : importedPrograms)
        {
            contentsId.add(program.getId());
        }
        
        result.put("contentIds", contentsId);
        // Counts are put as integers here.
        result.put("countProgramsImported", countProgramsImported);
        result.put("countProgramsFailed", countProgramsFailed);
        result.put("countAlreadyImported", countAlreadyImported);
        result.put("report", report.report2Html());
        
        Request request = ObjectModelHelper.getRequest(objectModel);
        request.setAttribute(JSonReader.MAP_TO_READ, result);
        
        return EMPTY_MAP;
    }

}
