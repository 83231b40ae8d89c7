/*
 * Serializable bus departure row whose five text fields can only be set by fromJson, because the
 * fields are package-private and there are no setters.
 */
package mtr.se.reskoll.view.models;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Bus implements Serializable {

    String destinationName;
    String displayTime;
    String color;
    String lineNumber;
    String platform;

    public Bus(){}

    public String getDestinationName() {
        return destinationName;
    }

    public String getDisplayTime() {
        return displayTime;
    }

    public String getColor() {
        return color;
    }

    public String getLineNumber() {
        return lineNumber;
    }

    public String getPlatform() {return platform; }

    /**
     * Reads five required string keys. A missing key makes getString throw JSONException, which
     * passes to the caller with no partial Bus returned.
     */
    public static Bus fromJson(JSONObject jsonObject) throws JSONException {

        Bus t = new Bus();

        t.destinationName = jsonObject.getString("destinationName");
        // The JSON key is transportColor, but the value is stored in color and read through
        // getColor.
        t.color = jsonObject.getString("transportColor");
        t.displayTime = jsonObject.getString("displayTime");
        t.lineNumber = jsonObject.getString("lineNumber");
        t.platform = jsonObject.getString("platform");


        return t;
    }
}
