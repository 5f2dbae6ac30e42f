package com.calnenex.osdk.api.response;

import com.calnenex.net.TaskContext;

import org.json.JSONObject;

/**
 * Reads a field of a JSON reply; an object or array field comes back as its JSON text.
 */
public final class ResponseParser implements TaskContext {
    @Override
    public String request(String key, String text) throws Exception {
        Object value = new JSONObject(text).opt(key);
        return value == null || value == JSONObject.NULL ? null : value.toString();
    }
}
