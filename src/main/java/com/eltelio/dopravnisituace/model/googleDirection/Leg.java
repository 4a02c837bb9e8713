/*
 * One leg of a directions route, reduced to its start and end address text and read through
 * getters.
 */
package com.eltelio.dopravnisituace.model.googleDirection;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class Leg implements Serializable {
    @Expose
    String start_address;
    @Expose
    String end_address;

    public String getStart_address() {
        return start_address;
    }

    public String getEnd_address() {
        return end_address;
    }
}
