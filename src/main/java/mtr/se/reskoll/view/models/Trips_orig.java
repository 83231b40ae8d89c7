/*
 * Builds a trip model from a JSON object. fromJson reads the trip's totals, endpoints and overall
 * arrival and departure from a nested "summary" object. It then walks a top-level "subTrips" array
 * into SubTrips legs, each with its own Transport and its own times. The getters only read the
 * fields that fromJson filled.
 */
package mtr.se.reskoll.view.models;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Trips_orig implements Serializable {

    /**
     * Package-private fields with no setters; fromJson writes them directly.
     */
    String duration, destCoords, originCoords, origin, destination;
    ArrivalDepart arrival, departure;
    /**
     * subtripsNum is the count the summary reports, read separately from the subTrips list, so
     * nothing checks that it equals the list's size; disturbance keeps the raw integer of
     * "disturbancesExists".
     */
    int subtripsNum, changes, disturbance;
    ArrayList<SubTrips> subTrips;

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
     * Returns either a fully filled trip or null: a missing "summary" returns at once, and any
     * later missing or mistyped key discards the whole object.
     */
    public static Trips_orig fromJson(JSONObject jsonObject)  {

        Trips_orig t = new Trips_orig();

        JSONObject summary = null;
        try {
            // Without a summary nothing else is tried, so the method ends here with null.
            summary = jsonObject.getJSONObject("summary");
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        try {
            t.duration = summary.getString("duration");
            t.destCoords = summary.getString("destinationCoords");
            t.originCoords = summary.getString("originCoords");
            t.origin = summary.getString("origin");
            t.destination = summary.getString("destination");
            // Here "subTrips" is an integer in the summary, while the same key at the top level
            // holds the array of legs.
            t.subtripsNum = summary.getInt("subTrips");
            t.changes = summary.getInt("changes");
            t.disturbance = summary.getInt("disturbancesExists");
            JSONObject arr = summary.getJSONObject("arrival");
            JSONObject dep = summary.getJSONObject("departure");
            t.arrival = new ArrivalDepart();
            t.arrival.setDate(arr.getString("date"));
            t.arrival.setTime(arr.getString("time"));
            t.arrival.setTimestamp(arr.getInt("timestamp"));
            t.arrival.setTimeType(arr.getString("timeType"));
            t.departure = new ArrivalDepart();
            t.departure.setDate(dep.getString("date"));
            t.departure.setTime(dep.getString("time"));
            t.departure.setTimestamp(dep.getInt("timestamp"));
            t.departure.setTimeType(dep.getString("timeType"));
            // Read from jsonObject, not summary, because the legs sit beside the summary rather
            // than inside it.
            JSONArray subTripsArray = jsonObject.getJSONArray("subTrips");
            int subSize = subTripsArray.length();
            // Capacity is set from the array length; an empty array gives an empty list, not null.
            t.subTrips = new ArrayList<>(subSize);
            for (int i = 0; i < subSize; i++) {
                JSONObject subTripObject = subTripsArray.getJSONObject(i);

                SubTrips st = new SubTrips();
                st.destCoords = subTripObject.getString("destinationCoords");
                st.originCoords = subTripObject.getString("originCoords");
                st.origin = subTripObject.getString("origin");
                // The "intermediateStopsKey" value is stored as a plain string without further
                // parsing.
                st.intermediateStops = subTripObject.getString("intermediateStopsKey");
                st.destination = subTripObject.getString("destination");

                JSONObject trans = subTripObject.getJSONObject("transport");
                // Arguments go in the order line, towards, transportColor, type, name, which must
                // match the Transport constructor.
                st.transport = new Transport(trans.getString("line"), trans.getString("towards"),
                        trans.getString("transportColor"), trans.getString("type"), trans.getString("name"));

                // Logs each leg's transport name under the "TRANSPORT" tag.
                Log.i("TRANSPORT", st.transport.name);
                JSONObject stArr = subTripObject.getJSONObject("arrival");
                JSONObject stDep = subTripObject.getJSONObject("departure");
                st.arrival = new ArrivalDepart();
                st.arrival.setDate(stArr.getString("date"));
                st.arrival.setTime(stArr.getString("time"));
                st.arrival.setTimestamp(stArr.getInt("timestamp"));
                st.arrival.setTimeType(stArr.getString("timeType"));
                st.departure = new ArrivalDepart();
                st.departure.setDate(stDep.getString("date"));
                st.departure.setTime(stDep.getString("time"));
                st.departure.setTimestamp(stDep.getInt("timestamp"));
                st.departure.setTimeType(stDep.getString("timeType"));

                t.subTrips.add(st);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Nulling t drops legs already added, so callers never see a half-parsed trip.
            t = null;
        }



        return t;
   }

}
