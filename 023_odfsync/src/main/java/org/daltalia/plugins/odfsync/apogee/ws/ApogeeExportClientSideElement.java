/*
 * Gives the generic export UI element its Apogee settings: the activation parameter name and the
 * structure component role. It also exposes the report and export calls under the Apogee program
 * export right.
 */
package org.daltalia.plugins.odfsync.apogee.ws;

import java.util.Map;

import org.daltalia.core.ui.Callable;
import org.daltalia.plugins.odfsync.export.AbstractExportClientSideElement;

/**
 * Client side element to manage apogee export UI.
 */
public class ApogeeExportClientSideElement extends AbstractExportClientSideElement
{
    @Override
    protected String getActivateParam()
    {
        return "apogee.ws.activate";
    }

    @Override
    protected String getStructureComponentRole()
    {
        return ApogeeStructureComponent.ROLE;
    }

    @Callable(rights = "ODF_Rights_Apogee_Program_Export")
    @Override
    public Map<String, Object> getExportReportInfo(String programId)
    {
        return super.getExportReportInfo(programId);
    }

    @Callable(rights = "ODF_Rights_Apogee_Program_Export")
    @Override
    public Map<String, Object> exportProgram(String programId)
    {
        return super.exportProgram(programId);
    }

}
