/*
 * Serializable holder for one stop along a sub-trip, with its name, times and coordinates as text.
 */
package mtr.se.reskoll.view.models;

import java.io.Serializable;

public class IntermediateStops implements Serializable {

    public String stationName;
    public String arrive;
    public String depart;
    public String coords;

}
