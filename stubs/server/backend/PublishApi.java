// Stand-in for the app's REST server: the publish area of the backend stand-in (server.md 3.2 and
// 3.3: blogs, travels, feeds, map, topics, search, settings, comments, likes, favourites), not the
// real backend.
package backend;

import backend.Backend.Failure;
import backend.Backend.Part;
import backend.Backend.Request;
import backend.Store.User;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/** Posts and what hangs on them; other areas reach it through {@link #of(Backend)}. */
public final class PublishApi {
    public static final int PAGE = 10;
    private static PublishApi current;

    /** A blog or a travel (type "Blog" / "Travel"); json() gives the app's Publish shape. */
    public static final class Post {
        public String id, type, file_type = "image", remark, title, build, address, circle_id, icon_key, map_style_key;
        public User user;
        /** created: the post's own time (ms); seq: storing order. */
        public long created, seq, duration;
        public double lon, lat;
        public int color, lineWidth, check_times;
        public List<String> topics = new ArrayList<>(), files = new ArrayList<>(), likers = new ArrayList<>(), favorites = new ArrayList<>();
        /** {p_url, width, height} per file. */
        public List<JsonObject> previews = new ArrayList<>();
        /** A travel's blogs, in its order. */
        public List<Post> blogs = new ArrayList<>();
        public final List<Comment> comments = new ArrayList<>();

        public boolean hasCoord() {
            return lon * lon + lat * lat > 0.0001;
        }
    }

    /** A comment on a post (parent null) or a reply inside a comment (parent = that comment). */
    public static final class Comment {
        public String id, content;
        public User user, toUser;
        public long created;
        public Post post;
        public Comment parent;
        public boolean hidden;
        public final Set<String> hiddenFor = new HashSet<>();
        public final List<String> likers = new ArrayList<>();
        public final List<Comment> replys = new ArrayList<>();
    }

    public final Backend backend;
    /** Every post by identifier, in storing order. */
    public final Map<String, Post> posts = new LinkedHashMap<>();
    private final Map<String, Comment> comments = new HashMap<>();
    /** Favourited posts per user, newest first. */
    private final Map<String, List<Post>> favourites = new HashMap<>();
    private final Map<String, Integer> searchTimes = new HashMap<>();
    private final Map<String, JsonObject> settings = new HashMap<>();
    /** The map-style catalogue: s_id, s_name, s_group, preview, source_file, map_style, remark. */
    public final List<JsonObject> styles = new ArrayList<>();
    private final Set<String> globalStyles = new HashSet<>();
    public final List<JsonObject> complaints = new ArrayList<>();
    private long seq;
    /** Set by the plans area: a user's plans (Plan JSON). */
    public Function<User, JsonArray> plansOf = u -> new JsonArray();
    /** Set by the circles area: search result page of circles (keyword, page). */
    public BiFunction<String, Integer, JsonArray> circleSearch = (k, p) -> new JsonArray();

    private PublishApi(Backend b) {
        backend = b;
    }

    /** The publish area of that backend. */
    public static synchronized PublishApi of(Backend b) {
        if (current == null || current.backend != b) current = new PublishApi(b);
        return current;
    }

    // ---------------------------------------------------------------- API for other areas and tests

    public Post post(String id) {
        return id == null ? null : posts.get(id);
    }

    /** The user's blogs and travels, newest first. */
    public List<Post> postsOf(String userId) {
        return newest(p -> p.user.identifier.equals(userId));
    }

    public List<Post> favoritesOf(String userId) {
        return favourites.getOrDefault(userId, new ArrayList<>());
    }

    public JsonObject json(Post p, User viewer) {
        return json(p, viewer, true);
    }

    /** Path of the .data file of a map style key, or null. */
    public String styleUrl(String key) {
        for (JsonObject s : styles) if (s.get("s_id").getAsString().equals(key)) return s.get("source_file").getAsString();
        return null;
    }

    /** A blog of the user at that place, with one small PNG as its file. */
    public Post createBlog(User user, double lat, double lon, String remark, String... topics) throws IOException {
        Post p = newPost(user, "Blog");
        p.lat = lat;
        p.lon = lon;
        p.remark = remark;
        for (String t : topics) p.topics.add(t);
        addFile(p, "blog.png", png(new Color(0x4a90d9), 40, 30));
        return store(p);
    }

    /** A travel of the user's blogs, with a small PNG as its cover. */
    public Post createTravel(User user, String title, Post... blogs) throws IOException {
        Post t = newPost(user, "Travel");
        t.title = title;
        t.color = 0x1abc9c;
        t.lineWidth = 6;
        t.icon_key = "world_icons_Momebts";
        for (Post b : blogs) t.blogs.add(b);
        addFile(t, "cover.png", png(new Color(0x1abc9c), 70, 32));
        placeOf(t);
        return store(t);
    }

    // ---------------------------------------------------------------- endpoints

    static void register(Backend b) {
        PublishApi a = of(b);
        a.catalogue();
        b.route("GET", "publish", a::feed);
        b.route("GET", "publish/tag", r -> {
            User u = r.user();
            Post p = a.need(r.need("identifier"));
            p.check_times++;
            return a.json(p, u);
        });
        b.route("DELETE", "publish", r -> {
            Post p = a.own(r);
            a.posts.remove(p.id);
            for (Post t : a.posts.values()) t.blogs.remove(p);
            for (List<Post> f : a.favourites.values()) f.remove(p);
            return JsonNull.INSTANCE;
        });
        b.route("GET", "publish/user", r -> a.page(r, a.postsOf(r.need("identifier")), "page_num"));
        b.route("GET", "publish/center_radius", r -> {
            r.user();
            double lon = num(r.need("lon")), lat = num(r.need("lat")), radius = num(r.need("radius"));
            JsonArray blogs = new JsonArray();
            for (Post p : a.near(lon, lat, p -> "Blog".equals(p.type) && distance(p, lon, lat) <= radius)) {
                JsonObject o = new JsonObject();
                o.addProperty("identifier", p.id);
                o.addProperty("type", p.type);
                o.addProperty("lon", p.lon);
                o.addProperty("lat", p.lat);
                o.addProperty("build", p.build);
                o.addProperty("address", p.address);
                o.addProperty("file_type", p.file_type);
                o.addProperty("created_at", Store.iso(p.created));
                o.add("previews", Store.GSON.toJsonTree(p.previews));
                o.add("user", p.user.person());
                blogs.add(o);
            }
            JsonObject o = new JsonObject();
            o.add("blogs", blogs);
            return o;
        });
        b.route("POST", "blog", a::postBlog);
        b.route("PUT", "blog", r -> {
            Post p = a.own(r);
            String v;
            if ((v = r.q("remark")) != null) p.remark = v;
            if ((v = r.q("created_at")) != null) p.created = (long) (num(v) * 1000);
            if ((v = r.q("lon")) != null) p.lon = num(v);
            if ((v = r.q("lat")) != null) p.lat = num(v);
            if ((v = r.q("build")) != null) p.build = v;
            if ((v = r.q("address")) != null) p.address = v;
            if (r.query.containsKey("topics[]")) p.topics = new ArrayList<>(r.qs("topics[]"));
            return JsonNull.INSTANCE;
        });
        b.route("GET", "blog/my_blogs_list", r -> a.page(r, a.byTime(r.user(), "Blog"), "page_num"));
        b.route("GET", "travel/blog_contents", r -> a.page(r, a.byTime(r.user(), "Blog"), "page_num"));
        b.route("GET", "blog/topics", r -> {
            User u = r.user();
            JsonObject o = new JsonObject();
            o.add("hot_lables", a.topics(a.newest(p -> true)));
            o.add("my_lables", a.topics(a.postsOf(u.identifier)));
            if (r.q("lon") != null && r.q("lat") != null) {
                double lon = num(r.q("lon")), lat = num(r.q("lat"));
                o.add("near_lables", a.topics(a.near(lon, lat, p -> distance(p, lon, lat) < 5000)));
            }
            return o;
        });
        b.route("GET", "blog/search_topics", r -> {
            r.user();
            String in = r.need("input_str");
            JsonArray out = new JsonArray();
            for (JsonElement t : a.topics(a.newest(p -> true))) if (t.getAsString().startsWith(in)) out.add(t);
            return out;
        });
        b.route("GET", "blog/blogs_with_topic", r -> {
            String topic = r.need("topic");
            if ("1".equals(r.q("pages"))) a.searchTimes.merge(topic, 1, Integer::sum);
            return a.page(r, a.newest(p -> p.topics.contains(topic)), "pages");
        });
        b.route("GET", "blog/blogs_with_position", r -> {
            String id = r.q("identifier");
            double lon = num(r.need("lon")), lat = num(r.need("lat"));
            return a.page(r, a.near(lon, lat, p -> "Blog".equals(p.type) && !p.id.equals(id)), "page_num");
        });
        b.route("GET", "blog/my_position_list", r -> {
            User u = r.user();
            JsonArray blogs = new JsonArray();
            for (Post p : a.byTime(u, "Blog")) {
                if (!p.hasCoord()) continue;
                JsonObject all = a.json(p, u, false), o = new JsonObject();
                for (String k : new String[]{"identifier", "type", "file_type", "lon", "lat", "build", "address", "created_at"}) {
                    o.add(k, all.get(k));
                }
                blogs.add(o);
            }
            JsonObject s = a.settings(u), o = new JsonObject();
            String url = a.styleUrl(s.get("map_style_key").getAsString());
            o.add("blogs", blogs);
            o.addProperty("map_style_url", url == null ? "" : url);
            o.addProperty("icon_key", s.get("map_icon_key").getAsString());
            return o;
        });
        b.route("GET", "search_main", r -> {
            r.user();
            JsonObject o = new JsonObject();
            JsonArray topics = a.topics(a.newest(p -> true)), users = new JsonArray();
            o.add("hot_topic", topics);
            o.add("hot_travel", a.array(a.hot(p -> "Travel".equals(p.type)).stream().limit(PAGE).collect(Collectors.toList()), r.user()));
            b.store.users.values().stream().filter(u -> !u.destroyed && u.name != null)
                    .sorted(Comparator.comparingInt((User u) -> -u.follower.size()).thenComparingInt(u -> -u.liked))
                    .limit(PAGE).forEach(u -> users.add(u.publicJson()));
            o.add("hot_user", users);
            return o;
        });
        b.route("GET", "search", a::search);
        b.route("GET", "travel", r -> {
            String user = r.need("identifier");
            JsonObject o = new JsonObject();
            o.add("travel_content", a.page(r, a.newest(p -> "Travel".equals(p.type) && p.user.identifier.equals(user)), "page_num"));
            return o;
        });
        b.route("POST", "travel", r -> {
            Post t = a.newPost(r.user(), "Travel");
            t.title = r.field("title");
            if (t.title == null || t.title.isEmpty()) throw new Failure(Backend.INVALID, "缺少标题");
            if (r.parts("files[]").isEmpty()) throw new Failure(Backend.INVALID, "缺少封面");
            a.travelFields(r, t);
            if (t.blogs.isEmpty()) throw new Failure(Backend.INVALID, "旅迹至少需要一条动态");
            t.circle_id = r.field("circle_id");
            return a.json(a.store(t), t.user);
        });
        b.route("POST", "travel/edit", r -> {
            Post t = a.own(r.user(), r.field("identifier") != null ? r.field("identifier") : r.need("identifier"));
            String v;
            if ((v = r.field("title")) != null) t.title = v;
            a.travelFields(r, t);
            return a.json(t, t.user);
        });
        b.route("POST", "travel/batch", a::batch);
        b.route("GET", "resources", r -> {
            r.user();
            boolean global = "global_map_style".equals(r.q("s_type"));
            JsonArray out = new JsonArray();
            for (JsonObject s : a.styles) {
                if (s.get("s_group").getAsString().equals(r.q("s_group")) && (!global || a.globalStyles.contains(s.get("s_id").getAsString()))) out.add(s);
            }
            return out;
        });
        b.route("GET", "setting", r -> a.settings(r.user()));
        b.route("PUT", "setting", r -> {
            JsonObject s = a.settings(r.user());
            String v;
            if ((v = r.q("show_my_location")) != null) s.addProperty("show_my_location", v.equals("1") || v.equals("true"));
            if ((v = r.q("map_style_key")) != null) s.addProperty("map_style_key", v);
            if ((v = r.q("map_icon_key")) != null) s.addProperty("map_icon_key", v);
            return s;
        });
        b.route("GET", "user/main", r -> {
            User u = r.user();
            List<Post> travels = a.byTime(u, "Travel"), blogs = a.byTime(u, "Blog");
            JsonArray plans = a.plansOf.apply(u);
            JsonObject o = new JsonObject();
            o.add("travels", a.array(travels.subList(0, Math.min(PAGE, travels.size())), u));
            o.add("blogs", a.array(blogs.subList(0, Math.min(PAGE, blogs.size())), u));
            o.add("plans", plans);
            o.addProperty("travels_num", travels.size());
            o.addProperty("blogs_num", blogs.size());
            o.addProperty("plans_num", plans.size());
            return o;
        });
        b.route("GET", "complaint_type", r -> {
            r.user();
            JsonObject o = new JsonObject();
            o.add("COMMENT_TYPE", Store.GSON.toJsonTree(new String[]{"垃圾广告", "辱骂攻击", "色情低俗", "其他"}));
            o.add("USER_TYPE", Store.GSON.toJsonTree(new String[]{"冒充他人", "骚扰信息", "头像或昵称违规", "其他"}));
            o.add("PUB_TYPE", Store.GSON.toJsonTree(new String[]{"垃圾广告", "违法违规", "色情低俗", "侵犯版权", "其他"}));
            return o;
        });
        b.route("POST", "complaint", r -> {
            JsonObject c = new JsonObject();
            c.addProperty("user", r.user().identifier);
            c.addProperty("identifier", r.need("identifier"));
            c.addProperty("c_type", r.need("c_type"));
            c.addProperty("content", r.q("content"));
            a.complaints.add(c);
            return JsonNull.INSTANCE;
        });
        a.commentRoutes(b);
    }

    // ---------------------------------------------------------------- feeds and search

    /** content_type 0 hot, 1 latest, 2 travels, 3 nearby (lon, lat), 4 following. */
    private JsonElement feed(Request r) {
        User u = r.user();
        Predicate<Post> seen = p -> !u.shield_list.contains(p.user.identifier) && !p.user.destroyed;
        List<Post> list;
        switch (r.need("content_type")) {
            case "0":
                list = hot(seen);
                break;
            case "2":
                list = newest(seen.and(p -> "Travel".equals(p.type)));
                break;
            case "3":
                list = r.q("lon") == null || r.q("lat") == null ? newest(seen.and(Post::hasCoord))
                        : near(num(r.q("lon")), num(r.q("lat")), seen);
                break;
            case "4":
                list = newest(seen.and(p -> u.following.contains(p.user.identifier)));
                break;
            default:
                list = newest(seen);
        }
        return page(r, list, "pages");
    }

    /** search_type 1 blogs, 2 travels, 3 circles, 4 topics, 5 users. */
    private JsonElement search(Request r) {
        User u = r.user();
        String k = r.need("keyword");
        String type = r.need("search_type");
        switch (type) {
            case "1":
            case "2":
                String t = type.equals("1") ? "Blog" : "Travel";
                return page(r, newest(p -> t.equals(p.type) && (has(p.remark, k) || has(p.title, k)
                        || has(p.build, k) || has(p.address, k) || p.topics.stream().anyMatch(x -> has(x, k)))), "page_num");
            case "3":
                return circleSearch.apply(k, pageNumber(r.q("page_num")));
            case "4": {
                List<JsonObject> found = new ArrayList<>();
                for (JsonElement name : topics(newest(p -> true))) {
                    String n = name.getAsString();
                    if (!has(n, k)) continue;
                    JsonObject o = new JsonObject();
                    o.addProperty("name", n);
                    o.addProperty("blog_num", newest(p -> p.topics.contains(n)).size());
                    o.addProperty("search_times", searchTimes.getOrDefault(n, 0));
                    found.add(o);
                }
                return Store.GSON.toJsonTree(paged(found, r.q("page_num")));
            }
            default: {
                List<JsonObject> found = new ArrayList<>();
                for (User x : backend.store.users.values()) if (!x.destroyed && has(x.name, k)) found.add(x.publicJson());
                return Store.GSON.toJsonTree(paged(found, r.q("page_num")));
            }
        }
    }

    private static boolean has(String s, String k) {
        return s != null && s.contains(k);
    }

    /** Topic names of the posts, most used first (then most searched). */
    private JsonArray topics(List<Post> of) {
        Map<String, Integer> count = new LinkedHashMap<>();
        for (Post p : of) for (String t : p.topics) count.merge(t, 1, Integer::sum);
        JsonArray out = new JsonArray();
        count.keySet().stream().sorted(Comparator.comparingInt((String t) -> -count.get(t))
                .thenComparingInt(t -> -searchTimes.getOrDefault(t, 0))).limit(PAGE).forEach(out::add);
        return out;
    }

    private List<Post> newest(Predicate<Post> which) {
        List<Post> out = posts.values().stream().filter(which).collect(Collectors.toList());
        out.sort(Comparator.comparingLong((Post p) -> -p.seq));
        return out;
    }

    private List<Post> hot(Predicate<Post> which) {
        List<Post> out = newest(which);
        out.sort(Comparator.comparingInt((Post p) -> -hotValue(p)));
        return out;
    }

    /** Posts with a place, nearest first. */
    private List<Post> near(double lon, double lat, Predicate<Post> which) {
        List<Post> out = newest(which.and(Post::hasCoord));
        out.sort(Comparator.comparingDouble(p -> distance(p, lon, lat)));
        return out;
    }

    /** The user's posts of a type, by their own time, newest first. */
    private List<Post> byTime(User u, String type) {
        List<Post> out = newest(p -> p.user == u && type.equals(p.type));
        out.sort(Comparator.comparingLong((Post p) -> -p.created));
        return out;
    }

    private static int hotValue(Post p) {
        int comments = 0;
        for (Comment c : p.comments) comments += 1 + c.replys.size();
        return p.likers.size() + p.favorites.size() + comments + p.check_times;
    }

    /** Metres between the post and the point (haversine). */
    static double distance(Post p, double lon, double lat) {
        double dLat = Math.toRadians(p.lat - lat), dLon = Math.toRadians(p.lon - lon);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(p.lat)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    // ---------------------------------------------------------------- JSON and paging

    JsonObject json(Post p, User viewer, boolean nest) {
        JsonObject o = new JsonObject();
        o.addProperty("identifier", p.id);
        o.addProperty("type", p.type);
        o.add("user", p.user.person());
        o.addProperty("created_at", Store.iso(p.created));
        o.addProperty("lon", p.lon);
        o.addProperty("lat", p.lat);
        o.addProperty("build", p.build);
        o.addProperty("address", p.address);
        o.addProperty("file_type", p.file_type);
        o.addProperty("remark", p.remark);
        o.addProperty("title", p.title);
        o.addProperty("duration", p.duration);
        o.add("topics", Store.GSON.toJsonTree(p.topics));
        o.add("files", Store.GSON.toJsonTree(p.files));
        o.add("previews", Store.GSON.toJsonTree(p.previews));
        o.add("likers", Store.GSON.toJsonTree(p.likers));
        o.add("favorites", Store.GSON.toJsonTree(p.favorites));
        int n = 0;
        for (Comment c : p.comments) if (visible(c, viewer)) n += 1 + c.replys.size();
        o.addProperty("comments_num", n);
        o.add("comments", new JsonArray());
        o.addProperty("color", p.color);
        o.addProperty("lineWidth", p.lineWidth);
        o.addProperty("icon_key", p.icon_key);
        o.addProperty("map_style_key", p.map_style_key);
        o.addProperty("map_style_url_android", styleUrl(p.map_style_key));
        o.addProperty("circle_id", p.circle_id);
        o.addProperty("check_times", p.check_times);
        o.addProperty("hot_value", hotValue(p));
        o.addProperty("blogs_num", p.blogs.size());
        JsonArray blogs = new JsonArray(), travels = new JsonArray();
        if (nest) {
            for (Post b : p.blogs) blogs.add(json(b, viewer, false));
            for (Post t : posts.values()) if (t.blogs.contains(p)) travels.add(json(t, viewer, false));
        }
        o.add("blogs", blogs);
        o.add("travels", travels);
        return o;
    }

    JsonArray array(List<Post> list, User viewer) {
        JsonArray out = new JsonArray();
        for (Post p : list) out.add(json(p, viewer, true));
        return out;
    }

    /** One page (PAGE a page, from 1) of the posts, as Publish JSON for the request's user. */
    private JsonArray page(Request r, List<Post> all, String param) {
        return array(paged(all, r.q(param)), r.user());
    }

    static int pageNumber(String page) {
        return page == null ? 1 : Math.max(1, (int) num(page));
    }

    static <T> List<T> paged(List<T> all, String page) {
        int from = Math.min(all.size(), (pageNumber(page) - 1) * PAGE);
        return all.subList(from, Math.min(all.size(), from + PAGE));
    }

    static double num(String s) {
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            throw new Failure(Backend.INVALID, "数字格式错误: " + s);
        }
    }

    Post need(String id) {
        Post p = post(id);
        if (p == null) throw new Failure(Backend.NOT_FOUND, "内容不存在");
        return p;
    }

    /** The post named by "identifier", which must be the caller's. */
    private Post own(Request r) {
        return own(r.user(), r.need("identifier"));
    }

    private Post own(User u, String id) {
        Post p = need(id);
        if (p.user != u) throw new Failure(Backend.INVALID, "只能修改自己的内容");
        return p;
    }

    // ---------------------------------------------------------------- storing posts

    private Post newPost(User u, String type) {
        Post p = new Post();
        p.id = Store.newId();
        p.type = type;
        p.user = u;
        p.created = System.currentTimeMillis();
        return p;
    }

    private Post store(Post p) {
        p.seq = ++seq;
        posts.put(p.id, p);
        return p;
    }

    private void addFile(Post p, String name, byte[] data) throws IOException {
        p.files.add(backend.store.saveFile(name, data));
        int[] size = imageSize(data);
        JsonObject preview = new JsonObject();
        preview.addProperty("p_url", p.files.get(p.files.size() - 1));
        preview.addProperty("width", size[0]);
        preview.addProperty("height", size[1]);
        p.previews.add(preview);
    }

    /** Width and height of an image file, 0x0 for anything else. */
    static int[] imageSize(byte[] data) {
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(data))) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            if (readers.hasNext()) {
                ImageReader reader = readers.next();
                try {
                    reader.setInput(in);
                    return new int[]{reader.getWidth(0), reader.getHeight(0)};
                } finally {
                    reader.dispose();
                }
            }
        } catch (IOException | RuntimeException e) {
            // not an image
        }
        return new int[]{0, 0};
    }

    static byte[] png(Color color, int w, int h) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < w; x++) for (int y = 0; y < h; y++) img.setRGB(x, y, color.getRGB());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** POST blog: files[], topics[], remark, lon, lat, build, address, created_at (s), file_type, circle_id. */
    private JsonElement postBlog(Request r) throws IOException {
        Post p = newPost(r.user(), "Blog");
        p.remark = r.field("remark");
        List<Part> files = r.parts("files[]");
        if (files.isEmpty() && (p.remark == null || p.remark.trim().isEmpty())) throw new Failure(Backend.INVALID, "内容不能为空");
        for (Part f : r.parts("topics[]")) p.topics.add(f.text());
        String v;
        if ((v = r.field("lon")) != null) p.lon = num(v);
        if ((v = r.field("lat")) != null) p.lat = num(v);
        if ((v = r.field("created_at")) != null) p.created = (long) (num(v) * 1000);
        if ((v = r.field("duration")) != null) p.duration = (long) num(v);
        p.build = r.field("build");
        p.address = r.field("address");
        p.circle_id = r.field("circle_id");
        p.file_type = r.field("file_type") != null ? r.field("file_type") : fileType(files.isEmpty() ? null : files.get(0).type);
        for (Part f : files) addFile(p, f.filename, f.data);
        return json(store(p), p.user);
    }

    private static String fileType(String mime) {
        return mime != null && mime.startsWith("video") ? "video" : mime != null && mime.startsWith("audio") ? "audio" : "image";
    }

    /** The travel parts that POST travel and travel/edit share; only those present change. */
    private void travelFields(Request r, Post t) throws IOException {
        String v;
        if ((v = r.field("remark")) != null) t.remark = v;
        if ((v = r.field("color")) != null) t.color = (int) num(v);
        if ((v = r.field("lineWidth")) != null) t.lineWidth = (int) num(v);
        if ((v = r.field("map_style_key")) != null) t.map_style_key = v;
        if ((v = r.field("icon_key")) != null) t.icon_key = v;
        if (!r.parts("files[]").isEmpty()) {
            Part cover = r.part("files[]");
            t.files.clear();
            t.previews.clear();
            addFile(t, cover.filename, cover.data);
        }
        if (!r.parts("blogs[]").isEmpty()) {
            List<Post> blogs = new ArrayList<>();
            for (Part id : r.parts("blogs[]")) {
                Post b = post(id.text());
                if (b == null || b.user != t.user || !"Blog".equals(b.type)) throw new Failure(Backend.INVALID, "动态不存在: " + id.text());
                blogs.add(b);
            }
            t.blogs = blogs;
        }
        placeOf(t);
    }

    /** A travel sits at its first placed blog. */
    private static void placeOf(Post t) {
        for (Post b : t.blogs) {
            if (b.hasCoord()) {
                t.lon = b.lon;
                t.lat = b.lat;
                t.build = b.build;
                t.address = b.address;
                return;
            }
        }
    }

    /** POST travel/batch: all_files[] (matched by base name) and json {title, ..., files, blogs[]}. */
    private JsonElement batch(Request r) throws IOException {
        User u = r.user();
        JsonObject j = JsonParser.parseString(r.field("json") == null ? "{}" : r.field("json")).getAsJsonObject();
        Map<String, Part> files = new HashMap<>();
        for (Part f : r.parts("all_files[]")) files.put(f.filename.substring(f.filename.lastIndexOf('/') + 1), f);
        Post t = newPost(u, "Travel");
        t.title = str(j, "title");
        if (t.title == null || t.title.isEmpty()) throw new Failure(Backend.INVALID, "缺少标题");
        JsonArray blogs = j.has("blogs") ? j.getAsJsonArray("blogs") : new JsonArray();
        if (blogs.size() == 0) throw new Failure(Backend.INVALID, "旅迹至少需要一条动态");
        t.remark = str(j, "remark");
        t.icon_key = str(j, "icon_key");
        t.color = j.has("color") ? j.get("color").getAsInt() : 0;
        t.lineWidth = j.has("lineWidth") ? j.get("lineWidth").getAsInt() : 0;
        JsonArray cover = j.has("files") ? j.getAsJsonArray("files") : new JsonArray();
        Part c = cover.size() > 0 ? file(files, cover.get(0).getAsString()) : r.part("all_files[]");
        if (c == null) throw new Failure(Backend.INVALID, "缺少封面");
        addFile(t, c.filename, c.data);
        for (JsonElement e : blogs) {
            JsonObject bj = e.getAsJsonObject();
            Post b = newPost(u, "Blog");
            b.remark = str(bj, "remark");
            b.build = str(bj, "build");
            b.address = str(bj, "address");
            b.lon = bj.has("lon") ? bj.get("lon").getAsDouble() : 0;
            b.lat = bj.has("lat") ? bj.get("lat").getAsDouble() : 0;
            if (bj.has("created_at")) b.created = (long) (bj.get("created_at").getAsDouble() * 1000);
            if (str(bj, "file_type") != null) b.file_type = str(bj, "file_type");
            if (bj.has("files")) for (JsonElement f : bj.getAsJsonArray("files")) {
                Part p = file(files, f.getAsString());
                addFile(b, p.filename, p.data);
            }
            t.blogs.add(store(b));
        }
        placeOf(t);
        return json(store(t), u);
    }

    private static Part file(Map<String, Part> files, String name) {
        Part p = files.get(name.substring(name.lastIndexOf('/') + 1));
        if (p == null) throw new Failure(Backend.INVALID, "缺少文件 " + name);
        return p;
    }

    private static String str(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : null;
    }

    // ---------------------------------------------------------------- settings and map styles

    public JsonObject settings(User u) {
        return settings.computeIfAbsent(u.identifier, k -> {
            JsonObject s = new JsonObject();
            s.addProperty("show_my_location", true);
            s.addProperty("map_style_key", "");
            s.addProperty("map_icon_key", "");
            return s;
        });
    }

    /** Four styles with a preview image and a .data file each; the first two are global styles. */
    private void catalogue() {
        String[][] all = {{"night", "夜色", "0b1a2e"}, {"aurora", "极光", "123d3a"}, {"fresh", "清新", "cfe8d5"}, {"paper", "纸张", "efe6d2"}};
        try {
            for (String[] s : all) {
                JsonObject o = new JsonObject();
                o.addProperty("s_id", "style_" + s[0]);
                o.addProperty("s_name", s[1]);
                o.addProperty("s_group", "android");
                o.addProperty("map_style", s[0]);
                o.addProperty("remark", s[1] + "地图样式");
                o.addProperty("preview", backend.store.saveFile(s[0] + ".png", png(new Color(Integer.parseInt(s[2], 16)), 96, 64)));
                String data = "{\"style\":\"" + s[0] + "\",\"land\":\"#" + s[2] + "\"}";
                o.addProperty("source_file", backend.store.saveFile(s[0] + ".data", data.getBytes(StandardCharsets.UTF_8)));
                if (styles.size() < 2) globalStyles.add("style_" + s[0]);
                styles.add(o);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- comments, likes, favourites

    private void commentRoutes(Backend b) {
        b.route("GET", "comment", r -> {
            User u = r.user();
            JsonArray out = new JsonArray();
            for (Comment c : need(r.need("identifier")).comments) if (visible(c, u)) out.add(json(c, u));
            return out;
        });
        b.route("POST", "comment", this::comment);
        b.route("PUT", "comment/hide", r -> {
            User u = r.user();
            Comment c = comment(r.need("identifier"));
            if (c.post.user == u) c.hidden = true;
            else c.hiddenFor.add(u.identifier);
            return JsonNull.INSTANCE;
        });
        b.route("DELETE", "comment", r -> {
            User u = r.user();
            Comment c = comment(r.need("identifier"));
            if (c.user != u && c.post.user != u) throw new Failure(Backend.INVALID, "只能删除自己的评论");
            (c.parent == null ? c.post.comments : c.parent.replys).remove(c);
            comments.remove(c.id);
            for (Comment x : c.replys) comments.remove(x.id);
            return JsonNull.INSTANCE;
        });
        b.route("PUT", "like", r -> {
            User u = r.user();
            String id = r.need("identifier");
            Post p = post(id);
            Comment c = p == null ? comment(id) : null;
            List<String> likers = p != null ? p.likers : c.likers;
            User author = p != null ? p.user : c.user;
            boolean add = !likers.remove(u.identifier);
            if (add) likers.add(u.identifier);
            author.liked = Math.max(0, author.liked + (add ? 1 : -1));
            if (add) notify(author, u, "Liked", p != null ? p : c.post, p != null ? "赞了你的" + what(p) : "赞了你的评论");
            JsonObject o = new JsonObject();
            o.add("likers", Store.GSON.toJsonTree(likers));
            return o;
        });
        b.route("PUT", "favorite_change", r -> {
            User u = r.user();
            Post p = need(r.need("identifier"));
            List<Post> mine = favourites.computeIfAbsent(u.identifier, k -> new ArrayList<>());
            boolean add = !p.favorites.remove(u.identifier);
            mine.remove(p);
            if (add) {
                p.favorites.add(u.identifier);
                mine.add(0, p);
                notify(p.user, u, "Liked", p, "收藏了你的" + what(p));
            }
            JsonObject o = new JsonObject();
            o.add("favorites", Store.GSON.toJsonTree(p.favorites));
            return o;
        });
        b.route("GET", "my_favorites", r -> page(r, favoritesOf(r.user().identifier), "page_number"));
    }

    /** POST comment: on a post a Comment, on a comment or a reply a Reply inside the comment. */
    private JsonElement comment(Request r) {
        User u = r.user();
        String id = r.need("identifier"), content = r.need("content");
        if (content.trim().isEmpty()) throw new Failure(Backend.INVALID, "评论不能为空");
        Comment c = new Comment();
        c.id = u.identifier + Store.newId();
        c.user = u;
        c.content = content;
        c.created = System.currentTimeMillis();
        Post p = post(id);
        if (p != null) {
            c.post = p;
            p.comments.add(0, c);
        } else {
            Comment to = comment(id);
            c.toUser = to.user;
            c.parent = to.parent != null ? to.parent : to;
            c.post = to.post;
            c.parent.replys.add(0, c);
        }
        comments.put(c.id, c);
        notify(c.post.user, u, "Comment", c.post, (c.parent == null ? "评论了你的" + what(c.post) + "：" : "回复：") + content);
        if (c.toUser != null && c.toUser != c.post.user) notify(c.toUser, u, "Comment", c.post, "回复了你：" + content);
        return json(c, u);
    }

    private Comment comment(String id) {
        Comment c = comments.get(id);
        if (c == null) throw new Failure(Backend.NOT_FOUND, "评论不存在");
        return c;
    }

    private static boolean visible(Comment c, User viewer) {
        return !c.hidden && (viewer == null || !c.hiddenFor.contains(viewer.identifier));
    }

    /** The Comment shape (with the replys the viewer sees) or, for a reply, the Reply shape (with to_user). */
    private static JsonObject json(Comment c, User viewer) {
        JsonObject o = new JsonObject();
        o.addProperty("identifier", c.id);
        o.add("user", c.user.person());
        o.addProperty("content", c.content);
        o.addProperty("created_at", Store.iso(c.created));
        o.add("likers", Store.GSON.toJsonTree(c.likers));
        if (c.parent != null) {
            o.add("to_user", c.toUser.person());
        } else {
            JsonArray replys = new JsonArray();
            for (Comment x : c.replys) if (visible(x, viewer)) replys.add(json(x, viewer));
            o.add("replys", replys);
        }
        return o;
    }

    private static String what(Post p) {
        return "Travel".equals(p.type) ? "旅迹" : "动态";
    }

    /** A system message to the user about a post, unless the user did it. */
    private void notify(User to, User from, String type, Post about, String text) {
        if (to == from || backend.chat() == null) return;
        JsonObject sender = new JsonObject(), info = new JsonObject();
        sender.addProperty("identifier", from.identifier);
        sender.addProperty("name", from.name);
        sender.addProperty("avatar", from.avatar);
        info.addProperty("m_id", about.id);
        info.addProperty("m_tag", about.type);
        info.addProperty("m_name", about.title != null ? about.title : about.remark);
        info.addProperty("m_img", about.previews.isEmpty() ? null : about.previews.get(0).get("p_url").getAsString());
        backend.chat().sendSystem(to.identifier, type, sender, text, info);
    }
}
