package com.eltelio.dopravnisituace.utils.map;

import com.eltelio.dopravnisituace.dto.TraficEvent;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the markers placed on the map outside the clusters with their events; a tap on one of
 * them is handed to the listener.
 */
public class OutsideClusterMarkerOnClickHandler implements GoogleMap.OnMarkerClickListener {

    public interface OnTraficEventClickListener {
        void onTraficEventClick(TraficEvent traficEvent);
    }

    private final OnTraficEventClickListener _listener;
    /**
     * Keyed by Marker. clearMarkers must run before a redraw, or old markers stay on the map and
     * still respond to taps.
     */
    private final Map<Marker, TraficEvent> _markers = new HashMap<>();

    public OutsideClusterMarkerOnClickHandler(OnTraficEventClickListener listener) {
        _listener = listener;
    }

    public void addMarker(Marker marker, TraficEvent traficEvent) {
        // Adding the same marker again replaces its event.
        _markers.put(marker, traficEvent);
    }

    /**
     * Removes the remembered markers from the map and forgets them.
     */
    public void clearMarkers() {
        for (Marker marker : _markers.keySet()) {
            marker.remove();
        }
        _markers.clear();
    }

    /**
     * True when the marker is one of these and the listener was told its event.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        TraficEvent traficEvent = _markers.get(marker);
        if (traficEvent == null) {
            // False leaves the tap to the map's default handling, or to another marker listener.
            return false;
        }
        _listener.onTraficEventClick(traficEvent);
        // True stops the map's default camera move and info window for this marker.
        return true;
    }
}
