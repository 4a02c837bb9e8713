package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps SDK's PatternItem: one element of a polyline's stroke pattern.
 */
public class PatternItem {

    PatternItem() {
    }
}
