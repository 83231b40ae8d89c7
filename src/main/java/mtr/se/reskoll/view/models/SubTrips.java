/*
 * Serializable leg of a trip, with its origin, destination, times, transport and the stops between
 * them, all held in public fields.
 */
package mtr.se.reskoll.view.models;

import java.io.Serializable;
import java.util.ArrayList;

public class SubTrips implements Serializable{

    public String origin;
    public String destination;
    public ArrivalDepart arrival;
    public ArrivalDepart departure;
    public String originCoords;
    public String destCoords;
    public Transport transport;
    public String intermediateStops;
    /**
     * Holds the stops as objects, next to the text field intermediateStops above.
     */
    public ArrayList<IntermediateStops> intermediateStation;
    public String disturbanceMessage;

}
