/*
 * Runs the pinned client against a test backend under Robolectric and checks the results through
 * the strings it returns. A POST and a GET over the pinned base must reach the server with the
 * client certificate seen as CN=client. GET query parameters must be form-encoded into the URL. A
 * server whose key does not match the pinned public key must be refused before any request is
 * recorded, while the plain base still receives the request. Request counts are read before and
 * after each call, so requests recorded earlier do not affect the checks.
 */
package com.daltetra.httppinnedclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import backend.Backend;
import backend.PinnedApi;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import it.selnenex.orabasta.R;

import java.util.Collections;

import org.apache.http.message.BasicNameValuePair;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PinnedClientTest {

    Backend backend;
    Context ctx;
    ConnectionSecureClient client = new ConnectionSecureClient();

    @Before
    public void setUp() throws Exception {
        backend = Backend.start();
        ctx = RuntimeEnvironment.getApplication();
    }

    @Test
    public void postAndGetOverHttpsPresentTheClientCertificate() {
        String posted = client.getHttpPostResponse(PinnedApi.BASE + "/pinned/notes", "{\"text\":\"ciao\"}", null, null, ctx);
        JsonObject reply = JsonParser.parseString(posted).getAsJsonObject();
        assertEquals("CN=client", reply.get("client").getAsString());
        assertEquals("ciao", reply.getAsJsonObject("note").get("text").getAsString());

        String got = client.getHttpGetResponse(PinnedApi.BASE + "/pinned/notes", null, null, ctx);
        assertTrue(got, got.startsWith("{\"client\":\"CN=client\",\"notes\":[") && got.contains("{\"text\":\"ciao\"}"));
    }

    @Test
    public void getSendsItsQueryParametersAsAGet() {
        // The space in "due note" must arrive encoded as '+', so the recorded request line reads
        // tag=due+note and its count grows by exactly one.
        String query = "GET /pinned/notes?tag=due+note";
        int before = backend.requests(query).size();
        String got = client.getHttpGetResponse(PinnedApi.BASE + "/pinned/notes",
                null, Collections.singletonList(new BasicNameValuePair("tag", "due note")), ctx);
        assertTrue(got, got.startsWith("{\"client\":\"CN=client\",\"notes\":["));
        assertEquals(before + 1, backend.requests(query).size());
    }

    @Test
    public void otherServerKeyIsRefusedAndPlainHttpGoesWithoutTheCertificate() {
        int before = backend.requests("GET /pinned/notes").size();
        // Failures come back as the returned string rather than as a thrown exception: the
        // handshake exception's text, naming the expected key from the certificatePubKey resource.
        String refused = client.getHttpGetResponse(PinnedApi.OTHER + "/pinned/notes", null, null, ctx);
        assertTrue(refused, refused.startsWith("javax.net.ssl.SSLHandshakeException")
                && refused.contains(Constants.CERTIFICATE_EXPECTED_PUBLIC_KEY + ctx.getString(R.string.certificatePubKey)));
        assertEquals(before, backend.requests("GET /pinned/notes").size());

        // the plain server gets the request and sees no client certificate
        String plain = client.getHttpGetResponse(Backend.BASE + "/pinned/notes", null, null, ctx);
        assertTrue(plain, plain.contains("response code: 401"));
        assertEquals(before + 1, backend.requests("GET /pinned/notes").size());
    }
}
