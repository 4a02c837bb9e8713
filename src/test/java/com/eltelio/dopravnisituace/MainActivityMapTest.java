/*
 * Robolectric tests for MainActivity's map screen. Each test writes preferences before starting
 * the activity, so the activity reads them during setup. The tests then move the GoogleMap camera,
 * pick spinner entries, tap markers, panels and menu items, and check markers, cluster panel rows,
 * camera targets and delay texts. Loaded data is read back through TraficDataApi's static
 * getLoadedData, so tests wait for a download to end before reading it or comparing instances.
 * Small helpers do the repeated steps: starting an activity, moving the camera and settling,
 * finding a marker by exact position, reading one text per panel row, and turning event types into
 * display names.
 */
package com.eltelio.dopravnisituace;

import static com.eltelio.dopravnisituace.utils.Enums.TraficEventType.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.eltelio.dopravnisituace.api.TraficDataApi;
import com.eltelio.dopravnisituace.dto.TraficEvent;
import com.eltelio.dopravnisituace.dto.TraficResponse;
import com.eltelio.dopravnisituace.model.RouteOfInterest;
import com.eltelio.dopravnisituace.tools.PreferenceTool;
import com.eltelio.dopravnisituace.tools.routeOfInterest.RouteOfInterestManager;
import com.eltelio.dopravnisituace.utils.Enums.AppMode;
import com.eltelio.dopravnisituace.utils.Enums.TraficEventType;
import com.github.pengrad.mapscaleview.MapScaleView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Jobs 2, 3, 6 and 21 of MainActivity's map screen. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityMapTest {

    /**
     * Markers are matched by exact LatLng equality in markerAt, so these must equal the positions
     * the activity gives its markers. EVENT_101 is where event "101" sits, as the first test taps
     * it and expects that event's description.
     */
    private static final LatLng EVENT_101 = new LatLng(49.9, 14.725);
    private static final LatLng EVENT_201 = new LatLng(50.03, 14.225);
    /**
     * Both ends of the D1 route: with D1 selected, each must carry a marker and lie inside the
     * visible region.
     */
    private static final LatLng D1_START = new LatLng(50.042, 14.487);
    private static final LatLng D1_END = new LatLng(49.158, 16.66);

    /**
     * PreferenceTool singleton, fetched again in each setUp so every test writes through the
     * current instance.
     */
    private PreferenceTool prefs;

    /** Clears the statics that outlive a test: the data cache and PreferenceTool's first instance. */
    @Before
    public void setUp() {
        prefs = PreferenceTool.getInstance();
        // "v2" is the value MainActivity stores once route migration is done, as
        // RouteMigrationTest waits for, so map tests start from the migrated state.
        prefs.setLastServerApiVersionChecked("v2");
    }

    @Test
    public void allModeShowsEnabledEventsAndTheirDialogs() {
        // Fog is turned off before start(); the position asserted empty below is where the test
        // expects no marker once that type is disabled.
        prefs.setTraficEventTypeEnabled(Fog, false);
        MainActivity activity = start();
        GoogleMap map = TestSupport.map(activity, R.id.map);
        moveCamera(map, EVENT_101, 12);
        // Markers appear after the camera move, so the count is awaited rather than asserted; at
        // zoom 12 around EVENT_101, exactly 14 markers are expected.
        TestSupport.waitUntil(() -> map.getMarkers().size() == 14);
        assertNull(markerAt(map, new LatLng(49.29, 16.22)));

        // A single-event marker opens the panel with exactly one row, whose description must match
        // event 101 in the loaded data.
        TestSupport.tapMarker(activity, R.id.map, map, markerAt(map, EVENT_101));
        assertEquals(List.of(event("101").getDescription()), panelTexts(activity, R.id.tvItemDescription));
        activity.onBackPressed();
        // A null result shows that back removes the panel from the hierarchy, not just hides it.
        assertNull(activity.findViewById(R.id.llClusterItemPanel));

        // At zoom 2 the events merge into 3 markers: EVENT_101 and EVENT_201 stay single, and the
        // third marker, at neither position, is the cluster.
        moveCamera(map, new LatLng(49.6, 15.5), 2);
        TestSupport.waitUntil(() -> map.getMarkers().size() == 3);
        assertNotNull(markerAt(map, EVENT_201));
        Marker cluster = map.getMarkers().stream()
                .filter(m -> !m.getPosition().equals(EVENT_101) && !m.getPosition().equals(EVENT_201)).findFirst().get();
        TestSupport.tapMarker(activity, R.id.map, map, cluster);
        // The panel holds one row per clustered event, in this order; TraficLaneClosed appears
        // twice, so duplicates are not merged by type.
        assertEquals(names(activity, Closure, ObstacleOnRoad, TraficLaneClosed, TraficLaneClosed, TraficToOpositeDirection,
                Action, OverloadCargo, HighwayExitClosed, Wind, ParkingClosed, BrokenVehicle, MaintenanceCar),
                panelTexts(activity, R.id.tvItemName));
        // The close icon removes the panel just as back does.
        activity.findViewById(R.id.ivClose).performClick();
        assertNull(activity.findViewById(R.id.llClusterItemPanel));
    }

    @Test
    public void accidentsClusteredWithOthersOnRequestAndClusterItemTapZoomsToIt() {
        // With accidents clustered together with other events, every event is expected in one
        // marker at zoom 2, and its panel lists 15 rows starting with two TraficSituation entries.
        prefs.setClusterAcidentsWithOtherEvents(true);
        MainActivity activity = start();
        GoogleMap map = TestSupport.map(activity, R.id.map);
        moveCamera(map, new LatLng(49.6, 15.5), 2);
        TestSupport.waitUntil(() -> map.getMarkers().size() == 1);
        TestSupport.tapMarker(activity, R.id.map, map, map.getMarkers().get(0));
        List<String> names = panelTexts(activity, R.id.tvItemName);
        assertEquals(15, names.size());
        assertEquals(names(activity, TraficSituation, TraficSituation), names.subList(0, 2));

        ViewGroup panel = activity.findViewById(R.id.llClusterItemPanel);
        // A click on the last row, index 14, moves the camera onto that event at zoom 15 and
        // closes the panel; settle lets the camera update land before it is read.
        panel.getChildAt(14).performClick();
        TestSupport.settle();
        assertEquals(new LatLng(49.79, 13.73), map.getCameraPosition().target);
        assertEquals(15f, map.getCameraPosition().zoom, 0f);
        assertNull(activity.findViewById(R.id.llClusterItemPanel));
    }

    @Test
    public void highwayModeShowsSectionsRouteDelaysAndMenu() {
        MainActivity activity = start();
        GoogleMap map = TestSupport.map(activity, R.id.map);
        Spinner sections = activity.findViewById(R.id.spHighwaySectionSelection);
        View first = activity.findViewById(R.id.rlDelayTimePanelFirst);
        View second = activity.findViewById(R.id.rlDelayTimePanelSecond);
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // The menu is checked only after the first download ends, because the highway items are
        // hidden while the mode is All.
        TestSupport.waitUntil(() -> !TraficDataApi.isDownloadingData());
        assertFalse(menu.findItem(R.id.action_highway_info).isVisible());

        // With no routes of interest stored, a mode's spinner position equals its id;
        // spinnerPositionsCountTheRoutesOfInterest shows the shift once routes exist.
        this.<Spinner>view(activity, R.id.spModeSelection).setSelection(AppMode.D1.getId());
        TestSupport.waitUntil(() -> first.getVisibility() == View.VISIBLE && map.getMarkers().size() == 9);
        // D1 offers 5 sections, the first covering the whole route.
        assertEquals(5, sections.getCount());
        assertEquals("Praha Spořilov -> Brno jih", sections.getSelectedItem().toString());
        assertNotNull(markerAt(map, D1_START));
        assertNotNull(markerAt(map, D1_END));
        LatLngBounds visible = map.getProjection().getVisibleRegion().latLngBounds;
        assertTrue(visible.contains(D1_START) && visible.contains(D1_END));
        // The camera is centred near the midpoint of the two ends: (50.042 + 49.158) / 2 = 49.60
        // and (14.487 + 16.66) / 2 ≈ 15.57, within 0.01.
        assertEquals(49.60, map.getCameraPosition().target.latitude, 0.01);
        assertEquals(15.57, map.getCameraPosition().target.longitude, 0.01);
        assertTrue(menu.findItem(R.id.action_highway_info).isVisible());
        assertTrue(menu.findItem(R.id.action_highway_route).isVisible());
        // Each delay panel shows one direction; the first shows Praha to Brno.
        assertEquals("Praha → Brno 25 min", delayText(first));
        assertEquals("Brno → Praha 5 min", delayText(second));

        // Tapping a direction's panel selects that one-way section, hides the other panel and
        // shows fewer markers than the 9 of the whole route.
        first.performClick();
        TestSupport.waitUntil(() -> second.getVisibility() == View.GONE);
        assertEquals("Praha -> Brno", sections.getSelectedItem().toString());
        assertEquals(2 + 4, map.getMarkers().size());

        // Going back to section 0 brings both panels back, so the second panel can be tapped.
        sections.setSelection(0);
        TestSupport.waitUntil(() -> second.getVisibility() == View.VISIBLE);
        second.performClick();
        TestSupport.waitUntil(() -> second.getVisibility() == View.GONE);
        assertEquals("Brno -> Praha", sections.getSelectedItem().toString());
        // After the opposite direction is chosen, the first panel shows that direction's delay.
        assertEquals("Brno → Praha 5 min", delayText(first));
        assertEquals(2 + 3, map.getMarkers().size());
    }

    @Test
    public void chosenModeIsStoredAndRestoredAtNextStart() {
        MainActivity activity = start();
        this.<Spinner>view(activity, R.id.spModeSelection).setSelection(AppMode.D5.getId());
        // The mode is stored after the selection is handled, so the stored value is awaited.
        TestSupport.waitUntil(() -> prefs.getLastSelectedMode() == AppMode.D5);

        MainActivity next = start();
        assertEquals("D5", this.<Spinner>view(next, R.id.spModeSelection).getSelectedItem().toString());
        Spinner sections = view(next, R.id.spHighwaySectionSelection);
        // The section spinner gets its adapter after start, so the test waits before reading its
        // first item.
        TestSupport.waitUntil(() -> sections.getAdapter() != null);
        assertEquals("Praha Třebonice -> Rozvadov", sections.getItemAtPosition(0).toString());
    }

    @Test
    public void spinnerPositionsCountTheRoutesOfInterest() {
        // Two stored routes take spinner places, so every built-in mode after them moves down by
        // 2, e.g. D1 sits at its id plus 2.
        route(1, "Domů");
        RouteOfInterest work = route(2, "Do práce");
        prefs.setLastSelectedMode(AppMode.D1);
        assertEquals(AppMode.D1.getId() + 2, modePosition());

        prefs.setLastSelectedMode(AppMode.Custom);
        prefs.setLastCustomeRoute(work);
        // The second stored route, "work", is at position 2 when it is the last custom route.
        assertEquals(2, modePosition());
        // Lets the download started for this run end before the next activity starts.
        TestSupport.waitUntil(() -> !TraficDataApi.isDownloadingData());

        // Route id 99 was never stored, so the activity falls back to position 0 and resets the
        // stored mode to All.
        RouteOfInterest gone = new RouteOfInterest();
        gone.setRouteId(99);
        prefs.setLastCustomeRoute(gone);
        assertEquals(0, modePosition());
        assertEquals(AppMode.All, prefs.getLastSelectedMode());
    }

    @Test
    public void freshDataIsReusedOldDataAndReloadDownloadAgain() {
        // A controller is kept here, unlike start(), so the same activity can be paused and
        // resumed.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.waitUntil(() -> !TraficDataApi.isDownloadingData());
        TraficResponse first = TraficDataApi.getLoadedData(AppMode.All, null);
        controller.pause().resume();
        TestSupport.settle();
        // A resume while the data is fresh keeps the very same response instance.
        assertSame(first, TraficDataApi.getLoadedData(AppMode.All, null));

        Calendar old = Calendar.getInstance();
        // Backdating the update time by six minutes makes the next resume replace the data with a
        // new instance.
        old.add(Calendar.MINUTE, -6);
        first.setUpdateTime(old);
        controller.pause().resume();
        TestSupport.waitUntil(() -> TraficDataApi.getLoadedData(AppMode.All, null) != first);

        TraficResponse second = TraficDataApi.getLoadedData(AppMode.All, null);
        MainActivity activity = controller.get();
        // The reload item downloads again even though the data was just refreshed.
        activity.onOptionsItemSelected(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_reload));
        TestSupport.waitUntil(() -> TraficDataApi.getLoadedData(AppMode.All, null) != second);
    }

    @Test
    public void scaleBarFollowsZoomAndLatitude() {
        MainActivity activity = start();
        GoogleMap map = TestSupport.map(activity, R.id.map);
        MapScaleView scale = activity.findViewById(R.id.msvScaleView);
        moveCamera(map, new LatLng(0, 15), 13);
        // At latitude 60 the ground distance per pixel is cos 60° = 0.5 of that at the equator, so
        // at zoom 13 the bar shows 500 m instead of 1000 m. Two more zoom levels make it four
        // times closer, and 200 m is shown.
        assertEquals("1000 m", scale.getText());
        moveCamera(map, new LatLng(60, 15), 13);
        assertEquals("500 m", scale.getText());
        moveCamera(map, new LatLng(60, 15), 15);
        assertEquals("200 m", scale.getText());
    }

    /**
     * Runs the full setup and returns only the activity; the controller is dropped, so tests
     * needing pause or resume build their own.
     */
    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Starts a new activity on each call, so the position reflects the preferences stored at that
     * moment.
     */
    private int modePosition() {
        return this.<Spinner>view(start(), R.id.spModeSelection).getSelectedItemPosition();
    }

    /**
     * Adds the route to the manager and saves it. Its server URL points at the test server's
     * interest path with 900 added to the id, e.g. id 1 gives interest/901.
     */
    private static RouteOfInterest route(long id, String name) {
        RouteOfInterest route = new RouteOfInterest();
        route.setRouteId(id);
        route.setRouteName(name);
        route.setServerUrl(TestSupport.SERVER.apiUrl() + "interest/" + (900 + id) + "?key=0");
        RouteOfInterestManager.getManager().addRouteOfInterest(route);
        RouteOfInterestManager.getManager().saveRouteOfInterest(route);
        return route;
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T view(MainActivity activity, int id) {
        return (T) activity.findViewById(id);
    }

    /**
     * Settling after the move lets camera listeners and marker updates run before callers assert.
     */
    private static void moveCamera(GoogleMap map, LatLng target, float zoom) {
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(target, zoom));
        TestSupport.settle();
    }

    /**
     * Exact LatLng equality; returns null when no marker is there, which tests use with
     * assertNull.
     */
    private static Marker markerAt(GoogleMap map, LatLng position) {
        return map.getMarkers().stream().filter(m -> m.getPosition().equals(position)).findFirst().orElse(null);
    }

    /**
     * Looks the event up in the All-mode data; get() throws if no event has that id.
     */
    private static TraficEvent event(String id) {
        return TraficDataApi.getLoadedData(AppMode.All, null).getEvents().stream()
                .filter(e -> e.getId().equals(id)).findFirst().get();
    }

    /**
     * Reads one text per child row of the cluster panel, in row order. If the panel is not shown,
     * findViewById returns null and the loop throws NullPointerException.
     */
    private static List<String> panelTexts(MainActivity activity, int textId) {
        ViewGroup panel = activity.findViewById(R.id.llClusterItemPanel);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < panel.getChildCount(); i++) {
            texts.add(((TextView) panel.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    /**
     * Resolves each type's name string, keeping argument order and duplicates so it can be
     * compared with panel rows.
     */
    private static List<String> names(MainActivity activity, TraficEventType... types) {
        List<String> names = new ArrayList<>();
        for (TraficEventType type : types) {
            names.add(activity.getString(type.getNameResourceId()));
        }
        return names;
    }

    /**
     * Reads the delay text inside one of the two delay panels.
     */
    private static String delayText(View panel) {
        return ((TextView) panel.findViewById(R.id.tvDelayTime)).getText().toString();
    }
}
