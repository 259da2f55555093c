/*
 * Stand-in for the ad back end (getinfo and info APIs, RTB content, media, win API, beacons,
 * tracking, events, application logs), which can't be had here. It serves files from a data
 * folder and answers 200 to everything else it receives, printing one line per request.
 */
package adbackend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A request for /getinfo/?app_id=A, /info/ (app_id in the JSON body), /rtb/HOST/CONTENT or
 * /media/NAME is answered from the data folder's getinfo/A, info/A, rtb/CONTENT or media/NAME
 * and is 404 when there is no such file; any other path is answered from a file of its own path
 * when there is one, and with 200 otherwise. A data file NAME.json answers 200, NAME.CODE answers
 * that status, and other files are sent as they are. "{{base}}" in JSON is this server's address.
 */
public final class AdBackendStandIn {
    private static final Pattern APP_ID = Pattern.compile("\"app_id\"\\s*:\\s*\"([^\"]*)\"");
    private static final Pattern STATUS_FILE = Pattern.compile(".*\\.(\\d{3})");

    private final HttpServer server;
    private final Path dataDir;
    private final List<String> requests = new ArrayList<>();

    public AdBackendStandIn(int port, Path dataDir) throws IOException {
        this.dataDir = dataDir.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
    }

    public AdBackendStandIn start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String baseUrl() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    /** Each request so far as "METHOD path body". */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String uri = exchange.getRequestURI().toString();
        byte[] body = exchange.getRequestBody().readAllBytes();
        String text = new String(body, StandardCharsets.UTF_8);
        synchronized (this) {
            requests.add(method + " " + uri + " " + text);
        }
        String path = exchange.getRequestURI().getPath();
        String[] parts = path.replaceAll("^/+|/+$", "").split("/");
        String key = null;
        switch (parts[0]) {
            case "getinfo":
                key = "getinfo/" + query(exchange, "app_id");
                break;
            case "info":
                Matcher m = APP_ID.matcher(text);
                key = "info/" + (m.find() ? m.group(1) : "");
                break;
            case "rtb":
                key = "rtb/" + parts[parts.length - 1];
                break;
            case "media":
                key = "media/" + parts[parts.length - 1];
                break;
            default:
                break;
        }
        boolean served = key != null;
        Path file = find(served ? key : path.replaceAll("^/+|/+$", ""));
        int status = 200;
        byte[] answer = "{}".getBytes(StandardCharsets.UTF_8);
        String type = "application/json";
        if (file != null) {
            String name = file.getFileName().toString();
            answer = Files.readAllBytes(file);
            Matcher statusMatcher = STATUS_FILE.matcher(name);
            if (statusMatcher.matches()) {
                status = Integer.parseInt(statusMatcher.group(1));
            } else if (!name.endsWith(".json")) {
                type = name.endsWith(".png") ? "image/png" : name.endsWith(".mp4") ? "video/mp4" : "application/octet-stream";
            }
            if (type.equals("application/json")) {
                answer = new String(answer, StandardCharsets.UTF_8).replace("{{base}}", baseUrl()).getBytes(StandardCharsets.UTF_8);
            }
        } else if (served) {
            status = 404;
            answer = "{\"result\":\"error\"}".getBytes(StandardCharsets.UTF_8);
        }
        System.out.println("[backend] " + method + " " + uri + " body=" + body.length + "B -> " + status);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private Path find(String key) throws IOException {
        Path exact = dataDir.resolve(key).normalize();
        if (!exact.startsWith(dataDir) || key.isEmpty()) {
            return null;
        }
        if (Files.isRegularFile(exact)) {
            return exact;
        }
        Path dir = exact.getParent();
        if (dir == null || !Files.isDirectory(dir)) {
            return null;
        }
        String prefix = exact.getFileName() + ".";
        try (var files = Files.list(dir)) {
            return files.filter(f -> {
                String name = f.getFileName().toString();
                return name.startsWith(prefix) && (name.endsWith(".json") || STATUS_FILE.matcher(name).matches())
                        && name.length() - prefix.length() <= 4;
            }).findFirst().orElse(null);
        }
    }

    private static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv[0].equals(name) && kv.length == 2) {
                    return URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
                }
            }
        }
        return "";
    }

    /** Arguments: [port (8080)] [data folder (stubs/backend)]. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/backend").toAbsolutePath().normalize();
        AdBackendStandIn backend = new AdBackendStandIn(port, data).start();
        System.out.println("[backend] serving " + data + " at " + backend.baseUrl());
    }
}
