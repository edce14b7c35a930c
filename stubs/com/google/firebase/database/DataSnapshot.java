// Stand-in for the Firebase Realtime Database client's DataSnapshot (see FirebaseDatabase.java):
// wraps a value parsed with org.json (JSONObject, String, Number, Boolean or null).
package com.google.firebase.database;

import org.json.JSONObject;

public class DataSnapshot {
    private final Object value;

    DataSnapshot(Object value) {
        this.value = value == JSONObject.NULL ? null : value;
    }

    public boolean exists() { return value != null; }

    public DataSnapshot child(String key) {
        return new DataSnapshot(value instanceof JSONObject ? ((JSONObject) value).opt(key) : null);
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> type) {
        if (value == null) return null;
        // Numbers and booleans become text here; Firebase throws on them instead.
        if (type == String.class && !(value instanceof JSONObject)) return (T) value.toString();
        if (type == Integer.class && value instanceof Number) return (T) Integer.valueOf(((Number) value).intValue());
        if (type.isInstance(value)) return (T) value;
        throw new RuntimeException("Failed to convert value of type " + value.getClass().getName() + " to " + type.getName());
    }
}
