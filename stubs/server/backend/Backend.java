// Stand-in for the app's REST server (https://<host>/api/v0/... on every host name the app uses):
// a small in-memory HTTPS server for tests and local runs, not the real backend.
package backend;

import chat.ChatServer;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves /api/v0/<route> as the envelope {ms_code, ms_message, ms_content}, stored files at the
 * paths the Store hands out, and the app update at /download/android. The host name is ignored.
 * Handlers run one at a time (under the Store's lock).
 */
public final class Backend {
    public static final int OK = 1000, BAD_TOKEN = 1001, INVALID = 1002, NOT_FOUND = 1004, ERROR = 1005;
    /** The app's REST and chat host (MS_Server.HOST). */
    public static final String HOST = "www.appserver.example";
    private static final String API = "/api/v0/";
    private static Backend instance;

    /** Computes ms_content from a request, or throws a Failure. */
    public interface Handler {
        JsonElement handle(Request r) throws Exception;
    }

    /** A failure answer: HTTP 200, ms_code = code, ms_message = message. */
    public static class Failure extends RuntimeException {
        public final int code;

        public Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    public final Store store = new Store();
    /** Versions compared with the one the app sends to GET version (settable by tests). */
    public volatile String latestVersion = "1.0", minVersion = "1.0";
    /** Bytes served at https://app-download.example/download/android; null = 404. */
    public volatile byte[] androidPackage;
    private final Map<String, Handler> routes = new ConcurrentHashMap<>();
    private ChatServer chat;

    /**
     * Starts the REST stand-in on port 443 and the chat stand-in on 3334, once, at the address that
     * the hosts file gives the app's host (127.0.0.1).
     */
    public static synchronized Backend start() {
        if (instance != null) return instance;
        // Robolectric loads this class again in each of its sandboxes: the servers of an earlier
        // sandbox stop first, so that each sandbox has its own.
        Object earlier = System.getProperties().get(Backend.class.getName());
        if (earlier instanceof Runnable) {
            ((Runnable) earlier).run();
        }
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream("stubs/server.p12")) {
                ks.load(in, "changeit".toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, "changeit".toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);

            Backend b = new Backend();
            UserApi.register(b);
            WalletApi.register(b);
            PublishApi.register(b);
            ServiceApi.register(b);
            PlanApi.register(b);
            CircleApi.register(b);
            HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(HOST), 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server.createContext("/", b::serve);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "backend");
                t.setDaemon(true);
                return t;
            }));
            server.start();
            b.chat = new ChatServer(3334, ssl, b.store::userOfChatToken);
            b.chat.start();
            System.getProperties().put(Backend.class.getName(), (Runnable) () -> {
                server.stop(0);
                b.chat.stop();
            });
            instance = b;
            return b;
        } catch (Exception e) {
            throw new IllegalStateException("backend stand-in did not start", e);
        }
    }

    /** Adds an endpoint: method ("GET", "POST", ...) and the path after /api/v0/, e.g. "user/sms". */
    public void route(String method, String path, Handler handler) {
        routes.put(method + " " + path, handler);
    }

    public ChatServer chat() {
        return chat;
    }

    /** The last SMS code made for that phone number (null if none is pending). */
    public String smsCode(String phone) {
        return store.smsCode(phone);
    }

    private void serve(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
        int status = 200, code = OK;
        String message = "ok", type = "application/json; charset=utf-8";
        JsonElement content = JsonNull.INSTANCE;
        byte[] out = null;
        try {
            byte[] body = readAll(ex.getRequestBody());
            if (path.startsWith(API)) {
                Handler h = routes.get(method + " " + path.substring(API.length()));
                if (h == null) {
                    status = 404;
                    throw new Failure(NOT_FOUND, "no such endpoint");
                }
                Request r = new Request(this, ex, body);
                synchronized (store) {
                    content = h.handle(r);
                }
            } else {
                byte[] file = !"GET".equals(method) ? null
                        : path.equals("/download/android") ? androidPackage : store.readFile(path);
                if (file == null) {
                    status = 404;
                    throw new Failure(NOT_FOUND, "no such file");
                }
                out = file;
                String guess = URLConnection.guessContentTypeFromName(path);
                type = guess != null ? guess : "application/octet-stream";
            }
        } catch (Failure f) {
            code = f.code;
            message = f.getMessage();
        } catch (Exception e) {
            e.printStackTrace();
            code = ERROR;
            message = String.valueOf(e);
        }
        if (out == null) {
            JsonObject env = new JsonObject();
            env.addProperty("ms_code", code);
            env.addProperty("ms_message", message);
            env.add("ms_content", content == null ? JsonNull.INSTANCE : content);
            out = env.toString().getBytes(StandardCharsets.UTF_8);
        }
        System.out.println("[backend] " + method + " " + ex.getRequestHeaders().getFirst("Host")
                + ex.getRequestURI() + " -> " + status + " " + code + (code == OK ? "" : " " + message));
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) bytes.write(buf, 0, n);
        return bytes.toByteArray();
    }

    /** One multipart/form-data part: a field (filename null) or a file. */
    public static final class Part {
        public final String name, filename, type;
        public final byte[] data;

        Part(String name, String filename, String type, byte[] data) {
            this.name = name;
            this.filename = filename;
            this.type = type;
            this.data = data;
        }

        public String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    /** A request as handlers see it. */
    public static final class Request {
        private static final Pattern NAME = Pattern.compile("[;\\s]name=\"([^\"]*)\"");
        private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");
        private static final Pattern TYPE = Pattern.compile("(?i)content-type:\\s*(\\S+)");
        public final String method;
        /** Query parameters by name as sent, e.g. "topics[]" -> [a, b]. */
        public final Map<String, List<String>> query = new HashMap<>();
        /** Multipart parts by name. */
        public final Map<String, List<Part>> parts = new HashMap<>();
        public final Headers headers;
        public final byte[] body;
        private final Backend backend;

        Request(Backend backend, HttpExchange ex, byte[] body) throws IOException {
            this.backend = backend;
            this.method = ex.getRequestMethod();
            this.headers = ex.getRequestHeaders();
            this.body = body;
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) for (String pair : raw.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                query.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
            }
            String ct = headers.getFirst("Content-Type");
            if (ct != null && ct.startsWith("multipart/form-data")) parseMultipart(ct);
        }

        /** Splits the body at the boundary; ISO-8859-1 keeps every byte as one char. */
        private void parseMultipart(String contentType) {
            String boundary = "--" + contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
            String s = new String(body, StandardCharsets.ISO_8859_1);
            int pos = s.indexOf(boundary);
            while (pos >= 0 && !s.startsWith("--", pos + boundary.length())) {
                int start = s.indexOf("\r\n", pos) + 2, next = s.indexOf("\r\n" + boundary, start);
                int split = s.indexOf("\r\n\r\n", start);
                if (next < 0 || split < 0 || split > next) break;
                String head = new String(s.substring(start, split).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                Matcher n = NAME.matcher(head), f = FILENAME.matcher(head), t = TYPE.matcher(head);
                if (n.find()) parts.computeIfAbsent(n.group(1), x -> new ArrayList<>()).add(new Part(n.group(1),
                        f.find() ? f.group(1) : null, t.find() ? t.group(1) : null,
                        s.substring(split + 4, next).getBytes(StandardCharsets.ISO_8859_1)));
                pos = next + 2;
            }
        }

        /** First value of a query parameter, or null. */
        public String q(String name) {
            List<String> v = query.get(name);
            return v == null ? null : v.get(0);
        }

        /** All values of a query parameter (empty if absent). */
        public List<String> qs(String name) {
            return query.getOrDefault(name, Collections.emptyList());
        }

        /** A query parameter that must be present (else ms_code 1002). */
        public String need(String name) {
            String v = q(name);
            if (v == null) throw new Failure(INVALID, "缺少参数 " + name);
            return v;
        }

        public String header(String name) {
            return headers.getFirst(name);
        }

        public Part part(String name) {
            List<Part> p = parts.get(name);
            return p == null ? null : p.get(0);
        }

        public List<Part> parts(String name) {
            return parts.getOrDefault(name, Collections.emptyList());
        }

        /** Text of a multipart part, or null. */
        public String field(String name) {
            Part p = part(name);
            return p == null ? null : p.text();
        }

        /** The user of the mstoken header, or a failure with ms_code 1001. */
        public Store.User user() {
            Store.User u = backend.store.userOfToken(header("mstoken"));
            if (u == null) throw new Failure(BAD_TOKEN, "bad token");
            return u;
        }
    }
}
