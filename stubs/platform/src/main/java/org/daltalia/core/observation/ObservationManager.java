/*
 * Stand-in of the Daltalia platform: sends each event to the observers that support it, by priority.
 */
package org.daltalia.core.observation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The observation manager.
 */
public class ObservationManager
{
    /** Avalon role */
    public static final String ROLE = ObservationManager.class.getName();

    private static final Logger LOGGER = LoggerFactory.getLogger(ObservationManager.class);

    private final List<Observer> _observers = new ArrayList<>();

    /**
     * @param observer an observer
     */
    public void registerObserver(Observer observer)
    {
        _observers.add(observer);
    }

    /**
     * Sends an event; an observer's failure is logged and the others go on.
     * @param event the event
     * @return the observers that observed it
     */
    public List<Observer> notify(Event event)
    {
        Map<String, Object> transientVars = new HashMap<>();
        List<Observer> observed = new ArrayList<>();
        for (Observer observer : _observers.stream().filter(o -> o.supports(event)).sorted(Comparator.comparingInt(Observer::getPriority)).toList())
        {
            try
            {
                observer.observe(event, transientVars);
                observed.add(observer);
            }
            catch (Exception e)
            {
                LOGGER.error("The observer " + observer.getClass().getName() + " failed on " + event.getId(), e);
            }
        }
        return observed;
    }
}
