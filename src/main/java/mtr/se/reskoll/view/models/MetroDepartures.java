package mtr.se.reskoll.view.models;

/**
 * One metro departure, filled field by field by Metro.fromJson.
 */
public class MetroDepartures {

    public String destName;
    public String displayTime;
    public String color;
    public String lineNumber;

    public MetroDepartures(){}
}
