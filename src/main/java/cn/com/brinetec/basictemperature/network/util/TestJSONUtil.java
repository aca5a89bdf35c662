/*
 * Converts between string-keyed maps and JSON object text with org.json.
 */
package cn.com.brinetec.basictemperature.network.util;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class TestJSONUtil {

    public static String mapToString(Map<String, ?> map) {
        return new JSONObject(map).toString();
    }

    /**
     * The top-level values of a JSON object; null when the text is not one.
     */
    public static Map<String, Object> stringToMap(String json) {
        try {
            JSONObject object = new JSONObject(json);
            Map<String, Object> map = new HashMap<>();
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Only the top level is copied: nested objects and arrays stay org.json values,
                // and a JSON null stays JSONObject.NULL.
                map.put(key, object.get(key));
            }
            return map;
        } catch (JSONException e) {
            // TestHttpUtil turns this null into an IOException.
            return null;
        }
    }
}
