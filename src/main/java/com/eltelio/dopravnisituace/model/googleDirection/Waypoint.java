package com.eltelio.dopravnisituace.model.googleDirection;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * Geocoded waypoint entry of a direction response.
 */
public class Waypoint implements Serializable {
    /**
     * Filled only by deserialization. No getters read these values.
     */
    @Expose
    String geocoder_status;
    @Expose
    String place_id;
}
