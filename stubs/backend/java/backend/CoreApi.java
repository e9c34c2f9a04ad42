// Part of the backend stand-in (see Backend): log-in, profile, the home screen's start-up data
// (lawyers data, defendant categories and subjects), the per-user notification counts, and the
// tracking service that the library reaches through its proxy prefix (/mcm/), which keeps what
// arrives and answers the remote configuration from the seed.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class CoreApi {

    /** Tracking requests that arrived through the proxy prefix, full target URLs. */
    public static final List<String> tracked = new CopyOnWriteArrayList<>();
    /** The remote configuration the tracking service answers, loaded from the seed. */
    public static JsonObject appConfig;

    private final Backend b;
    private final JsonArray actionReports, actionProposals;

    CoreApi(Backend backend) {
        b = backend;
        actionReports = b.seed("action_reports").getAsJsonArray();
        actionProposals = b.seed("action_proposals").getAsJsonArray();
        appConfig = b.seed("app_config").getAsJsonObject();
        b.route("POST", "/api/Authentication", this::authentication);
        b.route("GET", "/api/Profile", this::profile);
        b.route("GET", "/api/Notification", this::notification);
        b.route("GET", "/api/DefendantCategory", r -> b.json(200, b.seed("defendant_categories")));
        b.route("GET", "/lawyers/LawyersData.json", r -> b.json(200, b.seed("lawyers_data")));
        b.route("GET", "/mcm/", this::tracking);
    }

    private Backend.Reply authentication(Backend.Request r) {
        JsonObject in = r.json();
        Backend.User u = b.userByEmail(in.get("IdentityReference").getAsString());
        if (u == null || !u.password.equals(in.get("Password").getAsString())) return b.status(401);
        if (!u.confirmed) return b.status(403);
        JsonObject out = new JsonObject();
        out.addProperty("ConsumerId", u.id);
        out.addProperty("accessToken", b.issueToken(u));
        out.add("NotificationSummary", counts(u));
        return b.json(201, out);
    }

    private Backend.Reply profile(Backend.Request r) {
        if (r.user == null) return b.status(401);
        JsonObject out = new JsonObject();
        out.addProperty("Id", r.user.id);
        out.addProperty("Nickname", r.user.nickname);
        out.addProperty("ForumImage", r.user.image);
        out.addProperty("AvailableForNotifications", String.valueOf(r.user.availableForNotifications));
        return b.json(200, out);
    }

    private Backend.Reply notification(Backend.Request r) {
        if (r.user == null) return b.status(401);
        return b.json(200, counts(r.user));
    }

    /** Reports and proposals the user has not been sent yet count as new; the complaint counts
     *  come from the area that keeps complaints, once it registers them in the user's data. */
    JsonObject counts(Backend.User u) {
        JsonObject o = new JsonObject();
        o.addProperty("NbrOfNewActionReports", unseen(actionReports, u.ids("seen_reports")));
        o.addProperty("NbrOfNewActionProposals", unseen(actionProposals, u.ids("seen_proposals")));
        o.addProperty("NbrOfUpdatedComplaintsYouSupported", u.ids("updated_supported").size());
        o.addProperty("NbrOfUpdatedComplaintsCreatedByYou", u.ids("updated_created").size());
        return o;
    }

    private static int unseen(JsonArray items, Set<Long> seen) {
        int n = 0;
        for (JsonElement e : items) if (!seen.contains(e.getAsJsonObject().get("Id").getAsLong())) n++;
        return n;
    }

    private Backend.Reply tracking(Backend.Request r) {
        String target = r.path.substring("/mcm/".length()) + (r.query.isEmpty() ? "" : "?" + r.query);
        tracked.add(target);
        if (target.contains("/apps/config/")) return b.json(200, appConfig);
        return b.json(200, new JsonObject());
    }
}
