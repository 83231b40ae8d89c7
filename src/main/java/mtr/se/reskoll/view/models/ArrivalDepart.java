/*
 * Serializable holder for one arrival or departure moment, with date, time, time type and a
 * numeric timestamp filled through setters, as Trips.fromJson does.
 */
package mtr.se.reskoll.view.models;

import java.io.Serializable;

public class ArrivalDepart implements Serializable {

    public int getTimestamp() {
        return timestamp;
    }

    public String getDate() {
        return date;
    }

    public String getTimeType() {
        return timeType;
    }

    public String getTime() {
        return time;
    }

    String date;
    String time;
    /**
     * Stored as an int, so it is filled with JSONObject.getInt in Trips.fromJson.
     */
    int timestamp;
    String timeType;

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setTimeType(String timeType) {
        this.timeType = timeType;
    }

    public void setTime(String time) {
        this.time = time;
    }

}
