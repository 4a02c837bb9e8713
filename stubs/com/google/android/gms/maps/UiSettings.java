package com.google.android.gms.maps;

/**
 * Stand-in for the Google Maps SDK's UiSettings: the stand-in map draws no controls and takes taps
 * alike, so the switches change nothing.
 */
public final class UiSettings {

    UiSettings() {
    }

    /**
     * These setters ignore their argument here; the SDK applies each switch.
     */
    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setCompassEnabled(boolean enabled) {
    }

    public void setAllGesturesEnabled(boolean enabled) {
    }
}
