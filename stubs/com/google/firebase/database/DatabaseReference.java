// Stand-in for the Firebase Realtime Database client's DatabaseReference (see FirebaseDatabase.java):
// a path; a single-value read is an HTTP GET of <databaseUrl>/<path>.json on a background thread,
// answered on the main thread.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class DatabaseReference {
    private final String path; // "" for the root, else "a/b/c"

    DatabaseReference(String path) {
        this.path = path;
    }

    public DatabaseReference child(String child) {
        // The Firebase client throws a DatabaseException on '.', '#', '$', '[' or ']' in a path;
        // this stub accepts any text, only trimming outer slashes.
        String c = child.replaceAll("^/+|/+$", "");
        return new DatabaseReference(path.isEmpty() ? c : path + "/" + c);
    }

    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        Thread t = new Thread(() -> {
            Object value;
            try {
                value = fetch();
            } catch (Exception e) {
                // A failed request gives onCancelled here; the Firebase client instead waits for a
                // connection.
                final DatabaseError err = new DatabaseError(String.valueOf(e.getMessage()));
                main.post(() -> listener.onCancelled(err));
                return;
            }
            final DataSnapshot snap = new DataSnapshot(value);
            main.post(() -> listener.onDataChange(snap));
        }, "firebase-standin");
        t.setDaemon(true);
        t.start();
    }

    private Object fetch() throws Exception {
        StringBuilder p = new StringBuilder();
        for (String seg : path.split("/")) {
            if (seg.isEmpty()) continue;
            p.append('/').append(URLEncoder.encode(seg, "UTF-8").replace("+", "%20"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(FirebaseDatabase.baseUrl() + (p.length() == 0 ? "/" : p) + ".json").openConnection();
        c.setConnectTimeout(10000);
        c.setReadTimeout(15000);
        try {
            int code = c.getResponseCode();
            if (code < 200 || code > 299) throw new java.io.IOException("HTTP " + code);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            }
            String body = out.toString(StandardCharsets.UTF_8.name()).trim();
            return body.isEmpty() ? null : new JSONTokener(body).nextValue();
        } finally {
            c.disconnect();
        }
    }
}
