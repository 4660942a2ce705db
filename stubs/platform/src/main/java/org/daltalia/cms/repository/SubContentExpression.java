/*
 * Stand-in of the Daltalia platform: matches the contents stored inside another content (their node holds
 * daltalia-internal:subContent = true).
 */
package org.daltalia.cms.repository;

import org.daltalia.plugins.repository.query.expression.Expression;

/**
 * The sub-contents.
 */
public class SubContentExpression implements Expression
{
    public String build()
    {
        return "@daltalia-internal:subContent = 'true'";
    }
}
