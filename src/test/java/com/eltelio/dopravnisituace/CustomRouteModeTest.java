/*
 * Tests for the custom-route mode and for downloading route traffic through TraficDataApi against
 * TestSupport.SERVER. storedRoute posts a route and copies the server's URL, polyline, bounds and
 * id into it. store then saves the route and registers it with RouteOfInterestManager. These
 * static helpers and Result are also used by EventSearchAndDialogsTest. Result records whichever
 * listener callback fires, and download polls until data or an error has arrived.
 */
package com.eltelio.dopravnisituace;

import static com.eltelio.dopravnisituace.TestSupport.waitUntil;
import static org.junit.Assert.*;

import com.eltelio.dopravnisituace.api.TraficDataApi;
import com.eltelio.dopravnisituace.dto.AddRouteOfInterestResponse;
import com.eltelio.dopravnisituace.dto.RouteTraficResponse;
import com.eltelio.dopravnisituace.dto.TraficResponse;
import com.eltelio.dopravnisituace.model.RouteOfInterest;
import com.eltelio.dopravnisituace.tools.BasicMsg;
import com.eltelio.dopravnisituace.tools.PreferenceTool;
import com.eltelio.dopravnisituace.tools.routeOfInterest.RouteOfInterestManager;
import com.eltelio.dopravnisituace.utils.Enums.AppMode;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.Gson;
import com.google.maps.android.PolyUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class CustomRouteModeTest {

    /** Creates the route at the server and stores it, as AddRouteOfInterestActivity does. */
    public static RouteOfInterest storedRoute(String from, String to) {
        RouteOfInterest route = new RouteOfInterest();
        route.setRouteName(from + " - " + to);
        route.setStartAdress(from);
        route.setEndAdress(to);
        Result posted = new Result();
        TraficDataApi.postRouteOfInterest(route, posted);
        // The post answers asynchronously, so the JSON is read only after the listener has stored
        // it.
        waitUntil(() -> posted.json != null);
        RouteTraficResponse interest = new Gson().fromJson(posted.json, AddRouteOfInterestResponse.class).getInterest();
        route.setServerUrl(interest.getUrl());
        route.setPolyline(interest.getPolyline());
        route.setBound(interest.getBounds());
        route.setServerId(interest.getId());
        return store(route);
    }

    public static RouteOfInterest store(RouteOfInterest route) {
        // System.nanoTime gives each stored route its own local id, even when routes are stored
        // back to back.
        route.setRouteId(System.nanoTime());
        RouteOfInterestManager.getManager().getAllRoutesOfInterestHeaders();
        // The route is saved first and then added to the manager, so later lookups by id, such as
        // getRouteOfInterestById, can find it.
        RouteOfInterestManager.getManager().saveRouteOfInterest(route);
        RouteOfInterestManager.getManager().addRouteOfInterest(route);
        return route;
    }

    public static List<LatLng> positions(List<Marker> markers) {
        return markers.stream().map(Marker::getPosition).collect(Collectors.toList());
    }

    @Test
    public void customModeDrawsTheStoredRouteWithItsEvents() {
        RouteOfInterest route = storedRoute("Praha", "Humpolec");
        // These three preferences make MainActivity start straight in Custom mode with this route,
        // with API version v2 already marked as checked.
        PreferenceTool.getInstance().setLastSelectedMode(AppMode.Custom);
        PreferenceTool.getInstance().setLastCustomeRoute(route);
        PreferenceTool.getInstance().setLastServerApiVersionChecked("v2");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        GoogleMap map = TestSupport.map(activity, R.id.map);
        // Waiting for more than two markers ensures the event markers have been added, not only
        // the start and end markers.
        waitUntil(() -> map.getPolylines().size() == 1 && map.getMarkers().size() > 2);
        List<LatLng> line = PolyUtil.decode(route.getPolyline());
        assertEquals(line, map.getPolylines().get(0).getPoints());
        // The expected order is the first and last decoded polyline points, then the two event
        // positions.
        assertEquals(Arrays.asList(line.get(0), line.get(line.size() - 1), new LatLng(49.9, 14.725), new LatLng(50.081, 14.428)),
                positions(map.getMarkers()));
    }

    /**
     * Each field stays null until its callback fires, so a non-null data or err field tells the
     * waiting code which way a call ended.
     */
    static final class Result implements TraficDataApi.TraficDataApiListener, TraficDataApi.SimpleApiListener {
        TraficResponse data;
        String json;
        BasicMsg err;

        public void traficDataAvaliable(TraficResponse response) {
            data = response;
        }

        public void onResponse(String response) {
            json = response;
        }

        public void onError(BasicMsg errMsg) {
            err = errMsg;
        }
    }

    private static Result download(RouteOfInterest route) {
        Result result = new Result();
        TraficDataApi.getTraficDataForRouteOfInterest(true, true, true, route, result);
        // The wait ends on either outcome, so error cases return too; callers read whichever field
        // they expect.
        waitUntil(() -> result.data != null || result.err != null);
        return result;
    }

    @Test
    public void routeDownloadSignsInRepostsALostRouteAndDropsARouteAbroad() throws Exception {
        // A route with no server URL fails with ERR_NO_URL_FOR_ROUTE, and the downloading flag
        // must be cleared again afterwards.
        assertEquals(TraficDataApi.ERR_NO_URL_FOR_ROUTE, download(new RouteOfInterest()).err.get_code());
        assertFalse(TraficDataApi.isDownloadingData());
        RouteOfInterest route = storedRoute("Praha", "Humpolec");
        // With no stored access token, the download has to sign in before events can come back.
        PreferenceTool.getInstance().setAccessToken(null, 0L);
        assertFalse(download(route).data.getEvents().isEmpty());
        String token = PreferenceTool.getInstance().getAccessToken();
        // The server forgets all tokens, so the saved one is rejected. The download still
        // succeeds, and a different token is stored, which shows a new sign-in.
        TestSupport.SERVER.clearTokens();
        assertNotNull(download(route).data);
        assertNotEquals(token, PreferenceTool.getInstance().getAccessToken());

        String url = route.getServerUrl();
        Long serverId = route.getServerId();
        // The server forgets all routes. The download reposts the route, which gives it a new URL
        // and a new server id.
        TestSupport.SERVER.clearRoutes();
        assertNotNull(download(route).data);
        assertNotEquals(url, route.getServerUrl());
        assertNotEquals(serverId, route.getServerId());
        route.setServerUrl(TestSupport.SERVER.apiUrl() + "interest/" + route.getServerId()); // the address the server lists
        assertNotNull(download(route).data);

        Result posted = new Result();
        // withApiAnswering makes the API answer 503 with a JSON body. The error message is taken
        // from the body's message field.
        TestSupport.withApiAnswering(503, "{\"message\": \"Služba je dočasně nedostupná.\"}", () -> {
            TraficDataApi.postRouteOfInterest(route, posted);
            waitUntil(() -> posted.err != null);
        });
        assertEquals("Služba je dočasně nedostupná.", posted.err.get_msg());
        Result listed = new Result();
        // A 204 answer with no body comes back as an error carrying code 204.
        TestSupport.withApiAnswering(204, null, () -> {
            TraficDataApi.getAllRoutes(listed);
            waitUntil(() -> listed.err != null);
        });
        assertEquals(204, listed.err.get_code());

        RouteOfInterest abroad = new RouteOfInterest();
        abroad.setStartAdress("Wien");
        abroad.setEndAdress("Brno");
        abroad.setServerUrl(TestSupport.SERVER.apiUrl() + "interest/0?key=0");
        store(abroad);
        // The flag is reset first, so the assertion below proves that the failed download set it.
        // It is reset again at the end so the value does not outlast this test.
        App.sRoutesCountChanged = false;
        // A route the server places outside the country fails with this message. It is also
        // removed from the manager, and the route count is marked as changed.
        assertTrue(download(abroad).err.get_msg().startsWith("Trasa vede mimo Českou republiku"));
        assertNull(RouteOfInterestManager.getManager().getRouteOfInterestById(abroad.getRouteId()));
        assertTrue(App.sRoutesCountChanged);
        App.sRoutesCountChanged = false;
    }
}
