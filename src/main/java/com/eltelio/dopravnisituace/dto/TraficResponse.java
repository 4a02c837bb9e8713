/*
 * Base for traffic responses, holding the event list, the app mode the response was made for and
 * the update time. getEvents replaces a missing list with an empty one and stores it, so items
 * added to the returned list stay in this response.
 */
package com.eltelio.dopravnisituace.dto;

import com.eltelio.dopravnisituace.utils.Enums;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TraficResponse implements Serializable {
    protected List<TraficEvent> events;
    private Enums.AppMode _responseForMode;
    /**
     * Defaults to the moment the object was created until setUpdateTime replaces it.
     */
    private Calendar _updateTime = Calendar.getInstance();

    public List<TraficEvent> getEvents() {
        if (events == null) {
            events = new ArrayList<TraficEvent>();
        }
        return events;
    }

    public void setEvents(List<TraficEvent> events) {
        this.events = events;
    }

    /**
     * Null until setResponseForMode is called.
     */
    public Enums.AppMode getResponseForMode() {
        return _responseForMode;
    }

    public void setResponseForMode(Enums.AppMode responseForMode) {
        _responseForMode = responseForMode;
    }

    public void setUpdateTime(Calendar updateTime) {
        _updateTime = updateTime;
    }

    public Calendar getUpdateTime() {
        return _updateTime;
    }

}
