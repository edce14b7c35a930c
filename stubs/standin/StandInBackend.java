// Stand-in for the real servers TVsic talks to, which can't be had here: the Firebase remote
// configuration (REST form), the Xtream-style IPTV API with its live streams, and the channel
// server used by MuroCanales. One loopback HTTP server; all answers are computed from data/*.json.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public final class StandInBackend {
    public static final int PORT = 18093;
    public static final String BASE = "http://127.0.0.1:18093/";

    // Overrides live in System properties so every class loader (Robolectric sandbox) sees them.
    private static final String SET = "standin.set.";
    private static HttpServer server;

    private StandInBackend() {}

    public static synchronized void start() {
        if (server != null) return;
        System.setProperty("java.awt.headless", "true");
        HttpServer s;
        try {
            s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        } catch (BindException e) {
            return; // another instance already serves this port
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        ExecutorService pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "standin-http");
            t.setDaemon(true);
            return t;
        });
        s.createContext("/", StandInBackend::handle);
        s.setExecutor(pool);
        s.start();
        server = s;
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("StandInBackend serving " + BASE);
        if (server != null) Thread.currentThread().join();
    }

    /** Test hook. Keys: any config field (activo, version, xtreamip, ...), "node" ("missing"), "cuenta". */
    public static void set(String key, String value) { System.setProperty(SET + key, value); }

    public static void reset() {
        for (String k : System.getProperties().stringPropertyNames()) if (k.startsWith(SET)) System.clearProperty(k);
    }

    private static String get(String key, String def) { return System.getProperty(SET + key, def); }

    // ---------------------------------------------------------------- data

    private static String text(String name) throws IOException {
        try (InputStream in = StandInBackend.class.getResourceAsStream("data/" + name)) {
            if (in == null) throw new IOException("missing data/" + name);
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("{base}", BASE);
        }
    }

    private static JSONObject config() throws Exception {
        JSONObject c = new JSONObject(text("config.json"));
        for (String p : System.getProperties().stringPropertyNames()) {
            if (!p.startsWith(SET)) continue;
            String k = p.substring(SET.length()), v = System.getProperty(p);
            if (k.equals("node") || k.equals("cuenta")) continue;
            if (c.opt(k) instanceof Number) c.put(k, v.contains(".") ? (Object) Double.valueOf(v) : (Object) Long.valueOf(v));
            else c.put(k, v);
        }
        return c;
    }

    private static JSONObject channels() throws Exception { return new JSONObject(text("channels.json")); }

    private static JSONObject channel(String id) throws Exception {
        JSONArray a = channels().getJSONArray("channels");
        for (int i = 0; i < a.length(); i++)
            if (String.valueOf(a.getJSONObject(i).getInt("num")).equals(id)) return a.getJSONObject(i);
        return null;
    }

    private static String categoryName(String id) throws Exception {
        JSONArray a = channels().getJSONArray("categories");
        for (int i = 0; i < a.length(); i++)
            if (a.getJSONObject(i).getString("id").equals(id)) return a.getJSONObject(i).getString("name");
        return "";
    }

    private static String logo(JSONObject ch) throws Exception {
        return ch.optBoolean("logo") ? BASE + "logos/" + ch.getInt("num") + ".png" : "";
    }

    private static boolean validUser(String u, String p) throws Exception {
        JSONArray a = new JSONArray(text("users.json"));
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            if (o.getString("username").equals(u) && o.getString("password").equals(p)) return true;
        }
        return false;
    }

    // ---------------------------------------------------------------- routing

    private static void handle(HttpExchange ex) throws IOException {
        try {
            route(ex, ex.getRequestURI().getPath(), query(ex.getRequestURI().getRawQuery()));
        } catch (Exception e) {
            send(ex, 500, "text/plain", ("error: " + e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String part : raw.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            String k = eq < 0 ? part : part.substring(0, eq), v = eq < 0 ? "" : part.substring(eq + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    private static void route(HttpExchange ex, String path, Map<String, String> q) throws Exception {
        if (path.endsWith(".json")) {
            firebase(ex, path.substring(0, path.length() - 5));
            return;
        }
        switch (path) {
            case "/player_api.php": playerApi(ex, q); return;
            case "/get.php":
                if (!q.containsKey("mac")) text(ex, 200, "OK");
                else send(ex, 200, "audio/x-mpegurl; charset=utf-8", playlist().getBytes(StandardCharsets.UTF_8));
                return;
            case "/canal.php": canal(ex, q.get("id")); return;
            case "/version.php":
                text(ex, 200, config().getString("version") + "," + get("cuenta", "1"));
                return;
            case "/abiertos.php": {
                JSONArray out = new JSONArray(), a = channels().getJSONArray("channels");
                for (int i = 0; i < a.length(); i++)
                    if (a.getJSONObject(i).optBoolean("online"))
                        out.put(new JSONObject().put("id", String.valueOf(a.getJSONObject(i).getInt("num"))));
                json(ex, 200, out.toString());
                return;
            }
            case "/cerrar.php": case "/vista.php": text(ex, 200, "OK"); return;
            default:
        }
        if (path.matches(".*\\.(png|jpe?g)")) {
            if (imageKnown(path)) image(ex, path);
            else text(ex, 404, "Not found");
            return;
        }
        String[] seg = path.substring(1).split("/");
        if (seg.length == 3 && !path.endsWith("/")) {
            stream(ex, seg[0], seg[1], seg[2].replaceFirst("\\.[A-Za-z0-9]+$", ""));
            return;
        }
        text(ex, 404, "Not found");
    }

    /** Realtime Database REST: the tree is {"TVsic": config}; a missing node answers null. */
    private static void firebase(HttpExchange ex, String path) throws Exception {
        Object node = new JSONObject();
        if (!"missing".equals(get("node", ""))) ((JSONObject) node).put("TVsic", config());
        for (String seg : path.split("/")) {
            if (seg.isEmpty()) continue;
            node = node instanceof JSONObject ? ((JSONObject) node).opt(seg) : null;
        }
        json(ex, 200, node == null ? "null" : node instanceof String ? JSONObject.quote((String) node) : node.toString());
    }

    private static void playerApi(HttpExchange ex, Map<String, String> q) throws Exception {
        String user = q.get("username"), pass = q.get("password"), action = q.getOrDefault("action", "");
        if (user == null || pass == null || !validUser(user, pass)) {
            json(ex, 401, "{\"user_info\":{\"auth\":0},\"error\":\"invalid username or password\"}");
            return;
        }
        JSONObject data = channels();
        JSONArray out = new JSONArray();
        if (action.equals("get_live_categories")) {
            JSONArray a = data.getJSONArray("categories");
            for (int i = 0; i < a.length(); i++)
                out.put(new JSONObject().put("category_id", a.getJSONObject(i).getString("id"))
                        .put("category_name", a.getJSONObject(i).getString("name")));
        } else if (action.equals("get_live_streams")) {
            JSONArray a = data.getJSONArray("channels");
            for (int i = 0; i < a.length(); i++) {
                JSONObject ch = a.getJSONObject(i);
                out.put(new JSONObject().put("num", i + 1).put("name", ch.getString("name"))
                        .put("stream_id", ch.getInt("num")).put("stream_icon", logo(ch))
                        .put("category_id", ch.getString("category")));
            }
        } else {
            // An Xtream panel answers player_api.php with no action by returning the account's
            // user_info and server_info; this stub answers any action but the two list actions
            // with HTTP 400.
            json(ex, 400, "{\"error\":\"unknown action\"}");
            return;
        }
        json(ex, 200, out.toString());
    }

    private static String playlist() throws Exception {
        StringBuilder sb = new StringBuilder("#EXTM3U");
        JSONArray a = channels().getJSONArray("channels");
        for (int i = 0; i < a.length(); i++) {
            JSONObject ch = a.getJSONObject(i);
            int n = ch.getInt("num");
            String name = ch.getString("name");
            sb.append("\n#EXTINF:-1 tvg-id=\"").append(n).append("\" tvg-name=\"").append(n).append('@').append(name)
                    .append("\" tvg-logo=\"").append(logo(ch)).append("\" group-title=\"")
                    .append(categoryName(ch.getString("category"))).append("\",").append(name)
                    .append('\n').append(BASE).append("canal.php?id=").append(n);
        }
        return sb.toString();
    }

    private static void canal(HttpExchange ex, String id) throws Exception {
        JSONObject ch = id == null ? null : channel(id);
        if (ch == null) { text(ex, 404, "Not found"); return; }
        if (!ch.optBoolean("online")) { text(ex, 200, ",2"); return; }
        JSONObject u = new JSONArray(text("users.json")).getJSONObject(0);
        text(ex, 200, u.getString("username") + "/" + u.getString("password") + "/" + ch.getInt("num") + ",1");
    }

    private static void stream(HttpExchange ex, String user, String pass, String id) throws Exception {
        if (!validUser(user, pass)) { text(ex, 403, "Forbidden"); return; }
        JSONObject ch = channel(id);
        if (ch == null) { text(ex, 404, "Not found"); return; }
        if (!ch.optBoolean("online")) { text(ex, 503, "Channel down"); return; }
        send(ex, 200, "audio/wav", wav(220 + 20 * (ch.getInt("num") % 40)));
    }

    /** 30 s of a sine tone: RIFF/WAVE, PCM 16-bit mono, 8000 Hz. */
    static byte[] wav(double freq) {
        int rate = 8000, samples = rate * 30, dataLen = samples * 2;
        ByteBuffer b = ByteBuffer.allocate(44 + dataLen).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataLen).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataLen);
        for (int i = 0; i < samples; i++) b.putShort((short) (Math.sin(2 * Math.PI * freq * i / rate) * 12000));
        return b.array();
    }

    private static boolean imageKnown(String path) throws Exception {
        if (path.equals("/fondos_tv/fondo.jpg") || path.equals("/fondos_tv/repro.jpg") || path.equals("/logos/atras.jpg"))
            return true;
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("/logos/(\\d+)\\.png").matcher(path);
        if (m.matches()) {
            JSONObject ch = channel(m.group(1));
            return ch != null && ch.optBoolean("logo");
        }
        JSONObject c = config();
        for (java.util.Iterator<String> it = c.keys(); it.hasNext(); )
            if ((BASE + path.substring(1)).equals(c.opt(it.next()))) return true;
        return false;
    }

    /** A small solid-colour placeholder whose colour follows from its path. */
    private static void image(HttpExchange ex, String path) throws IOException {
        boolean png = path.endsWith(".png");
        BufferedImage img = new BufferedImage(64, 36, BufferedImage.TYPE_INT_RGB);
        int rgb = path.hashCode();
        rgb ^= rgb >>> 16; rgb *= 0x85ebca6b; rgb ^= rgb >>> 13; rgb *= 0xc2b2ae35; rgb ^= rgb >>> 16;
        for (int y = 0; y < img.getHeight(); y++) for (int x = 0; x < img.getWidth(); x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, png ? "png" : "jpg", out);
        send(ex, 200, png ? "image/png" : "image/jpeg", out.toByteArray());
    }

    // ---------------------------------------------------------------- responses

    private static void text(HttpExchange ex, int code, String body) throws IOException {
        send(ex, code, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void json(HttpExchange ex, int code, String body) throws IOException {
        send(ex, code, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }
}
