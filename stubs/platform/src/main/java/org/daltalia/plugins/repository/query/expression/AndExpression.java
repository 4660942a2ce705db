/*
 * Stand-in of the Daltalia platform: the conjunction of predicates.
 */
package org.daltalia.plugins.repository.query.expression;

import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Predicates that must all hold; null or empty ones are left out.
 */
public class AndExpression implements Expression
{
    private final Expression[] _expressions;

    /**
     * @param expressions the predicates
     */
    public AndExpression(Expression... expressions)
    {
        _expressions = expressions;
    }

    public String build()
    {
        return Arrays.stream(_expressions).filter(Objects::nonNull).map(Expression::build).filter(e -> e != null && !e.isBlank())
                     .map(e -> "(" + e + ")").collect(Collectors.joining(" and "));
    }
}
