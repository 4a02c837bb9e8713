/*
 * Turns a stored route of interest into the request body: the route name becomes the title, start
 * and end go as coordinates or as addresses, and the waypoints follow in their stored order.
 */
package com.eltelio.dopravnisituace.dto;

import com.eltelio.dopravnisituace.model.GeoPosition;
import com.eltelio.dopravnisituace.model.RouteOfInterest;
import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Route of interest sent to the server; each point is "lat,lng" or an address.
 */
public class RouteOfInterestRequest implements Serializable {
    @Expose
    String title;
    @Expose
    String origin;
    @Expose
    String destination;
    /**
     * Starts empty, so a route without waypoints sends an empty list.
     */
    @Expose
    List<String> waypoints = new ArrayList<>();

    public RouteOfInterestRequest(RouteOfInterest routeOfInterest) {
        title = routeOfInterest.getRouteName();
        // A set start point takes precedence over the typed address; with no point the address is
        // sent as it is, including null. The destination follows the same rule.
        origin = routeOfInterest.getStartPoint() != null ? new GeoPosition(routeOfInterest.getStartPoint()).toAdress() : routeOfInterest.getStartAdress();
        destination = routeOfInterest.getEndPoint() != null ? new GeoPosition(routeOfInterest.getEndPoint()).toAdress() : routeOfInterest.getEndAdress();
        if (routeOfInterest.getWaypoints() != null) {
            for (GeoPosition waypoint : routeOfInterest.getWaypoints()) {
                waypoints.add(waypoint.toAdress());
            }
        }
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
