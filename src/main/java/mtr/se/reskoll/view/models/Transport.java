/*
 * Serializable description of the vehicle used on a sub-trip, set once through the constructor.
 */
package mtr.se.reskoll.view.models;

import java.io.Serializable;

public class Transport implements Serializable {

    public Transport(String line, String towards, String color, String type, String name){

        this.line = line;
        this.towards = towards;
        this.color = color;
        this.type = type;
        this.name = name;

    }

    public String line;
    public String towards;
    public String color;
    public String type;
    public String name;

}
