/*
 * Parses one traffic-status group from JSON into its own fields plus a list of DeviationEvent
 * objects. fromJson is the only place these fields are set, since they are private and have only
 * getters.
 */
package mtr.se.reskoll.view.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Deviations {

    private String name;
    private String trafficStatus;
    private int trafficStatusCode;
    private boolean hasPlannedEvent;
    private ArrayList<DeviationEvent> event;
    /**
     * Read from the JSON expanded key; nothing in this class changes it after parsing.
     */
    private boolean expanded;

    public boolean isHasPlannedEvent() {
        return hasPlannedEvent;
    }

    public String getName() {
        return name;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public String getTrafficStatus() {
        return trafficStatus;
    }

    public int getTrafficStatusCode() {
        return trafficStatusCode;
    }

    public ArrayList<DeviationEvent> getEvent() {
        return event;
    }

    /**
     * Every key is required. Any JSONException, including one from the events loop, logs the stack
     * trace and returns null instead of a partly filled object, so callers must check for null.
     */
    public static Deviations fromJson(JSONObject jsonObject) {
        Deviations b = new Deviations();
        try {
            b.name = jsonObject.getString("name");
            b.expanded = jsonObject.getBoolean("expanded");
            b.trafficStatus = jsonObject.getString("trafficStatus");
            b.trafficStatusCode = jsonObject.getInt("trafficStatusCode");
            b.hasPlannedEvent = jsonObject.getBoolean("hasPlannedEvent");

            JSONArray events = jsonObject.getJSONArray("events");
            int eventSize = events.length();
            // The array length is known, so the list is sized to hold every event without growing.
            b.event = new ArrayList<DeviationEvent>(eventSize);

            for (int i = 0; i < eventSize; i++){

                JSONObject eventObject = events.getJSONObject(i);
                DeviationEvent de = new DeviationEvent();

                de.message = eventObject.getString("message");
                // Only the exact text "true" gives true; "True", "yes" or any other text gives
                // false.
                de.planned = eventObject.getString("planned").contentEquals("true");
                de.trafficLine = eventObject.getString("trafficLine").isEmpty() ? "" : eventObject.getString("trafficLine");
                de.eventTrafficStatus = eventObject.getString("eventTrafficStatus");
                de.eventTrafficStatusCode = eventObject.getInt("eventTrafficStatusCode");

                b.event.add(de);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            // Discards whatever fields and events were parsed before the failure.
            b = null;
        }
        return b;
    }
}
