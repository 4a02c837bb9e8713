package com.google.android.gms.maps.model;

import java.util.function.Consumer;

/**
 * Stand-in for the Google Maps SDK's Marker: a marker held in memory by the stand-in GoogleMap.
 * Changes redraw the map's view; remove() takes it off the map.
 */
public final class Marker {

    private final Consumer<Object> _remover;
    private final Runnable _changed;
    private LatLng _position;
    private final BitmapDescriptor _icon;
    private final String _title;
    private final String _snippet;
    private final float _zIndex;
    private boolean _visible = true;

    /**
     * Made by GoogleMap.addMarker: remover takes the marker off the map, changed redraws it.
     */
    public Marker(MarkerOptions options, Consumer<Object> remover, Runnable changed) {
        _remover = remover;
        _changed = changed;
        _position = options._position;
        _icon = options._icon;
        _title = options._title;
        _snippet = options._snippet;
        _zIndex = options._zIndex;
    }

    public LatLng getPosition() {
        return _position;
    }

    public void setPosition(LatLng position) {
        _position = position;
        _changed.run();
    }

    public void setVisible(boolean visible) {
        _visible = visible;
        _changed.run();
    }

    public boolean isVisible() {
        return _visible;
    }

    public String getTitle() {
        return _title;
    }

    public String getSnippet() {
        return _snippet;
    }

    public float getZIndex() {
        return _zIndex;
    }

    /**
     * The icon given in the options (null draws a plain dot).
     */
    public BitmapDescriptor getIcon() {
        return _icon;
    }

    public void remove() {
        _remover.accept(this);
        _changed.run();
    }
}
