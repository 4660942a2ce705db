/*
 * Stand-in of the Daltalia platform: JSON conversions.
 */
package org.daltalia.core.util;

import java.util.Map;

import org.json.JSONObject;

/**
 * Converts between JSON texts and Java objects.
 */
public class JSONUtils
{
    /** Avalon role */
    public static final String ROLE = JSONUtils.class.getName();

    /**
     * @param json a JSON object text
     * @return its map, empty for a blank text
     */
    public Map<String, Object> convertJsonToMap(String json)
    {
        return json == null || json.isBlank() ? new java.util.HashMap<>() : new JSONObject(json).toMap();
    }

    /**
     * @param json a JSON array text
     * @return its list, empty for a blank text
     */
    public java.util.List<Object> convertJsonToList(String json)
    {
        return json == null || json.isBlank() ? new java.util.ArrayList<>() : new org.json.JSONArray(json).toList();
    }

    /**
     * @param object maps, collections, arrays, strings, numbers, booleans
     * @return its JSON text
     */
    public String convertObjectToJson(Object object)
    {
        return String.valueOf(JSONObject.wrap(toJsonValue(object)));
    }

    /**
     * @param object an object
     * @return the object with its maps, collections and arrays copied, and every other value that JSON
     *         has no form for turned into its id (repository objects) or its text
     */
    public static Object toJsonValue(Object object)
    {
        if (object instanceof Map<?, ?> map)
        {
            Map<String, Object> copy = new java.util.LinkedHashMap<>();
            map.forEach((key, value) -> copy.put(String.valueOf(key), toJsonValue(value)));
            return copy;
        }
        if (object instanceof Iterable<?> iterable)
        {
            java.util.List<Object> copy = new java.util.ArrayList<>();
            iterable.forEach(value -> copy.add(toJsonValue(value)));
            return copy;
        }
        if (object != null && object.getClass().isArray())
        {
            java.util.List<Object> copy = new java.util.ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(object); i++)
            {
                copy.add(toJsonValue(java.lang.reflect.Array.get(object, i)));
            }
            return copy;
        }
        if (object == null || object instanceof String || object instanceof Number || object instanceof Boolean)
        {
            return object;
        }
        return object instanceof org.daltalia.plugins.repository.DaltaliaObject daltaliaObject ? daltaliaObject.getId() : object.toString();
    }
}
