/*
 * Stand-in of the Daltalia platform: a text to translate, by catalogue and key.
 */
package org.daltalia.runtime.i18n;

/**
 * A translatable text.
 * @param catalogue the catalogue
 * @param key the key
 */
public record I18nizableText(String catalogue, String key)
{
    @Override
    public String toString()
    {
        return catalogue + ":" + key;
    }
}
