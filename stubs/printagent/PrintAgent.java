package printagent;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the LAN print agent: the program on a shop's computer that the app's PrintAgentUtils reaches by plain
 * HTTP on port 27681 at the IP saved in the print settings. It listens on this machine, answers /api/health, lists
 * the computer's one printer at /api/printers and, for a job posted to /api/printers/print, fetches the page at the
 * job's url (or decodes its base64Data) and keeps it as printed, with the request.
 */
public final class PrintAgent {

    /** the port PrintAgentUtils names */
    public static final int PORT = 27681;
    static final String PRINTER = "PC-1";

    /** A job printed: the request as posted and the content it printed. */
    public static final class Job {
        public final JsonObject request;
        public final String content;

        Job(JsonObject request, String content) {
            this.request = request;
            this.content = content;
        }
    }

    public final List<Job> jobs = new CopyOnWriteArrayList<>();
    private final HttpServer http;
    private final Gson gson = new Gson();

    private PrintAgent() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        http.createContext("/api/health", ex -> reply(ex, 200, Map.of("status", "ok", "service", "print-agent")));
        http.createContext("/api/printers", this::printers);
    }

    public static PrintAgent start() throws IOException {
        PrintAgent agent = new PrintAgent();
        agent.http.start();
        return agent;
    }

    public void stop() {
        http.stop(0);
    }

    private void printers(HttpExchange ex) throws IOException {
        if (!ex.getRequestURI().getPath().equals("/api/printers/print")) {
            reply(ex, 200, Map.of("success", true, "data", List.of(Map.of("id", PRINTER, "name", "办公室打印机", "isDefault", true, "status", "ready"))));
            return;
        }
        JsonObject request = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        if (!request.has("printerId") || !PRINTER.equals(request.get("printerId").getAsString())) {
            reply(ex, 404, Map.of("success", false, "message", "打印机不存在"));
            return;
        }
        String content;
        if (request.has("url") && !request.get("url").isJsonNull()) {
            try (InputStream in = new URL(request.get("url").getAsString()).openStream()) {
                content = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                reply(ex, 502, Map.of("success", false, "message", "打印内容获取失败"));
                return;
            }
        } else if (request.has("base64Data") && !request.get("base64Data").isJsonNull()) {
            content = new String(Base64.getDecoder().decode(request.get("base64Data").getAsString()), StandardCharsets.UTF_8);
        } else {
            reply(ex, 400, Map.of("success", false, "message", "打印内容为空"));
            return;
        }
        jobs.add(new Job(request, content));
        reply(ex, 200, Map.of("success", true, "data", Map.of("jobId", String.valueOf(jobs.size()))));
    }

    private void reply(HttpExchange ex, int code, Object body) throws IOException {
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
