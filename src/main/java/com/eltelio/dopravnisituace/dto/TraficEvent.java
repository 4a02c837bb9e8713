/*
 * One traffic event with an id, a position, a raw main event type, begin and end times kept as
 * API-formatted strings, a description and a route direction. getMainEventType maps the raw text
 * through Enums.TraficEventType on each call. The time getters parse with App.dateTimeApiFormat on
 * each call and return null instead of throwing when parsing fails. Equality compares ids only.
 */
package com.eltelio.dopravnisituace.dto;

import com.eltelio.dopravnisituace.App;
import com.eltelio.dopravnisituace.utils.Enums;

import java.io.Serializable;
import java.util.Calendar;

public class TraficEvent implements Serializable {
    private String id;
    private GPSPosition position;
    private String mainEventType;
    private String timeBegin;
    private String timeEnd;
    private String description;
    private String routeDirection;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getId() {
        return id;
    }

    public Enums.TraficEventType getMainEventType() {
        return Enums.TraficEventType.getTraficEventType(mainEventType);
    }

    public GPSPosition getPosition() {
        return position;
    }

    /**
     * Builds a fresh Calendar on each call; any exception thrown while parsing gives null, so
     * callers must check for it.
     */
    public Calendar getTimeBegin() {
        Calendar result = Calendar.getInstance();
        try {
            result.setTime(App.dateTimeApiFormat.parse(timeBegin));
            return result;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Same rule as getTimeBegin: a new Calendar per call, or null when the stored text cannot be
     * parsed.
     */
    public Calendar getTimeEnd() {
        Calendar result = Calendar.getInstance();
        try {
            result.setTime(App.dateTimeApiFormat.parse(timeEnd));
            return result;
        } catch (Exception ex) {
            return null;
        }
    }

    public String getRouteDirection() {
        return routeDirection;
    }

    /**
     * Two events are equal when their ids match; position, times and texts are ignored.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof TraficEvent) {
            TraficEvent event = (TraficEvent) obj;
            return event.id.equals(id);

        }
        return false;
    }
}
