// Part of the backend stand-in (see Backend): the privacy policy and the terms of use, HTML pages
// from the seed (seed/info.json) sent as {"Html": page}.
package backend;

import com.google.gson.JsonObject;

public class InfoApi {

    InfoApi(Backend b) {
        JsonObject info = b.seed("info").getAsJsonObject();
        b.route("GET", "/api/Privacy", r -> page(b, info, "privacy"));
        b.route("GET", "/api/UserTerms", r -> page(b, info, "user_terms"));
    }

    private static Backend.Reply page(Backend b, JsonObject info, String name) {
        JsonObject out = new JsonObject();
        out.addProperty("Html", info.get(name).getAsString());
        return b.json(200, out);
    }
}
