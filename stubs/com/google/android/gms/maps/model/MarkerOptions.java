package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps SDK's MarkerOptions: what GoogleMap.addMarker needs to place a
 * marker.
 */
public final class MarkerOptions {

    LatLng _position;
    BitmapDescriptor _icon;
    String _title;
    String _snippet;
    float _zIndex;

    public MarkerOptions() {
    }

    public MarkerOptions position(LatLng position) {
        _position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        _icon = icon;
        return this;
    }

    public MarkerOptions title(String title) {
        _title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        _snippet = snippet;
        return this;
    }

    public MarkerOptions zIndex(float zIndex) {
        _zIndex = zIndex;
        return this;
    }
}
