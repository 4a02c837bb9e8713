/*
 * Holds a point whose JSON may use lat/lng or latitude/longitude keys. The getters prefer lat and
 * lng and fall back to the other pair, and both converters read through those getters.
 */
package com.eltelio.dopravnisituace.model.googleDirection;

import com.eltelio.dopravnisituace.dto.GPSPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class LatLngSerializable implements Serializable {
    @Expose
    Double lat;
    @Expose
    Double lng;
    //alternative field names used when lat/lng are missing
    @Expose
    Double latitude;
    @Expose
    Double longitude;

    public Double getLat() {
        return lat == null ? latitude : lat;
    }

    public void setLat(Double lat) {
        this.lat = lat;
    }

    public Double getLng() {
        return lng == null ? longitude : lng;
    }

    public void setLng(Double lng) {
        this.lng = lng;
    }

    /**
     * LatLng takes primitive doubles, so unboxing throws NullPointerException when neither key of
     * a coordinate was set.
     */
    public LatLng toLatLng() {
        return new LatLng(this.getLat(), this.getLng());
    }

    public GPSPosition toGpsPosition() {
        return new GPSPosition(this.getLat(), this.getLng());
    }
}
