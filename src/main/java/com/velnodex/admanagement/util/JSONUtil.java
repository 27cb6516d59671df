package com.velnodex.admanagement.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers for JSON analytic data.
 */
public final class JSONUtil
{
    private JSONUtil()
    {
    }

    /** @return true if the HTTP content type denotes a JSON body. */
    public static boolean isJSON(final String contentType)
    {
        return contentType != null && contentType.toLowerCase(Locale.ROOT).contains("application/json");
    }

    public static boolean isEmpty(final JSONArray array)
    {
        return array == null || array.length() == 0;
    }

    /** @return the strings of the array, an empty list if the array is null. */
    public static List<String> toListOfString(final JSONArray array)
    {
        final List<String> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++)
        {
            final String value = array.optString(i, null);
            if (value != null)
            {
                list.add(value);
            }
        }
        return list;
    }

    /** @return the objects of the array, an empty list if the array is null. */
    public static List<JSONObject> toJSONObjectList(final JSONArray array)
    {
        final List<JSONObject> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++)
        {
            final JSONObject value = array.optJSONObject(i);
            if (value != null)
            {
                list.add(value);
            }
        }
        return list;
    }

    /** @return the members of the object as strings, an empty map if the object is null. */
    public static Map<String, String> toMap(final JSONObject object)
    {
        final Map<String, String> map = new HashMap<>();
        if (object != null)
        {
            for (final Iterator<String> keys = object.keys(); keys.hasNext(); )
            {
                final String key = keys.next();
                map.put(key, object.optString(key));
            }
        }
        return map;
    }
}
