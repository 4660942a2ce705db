/*
 * Stand-in of the Daltalia platform: a component that uses data sources.
 */
package org.daltalia.core.datasource;

/**
 * A user of data sources.
 */
public interface DataSourceConsumer
{
    /** How a data source is used, from the least to the most */
    enum TypeOfUse
    {
        /** not used */
        NOT_USED,
        /** used, and may be removed */
        NON_BLOCKING,
        /** used, and may not be removed */
        BLOCKING;

        /**
         * @param first a use
         * @param second another use
         * @return the stronger of both
         */
        public static TypeOfUse merge(TypeOfUse first, TypeOfUse second)
        {
            return first.compareTo(second) >= 0 ? first : second;
        }
    }

    /**
     * @param dataSourceId a data source id
     * @return how this consumer uses it
     */
    TypeOfUse isInUse(String dataSourceId);
}
