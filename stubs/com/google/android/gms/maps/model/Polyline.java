package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Stand-in for the Google Maps SDK's Polyline: a line held in memory by the stand-in GoogleMap,
 * drawn by its view as straight segments; remove() takes it off the map.
 */
public final class Polyline {

    private final Consumer<Object> _remover;
    private final Runnable _changed;
    private final List<LatLng> _points;
    private final int _color;
    private final float _width;
    private final float _zIndex;

    /**
     * Made by GoogleMap.addPolyline: remover takes the line off the map, changed redraws it.
     */
    public Polyline(PolylineOptions options, Consumer<Object> remover, Runnable changed) {
        _remover = remover;
        _changed = changed;
        // Geodesic and pattern are dropped here; the SDK draws them.
        _points = new ArrayList<>(options._points);
        _color = options._color;
        _width = options._width;
        _zIndex = options._zIndex;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(_points);
    }

    public int getColor() {
        return _color;
    }

    public float getWidth() {
        return _width;
    }

    public float getZIndex() {
        return _zIndex;
    }

    public void remove() {
        _remover.accept(this);
        _changed.run();
    }
}
