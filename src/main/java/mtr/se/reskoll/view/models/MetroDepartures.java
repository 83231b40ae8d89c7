/*
 * Serializable row for a single metro departure, filled field by field in Metro.fromJson.
 */
package mtr.se.reskoll.view.models;

import java.io.Serializable;

public class MetroDepartures implements Serializable {

    public String destName;
    public String displayTime;
    public String color;
    public String lineNumber;

    public MetroDepartures(){}
}
