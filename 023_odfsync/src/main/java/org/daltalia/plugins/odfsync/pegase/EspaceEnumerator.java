package org.daltalia.plugins.odfsync.pegase;

import fr.pcscol.pegase.odf.externe.model.Espace;

import java.util.HashMap;
import java.util.Map;

import org.daltalia.runtime.i18n.I18nizableText;
import org.daltalia.runtime.model.Enumerator;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;

/**
 * {@link Enumerator} providing the list of the valid {@link Espace} that can be retrieved from the Pegase API:
 * <ul>
 * <li>Key: Format is "{@code espaceId}", where {@code espaceId} is the id of the Espace</li>
 * <li>Value: Format is "{@code espaceLibelle}", where {@code espaceLibelle} is the label of the Espace.</li>
 * </ul>
 */
public class EspaceEnumerator implements Enumerator<String>, Serviceable
{

    /** The component role. */
    public static final String ROLE = EspaceEnumerator.class.getName();

    private PegaseHelper _pegaseHelper;
    
    @Override
    public void service(ServiceManager manager) throws ServiceException
    {
        _pegaseHelper = (PegaseHelper) manager.lookup(PegaseHelper.ROLE);
    }

    /**
     * Entries are keyed by the espace UUID as text, while the helper's map is keyed by espace
     * code. The label is the libelle wrapped as plain, non-translated text.
     */
    @Override
    public Map<String, I18nizableText> getEntries() throws Exception
    {
        Map<String, I18nizableText> result = new HashMap<>();
        Map<String, Espace> espaceIdsByCodes = _pegaseHelper.getEspacesByCodes();
        // Guards against a null map so that the result is an empty map rather than an exception.
        if (espaceIdsByCodes != null)
        {
            for (Espace espaces : espaceIdsByCodes.values())
            {
                result.put(espaces.getId().toString(), new I18nizableText(espaces.getLibelle()));
            }
        }
        return result;
    }

    @Override
    public Map<String, I18nizableText> getEntries(Map<String, Object> contextualParameters) throws Exception
    {
        // Contextual parameters are ignored, so every caller gets the same list of espaces.
        return getEntries();
    }

    @Override
    public I18nizableText getEntry(String value) throws Exception
    {
        if (value != null)
        {
            // The label is the value itself and no API lookup is made, so an id unknown to Pegase
            // still yields an entry. Null gives null.
            return new I18nizableText(value);
        }
        return null;
    }

}
