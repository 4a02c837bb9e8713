/*
 * Holds the northeast and southwest corners of a rectangular area as two LatLngSerializable
 * points. Both are marked @Expose so Gson can read and write them, and the class is Serializable
 * for Java serialization.
 */
package com.eltelio.dopravnisituace.model.googleDirection;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class Bound implements Serializable {
    @Expose
    LatLngSerializable northeast;
    @Expose
    LatLngSerializable southwest;

    public LatLngSerializable getNortheast() {
        return northeast;
    }

    public void setNortheast(LatLngSerializable northeast) {
        this.northeast = northeast;
    }

    public LatLngSerializable getSouthwest() {
        return southwest;
    }

    public void setSouthwest(LatLngSerializable southwest) {
        this.southwest = southwest;
    }
}
