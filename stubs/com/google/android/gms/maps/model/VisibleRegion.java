package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps SDK's VisibleRegion: the rectangle of the map that the view shows.
 */
public final class VisibleRegion {

    /**
     * This stub has only these bounds, unlike the SDK, which also gives four corner points.
     */
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
