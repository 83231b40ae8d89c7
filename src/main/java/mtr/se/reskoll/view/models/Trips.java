/*
 * Parses a trip summary from JSON into totals, endpoints and two ArrivalDepart objects. fromJson
 * does not fill subTrips, which is public and must be filled by other code.
 */
package mtr.se.reskoll.view.models;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Trips implements Serializable {

    String duration;
    String destCoords;
    String originCoords;
    String origin;
    String destination;
    ArrivalDepart arrival;
    ArrivalDepart departure;
    /**
     * Count read from the summary; it is not tied to the size of subTrips.
     */
    int subtripsNum;
    int changes;
    /**
     * Read as an int from disturbancesExists.
     */
    int disturbance;
    public ArrayList<SubTrips> subTrips;


    public String getDuration() {
        return duration;
    }

    public String getDestCoords() {
        return destCoords;
    }

    public String getOriginCoords() {
        return originCoords;
    }

    public String getOrigin() {
        return origin;
    }

    public String getDestination() {
        return destination;
    }

    public ArrivalDepart getArrival() {
        return arrival;
    }

    public ArrivalDepart getDeparture() {
        return departure;
    }

    public int getSubtripsNum() {
        return subtripsNum;
    }

    public int getChanges() {
        return changes;
    }

    public int getDisturbance() {
        return disturbance;
    }

    public ArrayList<SubTrips> getSubTrips() {
        return subTrips;
    }

    /**
     * Works in two stages. A missing summary object returns null at once. After that, any missing
     * or wrongly typed key inside the summary also returns null.
     */
    public static Trips fromJson(JSONObject jsonObject) {
        Trips t = new Trips();

        JSONObject summary = null;
        try {
            // Every later field is read from this nested object, not from the top level.
            summary = jsonObject.getJSONObject("summary");

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        // Deserialize json into object fields
        try {

            t.duration = summary.getString("duration");
            t.destCoords = summary.getString("destinationCoords");
            t.originCoords = summary.getString("originCoords");
            t.origin = summary.getString("origin");
            t.destination = summary.getString("destination");
            t.subtripsNum = summary.getInt("subTrips");
            t.changes = summary.getInt("changes");
            t.disturbance = summary.getInt("disturbancesExists");

            // Both nested objects are fetched before either is built, so a missing departure fails
            // before arrival is set.
            JSONObject arr = summary.getJSONObject("arrival");
            JSONObject dep = summary.getJSONObject("departure");

            t.arrival = new ArrivalDepart();
            t.arrival.setDate(arr.getString("date"));
            t.arrival.setTime(arr.getString("time"));
            // timestamp is read with getInt, so it must be a number that fits in an int.
            t.arrival.setTimestamp(arr.getInt("timestamp"));
            t.arrival.setTimeType(arr.getString("timeType"));

            t.departure = new ArrivalDepart();
            t.departure.setDate(dep.getString("date"));
            t.departure.setTime(dep.getString("time"));
            t.departure.setTimestamp(dep.getInt("timestamp"));
            t.departure.setTimeType(dep.getString("timeType"));

        } catch (JSONException e) {

            e.printStackTrace();
            // Drops any fields already set, so the caller gets either a full Trips or null.
            t = null;
        }
        // Return new object
        return t;
    }
}
