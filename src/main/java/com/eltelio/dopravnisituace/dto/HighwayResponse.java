/*
 * Traffic data for one highway. It inherits the event list and update time from TraficResponse and
 * adds a name, info text, sections, start and end points, a route description and a boundary
 * polygon. Each getter returns the stored list itself, so changes made through it alter this
 * response. Setters replace fields without any checks, so any of them may be null.
 */
package com.eltelio.dopravnisituace.dto;

import java.io.Serializable;
import java.util.List;

public class HighwayResponse extends TraficResponse implements Serializable {
    /**
     * Each section carries its own boundary and delay times; see HighwaySection.
     */
    List<HighwaySection> sections;
    String name;
    List<GPSPosition> startEndPoints;
    RouteDescription routeDescription;
    String info;
    /**
     * Kept as a plain list of positions, and nothing here checks that it forms a closed shape.
     */
    List<GPSPosition> boundaryPolygon;

    public String getName() {
        return name;
    }

    public List<GPSPosition> getStartEndPoints() {
        return startEndPoints;
    }

    public RouteDescription getRouteDescription() {
        return routeDescription;
    }

    public String getInfo() {
        return info;
    }

    public List<GPSPosition> getBoundaryPolygon() {
        return boundaryPolygon;
    }

    public List<HighwaySection> getSections() {
        return sections;
    }


    public void setName(String name) {
        this.name = name;
    }

    public void setStartEndPoints(List<GPSPosition> startEndPoints) {
        this.startEndPoints = startEndPoints;
    }

    public void setRouteDescription(RouteDescription routeDescription) {
        this.routeDescription = routeDescription;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public void setBoundaryPolygon(List<GPSPosition> boundaryPolygon) {
        this.boundaryPolygon = boundaryPolygon;
    }

    public void setSections(List<HighwaySection> sections) {
        this.sections = sections;
    }
}
