package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps SDK's Gap: an empty stretch of a polyline pattern, in pixels.
 */
public final class Gap extends PatternItem {

    public final float length;

    public Gap(float length) {
        this.length = length;
    }
}
