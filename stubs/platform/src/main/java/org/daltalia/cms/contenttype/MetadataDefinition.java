/*
 * Stand-in of the Daltalia platform: the definition of a metadata of a content type.
 */
package org.daltalia.cms.contenttype;

import java.util.Map;

import org.daltalia.runtime.i18n.I18nizableText;

/**
 * A metadata of a content type.
 * @param name its name
 * @param type its type: string, content...
 * @param widgetParameters the parameters of its widget
 */
public record MetadataDefinition(String name, String type, Map<String, I18nizableText> widgetParameters)
{
    /**
     * @return the parameters of its widget
     */
    public Map<String, I18nizableText> getWidgetParameters()
    {
        return widgetParameters;
    }
}
