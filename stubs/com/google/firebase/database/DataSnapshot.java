// Stand-in for the Firebase Realtime Database client's DataSnapshot (see FirebaseDatabase.java):
// wraps a value parsed with org.json (JSONObject, JSONArray, String, Number, Boolean or null).
package com.google.firebase.database;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataSnapshot {
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value == JSONObject.NULL ? null : value;
    }

    public String getKey() { return key; }

    public boolean exists() { return value != null; }

    public DataSnapshot child(String path) {
        Object v = value;
        String last = key;
        for (String seg : path.split("/")) {
            if (seg.isEmpty()) continue;
            last = seg;
            if (v instanceof JSONObject) v = ((JSONObject) v).opt(seg);
            else if (v instanceof JSONArray && seg.matches("\\d+")) v = ((JSONArray) v).opt(Integer.parseInt(seg));
            else v = null;
        }
        return new DataSnapshot(last, v);
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> type) {
        Object v = value;
        if (v == null) return null;
        if (type == String.class && !(v instanceof JSONObject || v instanceof JSONArray)) return (T) v.toString();
        if (type == Boolean.class) {
            if (v instanceof Boolean) return (T) v;
            if (v instanceof String) return (T) Boolean.valueOf((String) v);
        }
        if (Number.class.isAssignableFrom(type)) {
            Number n = v instanceof Number ? (Number) v : v instanceof String ? Double.valueOf((String) v) : null;
            if (n != null) {
                if (type == Integer.class) return (T) Integer.valueOf(n.intValue());
                if (type == Long.class) return (T) Long.valueOf(n.longValue());
                if (type == Double.class) return (T) Double.valueOf(n.doubleValue());
                if (type == Float.class) return (T) Float.valueOf(n.floatValue());
            }
        }
        if (type.isInstance(v)) return (T) v;
        throw new RuntimeException("Failed to convert value of type " + v.getClass().getName() + " to " + type.getName());
    }
}
