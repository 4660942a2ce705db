/*
 * Stand-in of the Daltalia platform: the settings, typed by the <config> params that the plugins declare.
 */
package org.daltalia.runtime.config;

import java.util.HashMap;
import java.util.Map;

/**
 * The platform's settings.
 */
public final class Config
{
    private static Config _instance;

    private final Map<String, Object> _values;

    Config(Map<String, Object> values)
    {
        _values = values;
    }

    /**
     * @return the settings, once the plugins are loaded
     */
    public static Config getInstance()
    {
        return _instance;
    }

    /**
     * @param id the parameter id
     * @param <T> the type declared for it
     * @return the typed value, or null when unset
     */
    @SuppressWarnings("unchecked")
    public <T> T getValue(String id)
    {
        return (T) _values.get(id);
    }

    /**
     * Builds the settings from the declared types and the raw values of the settings file.
     * @param types the declared type of each parameter id
     * @param defaults the declared default values
     * @param raw the values read from the settings file
     */
    public static void initialize(Map<String, String> types, Map<String, String> defaults, Map<String, String> raw)
    {
        Map<String, Object> values = new HashMap<>();
        for (Map.Entry<String, String> type : types.entrySet())
        {
            String value = raw.containsKey(type.getKey()) ? raw.get(type.getKey()) : defaults.get(type.getKey());
            if (value != null)
            {
                values.put(type.getKey(), convert(type.getValue(), value));
            }
        }
        _instance = new Config(values);
    }

    private static Object convert(String type, String value)
    {
        switch (type)
        {
            case "boolean":
                return Boolean.valueOf(value.trim());
            case "long":
                return value.isBlank() ? null : Long.valueOf(value.trim());
            case "double":
                return value.isBlank() ? null : Double.valueOf(value.trim());
            default:
                return value;
        }
    }
}
