// Plain stand-in for the map library, written for this project from its callers (not the maker's code).
package com.google.android.gms.maps.model;

// A point in decimal degrees.
public class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
