/*
 * Stand-in of the Daltalia platform: the negation of a predicate.
 */
package org.daltalia.plugins.repository.query.expression;

/**
 * A predicate that must not hold.
 */
public class NotExpression implements Expression
{
    private final Expression _expression;

    /**
     * @param expression the predicate
     */
    public NotExpression(Expression expression)
    {
        _expression = expression;
    }

    public String build()
    {
        return "not(" + _expression.build() + ")";
    }
}
