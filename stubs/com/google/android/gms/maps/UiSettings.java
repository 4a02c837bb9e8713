package com.google.android.gms.maps;

/**
 * Stand-in for the Google Maps SDK's UiSettings: keeps the switches; the stand-in map draws no
 * controls.
 */
public final class UiSettings {

    private boolean _zoomControlsEnabled;
    private boolean _compassEnabled = true;
    private boolean _allGesturesEnabled = true;

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
        _zoomControlsEnabled = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        _compassEnabled = enabled;
    }

    public void setAllGesturesEnabled(boolean enabled) {
        _allGesturesEnabled = enabled;
    }
}
