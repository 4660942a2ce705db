package org.daltalia.plugins.userdirectory.expression;

import org.daltalia.plugins.repository.DaltaliaRepositoryException;
import org.daltalia.plugins.repository.query.expression.Expression;

/**
 * An expression on user population @daltalia-internal:userPopulation
 */
public class UserPopulationExpression implements Expression
{
    private Operator _operator;
    private String[] _values;
    
    /**
     * Constructs an expression on the user population
     * @param operator operator including EQ/NE
     * @param value value of the population
     */
    public UserPopulationExpression(Operator operator, String value)
    {
        // Only EQ and NE are accepted; any other operator is rejected here, so build never sees
        // it.
        if (Operator.EQ != operator && Operator.NE != operator)
        {
            throw new DaltaliaRepositoryException("Test operator '" + operator + "' is unknown for test's expression.");
        }
        
        this._operator = operator;
        this._values = new String[] {value};
    }
    
    /**
     * Constructs an expression on the user population
     * @param operator operator including EQ/NE
     * @param values all values of the population
     */
    public UserPopulationExpression(Operator operator, String[] values)
    {
        if (Operator.EQ != operator && Operator.NE != operator)
        {
            throw new DaltaliaRepositoryException("Test operator '" + operator + "' is unknown for test's expression.");
        }
        
        this._operator = operator;
        // The array is kept as given, not copied; later changes to it alter the built query.
        this._values = values;
    }
    
    public String build()
    {
        StringBuilder sb = new StringBuilder();
        if (_values.length == 1)
        {
            // Single quotes are doubled so the value stays inside the quoted literal, e.g. O'Neil
            // becomes 'O''Neil'.
            sb.append("@daltalia-internal:userPopulation " + _operator + "'" + _values[0].replaceAll("\'", "''") + "'");
        }
        else
        {
            // Several values are joined with "or" inside parentheses, so the group acts as one
            // term. An empty array produces "()".
            sb.append('(');
            for (int i = 0; i< _values.length; i++)
            {
                if (i != 0)
                {
                    sb.append(" or ");
                }
                sb.append("@daltalia-internal:userPopulation " + _operator + "'" + _values[i].replaceAll("\'", "''") + "'");
            }
            sb.append(')');
        }
        return sb.toString();
    }
}
