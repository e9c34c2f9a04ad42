// Part of the backend stand-in (see Backend): first help per category and subject, the lawyers'
// carousel images and the call-back requests, which it keeps.
//
// The app fetches the carousel images over https only (GET_Lawyers_data and A_50_lawyers rewrite
// http:// to https://), so the seed names them on a second local port where this stand-in answers
// over TLS, with a certificate made at start for 127.0.0.1. The JVM, which is the device here, is
// told to trust that certificate, as a device trusts the real service's.
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class LawyersApi {

    public static final int HTTPS_PORT = 8445;
    /** The call-back requests received, as sent (with an added Id). */
    public static final List<JsonObject> callBacks = new CopyOnWriteArrayList<>();

    private final Backend b;

    LawyersApi(Backend backend) throws Exception {
        b = backend;
        b.route("GET", "/api/FirstHelp", this::firstHelp);
        b.route("POST", "/api/callmeback", this::callMeBack);
        b.route("GET", "/lawyers/", b::seedFile);
        https();
    }

    private Backend.Reply firstHelp(Backend.Request r) {
        String html = firstHelp(b, r.param("defendantCategoryId"), r.param("predefinedComplaintSubjectId"));
        if (html == null) return b.status(404);
        JsonObject out = new JsonObject();
        out.addProperty("Html", html);
        return b.json(200, out);
    }

    /** The seeded first help page for that category and subject, or null when there is none. */
    static String firstHelp(Backend b, Object categoryId, Object subjectId) {
        for (JsonElement e : b.seed("lawyers").getAsJsonObject().getAsJsonArray("FirstHelp")) {
            JsonObject o = e.getAsJsonObject();
            if (o.get("CategoryId").getAsString().equals(String.valueOf(categoryId)) && o.get("SubjectId").getAsString().equals(String.valueOf(subjectId))) {
                return o.get("Html").getAsString();
            }
        }
        return null;
    }

    /** 400 when a field the lawyers need is missing or empty; 409 when that phone is already
     *  booked at that slot; else the request is kept and answered 201. */
    private synchronized Backend.Reply callMeBack(Backend.Request r) {
        JsonObject in = r.json();
        for (String k : new String[] {"Gender", "FirstName", "LastName", "Email", "PhoneNumber", "Slot"}) {
            if (!in.has(k) || in.get(k).isJsonNull() || in.get(k).getAsString().trim().isEmpty()) return b.status(400);
        }
        for (JsonObject o : callBacks) {
            if (o.get("PhoneNumber").equals(in.get("PhoneNumber")) && o.get("Slot").equals(in.get("Slot"))) return b.status(409);
        }
        in.addProperty("Id", callBacks.size() + 1);
        callBacks.add(in);
        return b.json(201, in);
    }

    private void https() throws Exception {
        char[] pass = "stand-in".toCharArray();
        File ks = File.createTempFile("stand-in", ".p12");
        ks.delete();
        ks.deleteOnExit();
        // The key pair is made anew at each start and its certificate signs itself, valid two
        // days; the app trusts it only through the default socket factory set below, which the
        // real service's certificate does not need.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", ks.getPath(),
                "-storetype", "PKCS12", "-storepass", "stand-in", "-alias", "stand-in", "-keyalg", "RSA", "-validity", "2",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1").redirectErrorStream(true).start();
        Backend.readAll(p.getInputStream());
        if (p.waitFor() != 0) throw new IllegalStateException("keytool failed");
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ks)) {
            store.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(store, pass);
        SSLContext server = SSLContext.getInstance("TLS", "SunJSSE");
        server.init(kmf.getKeyManagers(), null, null);
        // The JDK's TLS builds its tables once per JVM, asking the first security provider; under
        // Robolectric that is Conscrypt, which cannot, so they are built here with it set aside.
        Provider first = Security.getProviders()[0];
        Security.removeProvider(first.getName());
        try {
            server.createSSLEngine();
        } finally {
            Security.insertProviderAt(first, 1);
        }
        HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", HTTPS_PORT), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(server));
        s.createContext("/", b::dispatch);
        s.start();

        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("stand-in", store.getCertificate("stand-in"));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        tmf.init(trusted);
        SSLContext device = SSLContext.getInstance("TLS", "SunJSSE");
        device.init(null, tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(device.getSocketFactory());
    }
}
