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
    /**
     * A text that is not translated.
     * @param label the text
     */
    public I18nizableText(String label)
    {
        this(null, label);
    }

    /**
     * @return the text of a text that is not translated, else the key
     */
    public String getLabel()
    {
        return key;
    }

    @Override
    public String toString()
    {
        return catalogue == null ? key : catalogue + ":" + key;
    }
}
