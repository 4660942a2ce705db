/*
 * Stand-in of the Daltalia platform: a comparison of a string metadata (daltalia:NAME).
 */
package org.daltalia.plugins.repository.query.expression;

/**
 * A string metadata compared to a value.
 */
public class StringExpression implements Expression
{
    private final String _metadata;
    private final Operator _operator;
    private final String _value;
    private final boolean _internal;
    private final boolean _caseInsensitive;

    /**
     * @param metadata the metadata name
     * @param operator the operator; WD matches the values that contain the value
     * @param value the value
     * @param internal true for an internal property (daltalia-internal:NAME)
     * @param caseInsensitive true to compare in lower case
     */
    public StringExpression(String metadata, Operator operator, String value, boolean internal, boolean caseInsensitive)
    {
        _metadata = metadata;
        _operator = operator;
        _value = value;
        _internal = internal;
        _caseInsensitive = caseInsensitive;
    }

    public String build()
    {
        String property = "@" + (_internal ? "daltalia-internal:" : "daltalia:") + _metadata;
        String value = _caseInsensitive ? _value.toLowerCase() : _value;
        if (_caseInsensitive)
        {
            property = "fn:lower-case(" + property + ")";
        }
        if (_operator == Operator.WD)
        {
            String escaped = value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
            return "jcr:like(" + property + ", '%" + escaped.replace("'", "''") + "%')";
        }
        return property + " " + _operator.toXPath() + " '" + value.replace("'", "''") + "'";
    }
}
