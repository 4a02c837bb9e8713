/*
 * One highway section with a numeric id, a name, a route direction, a boundary of GPS positions
 * and delay times. toString returns the name, so widgets that render items through toString, such
 * as an ArrayAdapter, show the section name.
 */
package com.eltelio.dopravnisituace.dto;

import java.io.Serializable;
import java.util.List;

public class HighwaySection implements Serializable {
    /**
     * Defaults to 0 until set, since it is a primitive int.
     */
    int id;
    String name;
    String routeDirection;
    List<GPSPosition> boundary;
    List<HighwaySectionDelayTime> delayTimes;

    public String getName() {
        return name;
    }

    public String getRouteDirection() {
        return routeDirection;
    }

    public List<GPSPosition> getBoundary() {
        return boundary;
    }

    public List<HighwaySectionDelayTime> getDelayTimes() {
        return delayTimes;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRouteDirection(String routeDirection) {
        this.routeDirection = routeDirection;
    }

    public void setBoundary(List<GPSPosition> boundary) {
        this.boundary = boundary;
    }

    public void setDelayTimes(List<HighwaySectionDelayTime> delayTimes) {
        this.delayTimes = delayTimes;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Returns the name as is, which is null if it was never set.
     */
    @Override
    public String toString() {
        return name;
    }
}
