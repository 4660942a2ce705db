/*
 * Client side element whose one script is marked disabled when the Graphviz dot executable,
 * located through PlantUML's GraphvizUtils, does not pass ExeState.checkFile.
 */
package org.daltalia.plugins.contenttypeseditor;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.sourceforge.plantuml.dot.ExeState;
import net.sourceforge.plantuml.dot.GraphvizUtils;

import org.daltalia.core.ui.StaticClientSideElement;

/**
 * Client side element that is disabled when the Graphviz dot executable is not available.
 */
public class PlantUMLClientSideElement extends StaticClientSideElement
{
    
    @Override
    public List<Script> getScripts(boolean ignoreRights, Map<String, Object> contextParameters)
    {
        List<Script> scripts = super.getScripts(ignoreRights, contextParameters);
        
        // Only a single-script configuration is checked; any other count is returned unchanged.
        if (scripts.size() == 1)
        {
            File dotExe = GraphvizUtils.getDotExe();
            ExeState exeState = ExeState.checkFile(dotExe);
            
            if (exeState != ExeState.OK) 
            {
                // The script is copied before the "disabled" parameter is added, and the copy
                // alone is returned.
                Script script = new Script(scripts.get(0));
                script.getParameters().put("disabled", "true");
                return Collections.singletonList(script);
            }
        }
        
        return scripts;
    }

}
