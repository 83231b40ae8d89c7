/*
 * Serializable train departure row whose fields are set only by fromJson, as there are no setters.
 */
package mtr.se.reskoll.view.models;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Train implements Serializable {

    String destinationName;
    String displayTime;
    String color;
    String lineNumber;
    String platform;

    public Train(){}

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
     * All five string keys are required. getString throws JSONException on the first missing one,
     * and the exception passes straight to the caller.
     */
    public static Train fromJson(JSONObject jsonObject) throws JSONException {

        Train t = new Train();

        t.destinationName = jsonObject.getString("destinationName");
        // The transportColor key is stored in color and exposed through getColor.
        t.color = jsonObject.getString("transportColor");
        t.displayTime = jsonObject.getString("displayTime");
        t.lineNumber = jsonObject.getString("lineNumber");
        t.platform = jsonObject.getString("platform");


        return t;
    }
}
