// Stand-in for the transport operator's gateway, written for this project: current disturbances.
package gateway;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

// The disturbances in deviations.json, per traffic group (metro, train, tram, bus).
class Deviations {
    static final String[] GROUPS = {"metro", "train", "tram", "bus"};
    static final String[] NAMES = {"Tunnelbana", "Pendeltåg", "Spårvagn", "Buss"};
    // status text per code 0-5, the order of the app's status icons
    static final String[] STATUS = {"Normal trafik", "Mindre störning", "Förseningar", "Stora förseningar",
            "Delvis inställd trafik", "Inställd trafik"};

    static class Event {
        String group, scope, header, details, lastUpdated;
        List<String> lines;
        int code, priority, sortOrder;
        boolean planned;
    }

    final List<Event> events = List.of(Network.read("deviations.json", Event[].class));

    // One entry per group; its code is the worst code of its events (0 with none)
    JsonArray status() {
        JsonArray a = new JsonArray();
        for (int g = 0; g < GROUPS.length; g++) {
            JsonArray ev = new JsonArray();
            int code = 0;
            boolean planned = false;
            for (Event e : of(GROUPS[g])) {
                JsonObject o = new JsonObject();
                o.addProperty("message", e.header + ". " + e.details);
                o.addProperty("planned", String.valueOf(e.planned));
                o.addProperty("trafficLine", e.scope);
                o.addProperty("eventTrafficStatus", STATUS[e.code]);
                o.addProperty("eventTrafficStatusCode", e.code);
                ev.add(o);
                code = Math.max(code, e.code);
                planned |= e.planned;
            }
            JsonObject o = new JsonObject();
            o.addProperty("name", NAMES[g]);
            o.addProperty("expanded", false);
            o.addProperty("trafficStatus", STATUS[code]);
            o.addProperty("trafficStatusCode", code);
            o.addProperty("hasPlannedEvent", planned);
            o.add("events", ev);
            a.add(o);
        }
        return a;
    }

    // {deviations:{metro:[...], bus:[...], tram:[...], train:[...]}}
    JsonObject all() {
        JsonObject d = new JsonObject();
        for (String g : new String[] {"metro", "bus", "tram", "train"}) {
            JsonArray a = new JsonArray();
            for (Event e : of(g)) {
                JsonObject o = new JsonObject();
                o.addProperty("scopeLong", e.scope);
                o.addProperty("header", e.header);
                o.addProperty("lastUpdated", e.lastUpdated);
                o.addProperty("priority", e.priority);
                o.addProperty("sortOrder", e.sortOrder);
                o.addProperty("details", e.details);
                a.add(o);
            }
            d.add(g, a);
        }
        JsonObject o = new JsonObject();
        o.add("deviations", d);
        return o;
    }

    // The headers of the events on any of these lines, one a line ("" with none)
    String messages(String... lines) {
        return events.stream().filter(e -> e.lines.stream().anyMatch(Arrays.asList(lines)::contains))
                .map(e -> e.header).collect(Collectors.joining("\n"));
    }

    private List<Event> of(String group) {
        return events.stream().filter(e -> e.group.equals(group)).collect(Collectors.toList());
    }
}
