// Plain stand-in for the map library, written for this project from its callers (not the maker's code).
package com.google.android.gms.maps.model;

// A marker on a map; the map shows its info window.
public class Marker {
    // Implemented by the map that made the marker.
    public interface Host {
        void showInfoWindow(Marker marker);
    }

    private final MarkerOptions options;
    private final Host host;

    public Marker(MarkerOptions options, Host host) {
        this.options = options;
        this.host = host;
    }

    public LatLng getPosition() {
        return options.position;
    }

    public void showInfoWindow() {
        host.showInfoWindow(this);
    }
}
