/*
 * Stand-in of the Daltalia platform: the order of the results of an XPath query.
 */
package org.daltalia.plugins.repository.query;

import java.util.ArrayList;
import java.util.List;

/**
 * An order by clause.
 */
public class SortCriteria
{
    private final List<String> _criteria = new ArrayList<>();

    /**
     * @param metadata a metadata name (daltalia:NAME)
     * @param ascending true for the ascending order
     * @param normalize true to sort regardless of case
     */
    public void addCriterion(String metadata, boolean ascending, boolean normalize)
    {
        String property = "@daltalia:" + metadata;
        _criteria.add((normalize ? "fn:lower-case(" + property + ")" : property) + (ascending ? " ascending" : " descending"));
    }

    /**
     * @return the clause, empty without a criterion
     */
    public String build()
    {
        return _criteria.isEmpty() ? "" : "order by " + String.join(", ", _criteria);
    }
}
