/*
 * Wraps one traffic event as a cluster item, copying its type, position, description and time
 * window at construction, so later reads do not touch the event. The title is the localized type
 * name, resolved once through the app context. compareTo orders items for sorting and does not
 * affect clustering itself.
 */
package com.eltelio.dopravnisituace.utils.map;

import com.eltelio.dopravnisituace.App;
import com.eltelio.dopravnisituace.dto.TraficEvent;
import com.eltelio.dopravnisituace.utils.Enums;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

import java.util.Calendar;

/**
 * One traffic event as an item of the map's clusters. Sorting puts the most important event type
 * (highest zIndex) first.
 */
public class TraficClusteredItem implements ClusterItem, Comparable<TraficClusteredItem> {

    private final LatLng _position;
    private final String _title;
    private final String _snippet;
    private final Calendar _startTime;
    private final Calendar _endTime;
    private final Enums.TraficEventType _traficType;

    public TraficClusteredItem(TraficEvent traficEvent) {
        _traficType = traficEvent.getMainEventType();
        // The event must have a position, because it is converted here.
        _position = traficEvent.getPosition().tranform();
        // The title is resolved once here, so it keeps the language in effect when the item was
        // built.
        _title = App.getContext().getString(_traficType.getNameResourceId());
        _snippet = traficEvent.getDescription();
        _startTime = traficEvent.getTimeBegin();
        _endTime = traficEvent.getTimeEnd();
    }

    @Override
    public LatLng getPosition() {
        return _position;
    }

    @Override
    public String getTitle() {
        return _title;
    }

    @Override
    public String getSnippet() {
        return _snippet;
    }

    public Calendar getStartTime() {
        return _startTime;
    }

    public Calendar getEndTime() {
        return _endTime;
    }

    public Enums.TraficEventType getTraficType() {
        return _traficType;
    }

    /**
     * Sorts by zIndex in descending order. With this item at 5 and the other at 2,
     * Integer.compare(2, 5) gives -1, so this item sorts first; equal zIndex values give 0.
     */
    @Override
    public int compareTo(TraficClusteredItem other) {
        return Integer.compare(other._traficType.getZIndex(), _traficType.getZIndex());
    }
}
