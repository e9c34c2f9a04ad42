// Part of the backend stand-in (see Backend): complaints (made, listed, deleted), their comments,
// supports and abuse reports, defendants by name start, and the nearby places search the app reaches through its
// places_search_url setting. Seed: seed/complaints.json. A complaint a user created or supports
// counts as updated for that user (u.ids("updated_created" / "updated_supported"), read by
// CoreApi's notification counts) once someone else comments on or supports it, until the user
// fetches it again.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ComplaintsApi {

    /** The running instance, so that tests can give their own users complaints. */
    public static ComplaintsApi current;

    public static class Defendant {
        public long id;
        public String name, type = "0";
        public int categoryId;
    }

    public static class Comment {
        public long id, complaintId, created;
        public int authorId;
        public String text;
    }

    public static class Complaint {
        public long id, created, modified, defendantId;
        public int plaintiffId, categoryId;
        public Long subjectId;
        public String freeSubject = "", description, place = "";
        public Double latitude, longitude;
        public boolean deleted;
        public Set<Integer> supporters = new LinkedHashSet<>();
    }

    private final Backend b;
    public final List<Defendant> defendants = new CopyOnWriteArrayList<>();
    public final List<Complaint> complaints = new CopyOnWriteArrayList<>();
    public final List<Comment> comments = new CopyOnWriteArrayList<>();
    /** Abuse reports, "userId/complaintId" to the explanation. */
    public final Map<String, String> abuseReports = new ConcurrentHashMap<>();
    private final JsonArray places;
    private long nextId = 5000, lastTime;

    ComplaintsApi(Backend backend) {
        b = backend;
        JsonObject seed = b.seed("complaints").getAsJsonObject();
        for (JsonElement e : seed.getAsJsonArray("defendants")) defendants.add(b.gson.fromJson(e, Defendant.class));
        for (JsonElement e : seed.getAsJsonArray("complaints")) {
            Complaint c = b.gson.fromJson(e, Complaint.class);
            c.modified = c.created;
            complaints.add(c);
        }
        for (JsonElement e : seed.getAsJsonArray("comments")) comments.add(b.gson.fromJson(e, Comment.class));
        places = seed.getAsJsonArray("places");
        b.route("GET", "/api/Complaints", this::list);
        b.route("GET", "/api/Complaints/", this::one);
        b.route("POST", "/api/Complaints", this::post);
        b.route("DELETE", "/api/Complaints", this::delete);
        b.route("GET", "/api/Comment", this::comments);
        b.route("POST", "/api/Comment", this::comment);
        b.route("POST", "/api/SupportComplaint", r -> support(r, true));
        b.route("DELETE", "/api/SupportComplaint", r -> support(r, false));
        b.route("POST", "/api/Abuse", this::abuse);
        b.route("GET", "/api/Defendant", this::defendantsByName);
        b.route("GET", "/v2/venues/search", this::places);
        current = this;
    }

    /** Files a complaint for a user, as the app's make-complaint screen does. */
    public synchronized Complaint create(Backend.User u, String defendantName, int categoryId, Long subjectId, String freeSubject, String description, String place, Double latitude, Double longitude) {
        Defendant d = null;
        for (Defendant x : defendants) if (x.name.equalsIgnoreCase(defendantName)) d = x;
        if (d == null) {
            d = new Defendant();
            d.id = nextId++;
            d.name = defendantName;
            d.categoryId = categoryId;
            defendants.add(d);
        }
        Complaint c = new Complaint();
        c.id = nextId++;
        c.created = c.modified = now();
        c.plaintiffId = u.id;
        c.defendantId = d.id;
        c.categoryId = categoryId;
        c.subjectId = subjectId;
        c.freeSubject = freeSubject == null ? "" : freeSubject;
        c.description = description;
        c.place = place == null ? "" : place;
        c.latitude = latitude;
        c.longitude = longitude;
        complaints.add(c);
        return c;
    }

    /** Milliseconds, later than every time already given out, so that dates sort strictly. */
    private synchronized long now() {
        for (Complaint c : complaints) lastTime = Math.max(lastTime, c.modified);
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return lastTime;
    }

    private Complaint find(String id) {
        for (Complaint c : complaints) if (id != null && String.valueOf(c.id).equals(id)) return c;
        return null;
    }

    private String defendantName(Complaint c) {
        for (Defendant d : defendants) if (d.id == c.defendantId) return d.name;
        return "";
    }

    private List<Comment> commentsOf(Complaint c) {
        List<Comment> out = new ArrayList<>();
        for (Comment m : comments) if (m.complaintId == c.id) out.add(m);
        out.sort(Comparator.comparingLong((Comment m) -> m.created).reversed());
        return out;
    }

    /** Someone commented on or supported the complaint: it is updated for its other followers. */
    private void touched(Complaint c, Backend.User actor) {
        c.modified = now();
        for (Backend.User u : b.users) {
            if (u == actor) continue;
            if (u.id == c.plaintiffId) u.ids("updated_created").add(c.id);
            if (c.supporters.contains(u.id)) u.ids("updated_supported").add(c.id);
        }
    }

    static long meters(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return Math.round(6371000 * 2 * Math.asin(Math.sqrt(a)));
    }

    private static Long distance(Complaint c, Double lat, Double lon) {
        return c.latitude == null || lat == null ? null : meters(lat, lon, c.latitude, c.longitude);
    }

    private static Double number(String s) {
        return s == null ? null : Double.valueOf(s);
    }

    private static int param(Backend.Request r, String name, int dflt) {
        return r.param(name) == null ? dflt : Integer.parseInt(r.param(name));
    }

    /** The fields the list and the single complaint share; each names the others its own way. */
    private JsonObject fields(Complaint c, Long distance) {
        JsonObject o = new JsonObject();
        o.addProperty("Id", c.id);
        o.addProperty("CreationTime", c.created);
        o.addProperty("ModifiedTime", c.modified);
        o.addProperty("Distance", distance);
        o.addProperty("Deleted", c.deleted);
        o.addProperty("ComplaintSubjectId", c.subjectId);
        o.addProperty("FreeSubject", c.freeSubject);
        o.addProperty("Description", c.description);
        o.addProperty("DefendantId", c.defendantId);
        o.addProperty("DefendantName", defendantName(c));
        o.addProperty("DefendantCategoryId", c.categoryId);
        o.addProperty("LocationDescription", c.place);
        o.addProperty("PlaintiffId", c.plaintiffId);
        return o;
    }

    private Backend.Reply list(Backend.Request r) {
        Backend.User u = r.user;
        if (u != null && !u.confirmed) return b.status(403); // registration not confirmed yet
        boolean mine = "true".equals(r.param("createdByCurrentUser")), supported = "true".equals(r.param("relevantToCurrentUser"));
        if ((mine || supported) && u == null) return b.status(401);
        String sort = r.param("sortingStrategy");
        Double lat = number(r.param("latitude")), lon = number(r.param("longitude"));
        String name = r.param("defendantName");
        List<Complaint> found = new ArrayList<>();
        for (Complaint c : complaints) {
            if (c.deleted && !"true".equals(r.param("includeDeleted"))) continue;
            if (mine && c.plaintiffId != u.id || supported && !c.supporters.contains(u.id)) continue;
            if (name != null && !defendantName(c).equalsIgnoreCase(name)) continue;
            if (r.param("categoryId") != null && c.categoryId != param(r, "categoryId", 0)) continue;
            if (r.param("complaintSubjectId") != null && (c.subjectId == null || c.subjectId != param(r, "complaintSubjectId", 0))) continue;
            if ("2".equals(sort) && distance(c, lat, lon) == null) continue;
            found.add(c);
        }
        Comparator<Complaint> byDate = Comparator.comparingLong((Complaint c) -> sort == null && (mine || supported) ? c.modified : c.created).reversed();
        if ("1".equals(sort)) found.sort(Comparator.comparingInt((Complaint c) -> c.supporters.size()).reversed().thenComparing(byDate));
        else if ("2".equals(sort)) found.sort(Comparator.comparingLong((Complaint c) -> distance(c, lat, lon)));
        else found.sort(byDate);
        int start = param(r, "startIndex", 0), count = param(r, "count", 20);
        JsonArray out = new JsonArray();
        for (Complaint c : found.subList(Math.min(start, found.size()), Math.min(start + count, found.size()))) {
            Backend.User p = b.userById(c.plaintiffId);
            JsonObject o = fields(c, distance(c, lat, lon));
            o.addProperty("PlaintiffNick", p.nickname);
            o.addProperty("PlaintiffForumImage", p.image);
            o.addProperty("NbrOfComments", commentsOf(c).size());
            o.addProperty("NbrOfSupports", c.supporters.size());
            o.addProperty("Updated", u != null && (u.ids("updated_created").contains(c.id) || u.ids("updated_supported").contains(c.id)));
            out.add(o);
        }
        return b.json(200, out);
    }

    /** A complaint made in the app: its id, and the first help for its subject when there is some. */
    private Backend.Reply post(Backend.Request r) {
        if (r.user == null) return b.status(401);
        JsonObject in = r.json(), at = in.getAsJsonObject("Coordinate");
        double lat = at.get("Latitude").getAsDouble(), lon = at.get("Longitude").getAsDouble();
        boolean placed = lat != 0 || lon != 0, free = in.has("FreeSubject");
        Complaint c = create(r.user, in.get("DefendantName").getAsString(), in.has("DefendantCategoryId") ? in.get("DefendantCategoryId").getAsInt() : 0,
                free ? null : in.get("PredefinedSubjectId").getAsLong(), free ? in.get("FreeSubject").getAsString() : "",
                in.get("Description").getAsString(), in.get("LocationDescription").getAsString(), placed ? lat : null, placed ? lon : null);
        String help = LawyersApi.firstHelp(b, c.categoryId, c.subjectId);
        JsonObject out = new JsonObject();
        out.addProperty("ComplaintId", c.id);
        out.addProperty("FirstHelpHtmlContent", help == null ? "" : help);
        return b.json(201, out);
    }

    private Backend.Reply one(Backend.Request r) {
        Complaint c = find(r.path.substring("/api/Complaints/".length()));
        if (c == null) return b.status(404);
        if (r.user != null) {
            r.user.ids("updated_created").remove(c.id);
            r.user.ids("updated_supported").remove(c.id);
        }
        Backend.User p = b.userById(c.plaintiffId);
        JsonObject o = fields(c, null);
        o.addProperty("PlaintiffNickName", p.nickname);
        o.addProperty("PlaintiffImageHash", p.image);
        o.addProperty("NumberOfComments", commentsOf(c).size());
        o.addProperty("NumberOfSupporters", c.supporters.size());
        o.addProperty("SupportedByCurrentUser", r.user != null && c.supporters.contains(r.user.id));
        return b.json(200, o);
    }

    /** Only the author may delete a complaint, and only while nobody commented on or supports it. */
    private Backend.Reply delete(Backend.Request r) {
        if (r.user == null) return b.status(401);
        Complaint c = find(r.param("ComplaintId"));
        if (c == null || c.deleted) return b.status(404);
        if (c.plaintiffId != r.user.id || !commentsOf(c).isEmpty() || !c.supporters.isEmpty()) return b.status(403);
        c.deleted = true;
        c.modified = now();
        return b.status(200);
    }

    private Backend.Reply comments(Backend.Request r) {
        Complaint c = find(r.param("complaintId"));
        if (c == null) return b.status(404);
        List<Comment> all = commentsOf(c);
        int start = Math.min(param(r, "startIndex", 0), all.size());
        JsonArray out = new JsonArray();
        for (Comment m : all.subList(start, Math.min(start + param(r, "count", 20), all.size()))) {
            Backend.User a = b.userById(m.authorId);
            JsonObject o = new JsonObject();
            o.addProperty("Id", m.id);
            o.addProperty("CreationTime", m.created);
            o.addProperty("AuthorId", m.authorId);
            o.addProperty("Description", m.text);
            o.addProperty("AuthorNickName", a.nickname);
            o.addProperty("AuthorForumImage", a.image);
            out.add(o);
        }
        return b.json(200, out);
    }

    /** Adds a comment by a user, as posting one from the app does. */
    public synchronized Comment addComment(Backend.User u, Complaint c, String text) {
        Comment m = new Comment();
        m.id = nextId++;
        m.complaintId = c.id;
        m.authorId = u.id;
        m.text = text;
        touched(c, u);
        m.created = c.modified;
        comments.add(m);
        return m;
    }

    private Backend.Reply comment(Backend.Request r) {
        if (r.user == null) return b.status(401);
        JsonObject in = r.json();
        Complaint c = find(in.get("ComplaintId").getAsString());
        if (c == null || c.deleted) return b.status(404);
        addComment(r.user, c, in.get("Description").getAsString());
        return b.status(201);
    }

    private synchronized Backend.Reply support(Backend.Request r, boolean on) {
        if (r.user == null) return b.status(401);
        Complaint c = find(r.param("ComplaintId"));
        if (c == null || c.deleted) return b.status(404);
        if (on && c.supporters.add(r.user.id)) touched(c, r.user);
        if (!on) c.supporters.remove(r.user.id);
        return b.status(200);
    }

    /** One report per user and complaint; the body of a refusal is shown to the user as it is. */
    private Backend.Reply abuse(Backend.Request r) {
        if (r.user == null) return b.status(401);
        JsonObject in = r.json();
        Complaint c = find(in.get("ComplaintId").getAsString());
        if (c == null) return b.status(404);
        String explanation = in.get("Explanation").getAsString();
        if (abuseReports.putIfAbsent(r.user.id + "/" + c.id, explanation) != null) {
            return new Backend.Reply(409, "text/plain; charset=utf-8", "You have already reported this complaint.".getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        return b.status(200);
    }

    private Backend.Reply defendantsByName(Backend.Request r) {
        String start = r.param("nameStart") == null ? "" : r.param("nameStart").toLowerCase();
        JsonArray out = new JsonArray();
        for (Defendant d : defendants) {
            if (start.isEmpty() || !d.name.toLowerCase().startsWith(start)) continue;
            JsonObject o = new JsonObject();
            o.addProperty("Id", d.id);
            o.addProperty("Name", d.name);
            o.addProperty("DefendantType", d.type);
            o.addProperty("DefendantCategoryId", d.categoryId);
            out.add(o);
        }
        return b.json(200, out);
    }

    /** The seeded places within 5 km of "ll=LAT,LON", nearest first. */
    private Backend.Reply places(Backend.Request r) {
        if (r.param("ll") == null) return b.status(400);
        String[] ll = r.param("ll").split(",");
        double lat = Double.parseDouble(ll[0]), lon = Double.parseDouble(ll[1]);
        List<JsonObject> near = new ArrayList<>();
        for (JsonElement e : places) {
            JsonObject p = e.getAsJsonObject();
            long m = meters(lat, lon, p.get("lat").getAsDouble(), p.get("lng").getAsDouble());
            if (m > 5000) continue;
            JsonObject location = new JsonObject();
            location.addProperty("lat", p.get("lat").getAsDouble());
            location.addProperty("lng", p.get("lng").getAsDouble());
            location.addProperty("distance", m);
            JsonObject v = new JsonObject();
            v.addProperty("name", p.get("name").getAsString());
            v.add("location", location);
            near.add(v);
        }
        near.sort(Comparator.comparingLong(v -> v.getAsJsonObject("location").get("distance").getAsLong()));
        JsonArray venues = new JsonArray();
        near.forEach(venues::add);
        JsonObject response = new JsonObject();
        response.add("venues", venues);
        JsonObject out = new JsonObject();
        out.add("response", response);
        return b.json(200, out);
    }
}
