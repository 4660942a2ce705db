/*
 * Exposes a program's pilotage status as an indexable, single-valued string property, taken from
 * the status helper and stored as the enum constant's name. The enumerator maps four such names to
 * i18n labels, so stored values match its keys.
 */
package org.daltalia.plugins.odfpilotage.property;

import java.util.Map;

import org.daltalia.cms.model.properties.AbstractIndexableStaticProperty;
import org.daltalia.odf.program.AbstractProgram;
import org.daltalia.plugins.odfpilotage.helper.PilotageStatusHelper;
import org.daltalia.plugins.odfpilotage.helper.PilotageStatusHelper.PilotageStatus;
import org.daltalia.runtime.i18n.I18nizableText;
import org.daltalia.runtime.model.Enumerator;
import org.daltalia.runtime.model.StaticEnumerator;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;

/**
 * This property returns the pilotage status of a program.
 */
public class ProgramMCCWorkflowStatusProperty extends AbstractIndexableStaticProperty<String, String, AbstractProgram>
{
    private PilotageStatusHelper _pilotageStatusHelper;
    
    @Override
    public void service(ServiceManager smanager) throws ServiceException
    {
        super.service(smanager);
        // Looked up after super.service so the parent's own services are set first.
        _pilotageStatusHelper = (PilotageStatusHelper) smanager.lookup(PilotageStatusHelper.ROLE);
    }
    
    @Override
    public Object getValue(AbstractProgram program)
    {
        PilotageStatus pilotageStatus = _pilotageStatusHelper.getPilotageStatus(program);
        
        // Example: a program whose status is MENTION_VALIDATED is stored as the string
        // "MENTION_VALIDATED", the same key the enumerator uses.
        return pilotageStatus.name();
    }

    @Override
    public Enumerator<String> getEnumerator()
    {
        StaticEnumerator<String> enumerator = new StaticEnumerator<>();

        // Map.of rejects duplicate keys and has no defined iteration order, so the order in which
        // entries are added is unspecified.
        enumerator.addAll(Map.of(
            PilotageStatus.NONE.name(), new I18nizableText("plugin.odf-pilotage", "PLUGINS_ODF_PILOTAGE_PROGRAM_PILOTAGE_STATUS_ENUM_NONE_LABEL"),
            PilotageStatus.MENTION_VALIDATED.name(), new I18nizableText("plugin.odf-pilotage", "PLUGINS_ODF_PILOTAGE_PROGRAM_PILOTAGE_STATUS_ENUM_MENTION_LABEL"),
            PilotageStatus.ORGUNIT_VALIDATED.name(), new I18nizableText("plugin.odf-pilotage", "PLUGINS_ODF_PILOTAGE_PROGRAM_PILOTAGE_STATUS_ENUM_ORGUNIT_LABEL"),
            PilotageStatus.CFVU_VALIDATED.name(), new I18nizableText("plugin.odf-pilotage", "PLUGINS_ODF_PILOTAGE_PROGRAM_PILOTAGE_STATUS_ENUM_CFVU_LABEL")
        ));
        
        return enumerator;
    }

    @Override
    public boolean isMultiple()
    {
        // A program has a single pilotage status.
        return false;
    }
    
    @Override
    protected String getTypeId()
    {
        // Matches the String returned by getValue.
        return "string";
    }
}
