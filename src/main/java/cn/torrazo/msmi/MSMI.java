/*
 * Keeps one chat connection and a local SQLite store in static state. start_with_config records
 * the context, config, listeners and own user, then hands a new Link to its writer thread, which
 * opens the socket, sends the auth line and starts a reader thread. The reader passes each
 * incoming message to the main thread, where receive saves the sender, calls store and tells the
 * listeners. send_message_sts stores first and then queues the line on the writer. A generation
 * counter, raised by every start and stop, marks old links so their late messages and retries are
 * dropped.
 */
package cn.torrazo.msmi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLSocketFactory;

/**
 * Stand-in for the missing MSMI facade of the chat library. One connection to the chat server:
 * one JSON object per line, {"op":"auth",token,name,avatar} first, then {"op":"msg",...} both
 * ways (see stubs/server/chat/ChatServer). Messages are stored in MSMI_DB; listeners run on the
 * main looper.
 */
public class MSMI {

    public interface OnSessionCountListener {
        void session_changed(int unread_num);
    }

    public interface OnSessionChangedListener {
        void session_changed();
    }

    public interface OnMessageChangedListener {
        void message_changed(String session_identifier);
    }

    /**
     * LEFT JOIN keeps messages whose sender has no user row; for those, _sender_name and
     * _sender_avatar come back null.
     */
    private static final String SELECT_MESSAGE = "SELECT m.*, u._name AS _sender_name, u._avatar AS _sender_avatar"
            + " FROM message m LEFT JOIN user u ON u._identifier = m._sender";

    private static Context context;
    private static MSMI_Config config;
    private static int notification_icon;
    private static Handler main;
    private static OnSessionCountListener count_listener;
    private static OnSessionChangedListener session_listener;
    private static OnMessageChangedListener message_listener;

    // One connection: connecting, writing and closing run in order on its writer thread;
    // reading has its own thread.
    private static final class Link {
        /**
         * One thread per link, so connect, each println and close run one after another without
         * locks. Daemon threads do not keep the process alive.
         */
        final ExecutorService writer = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "MSMI-writer");
            t.setDaemon(true);
            return t;
        });
        Socket socket;
        /**
         * A null out means the link is not connected; close resets it to null, and senders
         * reconnect when they see it.
         */
        PrintWriter out;
    }

    private static Link link;
    /**
     * Captured by each connect, reader and retry. Any of them whose number no longer matches has
     * been replaced and does nothing.
     */
    private static int generation;
    private static final long RETRY_DELAY_MS = 5000;

    public static void start_with_config(Context ctx, MSMI_Config cfg, MSMI_User me, int iconRes, OnSessionCountListener listener) {
        // Shuts the previous link down first, so a restart never leaves two connections open.
        stop_connect();
        context = ctx.getApplicationContext();
        config = cfg;
        notification_icon = iconRes;
        count_listener = listener;
        MSMI_User.current_user = me;
        // db() reads the context field, so context must be set above before the own user is saved.
        me.save(db());
        // Created before the connect task is queued, since a failed connect uses it to schedule
        // its retry.
        main = new Handler(Looper.getMainLooper());
        main.post(MSMI::report_count);
        final int gen = ++generation;
        final Link l = link = new Link();
        l.writer.execute(() -> connect(l, gen, me));
    }

    public static void stop_connect() {
        // Raised before anything else, so the old reader's pending posts and retries already see a
        // stale number.
        generation++;
        final Link l = link;
        if (l == null) return;
        link = null;
        // close is queued behind any pending send; shutdown then lets queued tasks finish while
        // refusing new ones.
        l.writer.execute(() -> close(l));
        l.writer.shutdown();
    }

    private static void connect(Link l, int gen, MSMI_User me) {
        try {
            Socket s = config.ssl ? SSLSocketFactory.getDefault().createSocket(config.host, config.port)
                    : new Socket(config.host, config.port);
            l.socket = s;
            l.out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8), true);
            JsonObject auth = new JsonObject();
            auth.addProperty("op", "auth");
            auth.addProperty("token", me.token);
            auth.addProperty("name", me.name);
            auth.addProperty("avatar", me.avatar);
            l.out.println(auth);
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            // Reading blocks, so it gets its own thread and the writer stays free for sends.
            Thread reader = new Thread(() -> read(gen, in), "MSMI-reader");
            reader.setDaemon(true);
            reader.start();
        } catch (Exception e) {
            close(l);
            // Tried again a little later, until it connects or the chat is stopped or restarted.
            main.postDelayed(() -> {
                // The retry runs only if no stop or restart came during the 5 s wait. On the
                // writer thread it also skips the connect when a send has reconnected in the
                // meantime.
                if (gen == generation) l.writer.execute(() -> {
                    if (l.out == null) connect(l, gen, me);
                });
            }, RETRY_DELAY_MS);
        }
    }

    private static void read(int gen, BufferedReader in) {
        try {
            String line;
            while ((line = in.readLine()) != null) {
                JsonObject o;
                try {
                    o = JsonParser.parseString(line).getAsJsonObject();
                } catch (RuntimeException e) {
                    continue;
                }
                if ("msg".equals(str(o, "op"))) {
                    main.post(() -> {
                        // Checked again on the main thread, because a stop or restart may happen
                        // between reading the line and running this.
                        if (gen == generation) receive(o);
                    });
                } else if ("auth_fail".equals(str(o, "op"))) {
                    // An auth_fail reply stops reading. No retry is scheduled from here; the next
                    // send reconnects because close clears out.
                    break;
                }
            }
        } catch (Exception ignored) {
        }
        final Link l = link;
        if (gen == generation && l != null) {
            try {
                // Once stop_connect has shut this writer down, execute can be rejected; that
                // rejection is swallowed here.
                l.writer.execute(() -> close(l));
            } catch (Exception ignored) {
            }
        }
    }

    private static void close(Link l) {
        try {
            if (l.socket != null) l.socket.close();
        } catch (Exception ignored) {
        }
        // Cleared even when closing failed, so the link always reads as disconnected afterwards.
        l.socket = null;
        l.out = null;
    }

    /** Stores an incoming message (main thread), then tells the listeners and posts a notification. */
    private static void receive(JsonObject o) {
        JsonObject from = o.getAsJsonObject("sender");
        MSMI_User sender = new MSMI_User(str(from, "identifier"), str(from, "name"), str(from, "avatar"));
        sender.save(db());
        JsonElement info = o.get("information");
        String session = str(o, "session_identifier");
        String title = str(o, "session_title");
        // information is kept as JSON text, or null when it is absent or JSON null; true marks the
        // message as incoming.
        store(str(o, "session_type"), session, title, str(o, "session_icon"), sender.identifier,
                str(o, "content"), str(o, "content_type"), str(o, "content_file"), str(o, "content_preview"),
                o.get("send_time").getAsLong(), info == null || info.isJsonNull() ? null : info.toString(), true);
        changed(session);
        // The notification title is the sender's name, falling back to the session title.
        notify_user(sender.name != null ? sender.name : title, str(o, "content"), session);
    }

    /** Inserts the message and creates or updates its session (last content, time, unread). */
    private static void store(String type, String identifier, String title, String icon, String sender, String content,
                              String content_type, String file, String preview, long send_time, String information, boolean incoming) {
        SQLiteDatabase db = db();
        ContentValues m = new ContentValues();
        m.put("_session_type", type);
        m.put("_session_identifier", identifier);
        m.put("_sender", sender);
        m.put("_content", content);
        m.put("_content_type", content_type);
        m.put("_content_file", file);
        m.put("_content_preview", preview);
        m.put("_send_time", send_time);
        m.put("_information", information);
        // The message row goes in first; the session row then gets the same content and send_time
        // as its latest entry.
        db.insert("message", null, m);

        ContentValues s = new ContentValues();
        s.put("_content", content);
        s.put("_send_time", send_time);
        if (title != null) s.put("_title", title);
        if (icon != null) s.put("_icon", icon);
        String[] key = {type, identifier};
        // Tries an update first; zero matching rows means a new session. That session is inserted
        // with its type and identifier and, when there is no title, the identifier as its title.
        // Example: a first message for session "g1" with no title creates a session titled "g1".
        if (db.update("session", s, "_type=? AND _identifier=?", key) == 0) {
            s.put("_type", type);
            s.put("_identifier", identifier);
            if (title == null) s.put("_title", identifier);
            db.insert("session", null, s);
        }
        // Only incoming messages raise the unread count. This runs after the update or insert, so
        // a new session is counted too.
        if (incoming) db.execSQL("UPDATE session SET _un_read = _un_read + 1 WHERE _type=? AND _identifier=?", key);
    }

    private static void changed(String session_identifier) {
        if (message_listener != null) message_listener.message_changed(session_identifier);
        if (session_listener != null) session_listener.session_changed();
        report_count();
    }

    private static void report_count() {
        if (count_listener != null && context != null) count_listener.session_changed(MSMI_Session.all_un_read_count(context));
    }

    private static void notify_user(String title, String text, String session_identifier) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels are needed from API 26; creating the same channel id again does not add a
            // second one.
            nm.createNotificationChannel(new NotificationChannel("msmi", "消息", NotificationManager.IMPORTANCE_DEFAULT));
            b = new Notification.Builder(context, "msmi");
        } else {
            b = new Notification.Builder(context);
        }
        // The id comes from the session identifier, so a newer message of the same session
        // replaces its earlier notification.
        nm.notify(session_identifier.hashCode(), b.setSmallIcon(notification_icon).setContentTitle(title)
                .setContentText(text).setAutoCancel(true).build());
    }

    public static List<MSMI_Session> chat_session_list() {
        // Chat lists take the single and group chat types; the system type goes to
        // notification_session_list.
        return sessions("_type IN (?, ?)", "single_chat", "group_chat");
    }

    public static List<MSMI_Session> notification_session_list() {
        return sessions("_type=?", MSMI_Session.SYSTEM);
    }

    private static List<MSMI_Session> sessions(String where, String... args) {
        List<MSMI_Session> list = new ArrayList<>();
        // Newest session first; sessions with the same send_time fall back to the later row id.
        Cursor c = db().query("session", null, where, args, null, null, "_send_time DESC, _id DESC");
        while (c.moveToNext()) list.add(new MSMI_Session(c));
        c.close();
        return list;
    }

    /** Removes the session and its messages. */
    public static void delete_sessions(long id) {
        SQLiteDatabase db = db();
        String[] arg = {String.valueOf(id)};
        // Messages are matched through the session row of that id, so they must be deleted before
        // the session row itself.
        db.execSQL("DELETE FROM message WHERE EXISTS (SELECT 1 FROM session s WHERE s._id=? AND s._type = message._session_type"
                + " AND s._identifier = message._session_identifier)", arg);
        db.delete("session", "_id=?", arg);
        report_count();
    }

    /**
     * The session's messages, oldest first when ascending is true (chat view), newest first when
     * false (notification lists). Opening marks the session read.
     */
    public static Cursor messages_in_session(MSMI_Session session, boolean ascending) {
        SQLiteDatabase db = db();
        String[] key = {session.session_type, session.session_identifier};
        // Looks the row up by type and identifier, since the caller's session may not carry its id
        // yet.
        Cursor c = db.query("session", new String[]{"_id", "_un_read"}, "_type=? AND _identifier=?", key, null, null, null);
        if (c.moveToFirst()) {
            session.id = c.getLong(0);
            if (c.getInt(1) > 0) {
                ContentValues v = new ContentValues();
                v.put("_un_read", 0);
                db.update("session", v, "_id=?", new String[]{String.valueOf(session.id)});
                // The unread total is reported only when this session actually had unread
                // messages.
                report_count();
            }
        }
        c.close();
        // The in-memory count is cleared even when no session row exists.
        session.un_read_number = 0;
        String order = ascending ? " ASC" : " DESC";
        // Send times are whole seconds, so m._id breaks ties: two messages sent in the same second
        // keep insertion order in either direction.
        return db.rawQuery(SELECT_MESSAGE + " WHERE m._session_type=? AND m._session_identifier=? ORDER BY m._send_time"
                + order + ", m._id" + order, key);
    }

    public static MSMI_Message get_message_by_id(long id) {
        Cursor c = db().rawQuery(SELECT_MESSAGE + " WHERE m._id=?", new String[]{String.valueOf(id)});
        MSMI_Message m = c.moveToFirst() ? new MSMI_Message(c) : null;
        c.close();
        return m;
    }

    public static void remove_message_by_id(long id) {
        db().delete("message", "_id=?", new String[]{String.valueOf(id)});
    }

    /**
     * Stores the message in the session at once (the chat shows it) and sends it to the server.
     * content_file / content_preview are server paths ("/msmi_file/..."), information may be null.
     */
    public static void send_message_sts(MSMI_Session session, String content, String content_file, String content_preview,
                                        String content_type, MSMI_Information information) {
        // Whole seconds; the same value is stored locally and sent as send_time.
        long now = System.currentTimeMillis() / 1000;
        String info = information == null ? null : information.to_json();
        store(session.session_type, session.session_identifier, session.session_title, session.session_icon,
                MSMI_User.current_user.identifier, content, content_type, content_file, content_preview, now, info, false);
        JsonObject o = new JsonObject();
        o.addProperty("op", "msg");
        o.addProperty("session_type", session.session_type);
        o.addProperty("to", session.session_identifier);
        o.addProperty("session_title", session.session_title);
        o.addProperty("session_icon", session.session_icon);
        o.addProperty("content", content);
        o.addProperty("content_type", content_type);
        o.addProperty("content_file", content_file);
        o.addProperty("content_preview", content_preview);
        o.addProperty("send_time", now);
        // The stored text is parsed back so information is sent as a JSON value rather than a
        // quoted string; null adds a JSON null.
        o.add("information", info == null ? null : JsonParser.parseString(info));
        String line = o.toString();
        // With no link (before start or after stop), the message is only stored and nothing is
        // sent.
        final Link l = link;
        if (l != null) {
            final int gen = generation;
            final MSMI_User me = MSMI_User.current_user;
            l.writer.execute(() -> {
                // A dropped link reconnects on the writer thread before writing; the line is
                // written only when a connection is then open.
                if (l.out == null) connect(l, gen, me);
                if (l.out != null) l.out.println(line);
            });
        }
        changed(session.session_identifier);
    }

    /** Full URL of a chat file path such as "/msmi_file/...". */
    public static String root_(String path) {
        // Joins the host with the path over https; the configured port is not used.
        return "https://" + config.host + path;
    }

    public static void setOnMessageChangedListener(OnMessageChangedListener listener) {
        message_listener = listener;
    }

    public static void setOnSessionChangedListener(OnSessionChangedListener listener) {
        session_listener = listener;
    }

    private static SQLiteDatabase db() {
        return MSMI_DB.helper(context).getWritableDatabase();
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }
}
