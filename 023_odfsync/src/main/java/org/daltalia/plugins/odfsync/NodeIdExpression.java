package org.daltalia.plugins.odfsync;

import org.daltalia.plugins.repository.query.expression.Expression;

/**
 * An expression which targets an node by its repository uuid
 */
public class NodeIdExpression implements Expression
{
    /** The identifier of the node */
    protected String _identifier;
    
    /**
     * Construct the expression
     * @param identifier The identifier of the node
     */
    public NodeIdExpression(String identifier)
    {
        _identifier = identifier;
    }

    @Override
    public String build()
    {
        // Builds a query predicate such as @jcr:uuid = 'abc'; the identifier is inserted verbatim
        // between single quotes.
        return "@jcr:uuid = '" + _identifier + "'";
    }

}
