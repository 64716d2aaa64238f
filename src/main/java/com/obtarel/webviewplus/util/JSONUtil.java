package com.obtarel.webviewplus.util;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtil {

    public static JSONObject parseFrom(String json) throws JSONException {
        return new JSONObject(json);
    }

    /**
     * "" when the key is missing or its value is a JSON null.
     */
    public static String getString(JSONObject json, String key) {
        return getString(json, key, "");
    }

    public static String getString(JSONObject json, String key, String defaultValue) {
        return json.isNull(key) ? defaultValue : json.optString(key, defaultValue);
    }

    public static JSONObject getJSON(JSONObject json, String key) {
        return json.optJSONObject(key);
    }

    /**
     * True for a boolean true or the text "true"; false when the key is missing.
     */
    public static boolean isTrue(JSONObject json, String key) {
        return json.optBoolean(key, false);
    }

    public static String toString(Map<String, String> map) {
        return new JSONObject(map).toString();
    }
}
