/*
 * Builds a vector similarity clause on one field from a list of floats, either as a local-params
 * string or as a nested map for JSON, with minReturn set to 0.7 unless the three-argument
 * constructor is used.
 */
package org.daltalia.plugins.ai.search;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.daltalia.cms.search.query.Query;
import org.daltalia.cms.search.query.QuerySyntaxException;

/**
 * Vector query
 *
 */
public class VectorQuery implements Query
{
    private String _fieldName;
    private double _minReturn;
    private List<Float> _vector;
    
    /**
     * Constructor
     * @param fieldName field name
     * @param vector vector
     */
    public VectorQuery(String fieldName, List<Float> vector)
    {
        this(fieldName, vector, 0.7);
    }
    
    
    /**
     * Constructor
     * @param fieldName field name
     * @param vector vector
     * @param minReturn min return
     */
    public VectorQuery(String fieldName, List<Float> vector, double minReturn)
    {
        _fieldName = fieldName;
        _vector = vector;
        _minReturn = minReturn;
    }

    @Override
    public String build() throws QuerySyntaxException
    {
        // With field chunk_embedding, the default minReturn and vector [0.1, 0.2], this yields
        // {!vectorSimilarity f=chunk_embedding minReturn=0.7 }[0.1, 0.2], the vector being written
        // by List.toString.
        return "{!vectorSimilarity f=" + _fieldName + " minReturn=" + _minReturn + " }" + _vector.toString();
    }
    
    @Override
    public Optional<Object> buildAsJson() throws QuerySyntaxException
    {
        // The vector is passed as the same bracketed string, not as a JSON array of numbers.
        return Optional.of(Map.of("vectorSimilarity", Map.of("f", _fieldName, "minReturn", _minReturn, "query", _vector.toString())));
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(_fieldName, _vector, _minReturn);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null || getClass() != obj.getClass())
        {
            return false;
        }
        VectorQuery other = (VectorQuery) obj;
        // minReturn is boxed, so Double.equals compares it bit for bit, and the vectors must hold
        // equal elements in the same order.
        return Objects.equals(_fieldName, other._fieldName) && Objects.equals(_vector, other._vector) && Objects.equals(_minReturn, other._minReturn);
    }
}
