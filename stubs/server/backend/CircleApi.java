// Stand-in for the app's REST server: the circle area of the backend stand-in (server.md 3.4:
// circles, members, join requests, circle content, places and routes), not the real backend.
package backend;

import backend.Backend.Failure;
import backend.Backend.Part;
import backend.Backend.Request;
import backend.PublishApi.Post;
import backend.Store.User;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/** Circles; other areas reach it through {@link #of(Backend)}. Circles are also chat groups. */
public final class CircleApi {
    /** The circle types (categories) the server offers. */
    public static final List<String> TYPES = Arrays.asList("户外", "摄影", "美食", "骑行", "自驾");
    private static CircleApi current;

    /** A circle; members are user identifiers, the owner first, then in joining order. */
    public static final class Circle {
        public String id, name, type, title_page, announcement, hold_top = "";
        public int approve;
        public User owner;
        public final List<String> members = new ArrayList<>(), plans = new ArrayList<>();
        /** Applicants waiting for the owner's judgment. */
        public final Set<String> requests = new HashSet<>();
        long seq;
    }

    /** A place of a circle; its public fields are the app's Poi JSON. */
    public static final class Poi {
        public String identifier, title, address, p_type, remark;
        public double lon, lat;
        transient Circle circle;
    }

    public final Backend backend;
    public final Map<String, Circle> circles = new LinkedHashMap<>();
    public final Map<String, Poi> pois = new LinkedHashMap<>();
    private long seq;

    private CircleApi(Backend b) {
        backend = b;
    }

    public static synchronized CircleApi of(Backend b) {
        if (current == null || current.backend != b) current = new CircleApi(b);
        return current;
    }

    private Circle circle(String id) {
        Circle c = id == null ? null : circles.get(id);
        if (c == null) throw new Failure(Backend.NOT_FOUND, "圈子不存在");
        return c;
    }

    static void register(Backend b) {
        CircleApi a = of(b);
        PublishApi.of(b).circleSearch = (k, page) -> a.array(PublishApi.paged(a.search(k), String.valueOf(page)));
        b.route("GET", "circle/main", r -> {
            User u = r.user();
            JsonObject o = new JsonObject();
            o.add("my_circles", a.array(a.find(c -> c.members.contains(u.identifier))));
            List<Circle> hot = a.find(c -> true);
            hot.sort(Comparator.comparingInt(c -> -(c.members.size() + a.content(c, null).size())));
            o.add("hot_circles", a.array(hot.subList(0, Math.min(PublishApi.PAGE, hot.size()))));
            JsonArray types = new JsonArray();
            for (String t : TYPES) {
                JsonObject n = new JsonObject();
                n.addProperty("name", t);
                types.add(n);
            }
            o.add("type_list", types);
            return o;
        });
        b.route("GET", "circle/types", r -> {
            r.user();
            JsonObject o = new JsonObject();
            o.add("types", Store.GSON.toJsonTree(TYPES));
            return o;
        });
        b.route("GET", "circle/by_type", r -> {
            r.user();
            String type = r.need("circle_type");
            return a.array(PublishApi.paged(a.find(c -> c.type.equals(type)), r.q("pages")));
        });
        b.route("GET", "circle/search", r -> {
            String k = r.need("input_str");
            r.user();
            return a.array(PublishApi.paged(a.search(k), r.q("page_number")));
        });
        b.route("GET", "circle/my", r -> {
            User u = r.user();
            return a.array(PublishApi.paged(a.find(c -> c.owner != u && c.members.contains(u.identifier)), r.q("pages")));
        });
        b.route("GET", "circle/mine", r -> {
            User u = r.user();
            return a.array(a.find(c -> c.owner == u));
        });
        b.route("GET", "circle", r -> a.json(a.circle(r.need("identifier"))));
        b.route("POST", "circle", a::create);
        b.route("POST", "circle/edit", r -> {
            Circle c = a.own(r, r.need("identifier"));
            String v;
            if ((v = r.field("name")) != null) c.name = name(v);
            if ((v = r.field("circle_type")) != null) c.type = type(v);
            if ((v = r.field("announcement")) != null) c.announcement = v;
            if ((v = r.field("approve")) != null) c.approve = approve(v);
            Part p = r.part("title_page");
            if (p != null) c.title_page = b.store.saveFile(p);
            return a.json(c);
        });
        b.route("DELETE", "circle", r -> {
            Circle c = a.own(r, r.need("identifier"));
            a.circles.remove(c.id);
            a.pois.values().removeIf(p -> p.circle == c);
            for (Post p : a.content(c, null)) p.circle_id = null;
            return JsonNull.INSTANCE;
        });
        b.route("PUT", "circle/join", a::join);
        b.route("PUT", "circle/quit", r -> {
            User u = r.user();
            Circle c = a.circle(r.need("identifier"));
            if (c.owner == u) throw new Failure(Backend.INVALID, "圈主不能退出圈子");
            if (!c.members.remove(u.identifier)) throw new Failure(Backend.INVALID, "你不是圈子成员");
            a.notify(c.owner, u, c, "Leaved", "退出了" + c.name);
            return JsonNull.INSTANCE;
        });
        b.route("PUT", "circle/judgment", r -> {
            Circle c = a.own(r, r.need("identifier"));
            User applicant = a.user(r.need("user_identifier"));
            if (!c.requests.remove(applicant.identifier)) throw new Failure(Backend.INVALID, "没有该加入申请");
            boolean yes = Boolean.parseBoolean(r.need("judgment"));
            if (yes && !c.members.contains(applicant.identifier)) c.members.add(applicant.identifier);
            a.notify(applicant, c.owner, c, yes ? "Passed" : "Refused", yes ? "圈主同意了你的加入申请" : "圈主拒绝了你的加入申请");
            return JsonNull.INSTANCE;
        });
        b.route("PUT", "circle/move_out", r -> {
            Circle c = a.own(r, r.need("identifier"));
            User m = a.user(r.need("u_identifier"));
            if (m == c.owner) throw new Failure(Backend.INVALID, "不能移除圈主");
            if (!c.members.remove(m.identifier)) throw new Failure(Backend.INVALID, "该用户不是圈子成员");
            a.notify(m, c.owner, c, "Moveout", "你已被移出" + c.name);
            return JsonNull.INSTANCE;
        });
        b.route("GET", "circle/members", r -> {
            r.user();
            Circle c = a.circle(r.need("identifier"));
            JsonArray out = new JsonArray();
            for (String id : PublishApi.paged(c.members, r.q("pages"))) out.add(a.member(c, id));
            return out;
        });
        b.route("GET", "circle/by_content_type", r -> {
            Circle c = a.circle(r.need("identifier"));
            String type = "2".equals(r.need("content_type")) ? "Travel" : "Blog";
            List<Post> list = a.content(c, type);
            list.sort(Comparator.comparingInt(p -> p.id.equals(c.hold_top) ? 0 : 1));
            return PublishApi.of(b).array(PublishApi.paged(list, r.q("pages")), r.user());
        });
        b.route("PUT", "circle/hold_blog_change", r -> {
            Post p = PublishApi.of(b).need(r.need("identifier"));
            Circle c = a.own(r, p.circle_id);
            c.hold_top = p.id.equals(c.hold_top) ? "" : p.id;
            return new JsonPrimitive(c.hold_top);
        });
        b.route("DELETE", "circle/blog", r -> {
            Circle c = a.own(r, r.need("identifier"));
            Post p = PublishApi.of(b).need(r.need("blog_identifier"));
            if (!c.id.equals(p.circle_id)) throw new Failure(Backend.INVALID, "内容不在该圈子中");
            p.circle_id = null;
            if (p.id.equals(c.hold_top)) c.hold_top = "";
            return JsonNull.INSTANCE;
        });
        a.placeRoutes(b);
    }

    /** POST circle: Q name, circle_type; MP title_page (file), announcement, approve. */
    private JsonElement create(Request r) throws Exception {
        User u = r.user();
        Circle c = new Circle();
        c.id = Store.newId();
        c.name = name(r.q("name"));
        c.type = type(r.q("circle_type"));
        Part cover = r.part("title_page");
        if (cover == null || cover.filename == null) throw new Failure(Backend.INVALID, "请指定圈子封面图");
        c.title_page = backend.store.saveFile(cover);
        c.announcement = r.field("announcement");
        c.approve = r.field("approve") == null ? 0 : approve(r.field("approve"));
        c.owner = u;
        c.members.add(u.identifier);
        c.seq = ++seq;
        circles.put(c.id, c);
        // Circles are the chat's groups; the chat server exists once requests are served.
        backend.chat().setGroupMembers(id -> {
            synchronized (backend.store) {
                Circle g = circles.get(id);
                return g == null ? null : new ArrayList<>(g.members);
            }
        });
        return json(c);
    }

    /** PUT circle/join: joins at once (approve 0) or sends a join request to the owner (approve 1). */
    private JsonElement join(Request r) {
        User u = r.user();
        Circle c = circle(r.need("identifier"));
        if (c.members.contains(u.identifier)) throw new Failure(Backend.INVALID, "你已是圈子成员");
        if (c.approve == 0) {
            c.members.add(u.identifier);
            notify(c.owner, u, c, "Joined", "加入了" + c.name);
        } else if (c.requests.add(u.identifier)) {
            notify(c.owner, u, c, "JoinRequest", "申请加入" + c.name);
        }
        JsonObject o = json(c);
        o.addProperty("approve", c.approve);
        return o;
    }

    private void placeRoutes(Backend b) {
        b.route("GET", "circle/pois", r -> {
            r.user();
            Circle c = circle(r.need("identifier"));
            JsonArray out = new JsonArray();
            for (Poi p : pois.values()) if (p.circle == c) out.add(Store.GSON.toJsonTree(p));
            return out;
        });
        b.route("POST", "circle/poi", r -> {
            Poi p = new Poi();
            p.circle = own(r, r.need("identifier"));
            p.identifier = Store.newId();
            placeFields(r, p);
            pois.put(p.identifier, p);
            return Store.GSON.toJsonTree(p);
        });
        b.route("PUT", "circle/poi", r -> {
            Poi p = poi(r);
            placeFields(r, p);
            return Store.GSON.toJsonTree(p);
        });
        b.route("DELETE", "circle/poi", r -> {
            pois.remove(poi(r).identifier);
            return JsonNull.INSTANCE;
        });
        b.route("GET", "circle/plans", r -> {
            r.user();
            return plans(circle(r.need("identifier")));
        });
        b.route("PUT", "circle/plans", r -> {
            Circle c = own(r, r.need("identifier"));
            String plan = r.need("plans[]");
            if (PlanApi.of(backend).planJson(plan) == null) throw new Failure(Backend.NOT_FOUND, "路线不存在");
            if (!c.plans.contains(plan)) c.plans.add(plan);
            return plans(c);
        });
        b.route("DELETE", "circle/plan", r -> {
            Circle c = own(r, r.need("identifier"));
            if (!c.plans.remove(r.need("plan_identifier"))) throw new Failure(Backend.INVALID, "路线不在该圈子中");
            return JsonNull.INSTANCE;
        });
    }

    /** The POI named by "identifier", whose circle must be the caller's. */
    private Poi poi(Request r) {
        Poi p = pois.get(r.need("identifier"));
        if (p == null) throw new Failure(Backend.NOT_FOUND, "地点不存在");
        own(r, p.circle.id);
        return p;
    }

    /** title (required), lon, lat, address, p_type, remark: only those present change. */
    private static void placeFields(Request r, Poi p) {
        String v = r.need("title");
        if (v.trim().isEmpty()) throw new Failure(Backend.INVALID, "地点名称无效");
        p.title = v;
        if ((v = r.q("lon")) != null) p.lon = PublishApi.num(v);
        if ((v = r.q("lat")) != null) p.lat = PublishApi.num(v);
        if ((v = r.q("address")) != null) p.address = v;
        if ((v = r.q("p_type")) != null) p.p_type = v;
        if ((v = r.q("remark")) != null) p.remark = v;
    }

    private JsonArray plans(Circle c) {
        JsonArray out = new JsonArray();
        for (String id : c.plans) {
            JsonObject p = PlanApi.of(backend).planJson(id);
            if (p != null) out.add(p);
        }
        return out;
    }

    // ---------------------------------------------------------------- rules and JSON

    /** The circle, which must be the caller's (only the owner may do an owner's action). */
    private Circle own(Request r, String id) {
        User u = r.user();
        Circle c = circle(id);
        if (c.owner != u) throw new Failure(Backend.INVALID, "只有圈主可以操作");
        return c;
    }

    private User user(String id) {
        User u = backend.store.users.get(id);
        if (u == null) throw new Failure(Backend.NOT_FOUND, "用户不存在");
        return u;
    }

    private static String name(String v) {
        if (v == null || v.trim().isEmpty()) throw new Failure(Backend.INVALID, "圈子名称无效");
        return v;
    }

    private static String type(String v) {
        if (!TYPES.contains(v)) throw new Failure(Backend.INVALID, "请选择圈子分类");
        return v;
    }

    private static int approve(String v) {
        if (!v.equals("0") && !v.equals("1")) throw new Failure(Backend.INVALID, "加入方式无效");
        return Integer.parseInt(v);
    }

    /** Circles whose name or announcement holds the keyword, newest first. */
    private List<Circle> search(String k) {
        return find(c -> c.name.contains(k) || c.announcement != null && c.announcement.contains(k));
    }

    /** Circles that match, newest first. */
    private List<Circle> find(Predicate<Circle> which) {
        List<Circle> out = circles.values().stream().filter(which).collect(Collectors.toList());
        out.sort(Comparator.comparingLong(c -> -c.seq));
        return out;
    }

    /** The circle's posts of a type (null: all), newest first. */
    private List<Post> content(Circle c, String type) {
        List<Post> out = new ArrayList<>();
        for (Post p : PublishApi.of(backend).posts.values()) {
            if (c.id.equals(p.circle_id) && (type == null || type.equals(p.type))) out.add(0, p);
        }
        return out;
    }

    /** A system message in the Circle session about the circle, sent by the user it is about. */
    private void notify(User to, User from, Circle c, String opt, String text) {
        JsonObject info = new JsonObject();
        info.addProperty("m_opt", opt);
        info.addProperty("m_id", c.id);
        info.addProperty("m_name", c.name);
        info.addProperty("m_img", c.title_page);
        JsonObject sender = from.person();
        sender.remove("remark");
        backend.chat().sendSystem(to.identifier, "Circle", sender, text, info);
    }

    private JsonObject member(Circle c, String id) {
        User u = backend.store.users.get(id);
        JsonObject o = new JsonObject();
        o.addProperty("identifier", id);
        o.addProperty("name", u.name);
        o.addProperty("avatar", u.avatar);
        o.addProperty("manager", u == c.owner ? 9 : 0);
        o.addProperty("address_country", u.address_country);
        o.addProperty("address_state", u.address_state);
        o.addProperty("address_city", u.address_city);
        o.addProperty("locations", content(c, null).stream().filter(p -> p.user == u && p.hasCoord()).count());
        return o;
    }

    /** The app's Circle JSON; members holds at most 4, the owner first. */
    JsonObject json(Circle c) {
        JsonObject o = new JsonObject();
        o.addProperty("identifier", c.id);
        o.addProperty("name", c.name);
        o.addProperty("circle_type", c.type);
        o.addProperty("title_page", c.title_page);
        o.addProperty("announcement", c.announcement);
        o.addProperty("hold_top", c.hold_top);
        o.addProperty("content_num", content(c, null).size());
        o.addProperty("plan_num", plans(c).size());
        o.addProperty("approve", c.approve);
        o.add("member_list", Store.GSON.toJsonTree(c.members));
        JsonArray members = new JsonArray();
        for (String id : c.members.subList(0, Math.min(4, c.members.size()))) members.add(member(c, id));
        o.add("members", members);
        return o;
    }

    private JsonArray array(List<Circle> list) {
        JsonArray out = new JsonArray();
        for (Circle c : list) out.add(json(c));
        return out;
    }
}
