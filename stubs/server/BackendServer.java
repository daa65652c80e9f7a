package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's backend server, which cannot be had here: a small HTTP server (the JDK's HttpServer and
 * Gson) serving the routes the app's jobs call, in the JSON shapes the app's beans read, on an in-memory store
 * ({@link Store}). Every reply is the envelope the app reads (HttpPSResponse, ItemPSTypeAdapterFactory):
 * {ok, status, code, message, data}, status "200" meaning OK. Started by the README's start command (main) and in-process by the tests (start(0)).
 */
public final class BackendServer {

    /** A route's work: returns the reply's data, or throws {@link Fail}. */
    public interface Handler {
        Object handle(Call call);
    }

    /** A refused request: the envelope's status, code and message. */
    public static final class Fail extends RuntimeException {
        final String status;
        final String code;

        public Fail(String status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    /** One request: its query, path variables and JSON body, and the session its token names. */
    public static final class Call {
        public final Map<String, String> query = new LinkedHashMap<>();
        public final Map<String, String> path = new LinkedHashMap<>();
        /** the body as sent (null when empty); body is it when an object, else an empty object */
        public final JsonElement json;
        public final JsonObject body;
        final HttpExchange exchange;
        Store.Session session;

        Call(HttpExchange exchange, JsonElement json) {
            this.exchange = exchange;
            this.json = json;
            this.body = json != null && json.isJsonObject() ? json.getAsJsonObject() : new JsonObject();
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        /** a body field, or else a query parameter, as text ("" when absent) */
        public String str(String name) {
            JsonElement e = body.get(name);
            if (e != null && !e.isJsonNull()) return e.getAsString();
            String q = query.get(name);
            return q == null ? "" : q;
        }

        public Store.Session session() {
            return session;
        }
    }

    static final Gson GSON = new GsonBuilder().serializeNulls().create();

    public final Store store = new Store();
    public final Goods goods = new Goods();
    public final Orders orders = new Orders();
    public final News news;
    public final Settings settings;
    public final Expenses expenses;
    public final Staff staff;
    public final Uploads uploads = new Uploads();
    public final Profile profile = new Profile(store);
    /** the shops' customers and suppliers */
    public final Partners partners;
    public final Printing printing = new Printing();
    public final Exports exports;
    private final HttpServer http;
    private final List<String[]> patterns = new ArrayList<>();
    private final List<Handler> handlers = new ArrayList<>();
    private final List<Boolean> open = new ArrayList<>();

    private BackendServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
        Accounts.register(this);
        MainStart.register(this);
        settings = new Settings(this);
        goods.register(this);
        orders.register(this);
        news = new News(this);
        expenses = new Expenses(this);
        Pages.register(this);
        staff = new Staff(this);
        uploads.serveOn(http);
        profile.register(this);
        partners = new Partners(this);
        new Statistics(this);
        printing.register(this);
        exports = new Exports(this);
    }

    /** Starts a server on the port (0: a free one). */
    public static BackendServer start(int port) throws IOException {
        BackendServer server = new BackendServer(port);
        server.http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The base URL the app's settings point at. */
    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
    }

    /** A route that needs a logged-in session (the token in the Authorization header). */
    public void route(String method, String path, Handler handler) {
        add(method, path, handler, false);
    }

    /** Pages and files under the path prefix, answered with their own bytes instead of the JSON envelope. */
    public void raw(String prefix, com.sun.net.httpserver.HttpHandler handler) {
        http.createContext(prefix, handler);
    }

    /** A route open without logging in. */
    public void open(String method, String path, Handler handler) {
        add(method, path, handler, true);
    }

    private void add(String method, String path, Handler handler, boolean isOpen) {
        patterns.add((method + path).split("/"));
        handlers.add(handler);
        open.add(isOpen);
    }

    private void serve(HttpExchange exchange) throws IOException {
        Map<String, Object> reply = new LinkedHashMap<>();
        try {
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonElement json = text.isBlank() ? null : JsonParser.parseString(text);
            Call call = new Call(exchange, json);
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) call.query.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
                }
            }
            int index = find(exchange.getRequestMethod() + exchange.getRequestURI().getPath(), call);
            if (index < 0) throw new Fail("404", "A0404", "no such route: " + exchange.getRequestURI().getPath());
            call.session = store.session(call.header("Authorization"));
            if (!open.get(index)) store.check(call.session, call.header("Authorization"));
            if (!open.get(index)) Accounts.checkVersion(call.header("appVersion"));
            Object data;
            synchronized (store) {
                data = handlers.get(index).handle(call);
            }
            reply.put("ok", true);
            reply.put("status", "200");
            reply.put("code", "");
            reply.put("message", "success");
            reply.put("data", data);
        } catch (Fail fail) {
            reply.put("ok", false);
            reply.put("status", fail.status);
            reply.put("code", fail.code);
            reply.put("message", fail.getMessage());
            reply.put("data", null);
        } catch (RuntimeException e) {
            reply.put("ok", false);
            reply.put("status", "500");
            reply.put("code", "B0001");
            reply.put("message", String.valueOf(e));
            reply.put("data", null);
        }
        byte[] bytes = GSON.toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** the index of the route matching "METHOD/path", its {variables} put into the call; -1 if none */
    private int find(String target, Call call) {
        String[] parts = target.split("/");
        for (int i = 0; i < patterns.size(); i++) {
            String[] p = patterns.get(i);
            if (p.length != parts.length) continue;
            Map<String, String> vars = new LinkedHashMap<>();
            boolean match = true;
            for (int k = 0; k < p.length && match; k++) {
                if (p[k].startsWith("{")) vars.put(p[k].substring(1, p[k].length() - 1), decode(parts[k]));
                else match = p[k].equals(parts[k]);
            }
            if (match) {
                call.path.putAll(vars);
                return i;
            }
        }
        return -1;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /** The start command's server: java ... server.BackendServer [port] */
    public static void main(String[] args) throws IOException {
        BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("backend stand-in listening on " + server.url());
    }
}
