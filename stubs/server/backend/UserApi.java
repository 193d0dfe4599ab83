// Stand-in for the app's REST server: sign-in, user, follow, shield and version endpoints of the
// backend stand-in (server.md 3.1 and 4), not the real backend.
package backend;

import backend.Backend.Failure;
import backend.Backend.Part;
import backend.Store.User;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.List;

final class UserApi {
    private UserApi() {
    }

    static void register(Backend b) {
        Store s = b.store;
        b.route("GET", "user/status", r -> {
            User u = s.byPhone.get(r.need("phone_number"));
            JsonObject o = new JsonObject();
            o.addProperty("is_destroyed", u != null && u.destroyed);
            return o;
        });
        b.route("GET", "user/sms", r -> {
            String phone = r.need("phone_number");
            // The code is never sent as a text message here; it only goes to standard output, so a
            // test reads it there or through Store.smsCode.
            System.out.println("[backend] SMS code for " + phone + ": " + s.newSmsCode(phone));
            return JsonNull.INSTANCE;
        });
        b.route("POST", "user", r -> {
            String phone = r.need("phone_number");
            if (!s.takeSmsCode(phone, r.need("code"))) throw new Failure(Backend.INVALID, "验证码错误");
            return s.signIn(phone).json();
        });
        b.route("GET", "user", r -> r.user().json());
        b.route("DELETE", "user", r -> {
            s.destroy(r.user());
            return JsonNull.INSTANCE;
        });
        b.route("POST", "user/update", r -> update(s, r));
        b.route("GET", "user/level", r -> {
            User u = r.user();
            JsonObject o = new JsonObject();
            o.addProperty("points", u.points);
            o.addProperty("level", Store.levelOf(u.points));
            o.add("all_level", Store.GSON.toJsonTree(Store.LEVELS));
            return o;
        });
        b.route("GET", "person", r -> {
            r.user();
            User u = s.users.get(r.need("identifier"));
            if (u == null || u.destroyed) throw new Failure(Backend.NOT_FOUND, "用户不存在");
            return u.publicJson();
        });
        b.route("GET", "following", r -> people(s, r.user().following, false));
        b.route("GET", "follower", r -> {
            JsonObject o = new JsonObject();
            o.add("followers", people(s, r.user().follower, false));
            return o;
        });
        // Toggles following on both users' lists; a new follow tells the followed user.
        b.route("PUT", "follow_change", r -> {
            User u = r.user(), to = other(s, r);
            if (u.following.remove(to.identifier)) {
                to.follower.remove(u.identifier);
            } else {
                u.following.add(to.identifier);
                to.follower.add(u.identifier);
                b.chat().sendSystem(to.identifier, "Followed", u.person(), "关注了你", null);
            }
            return Store.GSON.toJsonTree(u.following);
        });
        b.route("GET", "user/shield_list", r -> people(s, r.user().shield_list, true));
        b.route("PUT", "not_look_change", r -> {
            User u = r.user(), to = other(s, r);
            if (!u.shield_list.remove(to.identifier)) u.shield_list.add(to.identifier);
            return Store.GSON.toJsonTree(u.shield_list);
        });
        b.route("GET", "version", r -> {
            String v = r.need("version");
            JsonObject o = new JsonObject();
            o.addProperty("need_update", compare(v, b.minVersion) < 0 ? 2 : compare(v, b.latestVersion) < 0 ? 1 : 0);
            return o;
        });
    }

    /** The user named by "identifier": an existing one other than the caller. */
    private static User other(Store s, Backend.Request r) {
        User u = r.user(), to = s.users.get(r.need("identifier"));
        if (to == null || to.destroyed) throw new Failure(Backend.NOT_FOUND, "用户不存在");
        if (to == u) throw new Failure(Backend.INVALID, "不能对自己操作");
        return to;
    }

    /** The listed users that still exist, as Person (or as the public User). */
    private static JsonArray people(Store s, List<String> ids, boolean full) {
        JsonArray out = new JsonArray();
        for (String id : ids) {
            User u = s.users.get(id);
            if (u != null && !u.destroyed) out.add(full ? u.publicJson() : u.person());
        }
        return out;
    }

    /** Updates only the supplied parts; a named sign_up user becomes sign_in. */
    private static JsonObject update(Store s, Backend.Request r) throws Exception {
        User u = r.user();
        String v;
        if ((v = r.field("name")) != null) u.name = v;
        if ((v = r.field("sex")) != null) u.sex = v.equals("1");
        if ((v = r.field("about_me")) != null) u.about_me = v;
        if ((v = r.field("address_country")) != null) u.address_country = v;
        if ((v = r.field("address_state")) != null) u.address_state = v;
        if ((v = r.field("address_city")) != null) u.address_city = v;
        if ((v = r.field("birthday")) != null) {
            try {
                u.birthday = Store.iso((long) (Double.parseDouble(v) * 1000));
            } catch (NumberFormatException e) {
                throw new Failure(Backend.INVALID, "生日格式错误");
            }
        }
        Part p;
        if ((p = r.part("avatar")) != null) u.avatar = s.saveFile(p);
        if ((p = r.part("title_page")) != null) u.title_page = s.saveFile(p);
        if ("sign_up".equals(u.status) && u.name != null && !u.name.isEmpty()) u.status = "sign_in";
        return u.json();
    }

    /** Compares dotted version strings by their numbers, e.g. 1.2 < 1.10. */
    static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(num(x, i), num(y, i));
            if (d != 0) return d;
        }
        return 0;
    }

    private static int num(String[] parts, int i) {
        String digits = i < parts.length ? parts[i].replaceAll("\\D", "") : "";
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
}
