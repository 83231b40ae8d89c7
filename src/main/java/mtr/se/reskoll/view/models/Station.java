/*
 * Station record parsed from JSON, with map URLs added later through setMaps. Stations compare by
 * name for sorting.
 */
package mtr.se.reskoll.view.models;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Station implements Serializable,Comparable{

    private int id;
    private String name;
    private String area;
    private String latLng;
    private String overviewMapUrl;
    /**
     * Neither map URL is set by fromJson, so both stay null until setMaps runs.
     */
    private String evacMapUrl;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getArea() {
        return area;
    }

    public String getLatLng() {
        return latLng;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public void setLatLng(String latLng) {
        this.latLng = latLng;
    }

    /**
     * Any missing key logs the error and returns null rather than a Station with some fields set.
     */
    public static Station fromJson(JSONObject jsonObject) {
        Station s = new Station();
        // Deserialize json into object fields
        try {
            s.id = jsonObject.getInt("stationId");
            s.name = jsonObject.getString("stationName");
            s.area = jsonObject.getString("stationArea");
            s.latLng = jsonObject.getString("stationCoords");

        } catch (JSONException e) {
            e.printStackTrace();
            s = null;
        }
        // Return new object
        return s;
    }

    /**
     * evacMap is read first. If overviewMap is missing, the evacuation URL is already stored, the
     * overview URL keeps its previous value, and the exception is only logged.
     */
    public void setMaps(JSONObject json){

        try {

            evacMapUrl = json.getString("evacMap");

            overviewMapUrl = json.getString("overviewMap");
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public String getOverviewMapUrl() {
        return overviewMapUrl;
    }

    public String getEvacMapUrl() {
        return evacMapUrl;
    }

    /**
     * Orders by String.compareTo on names, which is case-sensitive, so "Zeta" sorts before "alfa".
     * The cast throws ClassCastException for a non-Station argument.
     */
    @Override
    public int compareTo(Object another) {
        return this.getName().compareTo(((Station) another).getName());
    }
}
