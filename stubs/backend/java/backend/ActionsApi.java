// Part of the backend stand-in (see Backend): the association's action reports and proposals from
// the seed (paged newest first, their icons under /icons/), whether a user supports a proposal,
// support and withdrawal. An item is new to a user until a list has sent it to that user
// (User.ids("seen_reports"/"seen_proposals")), which is what the notification counts read.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ActionsApi {

    private final Backend b;
    private final List<JsonObject> reports, proposals;
    /** The ids of the users who support each proposal, on top of the seed's count. */
    private final Map<String, Set<Integer>> supporters = new ConcurrentHashMap<>();

    ActionsApi(Backend backend) {
        b = backend;
        reports = newestFirst(b.seed("action_reports").getAsJsonArray());
        proposals = newestFirst(b.seed("action_proposals").getAsJsonArray());
        b.route("GET", "/api/ActionReport", r -> list(r, reports, "reports"));
        b.route("GET", "/api/ActionProposal", r -> list(r, proposals, "proposals"));
        b.route("GET", "/api/IsActionProposalSupported", this::isSupported);
        b.route("POST", "/api/SupportActionProposal", r -> support(r, true));
        b.route("DELETE", "/api/SupportActionProposal", r -> support(r, false));
    }

    private static List<JsonObject> newestFirst(JsonArray items) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : items) out.add(e.getAsJsonObject());
        out.sort(Comparator.comparingLong((JsonObject o) -> o.get("CreationDate").getAsLong()).reversed());
        return out;
    }

    /** The page startIndex..startIndex+count; deleted items only with includeDeleted=true. */
    private Backend.Reply list(Backend.Request r, List<JsonObject> items, String kind) {
        if (r.user != null && !r.user.confirmed) return b.status(403);
        List<JsonObject> shown = new ArrayList<>();
        for (JsonObject o : items) if ("true".equals(r.param("includeDeleted")) || !o.get("Deleted").getAsBoolean()) shown.add(o);
        int start = number(r.param("startIndex"), 0), end = Math.min(shown.size(), start + number(r.param("count"), shown.size()));
        Set<Long> seen = r.user == null ? null : r.user.ids("seen_" + kind);
        JsonArray out = new JsonArray();
        for (int i = start; i < end; i++) {
            JsonObject o = shown.get(i).deepCopy();
            synchronized (this) {
                o.addProperty("IsNew", seen != null && seen.add(o.get("Id").getAsLong()));
            }
            if (o.has("NbrOfTimesSupported")) o.addProperty("NbrOfTimesSupported", o.get("NbrOfTimesSupported").getAsInt() + supporters(o).size());
            out.add(o);
        }
        return b.json(200, out);
    }

    private Backend.Reply isSupported(Backend.Request r) {
        if (r.user == null) return b.status(401);
        JsonObject p = proposal(r);
        if (p == null) return b.status(404);
        JsonObject out = new JsonObject();
        out.addProperty("SupportedByCurrentUser", supporters(p).contains(r.user.id));
        return b.json(200, out);
    }

    /** Supporting twice, or withdrawing a support never given, changes nothing and answers 409. */
    private Backend.Reply support(Backend.Request r, boolean add) {
        if (r.user == null) return b.status(401);
        JsonObject p = proposal(r);
        if (p == null) return b.status(404);
        Set<Integer> s = supporters(p);
        return b.status((add ? s.add(r.user.id) : s.remove(r.user.id)) ? 200 : 409);
    }

    private JsonObject proposal(Backend.Request r) {
        for (JsonObject p : proposals) if (p.get("Id").getAsString().equals(r.param("actionProposalId"))) return p;
        return null;
    }

    private Set<Integer> supporters(JsonObject p) {
        return supporters.computeIfAbsent(p.get("Id").getAsString(), k -> ConcurrentHashMap.newKeySet());
    }

    private static int number(String s, int otherwise) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }
}
