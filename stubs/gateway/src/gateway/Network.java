// Stand-in for the transport operator's gateway, written for this project: stations, lines and departures.
package gateway;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

// The network from stations.json and lines.json; times are whole minutes of local time.
class Network {
    static final List<String> TYPES = List.of("MET", "BUS", "TRN", "TRM", "SHP", "LOC");
    static final double ZONE_METRES = 2000;
    static final Map<String, String> REALTIME_GROUP = Map.of("TRN", "train", "LOC", "train", "TRM", "tram", "MET", "metro", "BUS", "bus");
    static final DateTimeFormatter HHMM = DateTimeFormatter.ofPattern("HH:mm");

    static class Station {
        int id;
        String name, area, coords;
        boolean evac;
        transient double lat, lng;
        transient List<Line> lines;
    }

    // A line: its stops in order; departures every headway minutes, hop minutes between stops
    static class Line {
        String line, type, color, group;
        int headway, hop, offset;
        int[] stops;

        int index(Station s) {
            for (int i = 0; i < stops.length; i++) {
                if (stops[i] == s.id) {
                    return i;
                }
            }
            return -1;
        }

        // minute (mod headway) at which a vehicle leaves stop i going dir (+1 to the last stop, -1 to the first)
        private long base(int i, int dir) {
            return dir > 0 ? offset + (long) i * hop : offset + headway / 2 + (long) (stops.length - 1 - i) * hop;
        }

        long next(int i, int dir, long t) {
            return t + Math.floorMod(base(i, dir) - t, headway);
        }

        long prev(int i, int dir, long t) {
            return t - Math.floorMod(t - base(i, dir), headway);
        }

        int terminus(int dir) {
            return dir > 0 ? stops[stops.length - 1] : stops[0];
        }

        String name() {
            String[] names = {"Tunnelbana", "Buss", "Pendeltåg", "Spårvagn", "Båt", "Lokalbana"};
            return names[TYPES.indexOf(type)] + " " + line;
        }
    }

    // A departure at minute t of line l going dir
    record Departure(long t, Line l, int dir) {
    }

    final List<Station> stations;
    final Map<Integer, Station> byId = new HashMap<>();
    final List<Line> lines;

    Network() {
        stations = List.of(read("stations.json", Station[].class));
        lines = List.of(read("lines.json", Line[].class));
        for (Station s : stations) {
            String[] ll = s.coords.split(",");
            s.lat = Double.parseDouble(ll[0]);
            s.lng = Double.parseDouble(ll[1]);
            s.lines = new ArrayList<>();
            byId.put(s.id, s);
        }
        for (Line l : lines) {
            for (int id : l.stops) {
                byId.get(id).lines.add(l);
            }
        }
    }

    static <T> T read(String file, Class<T> type) {
        try (InputStream in = Network.class.getResourceAsStream("/gateway/" + file)) {
            if (in == null) {
                throw new IOException("gateway/" + file + " is not on the class path");
            }
            return new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), type);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    Station station(String id) {
        Station s;
        try {
            s = byId.get(Integer.parseInt(id.trim()));
        } catch (NumberFormatException e) {
            throw new GatewayServer.Fail(400, "Ogiltigt hållplats-id: " + id);
        }
        if (s == null) {
            throw new GatewayServer.Fail(404, "Okänd hållplats: " + id);
        }
        return s;
    }

    static JsonObject json(Station s) {
        JsonObject o = new JsonObject();
        o.addProperty("stationId", s.id);
        o.addProperty("stationName", s.name);
        o.addProperty("stationArea", s.area);
        o.addProperty("stationCoords", s.coords);
        return o;
    }

    // Names starting with the typed text, ignoring case
    JsonArray search(String typed) {
        String prefix = typed.trim().toLowerCase(Locale.ROOT);
        JsonArray a = new JsonArray();
        stations.stream().filter(s -> s.name.toLowerCase(Locale.ROOT).startsWith(prefix))
                .sorted(Comparator.comparing(s -> s.name)).forEach(s -> a.add(json(s)));
        return a;
    }

    // Stations within ZONE_METRES of "lat,lng", nearest first
    JsonArray inZone(String coords) {
        double[] p = coords(coords);
        JsonArray a = new JsonArray();
        stations.stream().filter(s -> metres(p[0], p[1], s) <= ZONE_METRES)
                .sorted(Comparator.comparingDouble(s -> metres(p[0], p[1], s))).forEach(s -> a.add(json(s)));
        return a;
    }

    // Every station with its map addresses ("null" where it has no evacuation map) and its lines
    JsonArray all(String mapBase) {
        JsonArray a = new JsonArray();
        for (Station s : stations) {
            JsonObject o = json(s);
            o.addProperty("overviewMap", mapBase + s.id + "/overview.png");
            o.addProperty("evacMap", s.evac ? mapBase + s.id + "/evac.png" : "null");
            JsonArray l = new JsonArray();
            s.lines.forEach(x -> l.add(x.line));
            o.add("lines", l);
            a.add(o);
        }
        return a;
    }

    static double[] coords(String s) {
        try {
            String[] ll = s.split(",");
            return new double[] {Double.parseDouble(ll[0].trim()), Double.parseDouble(ll[1].trim())};
        } catch (RuntimeException e) {
            throw new GatewayServer.Fail(400, "Ogiltiga koordinater: " + s);
        }
    }

    static double metres(double lat, double lng, Station s) {
        return metres(lat, lng, s.lat, s.lng);
    }

    static double metres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    static long minute(LocalDateTime t) {
        return t.toEpochSecond(ZoneOffset.UTC) / 60;
    }

    static LocalDateTime time(long minute) {
        return LocalDateTime.ofEpochSecond(minute * 60, 0, ZoneOffset.UTC);
    }

    static long timestamp(long minute) {
        return time(minute).atZone(ZoneId.systemDefault()).toEpochSecond();
    }

    // "Nu", "N min" within a quarter of an hour, else the clock time
    static String display(long t, long now) {
        long d = t - now;
        return d == 0 ? "Nu" : d < 15 ? d + " min" : time(t).format(HHMM);
    }

    // Next departures of every line at the station in both directions, within the coming half hour.
    // TRN and LOC go under train, TRM tram, BUS bus, MET metro per line group and platform; SHP has none.
    JsonObject realtime(Station s, Deviations dev) {
        long now = minute(LocalDateTime.now());
        Map<String, List<Departure>> groups = new LinkedHashMap<>();
        for (String g : new String[] {"train", "tram", "metro", "bus"}) {
            groups.put(g, new ArrayList<>());
        }
        for (Line l : s.lines) {
            String g = REALTIME_GROUP.get(l.type);
            int i = l.index(s);
            for (int dir = 1; g != null && dir >= -1; dir -= 2) {
                if (l.terminus(dir) == s.id) {
                    continue;
                }
                for (long t = l.next(i, dir, now); t - now <= 30; t += l.headway) {
                    groups.get(g).add(new Departure(t, l, dir));
                }
            }
        }
        JsonObject data = new JsonObject();
        Map<String, JsonObject> metro = new TreeMap<>();
        for (Map.Entry<String, List<Departure>> g : groups.entrySet()) {
            JsonArray rows = new JsonArray();
            g.getValue().sort(Comparator.comparingLong(Departure::t));
            for (Departure d : g.getValue()) {
                long t = d.t();
                Line l = d.l();
                int dir = d.dir();
                JsonObject row = new JsonObject();
                row.addProperty("transportColor", l.color);
                row.addProperty("displayTime", display(t, now));
                row.addProperty("lineNumber", l.line);
                row.addProperty("destinationName", byId.get(l.terminus(dir)).name);
                if (g.getKey().equals("metro")) {
                    int platform = dir > 0 ? 1 : 2;
                    JsonObject m = metro.computeIfAbsent(l.group + " " + platform, k -> new JsonObject());
                    if (m.size() == 0) {
                        m.addProperty("infoMessage", dev.messages(s.lines.stream()
                                .filter(x -> l.group.equals(x.group)).map(x -> x.line).toArray(String[]::new)));
                        m.addProperty("groupOfLine", l.group);
                        m.addProperty("platform", platform);
                        m.add("departures", new JsonArray());
                    }
                    m.getAsJsonArray("departures").add(row);
                } else {
                    row.addProperty("platform", g.getKey().equals("bus") ? (dir > 0 ? "A" : "B") : (dir > 0 ? "1" : "2"));
                    rows.add(row);
                }
            }
            data.add(g.getKey(), rows);
        }
        metro.values().forEach(data.getAsJsonArray("metro")::add);
        return data;
    }
}
