/*
 * Response to adding a route of interest: the inherited event list plus the route's traffic
 * response, a string list named google and the route id. google has a getter but no setter, and
 * _routeId is a boxed Long that stays null until set.
 */
package com.eltelio.dopravnisituace.dto;

import java.util.List;

public class AddRouteOfInterestResponse extends TraficResponse {

    RouteTraficResponse interest;
    List<String> google;
    Long _routeId;

    public RouteTraficResponse getInterest() {
        return interest;
    }

    public void setInterest(RouteTraficResponse interest) {
        this.interest = interest;
    }

    public List<String> getGoogle() {
        return google;
    }

    public Long getRouteId() {
        return _routeId;
    }

    public void setRouteId(Long routeId) {
        this._routeId = routeId;
    }
}
