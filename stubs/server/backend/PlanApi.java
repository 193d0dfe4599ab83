// Stand-in for the app's REST server: the plans area of the backend stand-in (server.md 3.5: plans,
// their stops and the posts around a stop), not the real backend.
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** Plans and their stops; a plan's stops are kept in one list in route order. */
public final class PlanApi {
    /** The stop icons the app knows (MS_PlanItem); any other id would crash it. */
    static final List<String> ICONS = Arrays.asList("poi_icon_momebts", "poi_icon_aircraft", "poi_icon_boat",
            "poi_icon_bus", "poi_icon_food", "poi_icon_hotel", "poi_icon_shop", "poi_icon_train", "poi_icon_bike");
    /** A new plan's route colour (one of the app's line colours) and width. */
    static final int COLOR = 4233465, LINE_WIDTH = 4;
    /** Posts this far from a stop (metres) are around it. */
    static final double AROUND = 5000;
    private static PlanApi current;

    static final class Plan {
        String id, title, remark = "", titlePage, styleKey;
        User user;
        long created, fromDay;
        int days = 1, color = COLOR, lineWidth = LINE_WIDTH;
        final List<Item> items = new ArrayList<>();
    }

    static final class Item {
        String id, build, address, remark, quote, icon;
        Plan plan;
        double lon, lat;
        int day;
    }

    private final Backend backend;
    private final PublishApi posts;
    /** Every plan by identifier, in creation order. */
    private final Map<String, Plan> plans = new LinkedHashMap<>();
    private final Map<String, Item> items = new LinkedHashMap<>();

    private PlanApi(Backend b) {
        backend = b;
        posts = PublishApi.of(b);
    }

    /** The plans area of that backend. */
    public static synchronized PlanApi of(Backend b) {
        if (current == null || current.backend != b) current = new PlanApi(b);
        return current;
    }

    /** The Plan JSON (with its stops) of a plan, or null if there is none. */
    public JsonObject planJson(String id) {
        Plan p = id == null ? null : plans.get(id);
        return p == null ? null : json(p);
    }

    static void register(Backend b) {
        PlanApi a = of(b);
        a.posts.plansOf = u -> a.array(a.mine(u));
        b.route("GET", "plan", r -> a.array(PublishApi.paged(a.mine(r.user()), r.q("page_number"))));
        b.route("GET", "plan/tag", r -> {
            r.user();
            return a.json(a.plan(r.need("identifier")));
        });
        b.route("POST", "plan", r -> {
            Plan p = new Plan();
            p.user = r.user();
            p.title = title(r.need("title"));
            p.id = Store.newId();
            p.created = System.currentTimeMillis();
            a.plans.put(p.id, p);
            return a.json(p);
        });
        b.route("POST", "plan/edit", a::edit);
        b.route("DELETE", "plan", r -> {
            Plan p = a.own(r.user(), r.need("identifier"));
            a.plans.remove(p.id);
            for (Item i : p.items) a.items.remove(i.id);
            return JsonNull.INSTANCE;
        });
        b.route("POST", "item", r -> {
            Plan p = a.own(r.user(), r.need("identifier"));
            Item i = new Item();
            i.id = Store.newId();
            i.plan = p;
            i.lon = PublishApi.num(r.need("lon"));
            i.lat = PublishApi.num(r.need("lat"));
            i.icon = "poi_icon_momebts";
            a.fields(r, i);
            place(i, a.anchor(p, r.need("at_point")), day(r.need("at_day")));
            a.items.put(i.id, i);
            return a.json(i);
        });
        b.route("PUT", "item", r -> {
            Item i = a.ownItem(r, "item_identifier");
            a.fields(r, i);
            String v;
            if ((v = r.q("lon")) != null) i.lon = PublishApi.num(v);
            if ((v = r.q("lat")) != null) i.lat = PublishApi.num(v);
            return a.json(i);
        });
        b.route("DELETE", "item", r -> {
            Item i = a.ownItem(r, "identifier");
            i.plan.items.remove(i);
            a.items.remove(i.id);
            return JsonNull.INSTANCE;
        });
        b.route("PUT", "item/location", r -> {
            Item i = a.ownItem(r, "item_identifier");
            Item after = a.anchor(i.plan, r.need("tag_point"));
            int day = day(r.need("tag_day"));
            if (after == i) throw new Failure(Backend.INVALID, "位置错误");
            i.plan.items.remove(i);
            place(i, after, day);
            return a.json(i);
        });
        b.route("GET", "item/detail_and_more", r -> {
            User u = r.user();
            double lon = PublishApi.num(r.need("lon")), lat = PublishApi.num(r.need("lat"));
            Post quoted = a.posts.post(r.q("identifier"));
            List<Post> around = a.posts.posts.values().stream()
                    .filter(p -> p != quoted && "Blog".equals(p.type) && p.hasCoord() && !p.user.destroyed
                            && !u.shield_list.contains(p.user.identifier) && PublishApi.distance(p, lon, lat) <= AROUND)
                    .sorted(Comparator.comparingDouble(p -> PublishApi.distance(p, lon, lat)))
                    .collect(Collectors.toList());
            if (quoted != null) around.add(0, quoted);
            return a.posts.array(PublishApi.paged(around, r.q("page_num")), u);
        });
    }

    // ---------------------------------------------------------------- plans

    /** The user's plans, newest first. */
    private List<Plan> mine(User u) {
        List<Plan> mine = plans.values().stream().filter(p -> p.user == u).collect(Collectors.toList());
        Collections.reverse(mine);
        return mine;
    }

    private JsonArray array(List<Plan> list) {
        JsonArray out = new JsonArray();
        for (Plan p : list) out.add(json(p));
        return out;
    }

    /** POST plan/edit: identifier and any of title, remark, title_page (file), days, from_day, lineWidth, color, map_style_key. */
    private JsonElement edit(Request r) throws Exception {
        String id = r.field("identifier");
        if (id == null) throw new Failure(Backend.INVALID, "缺少参数 identifier");
        Plan p = own(r.user(), id);
        String title = r.field("title"), days = r.field("days"), key = r.field("map_style_key"), v;
        if (title != null) title = title(title);
        int d = days == null ? p.days : (int) PublishApi.num(days);
        if (d < 1 || d > 99) throw new Failure(Backend.INVALID, "天数须在1到99之间");
        if (key != null && posts.styleUrl(key) == null) throw new Failure(Backend.INVALID, "没有这个地图样式");
        if (title != null) p.title = title;
        if ((v = r.field("remark")) != null) p.remark = v;
        p.days = d;
        if ((v = r.field("from_day")) != null) p.fromDay = Math.max(0, (long) PublishApi.num(v));
        if ((v = r.field("lineWidth")) != null) p.lineWidth = (int) PublishApi.num(v);
        if ((v = r.field("color")) != null) p.color = (int) PublishApi.num(v);
        if (key != null) p.styleKey = key;
        Part cover = r.part("title_page");
        if (cover != null) p.titlePage = backend.store.saveFile(cover);
        return json(p);
    }

    private static String title(String t) {
        if (t.trim().isEmpty()) throw new Failure(Backend.INVALID, "计划名称不能为空");
        return t.trim();
    }

    private Plan plan(String id) {
        Plan p = plans.get(id);
        if (p == null) throw new Failure(Backend.NOT_FOUND, "计划不存在");
        return p;
    }

    /** A plan that the user owns. */
    private Plan own(User u, String id) {
        Plan p = plan(id);
        if (p.user != u) throw new Failure(Backend.INVALID, "只能修改自己的计划");
        return p;
    }

    // ---------------------------------------------------------------- stops

    private Item ownItem(Request r, String param) {
        User u = r.user();
        Item i = items.get(r.need(param));
        if (i == null) throw new Failure(Backend.NOT_FOUND, "地点不存在");
        own(u, i.plan.id);
        return i;
    }

    private static int day(String v) {
        int day = (int) PublishApi.num(v);
        if (day < 1) throw new Failure(Backend.INVALID, "日期错误");
        return day;
    }

    /** The stop of the plan that "at" names, or null when it names the plan (the start). */
    private Item anchor(Plan p, String at) {
        if (at.equals(p.id)) return null;
        Item after = items.get(at);
        if (after == null || after.plan != p) throw new Failure(Backend.INVALID, "位置错误");
        return after;
    }

    /** Puts the stop right after the anchor (first when null), on that day. */
    private static void place(Item i, Item after, int day) {
        i.day = day;
        i.plan.items.add(after == null ? 0 : i.plan.items.indexOf(after) + 1, i);
    }

    /** The parts of a stop that POST and PUT item share; only those present change (after checking). */
    private void fields(Request r, Item i) {
        String v, icon = r.q("icon_id"), quote = r.q("quote");
        if (icon != null && !ICONS.contains(icon)) throw new Failure(Backend.INVALID, "没有这个图标");
        if (quote != null && !quote.isEmpty() && posts.post(quote) == null) throw new Failure(Backend.NOT_FOUND, "引用的内容不存在");
        if ((v = r.q("lon")) != null) PublishApi.num(v);
        if ((v = r.q("lat")) != null) PublishApi.num(v);
        if ((v = r.q("remark")) != null) i.remark = v;
        if ((v = r.q("build")) != null) i.build = v;
        if ((v = r.q("address")) != null) i.address = v;
        if (icon != null) i.icon = icon;
        if (quote != null) i.quote = quote.isEmpty() ? null : quote;
    }

    // ---------------------------------------------------------------- JSON

    private JsonObject json(Plan p) {
        JsonObject o = new JsonObject();
        o.addProperty("identifier", p.id);
        o.add("user", p.user.person());
        o.addProperty("title", p.title);
        o.addProperty("remark", p.remark);
        o.addProperty("created_at", Store.iso(p.created));
        o.addProperty("title_page", p.titlePage);
        o.addProperty("days", p.days);
        o.addProperty("from_day", p.fromDay);
        o.addProperty("color", p.color);
        o.addProperty("lineWidth", p.lineWidth);
        o.addProperty("map_style_key", p.styleKey);
        o.addProperty("map_style_url_android", p.styleKey == null ? null : posts.styleUrl(p.styleKey));
        o.addProperty("items_num", p.items.size());
        JsonArray items = new JsonArray();
        for (Item i : p.items) items.add(json(i));
        o.add("items", items);
        return o;
    }

    /** A stop; at_index is its place in the route, preview the quoted post's first preview. */
    private JsonObject json(Item i) {
        JsonObject o = new JsonObject();
        o.addProperty("identifier", i.id);
        o.addProperty("plan_identifier", i.plan.id);
        o.addProperty("lon", i.lon);
        o.addProperty("lat", i.lat);
        o.addProperty("build", i.build);
        o.addProperty("address", i.address);
        o.addProperty("remark", i.remark);
        o.addProperty("quote", i.quote);
        o.addProperty("icon_id", i.icon);
        o.addProperty("at_day", i.day);
        o.addProperty("at_index", i.plan.items.indexOf(i));
        Post q = posts.post(i.quote);
        JsonObject preview = q != null && !q.previews.isEmpty() ? q.previews.get(0).deepCopy() : new JsonObject();
        if (!preview.has("p_url")) preview.add("p_url", JsonNull.INSTANCE);
        o.add("preview", preview);
        return o;
    }
}
