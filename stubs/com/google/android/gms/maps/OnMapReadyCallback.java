package com.google.android.gms.maps;

/**
 * Stand-in for the Google Maps SDK's OnMapReadyCallback: told when SupportMapFragment's map is
 * ready.
 */
public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
