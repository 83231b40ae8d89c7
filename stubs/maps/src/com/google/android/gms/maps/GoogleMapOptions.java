// Plain stand-in for the map library, written for this project from its callers (not the maker's code).
package com.google.android.gms.maps;

// The callers make one and set nothing on it.
public final class GoogleMapOptions {
}
