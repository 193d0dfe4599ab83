package chat;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;

/**
 * For tests: a plain client of the chat stand-in (ChatServer's wire protocol), standing for a
 * second user on another device.
 */
public final class ChatClient implements Closeable {

    private final Socket socket;
    private final PrintWriter out;
    private final BlockingQueue<JsonObject> in = new LinkedBlockingQueue<>();

    /** Connects and authenticates with the user's chat_token; returns once the server accepted it. */
    public ChatClient(String chatToken, String name) throws IOException, InterruptedException {
        socket = SSLSocketFactory.getDefault().createSocket(backend.Backend.HOST, 3334);
        out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
        BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        Thread t = new Thread(() -> {
            try {
                for (String line; (line = reader.readLine()) != null; ) in.add(JsonParser.parseString(line).getAsJsonObject());
            } catch (IOException closed) {
            }
        }, "chat-client");
        t.setDaemon(true);
        t.start();
        JsonObject auth = new JsonObject();
        auth.addProperty("op", "auth");
        auth.addProperty("token", chatToken);
        auth.addProperty("name", name);
        out.println(auth);
        JsonObject answer = in.poll(5, TimeUnit.SECONDS);
        if (answer == null || !"auth_ok".equals(answer.get("op").getAsString())) throw new IOException("auth: " + answer);
    }

    /** Sends a text to a user (single_chat). */
    public void send(String toUser, String text) {
        JsonObject m = new JsonObject();
        m.addProperty("op", "msg");
        m.addProperty("session_type", "single_chat");
        m.addProperty("to", toUser);
        m.addProperty("content", text);
        m.addProperty("content_type", "text");
        out.println(m);
    }

    /** The next message the server sent, or null after the timeout. */
    public JsonObject next(long millis) throws InterruptedException {
        return in.poll(millis, TimeUnit.MILLISECONDS);
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
