/*
 * A latitude and longitude pair exchanged with the server, convertible to and from the map's
 * LatLng.
 */
package com.eltelio.dopravnisituace.dto;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * GPS position as sent by the server (latitude, longitude).
 */
public class GPSPosition implements Serializable {
    @Expose
    Double latitude;
    @Expose
    Double longitude;

    public GPSPosition(Double latitude, Double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public GPSPosition(LatLng latLng) {
        // Copies both coordinates out of the LatLng into boxed Doubles.
        this(latLng.latitude, latLng.longitude);
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    /**
     * Both fields must be non-null, because the boxed Doubles are unboxed when passed to LatLng's
     * constructor.
     */
    public LatLng tranform() {
        return new LatLng(latitude, longitude);
    }
}
