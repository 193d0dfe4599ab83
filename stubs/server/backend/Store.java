// Stand-in for the app's REST server: the in-memory data of the backend stand-in (not the real
// backend). Uploaded files go to target/stub-files under the working directory.
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/** Users, tokens, SMS codes and files. Handlers run under this object's lock. */
public final class Store {
    public static final Gson GSON = new Gson();
    /** Points needed for the next star, indexed by level (GET user/level's all_level). */
    public static final int[] LEVELS = {100, 300, 600, 1000, 2000, 5000};
    /** Digits of an SMS code; the code screen's input view must take as many. */
    public static final int SMS_CODE_LENGTH = 6;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Path FILES = Paths.get("target/stub-files");

    /** A user; its public fields are the JSON of the app's MS_User. */
    public static final class User {
        public String identifier, name, avatar, remark;
        public List<String> follower = new ArrayList<>(), following = new ArrayList<>(), shield_list = new ArrayList<>();
        public int liked, points, level;
        public boolean sex;
        public String status = "sign_up", title_page, ms_token, chat_token, birthday, about_me,
                address_country = "", address_state = "", address_city = "", golds = "0";
        public transient String phone;
        public transient boolean destroyed;

        /** The full User, as its owner gets it. */
        public JsonObject json() {
            level = levelOf(points);
            return GSON.toJsonTree(this).getAsJsonObject();
        }

        /** The User as others see it (no tokens). */
        public JsonObject publicJson() {
            JsonObject o = json();
            o.remove("ms_token");
            o.remove("chat_token");
            return o;
        }

        /** The Person shape: identifier, name, avatar, remark. */
        public JsonObject person() {
            JsonObject o = new JsonObject();
            o.addProperty("identifier", identifier);
            o.addProperty("name", name);
            o.addProperty("avatar", avatar);
            o.addProperty("remark", remark);
            return o;
        }
    }

    /** Users by identifier, in creation order. */
    public final Map<String, User> users = new LinkedHashMap<>();
    public final Map<String, User> byPhone = new HashMap<>();
    private final Map<String, User> byToken = new HashMap<>(), byChatToken = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, Path> files = new HashMap<>();

    public static int levelOf(int points) {
        int level = 0;
        while (level < LEVELS.length - 1 && points >= LEVELS[level]) level++;
        return level;
    }

    /** ISO-8601 UTC, e.g. 2020-05-01T08:00:00.000Z. */
    public static String iso(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    /** A random, file-name-safe identifier. */
    public static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** The signed-in, not destroyed user of a token, or null. */
    public synchronized User userOfToken(String token) {
        User u = token == null ? null : byToken.get(token);
        return u == null || u.destroyed ? null : u;
    }

    /** Identifier of the user whose chat_token this is, or null (used by the chat stand-in). */
    public synchronized String userOfChatToken(String token) {
        User u = token == null ? null : byChatToken.get(token);
        return u == null || u.destroyed ? null : u.identifier;
    }

    /** Makes a new random code for the number; only the latest one is valid. */
    public synchronized String newSmsCode(String phone) {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < SMS_CODE_LENGTH; i++) code.append(RANDOM.nextInt(10));
        smsCodes.put(phone, code.toString());
        return code.toString();
    }

    public synchronized String smsCode(String phone) {
        return smsCodes.get(phone);
    }

    /** Consumes the pending code if it matches. */
    public synchronized boolean takeSmsCode(String phone, String code) {
        return code != null && code.equals(smsCodes.get(phone)) && smsCodes.remove(phone) != null;
    }

    /** Signs in by phone: creates the user the first time, reactivates a destroyed one, new tokens. */
    public synchronized User signIn(String phone) {
        User u = byPhone.get(phone);
        if (u == null) {
            u = new User();
            u.identifier = newId();
            u.phone = phone;
            users.put(u.identifier, u);
            byPhone.put(phone, u);
        }
        u.destroyed = false;
        byToken.remove(u.ms_token);
        byChatToken.remove(u.chat_token);
        u.ms_token = newId();
        u.chat_token = newId();
        byToken.put(u.ms_token, u);
        byChatToken.put(u.chat_token, u);
        return u;
    }

    /** Marks the user destroyed; its tokens stop working. */
    public synchronized void destroy(User u) {
        u.destroyed = true;
        byToken.remove(u.ms_token);
        byChatToken.remove(u.chat_token);
        u.ms_token = null;
        u.chat_token = null;
    }

    /** Stores a file and returns the root-relative path it is served at, e.g. /files/<id>.jpg. */
    public synchronized String saveFile(String filename, byte[] data) throws IOException {
        int dot = filename == null ? -1 : filename.lastIndexOf('.');
        String ext = dot < 0 ? "" : filename.substring(dot + 1);
        String name = newId() + (ext.matches("[A-Za-z0-9]{1,5}") ? "." + ext.toLowerCase() : "");
        Files.createDirectories(FILES);
        Path file = FILES.resolve(name);
        Files.write(file, data);
        files.put("/files/" + name, file);
        return "/files/" + name;
    }

    public String saveFile(Backend.Part part) throws IOException {
        return saveFile(part.filename, part.data);
    }

    /** Bytes of a stored file by its path, or null. */
    public synchronized byte[] readFile(String path) throws IOException {
        Path file = files.get(path);
        return file == null ? null : Files.readAllBytes(file);
    }
}
