// Stand-in for the Firebase Realtime Database client (com.google.firebase:firebase-database).
// It reads the database through the Realtime Database REST form (GET <url>/<path>.json); the
// URL is the System property "tvsic.firebase.url" (default: the loopback stand-in backend).
package com.google.firebase.database;

public class FirebaseDatabase {
    public static final String URL_PROPERTY = "tvsic.firebase.url";
    public static final String DEFAULT_URL = "http://127.0.0.1:18093";
    private static FirebaseDatabase instance;

    private FirebaseDatabase() {}

    /**
     * Needs no initialized FirebaseApp, unlike Firebase, which throws without one.
     */
    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) instance = new FirebaseDatabase();
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference("");
    }

    /** The database URL without a trailing '/', read on every request so it can be changed. */
    static String baseUrl() {
        String url = System.getProperty(URL_PROPERTY, DEFAULT_URL);
        while (url.endsWith("/")) url = url.substring(0, url.length() - 1);
        return url;
    }
}
