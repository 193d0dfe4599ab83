package chat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import javax.net.ssl.SSLContext;

/**
 * Stand-in for the chat server of cn.torrazo.msmi (not available). One JSON object per line:
 * client {"op":"auth",token,name,avatar} -> {"op":"auth_ok",identifier} or {"op":"auth_fail"};
 * client {"op":"msg",session_type,to,session_title,session_icon,content,content_type,content_file,
 * content_preview,information} -> the server stamps sender and send_time and relays
 * {"op":"msg",session_type,session_identifier,session_title,session_icon,sender{identifier,name,
 * avatar},content,...,send_time,information} to the recipients, queueing it for offline users
 * until their next auth.
 */
public class ChatServer {

    private final int port;
    private final SSLContext ssl;
    private final Function<String, String> userOfChatToken;
    private volatile Function<String, List<String>> groupMembers;

    private ServerSocket server;
    private final Map<String, Set<Client>> online = new HashMap<>();
    private final Map<String, List<String>> pending = new HashMap<>();
    private final Set<Socket> sockets = Collections.synchronizedSet(new HashSet<>());

    private static class Client {
        final PrintWriter out;
        JsonObject user;    // identifier, name, avatar once authenticated

        Client(Socket s) throws IOException {
            out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8), true);
        }

        synchronized boolean send(String line) {
            out.println(line);
            return !out.checkError();
        }
    }

    public ChatServer(int port, SSLContext ssl, Function<String, String> userOfChatToken) {
        this.port = port;
        this.ssl = ssl;
        this.userOfChatToken = userOfChatToken;
    }

    /** Members (user identifiers) of a group; circles are groups. */
    public void setGroupMembers(Function<String, List<String>> groupMembers) {
        this.groupMembers = groupMembers;
    }

    public void start() {
        try {
            InetAddress lo = InetAddress.getByName(backend.Backend.HOST);
            server = ssl == null ? new ServerSocket(port, 50, lo) : ssl.getServerSocketFactory().createServerSocket(port, 50, lo);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        daemon(() -> {
            try {
                while (true) {
                    Socket s = server.accept();
                    daemon(() -> serve(s));
                }
            } catch (IOException stopped) {
            }
        });
    }

    public void stop() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
        synchronized (sockets) {
            for (Socket s : sockets) {
                try {
                    s.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * A system message to one user, shown in the session msgType (SysNotifi, Circle, Liked,
     * Comment, Followed, Support). sender = {identifier, name, avatar} of the user the message is
     * about; information = MSMI_Information fields (m_opt, m_id, m_name, m_img, m_tag) or null.
     */
    public void sendSystem(String toUserIdentifier, String msgType, JsonObject sender, String content, JsonObject information) {
        JsonObject m = message("system", msgType, msgType, null, sender, content, "text", null, null, information);
        deliver(toUserIdentifier, m.toString());
    }

    private void serve(Socket s) {
        sockets.add(s);
        Client c = null;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
            c = new Client(s);
            String line;
            while ((line = in.readLine()) != null) {
                JsonObject o = JsonParser.parseString(line).getAsJsonObject();
                String op = str(o, "op");
                if (c.user == null && "auth".equals(op)) {
                    String id = userOfChatToken.apply(str(o, "token"));
                    if (id == null) {
                        c.send("{\"op\":\"auth_fail\"}");
                        break;
                    }
                    JsonObject user = new JsonObject();
                    user.addProperty("identifier", id);
                    user.addProperty("name", str(o, "name"));
                    user.addProperty("avatar", str(o, "avatar"));
                    c.send("{\"op\":\"auth_ok\",\"identifier\":" + user.get("identifier") + "}");
                    login(id, c);
                    c.user = user;
                } else if (c.user != null && "msg".equals(op)) {
                    relay(c.user, o);
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (c != null && c.user != null) logout(str(c.user, "identifier"), c);
            sockets.remove(s);
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void relay(JsonObject sender, JsonObject o) {
        String me = str(sender, "identifier");
        String to = str(o, "to");
        JsonElement info = o.get("information");
        boolean group = "group_chat".equals(str(o, "session_type"));
        // A single chat is shown to the peer under the sender; a group chat under the group.
        JsonObject m = group
                ? message("group_chat", to, str(o, "session_title"), str(o, "session_icon"), sender, str(o, "content"),
                        str(o, "content_type"), str(o, "content_file"), str(o, "content_preview"), info)
                : message("single_chat", me, str(sender, "name"), str(sender, "avatar"), sender, str(o, "content"),
                        str(o, "content_type"), str(o, "content_file"), str(o, "content_preview"), info);
        List<String> to_users;
        if (group) {
            Function<String, List<String>> f = groupMembers;
            to_users = f == null ? null : f.apply(to);
        } else {
            to_users = Collections.singletonList(to);
        }
        if (to_users == null) return;
        String line = m.toString();
        for (String u : to_users) {
            if (u != null && !u.equals(me)) deliver(u, line);
        }
    }

    private static JsonObject message(String type, String session, String title, String icon, JsonObject sender, String content,
                                      String content_type, String file, String preview, JsonElement information) {
        JsonObject m = new JsonObject();
        m.addProperty("op", "msg");
        m.addProperty("session_type", type);
        m.addProperty("session_identifier", session);
        m.addProperty("session_title", title);
        m.addProperty("session_icon", icon);
        m.add("sender", sender);
        m.addProperty("content", content);
        m.addProperty("content_type", content_type);
        m.addProperty("content_file", file);
        m.addProperty("content_preview", preview);
        m.addProperty("send_time", System.currentTimeMillis() / 1000);
        m.add("information", information);
        return m;
    }

    /** Sends to every connection of the user, or keeps the line until the user connects. */
    private synchronized void deliver(String user, String line) {
        boolean sent = false;
        for (Client c : online.getOrDefault(user, Collections.emptySet())) {
            sent |= c.send(line);
        }
        if (!sent) pending.computeIfAbsent(user, k -> new ArrayList<>()).add(line);
    }

    private synchronized void login(String user, Client c) {
        online.computeIfAbsent(user, k -> new HashSet<>()).add(c);
        List<String> queued = pending.remove(user);
        if (queued != null) {
            for (String line : queued) deliver(user, line);
        }
    }

    private synchronized void logout(String user, Client c) {
        Set<Client> set = online.get(user);
        if (set == null) return;
        set.remove(c);
        if (set.isEmpty()) online.remove(user);
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "chat");
        t.setDaemon(true);
        t.start();
    }
}
