// Stand-in for the app's backend (the REST API at R.string.ws_url, the lawyers data at
// R.string.lawyers_url and the tracking service the library reaches through its proxy prefix):
// one small in-process server on this machine, JDK http server + Gson. It keeps real state
// (users, tokens and what each area adds) and computes every answer from it; reference data comes
// from the seed files in stubs/backend/seed. Each area of the API is one class that registers its
// routes in start().
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsExchange;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class Backend {

    public static final int PORT = 8099;
    public static final String BASE = "http://127.0.0.1:" + PORT;
    private static Backend instance;

    public final Gson gson = new Gson();
    public final List<User> users = new CopyOnWriteArrayList<>();
    /** Every request that reached the server, newest last: "METHOD path?query". */
    public final List<String> log = new CopyOnWriteArrayList<>();
    private final Map<String, Route> routes = new LinkedHashMap<>();
    private final Map<String, CountDownLatch> held = new ConcurrentHashMap<>();
    private final Set<String> dropped = ConcurrentHashMap.newKeySet();
    private HttpServer server;
    private int nextUserId = 1000;

    public interface Route {
        Reply handle(Request request) throws Exception;
    }

    public static class Request {
        public String method, path, query = "";
        public Map<String, String> params = new LinkedHashMap<>();
        public Map<String, List<String>> headers;
        public byte[] body;
        public User user;
        /** Subject of the client certificate presented over HTTPS (PinnedApi); null on plain http. */
        public String client;

        public String param(String name) { return params.get(name); }
        public String text() { return new String(body, StandardCharsets.UTF_8); }
        public JsonObject json() { return JsonParser.parseString(text()).getAsJsonObject(); }
    }

    public static class Reply {
        public int status;
        public String type;
        public byte[] body;

        public Reply(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
    }

    public static class User {
        public int id;
        public String email, password, nickname, token, image;
        public boolean confirmed = true, availableForNotifications = true;
        /** What each area keeps per user (viewed reports, supports...). */
        public Map<String, Object> data = new LinkedHashMap<>();

        /** A set of ids kept in the user's data under a key, e.g. the reports already sent. */
        @SuppressWarnings("unchecked")
        public Set<Long> ids(String key) {
            return (Set<Long>) data.computeIfAbsent(key, k -> new TreeSet<Long>());
        }
    }

    /** Starts the server once per JVM and registers every area. */
    public static synchronized Backend start() throws Exception {
        if (instance == null) {
            Backend b = new Backend();
            b.server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            b.server.createContext("/", b::dispatch);
            b.loadUsers();
            b.route("GET", "/icons/", b::seedFile);
            new CoreApi(b);
            new InfoApi(b);
            new AccountApi(b);
            new ActionsApi(b);
            new LawyersApi(b);
            new PinnedApi(b);
            new ComplaintsApi(b);
            b.server.start();
            instance = b;
        }
        return instance;
    }

    public void route(String method, String path, Route route) { routes.put(method + " " + path, route); }

    /**
     * Holds the answer to the next request whose line starts with the given text, as a slow
     * network would, until the test runs the returned release (or 20 seconds pass); the requests
     * behind it wait too.
     */
    public Runnable hold(String start) {
        CountDownLatch latch = new CountDownLatch(1);
        held.put(start, latch);
        return latch::countDown;
    }

    /**
     * Closes the connection of the next request whose line starts with the given text without
     * answering it, as a network that drops would.
     */
    public void drop(String start) {
        dropped.add(start);
    }

    // ---- users and tokens -------------------------------------------------------------------

    private void loadUsers() {
        for (JsonElement e : seed("users").getAsJsonArray()) {
            User u = gson.fromJson(e, User.class);
            u.data = new LinkedHashMap<>();
            users.add(u);
        }
    }

    public synchronized User addUser(String email, String password, String nickname, boolean confirmed) {
        User u = new User();
        u.id = nextUserId++;
        u.email = email;
        u.password = password;
        u.nickname = nickname;
        u.confirmed = confirmed;
        users.add(u);
        return u;
    }

    public User userByEmail(String email) {
        for (User u : users) if (u.email.equalsIgnoreCase(email)) return u;
        return null;
    }

    public User userById(int id) {
        for (User u : users) if (u.id == id) return u;
        return null;
    }

    public String issueToken(User u) {
        u.token = UUID.randomUUID().toString().replace("-", "");
        return u.token;
    }

    // ---- seed data and replies --------------------------------------------------------------

    public JsonElement seed(String name) {
        InputStream in = Backend.class.getResourceAsStream("/seed/" + name + ".json");
        if (in == null) throw new IllegalStateException("no seed " + name);
        return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
    }

    public Reply json(int status, Object body) {
        String s = body instanceof JsonElement ? body.toString() : gson.toJson(body);
        return new Reply(status, "application/json; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
    }

    public Reply status(int status) { return new Reply(status, "text/plain", new byte[0]); }

    /** Serves a picture from the seed folder at the request's path, e.g. /icons/category_1.png. */
    public Reply seedFile(Request r) throws Exception {
        try (InputStream in = Backend.class.getResourceAsStream("/seed" + r.path)) {
            return in == null ? status(404) : new Reply(200, "image/png", readAll(in));
        }
    }

    public Reply html(String html) { return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8)); }

    // ---- dispatch ---------------------------------------------------------------------------

    void dispatch(HttpExchange ex) {
        try {
            Request r = new Request();
            r.method = ex.getRequestMethod();
            r.path = ex.getRequestURI().getRawPath();
            String q = ex.getRequestURI().getRawQuery();
            if (q != null) {
                r.query = q;
                for (String pair : q.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) r.params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                    else if (!pair.isEmpty()) r.params.put(URLDecoder.decode(pair, "UTF-8"), "");
                }
            }
            r.headers = ex.getRequestHeaders();
            r.body = readAll(ex.getRequestBody());
            if (ex instanceof HttpsExchange) {
                try {
                    r.client = ((HttpsExchange) ex).getSSLSession().getPeerPrincipal().getName();
                } catch (javax.net.ssl.SSLPeerUnverifiedException none) {
                    // a server that asks for no client certificate (LawyersApi)
                }
            }
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth != null && auth.startsWith("Bearer ")) {
                String token = auth.substring(7).trim();
                for (User u : users) if (token.length() > 0 && token.equals(u.token)) r.user = u;
            }
            String line = r.method + " " + r.path + (q == null ? "" : "?" + q);
            log.add(line);
            for (String start : dropped) if (line.startsWith(start) && dropped.remove(start)) return;
            for (String start : held.keySet()) {
                CountDownLatch latch = line.startsWith(start) ? held.remove(start) : null;
                if (latch != null) latch.await(20, TimeUnit.SECONDS);
            }
            Reply reply = find(r).handle(r);
            ex.getResponseHeaders().add("Content-Type", reply.type);
            ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            if (reply.body.length > 0) try (OutputStream o = ex.getResponseBody()) { o.write(reply.body); }
        } catch (Exception e) {
            e.printStackTrace();
            try { ex.sendResponseHeaders(500, -1); } catch (Exception ignored) { }
        } finally {
            ex.close();
        }
    }

    /** Exact "METHOD /path" first, then the longest registered prefix ending in '/'. */
    private Route find(Request r) {
        Route exact = routes.get(r.method + " " + r.path);
        if (exact != null) return exact;
        String best = null;
        for (String key : routes.keySet()) {
            if (key.endsWith("/") && (r.method + " " + r.path).startsWith(key) && (best == null || key.length() > best.length())) best = key;
        }
        if (best != null) return routes.get(best);
        return req -> status(404);
    }

    static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** The requests whose line starts with the given text, e.g. "GET /api/Notification". */
    public List<String> requests(String start) {
        List<String> out = new ArrayList<>();
        for (String l : log) if (l.startsWith(start)) out.add(l);
        return out;
    }
}
