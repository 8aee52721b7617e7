/*
 * Turns a flat JSON object into a map of its keys to string values, one entry per member.
 */
package com.talbenix.sdk.internal.util;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class JsonParser {

    /**
     * The object's members as placement id to Audience Network placement id.
     */
    public static Map<String, String> parse(JSONObject json) throws JSONException {
        Map<String, String> result = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // A JSON null becomes a Java null in the map, not the text getString would give; keys
            // come from the object itself, so none is missing.
            result.put(key, json.isNull(key) ? null : json.getString(key));
        }
        return result;
    }
}
