/*
 * Stand-in for the app's tracking backend (the server behind @EndpointServer, which can't be had): a small
 * HTTP server on 127.0.0.1 that answers the app's API from a JSON data file the user gives. It makes up
 * nothing: every answer comes from that file, which is re-read on each request (tests may rewrite it).
 *
 *   POST {server}/api/v1/{versionCode}/track/{service}  (form field code) -> TrackResponse JSON
 *   GET  {server}/api/v1/{versionCode}/track/status/{service}            -> ApiError JSON, or 200 empty
 *   GET  {server}/api/v1/{versionCode}/trackers/data                     -> 204 (no remote trackers)
 *   GET  {server}/static/help-{service}.png -> help-{service}.png from the data file's folder, else 404
 *   anything else -> 404 (never 403)
 *
 * Data file (UTF-8 JSON; dates ISO-8601 with offset, read and written by gs.util.gson.DateTypeAdapter):
 * {
 *   "codes": [
 *     {
 *       "service": "dhl",                  carrier key the app posts to (matched exactly)
 *       "code": "JD014600006281112345",    the whole query the app sends: the code, then each extra
 *                                          after a single space (matched exactly)
 *       "error": null,                     null = tracked; or INVALID_CODE, NEED_UPDATE, TRY_LATER, UNKNOWN
 *       "message": null,                   text sent with the error
 *       "resultCode": null,                results[0].code; null = the code above
 *       "resultService": null,             results[0].service (null: the app keeps its service)
 *       "finalized": false, "shouldUpdate": false, "overrideCode": false,   absent = false
 *       "origin": "Leipzig", "destination": "Madrid",
 *       "events": [{"date": "2024-03-01T10:15:30Z", "location": "Leipzig", "description": "Picked up"}]
 *     }
 *   ],
 *   "status": { "dhl": {"message": "html", "details": "html", "critical": false} }
 * }
 * Events are sent oldest first, whatever their order in the file. A service + code the file doesn't list
 * gets error INVALID_CODE (HTTP 200), as does a listed one whose error says so.
 *
 * Standalone: java -cp target/classes:gson.jar trackingserver.TrackingServer data.json [port]
 */
package trackingserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import gs.util.gson.DateTypeAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class TrackingServer {
    private static final String HOST = "127.0.0.1";
    private static final String JSON = "application/json; charset=UTF-8";

    private final HttpServer server;
    private final File dataFile;
    private final Gson gson = new GsonBuilder()
            .registerTypeAdapter(Date.class, new DateTypeAdapter())
            .serializeNulls()
            .disableHtmlEscaping()
            .create();

    private TrackingServer(HttpServer server, File dataFile) {
        this.server = server;
        this.dataFile = dataFile;
    }

    /** Starts serving dataFile on 127.0.0.1:port (0 = a free port). Fails at once on an unreadable file. */
    public static TrackingServer start(int port, File dataFile) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(HOST, port), 0);
        TrackingServer trackingServer = new TrackingServer(http, dataFile.getAbsoluteFile());
        trackingServer.load();
        http.createContext("/", trackingServer::handle);
        http.start();
        return trackingServer;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://" + HOST + ":" + port();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1 || args.length > 2) {
            System.err.println("usage: TrackingServer <data.json> [port]");
            System.exit(2);
        }
        TrackingServer trackingServer = start(args.length > 1 ? Integer.parseInt(args[1]) : 0, new File(args[0]));
        System.out.println(trackingServer.url());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            List<String> path = segments(exchange.getRequestURI().getRawPath());
            if (path.size() > 3 && path.get(0).equals("api") && path.get(1).equals("v1")) {
                List<String> api = path.subList(3, path.size());
                if (method.equals("POST") && api.size() == 2 && api.get(0).equals("track")) {
                    track(exchange, api.get(1));
                    return;
                }
                if (method.equals("GET") && api.size() == 3 && api.get(0).equals("track") && api.get(1).equals("status")) {
                    status(exchange, api.get(2));
                    return;
                }
                if (method.equals("GET") && api.equals(Arrays.asList("trackers", "data"))) {
                    send(exchange, 204, null, null);
                    return;
                }
            } else if (method.equals("GET") && path.size() == 2 && path.get(0).equals("static")) {
                String name = path.get(1);
                File image = new File(dataFile.getParentFile(), name);
                if (name.startsWith("help-") && name.endsWith(".png") && name.indexOf('/') < 0
                        && name.indexOf('\\') < 0 && image.isFile()) {
                    send(exchange, 200, "image/png", Files.readAllBytes(image.toPath()));
                    return;
                }
            }
            send(exchange, 404, null, null);
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain; charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private void track(HttpExchange exchange, String service) throws IOException {
        String query = form(exchange).get("code");
        Entry entry = null;
        for (Entry candidate : load().codes) {
            if (service.equals(candidate.service) && candidate.code != null && candidate.code.equals(query)) {
                entry = candidate;
                break;
            }
        }
        Response response = new Response();
        if (entry == null) {
            response.error = "INVALID_CODE";
        } else if (entry.error != null) {
            response.error = entry.error;
            response.message = entry.message;
        } else {
            Result result = new Result();
            result.code = entry.resultCode != null ? entry.resultCode : entry.code;
            result.service = entry.resultService;
            result.finalized = entry.finalized;
            result.shouldUpdate = entry.shouldUpdate;
            result.overrideCode = entry.overrideCode;
            result.origin = entry.origin;
            result.destination = entry.destination;
            result.events = entry.events != null ? entry.events.clone() : new Event[0];
            Arrays.sort(result.events, Comparator.comparing((Event event) -> event.date,
                    Comparator.nullsFirst(Comparator.<Date>naturalOrder())));
            response.message = entry.message;
            response.results = new Result[] {result};
        }
        send(exchange, 200, JSON, gson.toJson(response).getBytes(StandardCharsets.UTF_8));
    }

    private void status(HttpExchange exchange, String service) throws IOException {
        Status status = load().status.get(service);
        if (status == null) {
            send(exchange, 200, null, null);
        } else {
            send(exchange, 200, JSON, gson.toJson(status).getBytes(StandardCharsets.UTF_8));
        }
    }

    private Data load() throws IOException {
        try (Reader reader = new InputStreamReader(new FileInputStream(dataFile), StandardCharsets.UTF_8)) {
            Data data = gson.fromJson(reader, Data.class);
            if (data == null) data = new Data();
            if (data.codes == null) data.codes = new ArrayList<>();
            if (data.status == null) data.status = new HashMap<>();
            return data;
        }
    }

    private static List<String> segments(String rawPath) {
        List<String> segments = new ArrayList<>();
        for (String segment : rawPath.split("/")) {
            // The app encodes path parts with URLEncoder, so they are decoded the same way.
            if (!segment.isEmpty()) segments.add(URLDecoder.decode(segment, StandardCharsets.UTF_8));
        }
        return segments;
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        if (type != null) exchange.getResponseHeaders().set("Content-Type", type);
        boolean empty = body == null || body.length == 0;
        exchange.sendResponseHeaders(code, empty ? -1 : body.length);
        if (!empty) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** The data file. */
    private static final class Data {
        List<Entry> codes;
        Map<String, Status> status;
    }

    private static final class Entry {
        String service;
        String code;
        String error;
        String message;
        String resultCode;
        String resultService;
        boolean finalized;
        boolean shouldUpdate;
        boolean overrideCode;
        String origin;
        String destination;
        Event[] events;
    }

    /** As the app's ApiError reads it. */
    private static final class Status {
        String message;
        String details;
        boolean critical;
    }

    /** As the app's TrackResponse reads it. */
    private static final class Response {
        String message;
        String error;
        Result[] results;
    }

    /** As the app's TrackResult reads it. */
    private static final class Result {
        String code;
        String service;
        Boolean finalized;
        Boolean shouldUpdate;
        Boolean overrideCode;
        String origin;
        String destination;
        Event[] events;
    }

    /** As the app's TrackResult.Event reads it. */
    private static final class Event {
        Date date;
        String location;
        String description;
    }
}
