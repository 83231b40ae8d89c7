// Plain stand-in for the map library, written for this project from its callers (not the maker's code).
package com.google.android.gms.maps.model;

// Where a marker goes and its title.
public class MarkerOptions {
    LatLng position;
    String title;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }
}
