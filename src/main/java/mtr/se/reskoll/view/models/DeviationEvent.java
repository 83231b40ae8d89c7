/*
 * Plain record of a single deviation event, filled field by field from Deviations.fromJson.
 */
package mtr.se.reskoll.view.models;

public class DeviationEvent {

    public String message;
    /**
     * Deviations.fromJson sets this from a text comparison with "true", not from a JSON boolean.
     */
    public boolean planned;
    public String trafficLine;
    public String eventTrafficStatus;
    public int eventTrafficStatusCode;

    public String getMessage() {
        return message;
    }

    public boolean isPlanned() {
        return planned;
    }

    public String getTrafficLine() {
        return trafficLine;
    }

    public String getEventTrafficStatus() {
        return eventTrafficStatus;
    }

    public int getEventTrafficStatusCode() {
        return eventTrafficStatusCode;
    }
}
