package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Maps SDK's PolylineOptions: what GoogleMap.addPolyline needs to draw a
 * line.
 */
public final class PolylineOptions {

    final List<LatLng> _points = new ArrayList<>();
    float _width = 10f;
    int _color = 0xff000000;
    boolean _geodesic;
    float _zIndex;
    List<PatternItem> _pattern;

    public PolylineOptions() {
    }

    public PolylineOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points) {
            _points.add(point);
        }
        return this;
    }

    public PolylineOptions width(float width) {
        _width = width;
        return this;
    }

    public PolylineOptions color(int color) {
        _color = color;
        return this;
    }

    public PolylineOptions geodesic(boolean geodesic) {
        _geodesic = geodesic;
        return this;
    }

    public PolylineOptions zIndex(float zIndex) {
        _zIndex = zIndex;
        return this;
    }

    public PolylineOptions pattern(List<PatternItem> pattern) {
        _pattern = pattern;
        return this;
    }
}
