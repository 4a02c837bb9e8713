/*
 * Tests for route storage and its migration at start. Routes are first registered on the test
 * server through postRouteOfInterest and then saved locally with an older form of their address,
 * some without a server id. MainActivity is started, and the test waits until "v2" is stored as
 * the checked API version before reading the routes back from storage. A second test shows that
 * with no routes the version is stored at once, and a third checks that a route survives save and
 * reload unchanged.
 */
package com.eltelio.dopravnisituace;

import static org.junit.Assert.*;

import com.eltelio.dopravnisituace.api.TraficDataApi;
import com.eltelio.dopravnisituace.dto.AddRouteOfInterestResponse;
import com.eltelio.dopravnisituace.dto.RouteTraficResponse;
import com.eltelio.dopravnisituace.model.RouteOfInterest;
import com.eltelio.dopravnisituace.tools.BasicMsg;
import com.eltelio.dopravnisituace.tools.PreferenceTool;
import com.eltelio.dopravnisituace.tools.routeOfInterest.RouteOfInterestManager;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RouteMigrationTest {

    private static List<RouteOfInterest> reloadedRoutes() {
        // Initialising the manager again makes it read routes from storage instead of returning
        // routes it already holds in memory.
        RouteOfInterestManager.init(RuntimeEnvironment.getApplication());
        return RouteOfInterestManager.getManager().getAllRoutesOfInterestHeaders();
    }

    private static RouteTraficResponse post(RouteOfInterest route) {
        AtomicReference<String> answer = new AtomicReference<>();
        // Either callback fills the reference, so the wait below ends on success and on error
        // alike.
        TraficDataApi.postRouteOfInterest(route, new TraficDataApi.SimpleApiListener() {
            @Override
            public void onResponse(String response) {
                answer.set(response);
            }

            @Override
            public void onError(BasicMsg errMsg) {
                answer.set(errMsg.get_msg());
            }
        });
        TestSupport.waitUntil(() -> answer.get() != null);
        return new Gson().fromJson(answer.get(), AddRouteOfInterestResponse.class).getInterest();
    }

    @Test
    public void routesWithoutServerIdAreDownloadedThenAllTakeTheServersAddress() {
        List<RouteTraficResponse> interests = new ArrayList<>();
        for (String end : new String[]{"Brno", "Plzeň", "Ostrava"}) {
            RouteOfInterest route = new RouteOfInterest();
            // The id is the route's index in interests, 0 for Brno, 1 for Plzeň and 2 for Ostrava,
            // which the check below relies on.
            route.setRouteId(interests.size());
            route.setStartAdress("Praha");
            route.setEndAdress(end);
            RouteTraficResponse interest = post(route);
            String older = interest.getUrl().replace("?", "/?"); // an older address of the route
            // For "a?b" the older address is "a/?b". Ostrava keeps only the part before '?' and
            // keeps its server id, while the other two store no server id.
            route.setServerUrl(end.equals("Ostrava") ? older.substring(0, older.indexOf('?')) : older);
            route.setServerId(end.equals("Ostrava") ? interest.getId() : null);
            RouteOfInterestManager.getManager().saveRouteOfInterest(route);
            interests.add(interest);
        }
        // Reloaded before the start so the activity works on the stored routes.
        reloadedRoutes();
        Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.waitUntil(() -> "v2".equals(PreferenceTool.getInstance().getLastServerApiVersionChecked()));
        for (RouteOfInterest route : reloadedRoutes()) {
            RouteTraficResponse interest = interests.get((int) route.getRouteId());
            assertEquals(interest.getId(), route.getServerId());
            // Every route ends with its server id. Routes 0 and 1 take the server's URL, and route
            // 2, which already had an id, gets the API URL plus "interest/" and that id.
            assertEquals(route.getRouteId() == 2 ? TestSupport.SERVER.apiUrl() + "interest/" + interest.getId() : interest.getUrl(), route.getServerUrl());
        }
    }

    @Test
    public void withoutRoutesTheMigrationIsMarkedDoneAtOnce() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Without routes, "v2" is already stored when setup returns, with no wait.
        assertEquals("v2", PreferenceTool.getInstance().getLastServerApiVersionChecked());
    }

    @Test
    public void aRouteSurvivesSaveAndReloadFieldForField() {
        // The JSON fills nested points, a waypoint given by address and one by GPS position, two
        // times of interest and the bounds, so every kind of field goes through storage.
        RouteOfInterest route = new Gson().fromJson("{routeId: 7, routeName: 'Na chatu', repeat: true,"
                + " startPoint: {latitude: 50.08, longitude: 14.42}, endPoint: {latitude: 49.54, longitude: 15.35},"
                + " startPointDesc: 'Praha', endPointDesc: 'Humpolec', polyline: '_p~iF~ps|U_ulLnnqC', serverId: 3,"
                + " waypoints: [{adress: 'Jihlava'}, {gpsPosition: {latitude: 49.6, longitude: 15.0}}],"
                + " timesOfInterest: [{startTime: 730, endTime: 900, activeDays: 2}, {startTime: 1600, endTime: 1745, activeDays: 96}],"
                + " bound: {northeast: {lat: 50.1, lng: 15.4}, southwest: {lat: 49.5, lng: 14.4}}}", RouteOfInterest.class);
        // Serialised before saving, so the comparison is against the route as it was built.
        String expected = new Gson().toJson(route);
        RouteOfInterestManager.getManager().saveRouteOfInterest(route);

        RouteOfInterest loaded = reloadedRoutes().get(0);
        // The header list does not hold everything, so the rest of the route is filled in before
        // the whole route is compared as JSON.
        RouteOfInterestManager.getManager().fillPointToRouteOfInterests(loaded);
        assertEquals(expected, new Gson().toJson(loaded));
        assertEquals(15.35, loaded.getEndPoint().getLongitude(), 0);
        assertEquals(49.6, loaded.getWaypoints().get(1).getGpsPosition().getLatitude(), 0);
        assertEquals(96, loaded.getTimesOfInterest().get(1).getActiveDays());
    }
}
