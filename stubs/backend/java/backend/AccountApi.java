// Part of the backend stand-in (see Backend): accounts. Registration (a new account stays
// unconfirmed until its confirmation link is opened), the confirmation mail sent again, password
// reset, the profile's nickname and the profile image (multipart upload, then served back at the
// URL the profile reports). The mails it would send it prints and keeps, each with a link it serves.
package backend;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps everything in memory: users live in Backend, and pending confirm and reset codes stay in
 * each user's data map until their link is used. Uploaded images stay in this object's map, and no
 * mail leaves the process.
 */
public class AccountApi {

    /** The mails the stand-in would have sent, newest last: "To: email\nSubject\nlink". */
    public static final List<String> mails = new CopyOnWriteArrayList<>();

    private final Backend b;
    private final Map<String, byte[]> images = new ConcurrentHashMap<>();

    AccountApi(Backend backend) {
        b = backend;
        b.route("POST", "/api/Registration", this::registration);
        b.route("POST", "/api/ResendConfirmationEmail", this::resend);
        b.route("POST", "/api/ResetPassword", this::resetPassword);
        b.route("PUT", "/api/Profile", this::putProfile);
        b.route("POST", "/api/ProfileImage", this::profileImage);
        b.route("GET", "/account/confirm", this::confirm);
        b.route("GET", "/account/reset", this::resetForm);
        b.route("POST", "/account/reset", this::resetDone);
        b.route("GET", "/images/profile/", r -> images.containsKey(r.path)
                ? new Backend.Reply(200, "image/jpeg", images.get(r.path)) : b.status(404));
    }

    private Backend.Reply registration(Backend.Request r) {
        JsonObject in = r.json(), out = new JsonObject();
        String email = in.get("IdentityReference").getAsString(), nickname = in.get("Nickname").getAsString();
        if (b.userByEmail(email) != null) out.addProperty("RegistrationResult", "AlreadyVisitor");
        else if (byNickname(nickname) != null) out.addProperty("RegistrationResult", "NicknameAlreadyInUse");
        if (out.has("RegistrationResult")) return b.json(400, out);
        Backend.User u = b.addUser(email, in.get("Password").getAsString(), nickname, false);
        u.data.put("privacy", in.get("Privacy").getAsInt());
        mail(u, "Confirm your registration", "/account/confirm?code=" + code(u, "confirm"));
        out.addProperty("RegistrationResult", "Success");
        out.addProperty("ConsumerId", u.id);
        out.addProperty("AccessToken", b.issueToken(u));
        return b.json(201, out);
    }

    private Backend.Reply resend(Backend.Request r) {
        Backend.User u = b.userByEmail(String.valueOf(r.param("emailAddress")));
        if (u == null || u.confirmed) return text(400, "No registration waits for confirmation at this address.");
        mail(u, "Confirm your registration", "/account/confirm?code=" + code(u, "confirm"));
        return text(200, "Confirmation email sent.");
    }

    private Backend.Reply resetPassword(Backend.Request r) {
        Backend.User u = b.userByEmail(String.valueOf(r.param("emailAddress")));
        if (u == null) return text(404, "Unknown email address.");
        if (!u.confirmed) return text(403, "Registration not confirmed.");
        mail(u, "Choose a new password", "/account/reset?code=" + code(u, "reset"));
        return text(200, "Reset email sent.");
    }

    private Backend.Reply putProfile(Backend.Request r) {
        if (r.user == null) return b.status(401);
        JsonObject in = r.json();
        String nickname = in.get("Nickname").getAsString();
        Backend.User other = byNickname(nickname);
        if (other != null && other != r.user) return b.json(400, "NicknameAlreadyInUse");
        r.user.nickname = nickname;
        r.user.availableForNotifications = in.get("AvailableForNotifications").getAsBoolean();
        return b.json(200, new JsonObject());
    }

    private Backend.Reply profileImage(Backend.Request r) {
        if (r.user == null) return b.status(401);
        byte[] image = part(r, "Image");
        if (image == null) return b.json(400, "NoImage");
        String path = "/images/profile/" + r.user.id + "-" + UUID.randomUUID().toString().substring(0, 8) + ".jpg";
        images.put(path, image);
        r.user.image = Backend.BASE + path;
        JsonObject out = new JsonObject();
        out.addProperty("ImageUrl", r.user.image);
        return b.json(201, out);
    }

    private Backend.Reply confirm(Backend.Request r) {
        Backend.User u = byCode("confirm", r.param("code"));
        if (u == null) return new Backend.Reply(404, "text/html; charset=utf-8", "<p>Unknown link.</p>".getBytes(StandardCharsets.UTF_8));
        u.confirmed = true;
        u.data.remove("confirm");
        return b.html("<p>Your registration is confirmed: you can log in now.</p>");
    }

    private Backend.Reply resetForm(Backend.Request r) {
        if (byCode("reset", r.param("code")) == null) return text(404, "Unknown link.");
        return b.html("<form method=\"post\"><input type=\"hidden\" name=\"code\" value=\"" + r.param("code")
                + "\"><input type=\"password\" name=\"password\"><button>Set the new password</button></form>");
    }

    private Backend.Reply resetDone(Backend.Request r) throws Exception {
        Map<String, String> form = new HashMap<>();
        for (String pair : r.text().split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) form.put(kv[0], java.net.URLDecoder.decode(kv[1], "UTF-8"));
        }
        Backend.User u = byCode("reset", form.get("code"));
        if (u == null || form.getOrDefault("password", "").isEmpty()) return text(400, "Unknown link or empty password.");
        u.password = form.get("password");
        u.data.remove("reset");
        return b.html("<p>Your password is changed.</p>");
    }

    // ---- helpers ----------------------------------------------------------------------------

    private Backend.User byNickname(String nickname) {
        for (Backend.User u : b.users) if (u.nickname != null && u.nickname.equalsIgnoreCase(nickname)) return u;
        return null;
    }

    private Backend.User byCode(String kind, String code) {
        for (Backend.User u : b.users) if (code != null && code.equals(u.data.get(kind))) return u;
        return null;
    }

    /** The user's pending code of a kind (confirm, reset), made on first use. */
    private static String code(Backend.User u, String kind) {
        return (String) u.data.computeIfAbsent(kind, k -> UUID.randomUUID().toString().replace("-", ""));
    }

    private static void mail(Backend.User u, String subject, String path) {
        String m = "To: " + u.email + "\n" + subject + "\n" + Backend.BASE + path;
        System.out.println("[backend mail]\n" + m);
        mails.add(m);
    }

    private static Backend.Reply text(int status, String s) {
        return new Backend.Reply(status, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
    }

    /** The bytes of a multipart/form-data part, by name. */
    private static byte[] part(Backend.Request r, String name) {
        List<String> types = r.headers.get("Content-Type");
        String type = types == null ? "" : types.get(0);
        if (!type.contains("boundary=")) return null;
        String delimiter = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "").split(";")[0].trim();
        String body = new String(r.body, StandardCharsets.ISO_8859_1);
        for (String p : body.split(java.util.regex.Pattern.quote(delimiter))) {
            int head = p.indexOf("\r\n\r\n");
            if (head < 0 || !p.substring(0, head).contains("name=\"" + name + "\"")) continue;
            String data = p.substring(head + 4);
            if (data.endsWith("\r\n")) data = data.substring(0, data.length() - 2);
            return data.getBytes(StandardCharsets.ISO_8859_1);
        }
        return null;
    }
}
