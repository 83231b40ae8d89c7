// Stand-in for the transport operator's gateway, written for this project: a plain trip planner.
package gateway;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

// Trips along the lines: direct where one line serves both stations, else one change at a station
// both lines serve; coordinates are walked to or from the nearest station. Pages are kept under keys.
class Planner {
    static final int CHANGE = 2;          // minutes to change between lines
    static final double WALK = 80;        // metres walked a minute
    static final double WALK_MAX = 5000;  // farthest walk to or from a station
    static final int PER_PAGE = 3;
    static final int CANDIDATES = 30;     // trips tried per route for a page
    static final String MY_POSITION = "Min position";

    // A ride on line from stop a to stop b, or a walk (line null); dep and arr are minutes once timed
    static class Leg implements Cloneable {
        Network.Line line;
        int a, b, minutes, metres;
        String from, to, fromCoords, toCoords;
        long dep, arr;

        Leg at(long dep) {
            try {
                Leg l = (Leg) clone();
                l.dep = dep;
                l.arr = dep + minutes;
                return l;
            } catch (CloneNotSupportedException e) {
                throw new IllegalStateException(e);
            }
        }

        int dir() {
            return b > a ? 1 : -1;
        }
    }

    // A trip end: a station, and the own position walked from or to (coords null for a station)
    record End(Network.Station station, String coords) {
    }

    // What a page key stands for: the routes and the minute the page starts from
    // (mode "after": leaving at or after it, "before": leaving at or before it, "arrive": arriving by it)
    record Cursor(List<List<Leg>> routes, long t, String mode) {
    }

    private final Network net;
    private final Deviations dev;
    private final Map<String, Cursor> pages = bounded();
    private final Map<String, JsonArray> stopLists = bounded();

    Planner(Network net, Deviations dev) {
        this.net = net;
        this.dev = dev;
    }

    private static <V> Map<String, V> bounded() {
        return Collections.synchronizedMap(new LinkedHashMap<String, V>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, V> e) {
                return size() > 20000;
            }
        });
    }

    // trips/get
    JsonObject search(Map<String, String> p) {
        Set<String> types = types(p.get("transport"));
        LocalDateTime when = when(p.get("travelDate"), p.get("travelTime"));
        End from = end(p, "from", types);
        End to = end(p, "to", types);
        String viaId = p.get("viaStationId");
        Network.Station via = viaId == null || viaId.isBlank() ? null : net.station(viaId);
        boolean alt = "1".equals(p.get("canUseAltPickupPoint"));
        Network.Station a = from.station(), b = to.station();
        List<List<Leg>> rides;
        if (a == b) {
            if (from.coords() == null && to.coords() == null) {
                throw new GatewayServer.Fail(400, "Från och till är samma hållplats");
            }
            rides = List.of(List.of());
        } else if (via != null && via != a && via != b) {
            rides = new ArrayList<>();
            for (List<Leg> r1 : rides(a, via, types, alt)) {
                for (List<Leg> r2 : rides(via, b, types, alt)) {
                    List<Leg> r = new ArrayList<>(r1);
                    r.addAll(r2);
                    rides.add(r);
                }
            }
            rides.sort(Comparator.comparingInt(Planner::minutes));
            rides = rides.subList(0, Math.min(3, rides.size()));
        } else {
            rides = rides(a, b, types, alt);
        }
        if (rides.isEmpty()) {
            throw new GatewayServer.Fail(404, "Ingen resa hittades");
        }
        List<List<Leg>> routes = new ArrayList<>();
        for (List<Leg> r : rides) {
            List<Leg> route = new ArrayList<>();
            if (r.isEmpty() && from.coords() != null && to.coords() != null) {
                route.add(walk(MY_POSITION, from.coords(), MY_POSITION, to.coords()));
            } else {
                if (from.coords() != null) {
                    route.add(walk(MY_POSITION, from.coords(), a.name, a.coords));
                }
                route.addAll(r);
                if (to.coords() != null) {
                    route.add(walk(b.name, b.coords, MY_POSITION, to.coords()));
                }
            }
            routes.add(route);
        }
        String mode = "arrival".equals(p.get("direction")) ? "arrive" : "after";
        return page(new Cursor(routes, Network.minute(when), mode));
    }

    // trips/paginated/get
    JsonObject page(String key) {
        Cursor c = pages.get(key);
        if (c == null) {
            throw new GatewayServer.Fail(404, "Okänd cacheKey");
        }
        return page(c);
    }

    // trips/intermediate/get
    JsonArray stops(String key) {
        JsonArray a = stopLists.get(key);
        if (a == null) {
            throw new GatewayServer.Fail(404, "Okänd intermediateStopsKey");
        }
        return a;
    }

    private Set<String> types(String list) {
        Set<String> types = new TreeSet<>();
        if (list == null || list.isBlank()) {
            types.addAll(Network.TYPES);
        } else {
            for (String t : list.split(",")) {
                String code = t.trim().toUpperCase();
                if (!Network.TYPES.contains(code)) {
                    throw new GatewayServer.Fail(400, "Okänt färdmedel: " + t);
                }
                types.add(code);
            }
        }
        return types;
    }

    private static LocalDateTime when(String date, String time) {
        try {
            LocalDate d = date == null || date.isBlank() ? LocalDate.now() : LocalDate.parse(date.trim());
            LocalTime t = time == null || time.isBlank() ? LocalTime.now()
                    : LocalTime.parse(time.trim(), DateTimeFormatter.ofPattern("H:mm"));
            return LocalDateTime.of(d, t.withSecond(0).withNano(0));
        } catch (DateTimeParseException e) {
            throw new GatewayServer.Fail(400, "Ogiltigt datum eller tid: " + date + " " + time);
        }
    }

    // side "from" or "to": its station id, else its coordinates and the nearest station
    private End end(Map<String, String> p, String side, Set<String> types) {
        String id = p.get(side + "StationId"), coords = p.get(side + "StationCoords");
        if (id != null && !id.isBlank()) {
            return new End(net.station(id), null);
        }
        if (coords == null || coords.isBlank()) {
            throw new GatewayServer.Fail(400, "Fältet " + side + "StationId saknas");
        }
        double[] c = Network.coords(coords);
        Network.Station best = null;
        for (Network.Station s : net.stations) {
            if (s.lines.stream().anyMatch(l -> types.contains(l.type))
                    && (best == null || Network.metres(c[0], c[1], s) < Network.metres(c[0], c[1], best))) {
                best = s;
            }
        }
        if (best == null || Network.metres(c[0], c[1], best) > WALK_MAX) {
            throw new GatewayServer.Fail(404, "Ingen hållplats nära " + coords);
        }
        return new End(best, c[0] + "," + c[1]);
    }

    // Direct rides, else (or also, with alt) the best change for each pair of lines; fastest first
    private List<List<Leg>> rides(Network.Station a, Network.Station b, Set<String> types, boolean alt) {
        List<List<Leg>> direct = new ArrayList<>(), change = new ArrayList<>();
        for (Network.Line l : a.lines) {
            if (types.contains(l.type) && l.index(b) >= 0) {
                direct.add(List.of(ride(l, a, b)));
            }
        }
        if (direct.isEmpty() || alt) {
            for (Network.Line l1 : a.lines) {
                for (Network.Line l2 : b.lines) {
                    if (l1 == l2 || !types.contains(l1.type) || !types.contains(l2.type) || l1.index(b) >= 0 || l2.index(a) >= 0) {
                        continue;
                    }
                    List<Leg> best = null;
                    for (int id : l1.stops) {
                        Network.Station x = net.byId.get(id);
                        if (l2.index(x) >= 0) {
                            List<Leg> r = List.of(ride(l1, a, x), ride(l2, x, b));
                            if (best == null || minutes(r) < minutes(best)) {
                                best = r;
                            }
                        }
                    }
                    if (best != null) {
                        change.add(best);
                    }
                }
            }
        }
        direct.sort(Comparator.comparingInt(Planner::minutes));
        change.sort(Comparator.comparingInt(Planner::minutes));
        direct.addAll(change.subList(0, Math.min(3, change.size())));
        return direct;
    }

    private static int minutes(List<Leg> route) {
        int m = 0;
        for (int i = 0; i < route.size(); i++) {
            m += route.get(i).minutes + (i > 0 && isChange(route.get(i - 1), route.get(i)) ? CHANGE : 0);
        }
        return m;
    }

    private static Leg ride(Network.Line l, Network.Station from, Network.Station to) {
        Leg r = new Leg();
        r.line = l;
        r.a = l.index(from);
        r.b = l.index(to);
        r.minutes = Math.abs(r.b - r.a) * l.hop;
        r.from = from.name;
        r.to = to.name;
        r.fromCoords = from.coords;
        r.toCoords = to.coords;
        return r;
    }

    private static Leg walk(String from, String fromCoords, String to, String toCoords) {
        Leg w = new Leg();
        double[] f = Network.coords(fromCoords), t = Network.coords(toCoords);
        w.metres = (int) Math.round(Network.metres(f[0], f[1], t[0], t[1]));
        w.minutes = Math.max(1, (int) Math.ceil(w.metres / WALK));
        w.from = from;
        w.to = to;
        w.fromCoords = fromCoords;
        w.toCoords = toCoords;
        return w;
    }

    // The trip leaving at or after t, each ride taken as early as it can be
    private static List<Leg> after(List<Leg> route, long t) {
        List<Leg> trip = new ArrayList<>();
        long cur = t;
        for (Leg l : route) {
            if (!trip.isEmpty() && isChange(trip.get(trip.size() - 1), l)) {
                cur += CHANGE;
            }
            Leg x = l.at(l.line == null ? cur : l.line.next(l.a, l.dir(), cur));
            trip.add(x);
            cur = x.arr;
        }
        // a walk to the first ride ends as it leaves
        if (trip.size() > 1 && trip.get(0).line == null) {
            trip.set(0, route.get(0).at(trip.get(1).dep - route.get(0).minutes));
        }
        return trip;
    }

    // The trip whose first ride is the latest that can be reached leaving at or before t
    private static List<Leg> before(List<Leg> route, long t) {
        int walk = route.get(0).line == null ? route.get(0).minutes : 0;
        Leg first = route.stream().filter(l -> l.line != null).findFirst().orElse(null);
        if (first == null) {
            return after(route, t);
        }
        return after(route, first.line.prev(first.a, first.dir(), t + walk) - walk);
    }

    // The latest trip arriving at or before t: worked back to its start, then timed forward
    private static List<Leg> arriveBy(List<Leg> route, long t) {
        long cur = t;
        for (int i = route.size() - 1; i >= 0; i--) {
            Leg l = route.get(i);
            if (l.line == null) {
                cur -= l.minutes;
                continue;
            }
            cur = l.line.prev(l.a, l.dir(), cur - l.minutes);
            if (i > 0 && isChange(route.get(i - 1), l)) {
                cur -= CHANGE;
            }
        }
        return after(route, cur);
    }

    // From one ride to another that is not the same vehicle going on
    private static boolean isChange(Leg from, Leg to) {
        return from.line != null && to.line != null && (from.line != to.line || from.dir() != to.dir());
    }

    private static long dep(List<Leg> trip) {
        return trip.get(0).dep;
    }

    private static long arr(List<Leg> trip) {
        return trip.get(trip.size() - 1).arr;
    }

    // Up to PER_PAGE trips from the cursor's minute, none arriving after another that leaves later
    private JsonObject page(Cursor c) {
        List<List<Leg>> all = new ArrayList<>();
        for (List<Leg> route : c.routes()) {
            long t = c.t();
            for (int k = 0; k < CANDIDATES; k++) {
                List<Leg> trip = c.mode().equals("after") ? after(route, t)
                        : c.mode().equals("before") ? before(route, t) : arriveBy(route, t);
                // kept only if no later start of any route arrives as early
                if (c.routes().stream().allMatch(r -> arr(after(r, dep(trip) + 1)) > arr(trip))) {
                    all.add(trip);
                }
                t = c.mode().equals("after") ? dep(trip) + 1 : c.mode().equals("before") ? dep(trip) - 1 : arr(trip) - 1;
                if (trip.stream().allMatch(l -> l.line == null)) {
                    break;  // walking only: one trip
                }
            }
        }
        List<List<Leg>> trips = new ArrayList<>();
        for (int i = 0; i < all.size(); i++) {
            List<Leg> x = all.get(i);
            boolean beaten = false;
            for (int j = 0; j < all.size() && !beaten; j++) {
                List<Leg> y = all.get(j);
                // y leaves no earlier and arrives no later (on equal times the earlier route wins)
                beaten = dep(y) >= dep(x) && arr(y) <= arr(x) && (dep(y) > dep(x) || arr(y) < arr(x) || j < i);
            }
            if (!beaten) {
                trips.add(x);
            }
        }
        Comparator<List<Leg>> order = c.mode().equals("after") ? Comparator.comparingLong(Planner::dep)
                : c.mode().equals("before") ? Comparator.comparingLong(x -> -dep(x)) : Comparator.comparingLong(x -> -arr(x));
        if (trips.isEmpty()) {
            throw new GatewayServer.Fail(404, "Ingen resa hittades");
        }
        trips.sort(order);
        trips = new ArrayList<>(trips.subList(0, Math.min(PER_PAGE, trips.size())));
        trips.sort(Comparator.comparingLong(Planner::dep).thenComparingLong(Planner::arr));

        JsonObject data = new JsonObject();
        data.addProperty("totalTrips", trips.size());
        JsonObject pagination = new JsonObject();
        pagination.addProperty("next", key(new Cursor(c.routes(), dep(trips.get(trips.size() - 1)) + 1, "after")));
        pagination.addProperty("prev", key(new Cursor(c.routes(), dep(trips.get(0)) - 1, "before")));
        data.add("pagination", pagination);
        JsonArray a = new JsonArray();
        trips.forEach(t -> a.add(trip(t)));
        data.add("trips", a);
        return data;
    }

    private String key(Cursor c) {
        String k = UUID.randomUUID().toString();
        pages.put(k, c);
        return k;
    }

    private JsonObject trip(List<Leg> trip) {
        Leg first = trip.get(0), last = trip.get(trip.size() - 1);
        JsonObject summary = new JsonObject();
        long d = last.arr - first.dep;
        summary.addProperty("duration", String.format("%d:%02d", d / 60, d % 60));
        summary.addProperty("destinationCoords", last.toCoords);
        summary.addProperty("originCoords", first.fromCoords);
        summary.addProperty("origin", first.from);
        summary.addProperty("destination", last.to);
        summary.addProperty("subTrips", trip.size());
        int changes = 0;
        boolean disturbed = false;
        JsonArray legs = new JsonArray();
        for (int i = 0; i < trip.size(); i++) {
            Leg l = trip.get(i);
            changes += i > 0 && isChange(trip.get(i - 1), l) ? 1 : 0;
            JsonObject leg = leg(l);
            disturbed |= leg.has("disturbanceMessages");
            legs.add(leg);
        }
        summary.addProperty("changes", changes);
        summary.addProperty("disturbancesExists", disturbed ? 1 : 0);
        summary.add("arrival", time(last.arr));
        summary.add("departure", time(first.dep));
        JsonObject o = new JsonObject();
        o.add("summary", summary);
        o.add("subTrips", legs);
        return o;
    }

    private JsonObject leg(Leg l) {
        JsonObject o = new JsonObject();
        o.addProperty("destinationCoords", l.toCoords);
        o.addProperty("originCoords", l.fromCoords);
        o.addProperty("origin", l.from);
        o.addProperty("destination", l.to);
        // the stops passed, under a key of their own
        JsonArray stops = new JsonArray();
        for (int k = 1; l.line != null && k < Math.abs(l.b - l.a); k++) {
            Network.Station s = net.byId.get(l.line.stops[l.a + k * l.dir()]);
            String at = Network.time(l.dep + (long) k * l.line.hop).format(Network.HHMM);
            JsonObject stop = new JsonObject();
            stop.addProperty("arrivalTime", at);
            stop.addProperty("departureTime", at);
            stop.addProperty("stationName", s.name);
            stop.addProperty("stationCoords", s.coords);
            stops.add(stop);
        }
        String key = UUID.randomUUID().toString();
        stopLists.put(key, stops);
        o.addProperty("intermediateStopsKey", key);
        String messages = l.line == null ? "" : dev.messages(l.line.line);
        if (!messages.isEmpty()) {
            o.addProperty("disturbanceMessages", messages);
        }
        JsonObject t = new JsonObject();
        if (l.line == null) {
            t.addProperty("line", "null");
            t.addProperty("towards", l.to);
            t.addProperty("transportColor", "grey");
            t.addProperty("type", "WLK");
            t.addProperty("name", "Gå " + Math.round(l.metres / 10.0) * 10 + " m");
        } else {
            t.addProperty("line", l.line.line);
            t.addProperty("towards", net.byId.get(l.line.terminus(l.dir())).name);
            t.addProperty("transportColor", l.line.color);
            t.addProperty("type", l.line.type);
            t.addProperty("name", l.line.name());
        }
        o.add("transport", t);
        o.add("arrival", time(l.arr));
        o.add("departure", time(l.dep));
        return o;
    }

    private static JsonObject time(long minute) {
        JsonObject o = new JsonObject();
        LocalDateTime t = Network.time(minute);
        o.addProperty("date", t.toLocalDate().toString());
        o.addProperty("time", t.format(Network.HHMM));
        o.addProperty("timestamp", Network.timestamp(minute));
        o.addProperty("timeType", "scheduled");
        return o;
    }
}
