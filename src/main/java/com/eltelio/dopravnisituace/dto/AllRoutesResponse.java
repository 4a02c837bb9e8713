/*
 * Holds the traffic responses for all routes of interest. Expose marks the list for Gson when Gson
 * is set to honor only exposed fields.
 */
package com.eltelio.dopravnisituace.dto;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.List;

public class AllRoutesResponse implements Serializable {
    public List<RouteTraficResponse> getInterests() {
        return interests;
    }

    public void setInterests(List<RouteTraficResponse> interests) {
        this.interests = interests;
    }

    @Expose
    List<RouteTraficResponse> interests;
}
