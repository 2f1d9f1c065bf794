/*
 * Serialises any value by letting org.json wrap it, then picks the text form from the wrapped
 * type.
 */
package com.milalor.mobile.sdk;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;

/** Turns reports (maps, lists, arrays, values) into JSON text. */
public final class JsonEncoder {

    public final String mapToJson(Map<?, ?> map) {
        return toJson(map);
    }

    public final String toJson(Object value) {
        Object wrapped = JSONObject.wrap(value);
        // A value that wrap cannot convert and a null both give the JSON literal null instead of
        // failing.
        if (wrapped == null || wrapped == JSONObject.NULL) return "null";
        if (wrapped instanceof String) return JSONObject.quote((String) wrapped);
        if (wrapped instanceof JSONObject || wrapped instanceof JSONArray) return wrapped.toString();
        return String.valueOf(wrapped);
    }
}
