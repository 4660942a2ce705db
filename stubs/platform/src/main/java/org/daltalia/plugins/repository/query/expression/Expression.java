/*
 * Stand-in of the Daltalia platform: a predicate of an XPath query.
 */
package org.daltalia.plugins.repository.query.expression;

/**
 * A predicate of a query.
 */
public interface Expression
{
    /** Comparison operators */
    enum Operator
    {
        /** equals */
        EQ("="),
        /** differs */
        NE("!="),
        /** lower than */
        LT("<"),
        /** lower or equal */
        LE("<="),
        /** greater than */
        GT(">"),
        /** greater or equal */
        GE(">="),
        /** contains, as a wildcard match */
        WD("like");

        private final String _xpath;

        Operator(String xpath)
        {
            _xpath = xpath;
        }

        /**
         * @return its XPath form
         */
        public String toXPath()
        {
            return _xpath;
        }
    }

    /**
     * @return the XPath predicate
     */
    String build();
}
