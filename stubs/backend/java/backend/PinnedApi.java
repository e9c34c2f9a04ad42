// Part of the backend stand-in (see Backend): the HTTPS server that the pinned HTTPS client
// (com.daltetra.httppinnedclient) talks to. Two JDK HttpsServers with certificates from the CA in
// the app's assets (master-cacert.pem), both asking for the client certificate and serving the
// backend's routes: PORT with the key the app pins (string certificatePubKey), OTHER_PORT with
// another key. Keys: seed/pinned-server.p12, seed/pinned-other.p12 (CA included as trusted).
// Route: /pinned/notes keeps the JSON notes each client certificate posts.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

public class PinnedApi {

    public static final int PORT = 8443, OTHER_PORT = 8444;
    public static final String BASE = "https://127.0.0.1:" + PORT, OTHER = "https://127.0.0.1:" + OTHER_PORT;
    private static final char[] PASSWORD = "changeit".toCharArray();

    private final Backend b;
    private final Map<String, JsonArray> notes = new ConcurrentHashMap<>();

    PinnedApi(Backend backend) throws Exception {
        b = backend;
        serve(PORT, "pinned-server");
        serve(OTHER_PORT, "pinned-other");
        b.route("POST", "/pinned/notes", this::post);
        b.route("GET", "/pinned/notes", this::get);
    }

    private void serve(int port, String keys) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(Backend.class.getResourceAsStream("/seed/" + keys + ".p12"), PASSWORD);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl) {
            @Override
            public void configure(HttpsParameters p) {
                SSLParameters sp = ssl.getDefaultSSLParameters();
                sp.setNeedClientAuth(true);
                p.setSSLParameters(sp);
            }
        });
        server.createContext("/", b::dispatch);
        server.start();
    }

    /** Keeps the note under the client certificate's subject; 401 without one (plain http). */
    private synchronized Backend.Reply post(Backend.Request r) {
        if (r.client == null) return b.status(401);
        JsonObject note = r.json();
        JsonArray mine = notes.computeIfAbsent(r.client, k -> new JsonArray());
        mine.add(note);
        JsonObject out = new JsonObject();
        out.addProperty("client", r.client);
        out.addProperty("count", mine.size());
        out.add("note", note);
        return b.json(201, out);
    }

    private Backend.Reply get(Backend.Request r) {
        if (r.client == null) return b.status(401);
        JsonObject out = new JsonObject();
        out.addProperty("client", r.client);
        out.add("notes", notes.getOrDefault(r.client, new JsonArray()));
        return b.json(200, out);
    }
}
