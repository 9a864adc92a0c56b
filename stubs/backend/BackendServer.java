// A small replacement of the app's back-end server for running and testing here: sockets, requests and the web pages.
package backend;

import backend.State.Comment;
import backend.State.Edge;
import backend.State.Photo;
import backend.State.Session;
import backend.State.Timed;
import backend.State.User;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves http://localhost:8089/rest/ (the API), https://localhost:8089/rest/ (login and signup),
 * /notification, /pages/{name} and uploaded image bytes. One socket on port 8089 looks at the first
 * byte of each connection: a TLS handshake (0x16) goes to an HttpsServer, anything else to an
 * HttpServer, both on loopback ports of their own.
 */
public class BackendServer {

    public static final int PORT = 8089;

    private static final String STARTED = "backend.started";

    static State state;
    private static boolean started;
    private static int httpPort, httpsPort;
    private static final ExecutorService POOL = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "backend");
            t.setDaemon(true);
            return t;
        }
    });

    private static final String[][] PAGES = {
        {"about_us", "About us", "The app lets photographers share their photos, take part in missions and sell their work."},
        {"attribution", "Open source attribution", "The app uses open source libraries, each under its own licence."},
        {"contributor", "Contributor agreement", "By uploading you confirm that you own the rights to your photos and grant a licence to sell them."},
        {"forgotpass", "Forgot password", "Write to support with the email of your account to get a link to set a new password."},
        {"guide", "Contributor guide", "Photos are reviewed once your identity is verified. Sharp, well lit photos with good keywords sell best."},
        {"norton", "Secured site", "Sign-in and sign-up pages are served over an encrypted connection."},
        {"privacy", "Privacy policy", "We keep your account details to run the service and never sell them."},
        {"terms", "Terms and conditions", "Use the app lawfully, upload only your own work and respect other members."},
        {"tips", "Tips", "Tag your photos with accurate keywords and join missions to earn stars."},
    };

    /**
     * Starts the server once per JVM. A copy of this class in another class loader (a second
     * Robolectric sandbox) finds the port already served and only notes that.
     */
    public static synchronized void start() {
        if (started || System.getProperty(STARTED) != null) {
            started = true;
            return;
        }
        try {
            state = State.load();
            // started from a daemon thread, so that their dispatcher threads do not keep the JVM alive
            POOL.submit(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    listen();
                    return null;
                }
            }).get();
            started = true;
            System.setProperty(STARTED, "true");
        } catch (Exception e) {
            throw new IllegalStateException("Cannot start the back-end replacement on port " + PORT, e);
        }
    }

    private static void listen() throws Exception {
        HttpHandler handler = new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        };
        InetSocketAddress loopback = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
        HttpServer http = HttpServer.create(loopback, 0);
        HttpsServer https = HttpsServer.create(loopback, 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        for (HttpServer server : new HttpServer[] {http, https}) {
            server.createContext("/", handler);
            server.setExecutor(POOL);
            server.start();
        }
        httpPort = http.getAddress().getPort();
        httpsPort = https.getAddress().getPort();
        List<ServerSocket> fronts = new ArrayList<ServerSocket>();
        for (InetAddress address : InetAddress.getAllByName("localhost")) {
            ServerSocket front = new ServerSocket();
            front.setReuseAddress(true);
            try {
                front.bind(new InetSocketAddress(address, PORT), 50);
                fronts.add(front);
            } catch (IOException e) {
                front.close();
                if (address.equals(InetAddress.getLoopbackAddress())) {
                    throw e;
                }
            }
        }
        for (final ServerSocket front : fronts) {
            POOL.execute(new Runnable() {
                @Override
                public void run() {
                    accept(front);
                }
            });
        }
    }

    /** Drops everything that calls have changed and reloads the seed data (for test isolation). */
    public static synchronized void reset() {
        start();
        if (state == null) {
            throw new IllegalStateException("The back-end replacement runs in another class loader of this JVM");
        }
        try {
            state = State.load();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("Back-end replacement on http://localhost:" + PORT + "/rest/ and https://localhost:" + PORT + "/rest/");
        Thread.currentThread().join();
    }

    private static SSLContext sslContext() throws Exception {
        InputStream in = BackendServer.class.getResourceAsStream("/backend/localhost.p12");
        if (in == null) {
            in = new FileInputStream("stubs/backend/localhost.p12");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(in, "changeit".toCharArray());
        in.close();
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    // ---------------- the shared port

    private static void accept(ServerSocket front) {
        while (true) {
            try {
                final Socket client = front.accept();
                POOL.execute(new Runnable() {
                    @Override
                    public void run() {
                        route(client);
                    }
                });
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Hands the connection to the TLS or the plain server and copies bytes both ways. */
    private static void route(final Socket client) {
        try {
            client.setTcpNoDelay(true);
            InputStream in = client.getInputStream();
            int first = in.read();
            if (first < 0) {
                client.close();
                return;
            }
            final Socket inner = new Socket(InetAddress.getLoopbackAddress(), first == 0x16 ? httpsPort : httpPort);
            inner.setTcpNoDelay(true);
            inner.getOutputStream().write(first);
            POOL.execute(new Runnable() {
                @Override
                public void run() {
                    copy(client, inner, false);
                }
            });
            copy(inner, client, true);
        } catch (IOException e) {
            closeQuietly(client);
        }
    }

    /** Copies until end of stream; then half-closes the target, or, for the last direction, closes both. */
    private static void copy(Socket from, Socket to, boolean last) {
        byte[] buffer = new byte[16384];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int n;
            while ((n = in.read(buffer)) >= 0) {
                out.write(buffer, 0, n);
            }
            if (!last) {
                to.shutdownOutput();
                return;
            }
        } catch (IOException e) {
            // a side went away: close both
        }
        closeQuietly(from);
        closeQuietly(to);
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    // ---------------- requests

    private static void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = new HashMap<String, String>();
        Map<String, byte[]> files = new HashMap<String, byte[]>();
        try {
            parseForm(params, exchange.getRequestURI().getRawQuery());
            byte[] body = exchange.getRequestBody().readAllBytes();
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/form-data")) {
                parseMultipart(params, files, body, type);
            } else if (body.length > 0) {
                parseForm(params, new String(body, StandardCharsets.UTF_8));
            }
            byte[] reply;
            String contentType = "text/html; charset=utf-8";
            int status = 200;
            synchronized (BackendServer.class) {
                if (path.startsWith("/rest")) {
                    reply = new Api(state, params, files).call().getBytes(StandardCharsets.UTF_8);
                    contentType = "text/xml; charset=utf-8";
                } else if (path.equals("/notification")) {
                    reply = notificationPage(params).getBytes(StandardCharsets.UTF_8);
                } else if (path.startsWith("/pages/") && page(path.substring(7)) != null) {
                    reply = page(path.substring(7)).getBytes(StandardCharsets.UTF_8);
                } else {
                    reply = image(path);
                    contentType = "image/jpeg";
                    if (reply == null) {
                        status = 404;
                        reply = "Not found".getBytes(StandardCharsets.UTF_8);
                        contentType = "text/plain; charset=utf-8";
                    }
                }
            }
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
            exchange.getResponseBody().write(reply);
        } catch (RuntimeException e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private static void parseForm(Map<String, String> params, String form) {
        if (form == null) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
            }
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /** Text parts go into params; a file part's bytes go into files and its file name into params as name.filename. */
    private static void parseMultipart(Map<String, String> params, Map<String, byte[]> files, byte[] body, String type) {
        String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split(Pattern.quote("--" + boundary))) {
            int headEnd = part.indexOf("\r\n\r\n");
            if (headEnd < 0) {
                continue;
            }
            String head = part.substring(0, headEnd);
            String data = part.substring(headEnd + 4);
            if (data.endsWith("\r\n")) {
                data = data.substring(0, data.length() - 2);
            }
            String name = headerValue(head, "name");
            String fileName = headerValue(head, "filename");
            byte[] bytes = data.getBytes(StandardCharsets.ISO_8859_1);
            if (fileName != null) {
                files.put(name, bytes);
                params.put(name + ".filename", fileName);
            } else if (name != null) {
                params.put(name, new String(bytes, StandardCharsets.UTF_8));
            }
        }
    }

    private static String headerValue(String head, String key) {
        Matcher m = Pattern.compile("[;\\s]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    // ---------------- pages and images

    private static String page(String name) {
        for (String[] page : PAGES) {
            if (page[0].equals(name)) {
                return html(page[1], "<p>" + Api.esc(page[2]) + "</p>");
            }
        }
        return null;
    }

    private static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + Api.esc(title) + "</title></head><body><h1>" + Api.esc(title) + "</h1>" + body
                + "</body></html>";
    }

    /** The user's recent events: new followers, and likes and comments by others on the user's photos. */
    private static String notificationPage(Map<String, String> params) {
        Session session = state.sessions.get(params.get("sesskey"));
        if (session == null || session.expires < System.currentTimeMillis()) {
            return html("Notifications", "<p>Your session has expired. Please sign in again.</p>");
        }
        User me = state.user(session.user);
        int offsetMinutes = 0;
        try {
            // the app sends the device UTC offset in minutes + 4 * 60
            offsetMinutes = Integer.parseInt(params.get("timeoffset")) - 240;
        } catch (RuntimeException e) {
            // no offset: show UTC
        }
        List<Timed> events = new ArrayList<Timed>();
        for (Edge e : state.follows) {
            if (e.to.equalsIgnoreCase(me.name)) {
                events.add(e);
            }
        }
        for (Edge e : state.likes) {
            Photo p = state.photo(e.to);
            if (p != null && p.owner.equals(me.name) && !e.from.equalsIgnoreCase(me.name)) {
                events.add(e);
            }
        }
        for (Comment c : state.comments) {
            Photo p = state.photo(c.filename);
            if (p != null && p.owner.equals(me.name) && !c.user.equals(me.name)) {
                events.add(c);
            }
        }
        Collections.sort(events, State.NEWEST);
        StringBuilder sb = new StringBuilder("<ul>");
        for (Timed t : events.subList(0, Math.min(50, events.size()))) {
            String who, what;
            Photo p = null;
            if (t instanceof Comment) {
                who = ((Comment) t).user;
                p = state.photo(((Comment) t).filename);
                what = " commented on your photo: \"" + Api.esc(((Comment) t).text) + "\" ";
            } else if (state.follows.contains(t)) {
                who = ((Edge) t).from;
                what = " started following you";
            } else {
                who = ((Edge) t).from;
                p = state.photo(((Edge) t).to);
                what = " liked your photo ";
            }
            sb.append("<li><a href=\"#\" onclick=\"").append(Api.esc(js("userTapped", who))).append("\">")
                    .append(Api.esc(who)).append("</a>").append(what);
            if (p != null) {
                sb.append("<a href=\"#\" onclick=\"").append(Api.esc(js("photoTapped", p.owner, p.folder, p.filename,
                        String.valueOf(p.id), p.description))).append("\">").append(Api.esc(p.description)).append("</a>");
            }
            sb.append(" <small>").append(State.format(t.time + offsetMinutes * 60000L, "yyyy-MM-dd HH:mm")).append("</small></li>");
        }
        sb.append("</ul>");
        if (events.isEmpty()) {
            sb.append("<p>No notifications yet.</p>");
        }
        return html("Notifications", sb + "<script>if (window.JSInterface) { JSInterface.loaded(); }</script>");
    }

    /** A call of JSInterface.method with string arguments, as JavaScript source. */
    private static String js(String method, String... args) {
        StringBuilder sb = new StringBuilder("if (window.JSInterface) { JSInterface." + method + "(");
        for (int i = 0; i < args.length; i++) {
            String arg = args[i] == null ? "" : args[i];
            sb.append(i > 0 ? ", '" : "'").append(arg.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n")
                    .replace("<", "\\x3c")).append('\'');
        }
        return sb.append("); } return false;").toString();
    }

    /** An uploaded photo by any path segment naming its file (e.g. /photo1012.jpg), or an avatar at /icon/{username}.jpg. */
    private static byte[] image(String path) {
        String[] segments = path.split("/");
        if (segments.length == 3 && segments[1].equals("icon")) {
            User u = state.user(segments[2].replaceFirst("\\.jpg$", ""));
            return u == null ? null : u.avatar;
        }
        for (String segment : segments) {
            Photo p = state.photo(segment.replaceFirst("\\.jpg$", ""));
            if (p != null && p.bytes != null) {
                return p.bytes;
            }
        }
        return null;
    }
}
