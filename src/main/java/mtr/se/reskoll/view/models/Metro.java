/*
 * Parses one metro line group and platform from JSON into a header plus a list of MetroDepartures,
 * which RealtidMetroFragment turns into a section and its entries.
 */
package mtr.se.reskoll.view.models;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Metro implements Serializable {

    /**
     * Keeps the order of the JSON departures array.
     */
    ArrayList<MetroDepartures> depart;
    String infoMessage;
    String lineGroup;
    int platform;

    public Metro(){}

    /**
     * A missing key throws JSONException to the caller.
     */
    public static Metro fromJson(JSONObject jsonObject) throws JSONException {

        Metro t = new Metro();
        t.infoMessage = jsonObject.getString("infoMessage");
        t.lineGroup = jsonObject.getString("groupOfLine");
        // Read with getInt, so the platform key must hold a number.
        t.platform = jsonObject.getInt("platform");

        JSONArray dep = jsonObject.getJSONArray("departures");
        // An empty departures array gives an empty list, not null.
        t.depart = new ArrayList<MetroDepartures>();

        for(int i = 0; i< dep.length(); i++){

            JSONObject jo = dep.getJSONObject(i);
            MetroDepartures md = new MetroDepartures();
            // The transportColor key fills the color field.
            md.color = jo.getString("transportColor");
            md.displayTime = jo.getString("displayTime");
            md.lineNumber = jo.getString("lineNumber");
            md.destName = jo.getString("destinationName");

            t.depart.add(md);
        }

        return t;
    }

}
