/*
 * Mirrors a directions reply as geocoded waypoints, routes and a status string, read and written
 * through Gson. Both description getters look only at the first route: the start address of its
 * first leg, or the end address of its last leg.
 */
package com.eltelio.dopravnisituace.model.googleDirection;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.List;

public class DirectionResponse implements Serializable {
    @Expose
    List<Waypoint> geocoded_waypoints;
    @Expose
    List<Route> routes;
    @Expose
    String status;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public List<Route> getRoutes() {
        return routes;
    }

    public void setRoutes(List<Route> routes) {
        this.routes = routes;
    }

    public List<Waypoint> getGeocoded_waypoints() {
        return geocoded_waypoints;
    }

    public void setGeocoded_waypoints(List<Waypoint> geocoded_waypoints) {
        this.geocoded_waypoints = geocoded_waypoints;
    }

    public String getStartPointDesc() {
        // Returns "" when there are no routes or the first route has no legs.
        if (this.getRoutes().size() > 0) {
            Route route = this.getRoutes().get(0);
            if (route.getLegs().size() > 0) {
                Leg leg = route.getLegs().get(0);
                return leg.getStart_address();
            }
        }
        return "";
    }

    public String getEndPointDesc() {
        if (this.getRoutes().size() > 0) {
            Route route = this.getRoutes().get(0);
            if (route.getLegs().size() > 0) {
                // With legs A→B and B→C, the last leg gives C's address, so intermediate waypoints
                // don't affect the result.
                Leg leg = route.getLegs().get(route.getLegs().size()-1);
                return leg.getEnd_address();
            }
        }
        return "";
    }
}
