// Plain stand-in for the map library, written for this project from its callers (not the maker's code).
package com.google.android.gms.maps.model;

// Created by the callers but never drawn, so it holds nothing.
public class CircleOptions {
}
