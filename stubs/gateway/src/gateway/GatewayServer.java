// Stand-in for the transport operator's gateway (the server behind the app's MTRClient), written for this project.
package gateway;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// HTTP server on 127.0.0.1: POST form calls under /latest/ answer {"status":1,"data":...},
// failures an HTTP error status with {"status":"0","errorMsg":...}; GET /maps/<id>/<overview|evac>.png
// serves the station map images.
public class GatewayServer {
    // An error answer: HTTP status and message.
    static class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static final String[] LOST_FIELDS = {"dateFrom", "dateTo", "name", "email", "phone", "description", "transport"};

    private final HttpServer server;
    private final ExecutorService executor;
    private final Network net;
    private final Deviations deviations;
    private final Planner planner;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final List<Map<String, String>> lostReports = Collections.synchronizedList(new ArrayList<>());
    private final SecureRandom random = new SecureRandom();

    private GatewayServer(int port) throws IOException {
        net = new Network();
        deviations = new Deviations();
        planner = new Planner(net, deviations);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/latest/", this::api);
        server.createContext("/maps/", this::map);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "gateway");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.start();
    }

    // port 0 takes a free loopback port
    public static GatewayServer start(int port) throws IOException {
        return new GatewayServer(port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    // A new random token, accepted from now on (what auth/token/get answers)
    public String issueToken() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        tokens.add(sb.toString());
        return sb.toString();
    }

    public static void main(String[] args) throws Exception {
        GatewayServer g = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("http://127.0.0.1:" + g.port() + "/latest/");
        Thread.currentThread().join();
    }

    private void api(HttpExchange ex) throws IOException {
        int code = 200;
        JsonObject reply = new JsonObject();
        try {
            if (!ex.getRequestMethod().equals("POST")) {
                throw new Fail(405, "Endast POST");
            }
            String call = ex.getRequestURI().getPath().substring("/latest/".length());
            Map<String, String> p = form(ex);
            if (!call.equals("auth/token/get")) {
                if (!tokens.contains(p.getOrDefault("token", ""))) {
                    throw new Fail(401, "Ogiltig token");
                }
                if (p.getOrDefault("sig", "").isBlank()) {
                    throw new Fail(401, "Signatur saknas");
                }
            }
            JsonElement data = answer(call, p);
            reply.addProperty("status", 1);
            reply.add("data", data);
        } catch (Fail f) {
            code = f.code;
            reply.addProperty("status", "0");
            reply.addProperty("errorMsg", f.getMessage());
        } catch (RuntimeException e) {
            code = 500;
            reply.addProperty("status", "0");
            reply.addProperty("errorMsg", "Internt fel: " + e);
        }
        send(ex, code, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private JsonElement answer(String call, Map<String, String> p) {
        switch (call) {
            case "auth/token/get":
                need(p, "udid");
                need(p, "sig");
                return new JsonPrimitive(issueToken());
            case "stations/get":
                return net.search(need(p, "stationName"));
            case "stations/inzone/get":
                return net.inZone(need(p, "coordinates"));
            case "stations/map/get":
                return net.all("http://127.0.0.1:" + port() + "/maps/");
            case "realtime/get":
                return net.realtime(net.station(need(p, "stationId")), deviations);
            case "trips/get":
                return planner.search(p);
            case "trips/paginated/get":
                return planner.page(need(p, "cacheKey"));
            case "trips/intermediate/get":
                return planner.stops(need(p, "intermediateStopsKey"));
            case "deviations/status/get":
                return deviations.status();
            case "deviations/get":
                return deviations.all();
            case "lostandfound/post":
                return lostAndFound(p);
            default:
                throw new Fail(404, "Okänt anrop: " + call);
        }
    }

    // Checks the form's fields and keeps the report
    private JsonElement lostAndFound(Map<String, String> p) {
        Map<String, String> report = new LinkedHashMap<>();
        for (String f : LOST_FIELDS) {
            report.put(f, need(p, f));
        }
        if (!report.get("email").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new Fail(400, "Ogiltig e-postadress");
        }
        if (!Network.TYPES.contains(report.get("transport"))) {
            throw new Fail(400, "Okänt färdmedel: " + report.get("transport"));
        }
        lostReports.add(report);
        JsonObject o = new JsonObject();
        o.addProperty("reportId", lostReports.size());
        return o;
    }

    // GET /maps/<stationId>/overview.png or evac.png
    private void map(HttpExchange ex) throws IOException {
        String[] part = ex.getRequestURI().getPath().split("/");
        Network.Station s = part.length == 4 ? net.byId.get(parseInt(part[2])) : null;
        String file = part.length == 4 ? part[3] : "";
        if (s == null || !(file.equals("overview.png") || file.equals("evac.png") && s.evac)) {
            send(ex, 404, "text/plain; charset=utf-8", "Ingen karta".getBytes(StandardCharsets.UTF_8));
            return;
        }
        try (InputStream in = GatewayServer.class.getResourceAsStream("/gateway/" + file)) {
            send(ex, 200, "image/png", in.readAllBytes());
        }
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    // Form fields from the query and the url-encoded body
    private static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return p;
    }

    // A field that must be there and not blank
    static String need(Map<String, String> p, String name) {
        String v = p.get(name);
        if (v == null || v.trim().isEmpty()) {
            throw new Fail(400, "Fältet " + name + " saknas");
        }
        return v;
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
