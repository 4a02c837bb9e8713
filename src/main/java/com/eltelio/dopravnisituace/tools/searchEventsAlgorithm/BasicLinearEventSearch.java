/*
 * Finds the traffic events lying along a route of interest on a background thread and passes them
 * to a listener on the main thread. doInBackground makes sure the route's points are loaded and
 * decodes its polyline. It then covers each consecutive pair of points with a circle around their
 * midpoint and collects every event inside any circle. setListner must be called before the task
 * finishes, because onPostExecute passes the result straight to the listener.
 */
package com.eltelio.dopravnisituace.tools.searchEventsAlgorithm;

import android.os.AsyncTask;

import com.eltelio.dopravnisituace.dto.TraficEvent;
import com.eltelio.dopravnisituace.model.RouteOfInterest;
import com.eltelio.dopravnisituace.tools.routeOfInterest.RouteOfInterestManager;
import com.eltelio.dopravnisituace.utils.Utils;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;

import java.util.ArrayList;
import java.util.List;

public class BasicLinearEventSearch extends AsyncTask<Void, Void, List<TraficEvent>> {

    private RouteOfInterest _routeOfInterest;
    private List<TraficEvent> _allEvents;
    private SearchResultListener _listener;

    public BasicLinearEventSearch(RouteOfInterest routeOfInterest, List<TraficEvent> allTraficEvents) {
        _routeOfInterest = routeOfInterest;
        _allEvents = allTraficEvents;
    }

    public interface SearchResultListener {
        void result(List<TraficEvent> traficEvents);
    }

    public void setListner(SearchResultListener listener) {
        _listener = listener;
    }

    @Override
    protected List<TraficEvent> doInBackground(Void... params) {
        // A header-only route has no polyline yet, so its stored full data is merged in through
        // the manager first.
        if (_routeOfInterest.getPolyline() == null) {
            RouteOfInterestManager.getManager().fillPointToRouteOfInterests(_routeOfInterest);
        }

        List<LatLng> poly = Utils.decodePoly(_routeOfInterest.getPolyline());

        List<TraficEvent> result = new ArrayList<TraficEvent>();
        // A polyline with fewer than two points has no segment, so the result is empty.
        for (int i = 0; i < poly.size() - 1; i++) {
            LatLng begin = poly.get(i);
            LatLng end = poly.get(i + 1);

            LatLng middle = SphericalUtil.interpolate(begin, end, 0.5);

            // The radius is half the segment length plus a 5 m margin. For example, a 100 m
            // segment gives a 55 m circle around its midpoint. An event near several segments is
            // added only once.
            double radius = SphericalUtil.computeDistanceBetween(middle, begin) + 5d;

            //test all trafic events if they are inside the segment's circle
            for (TraficEvent traficEvent : _allEvents) {
                if (!result.contains(traficEvent) && isTraficEventNear(traficEvent, middle, radius)) {
                    result.add(traficEvent);
                }
            }
        }

        return result;
    }

    /**
     * Compares great-circle distance in meters, and the edge counts as inside, so an event exactly
     * radius meters away is included.
     */
    private boolean isTraficEventNear(TraficEvent traficEvent, LatLng middle, double radius) {
        return SphericalUtil.computeDistanceBetween(traficEvent.getPosition().tranform(), middle) <= radius;
    }

    @Override
    protected void onPostExecute(List<TraficEvent> traficEvents) {
        _listener.result(traficEvents);

        super.onPostExecute(traficEvents);
    }
}
