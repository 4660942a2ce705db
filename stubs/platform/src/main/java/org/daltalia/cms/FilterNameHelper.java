/*
 * Stand-in of the Daltalia platform: turns a title into a valid node name.
 */
package org.daltalia.cms;

import java.text.Normalizer;

/**
 * Node names from titles.
 */
public final class FilterNameHelper
{
    private FilterNameHelper()
    {
        // static
    }

    /**
     * @param name a title
     * @return a node name: lower case ASCII letters, digits and dashes, the same for the same title
     */
    public static String filterName(String name)
    {
        String ascii = Normalizer.normalize(name, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase();
        String filtered = ascii.replaceAll("[^a-z0-9]+", "-").replaceAll("^-+|-+$", "");
        return filtered.isEmpty() ? "untitled" : filtered;
    }
}
