/*
 * A text description of a route together with the list of route points it covers, exposed through
 * getters only.
 */
package com.eltelio.dopravnisituace.dto;

import java.io.Serializable;
import java.util.List;

public class RouteDescription implements Serializable {
    String description;
    List<RoutePoint> routePoints;

    public String getDescription() {
        return description;
    }

    public List<RoutePoint> getRoutePoints() {
        return routePoints;
    }
}
