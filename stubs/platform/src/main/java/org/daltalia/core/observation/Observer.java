/*
 * Stand-in of the Daltalia platform: a component that observes events; the loader hands every one to the
 * observation manager.
 */
package org.daltalia.core.observation;

import java.util.Map;

/**
 * Observes events.
 */
public interface Observer
{
    /**
     * @param event an event
     * @return true if it observes the event
     */
    boolean supports(Event event);

    /**
     * @return its rank: lower ranks observe first
     */
    int getPriority();

    /**
     * @param event the event
     * @param transientVars values that the observers of one event share
     * @throws Exception if it fails
     */
    void observe(Event event, Map<String, Object> transientVars) throws Exception;
}
