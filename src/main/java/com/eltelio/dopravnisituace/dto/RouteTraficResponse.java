/*
 * The server's record of a route of interest: its id, URL, encoded polyline, resolved origin and
 * destination, and map bounds, exposed through getters only.
 */
package com.eltelio.dopravnisituace.dto;

import com.eltelio.dopravnisituace.model.googleDirection.Bound;
import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * Route of interest as stored at the server.
 */
public class RouteTraficResponse implements Serializable {
    /**
     * Boxed, so it stays null when the response carries no id.
     */
    @Expose
    Long id;
    @Expose
    String url;
    @Expose
    String polyline;
    @Expose
    String origin;
    @Expose
    String destination;
    @Expose
    Bound bounds;

    public Long getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getPolyline() {
        return polyline;
    }

    public String getOrigin() {
        return origin;
    }

    public String getDestination() {
        return destination;
    }

    public Bound getBounds() {
        return bounds;
    }
}
