/*
 * Stand-in of the Daltalia platform: the users of the data sources: every loaded component that is a DataSourceConsumer.
 */
package org.daltalia.core.datasource;

import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;
import org.daltalia.runtime.plugin.PluginsLoader;

/**
 * Tells whether a data source is used.
 */
public class DataSourceConsumerExtensionPoint implements Serviceable
{
    /** Avalon role */
    public static final String ROLE = DataSourceConsumerExtensionPoint.class.getName();

    private PluginsLoader _loader;

    public void service(ServiceManager manager) throws ServiceException
    {
        _loader = (PluginsLoader) manager;
    }

    /**
     * @param dataSourceId a data source id
     * @return the strongest use that a consumer makes of it
     */
    public DataSourceConsumer.TypeOfUse isInUse(String dataSourceId)
    {
        return _loader.getComponents(DataSourceConsumer.class).stream().map(consumer -> consumer.isInUse(dataSourceId))
                      .reduce(DataSourceConsumer.TypeOfUse.NOT_USED, DataSourceConsumer.TypeOfUse::merge);
    }
}
