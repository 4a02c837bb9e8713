/*
 * Wraps one waypoint as either a free-text address or a GPS position, and toAdress reduces either
 * form to one string. Each constructor sets only its own field and leaves the other null.
 */
package com.eltelio.dopravnisituace.model;

import com.eltelio.dopravnisituace.dto.GPSPosition;
import com.google.gson.annotations.Expose;

/**
 * This class can hold either address or GPSPosition.
 * This is a wrapper class for a waypoint.
 */
public class GeoPosition {

    @Expose
    String adress;

    @Expose
    GPSPosition gpsPosition;

    public GeoPosition(String adress) {
        this.adress = adress;
    }

    public GeoPosition(GPSPosition gpsPosition) {
        this.gpsPosition = gpsPosition;
    }

    public String getAdress() {
        return adress;
    }

    public void setAdress(String adress) {
        this.adress = adress;
    }

    public GPSPosition getGpsPosition() {
        return gpsPosition;
    }

    public void setGpsPosition(GPSPosition gpsPosition) {
        this.gpsPosition = gpsPosition;
    }

    public String toAdress() {
        if (gpsPosition != null) {
            // Latitude 50.5 and longitude 14.25 give "50.5,14.25". A set GPS position takes
            // priority over any address.
            return Double.toString(gpsPosition.getLatitude()) + "," + Double.toString(gpsPosition.getLongitude());
        } else {
            return adress;
        }
    }
}
