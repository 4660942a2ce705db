/*
 * Stand-in of the Daltalia platform: translations. No catalogue is loaded: a translated text is its catalogue
 * and key, a text that is not translated is itself.
 */
package org.daltalia.core.util;

import org.daltalia.runtime.i18n.I18nizableText;

/**
 * Translates texts.
 */
public class I18nUtils
{
    /** Avalon role */
    public static final String ROLE = I18nUtils.class.getName();

    /**
     * @param text a text
     * @return its translation
     */
    public String translate(I18nizableText text)
    {
        return text.toString();
    }
}
