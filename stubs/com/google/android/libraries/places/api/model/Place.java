package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

/**
 * Stand-in for the Google Places SDK's Place: a place found by the stand-in autocomplete widget,
 * holding the fields that were asked for (the others are null).
 */
public class Place {

    public enum Field {
        ID,
        NAME,
        ADDRESS,
        ADDRESS_COMPONENTS,
        LAT_LNG
    }

    private final String _address;
    private final LatLng _latLng;

    public Place(String address, LatLng latLng) {
        _address = address;
        _latLng = latLng;
    }

    public String getAddress() {
        return _address;
    }

    public LatLng getLatLng() {
        return _latLng;
    }
}
