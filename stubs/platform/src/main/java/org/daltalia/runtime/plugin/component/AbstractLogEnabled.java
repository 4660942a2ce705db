/*
 * Stand-in of the Daltalia platform: base of the components that log.
 */
package org.daltalia.runtime.plugin.component;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A component with a logger.
 */
public abstract class AbstractLogEnabled
{
    private Logger _logger;

    /**
     * @return the logger of the component's class
     */
    protected Logger getLogger()
    {
        if (_logger == null)
        {
            _logger = LoggerFactory.getLogger(getClass());
        }
        return _logger;
    }
}
