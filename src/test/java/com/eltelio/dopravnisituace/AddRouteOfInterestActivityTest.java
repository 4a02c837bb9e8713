/*
 * Robolectric tests that drive AddRouteOfInterestActivity through its views. They cover creating,
 * saving, reopening and deleting a route against the server, passing a map point to and from
 * MapPointSelectActivity, validating route names, and capping waypoints. Helpers open the screen
 * with a route id, type an autocomplete search, set times through the picker dialog, read view
 * text and the latest dialog title, and load the stored route headers. The asserted texts are the
 * app's own strings, so the tests must change when those resources change.
 */
package com.eltelio.dopravnisituace;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.eltelio.dopravnisituace.api.TraficDataApi;
import com.eltelio.dopravnisituace.model.RouteOfInterest;
import com.eltelio.dopravnisituace.model.TimeOfInterest;
import com.eltelio.dopravnisituace.tools.PreferenceTool;
import com.eltelio.dopravnisituace.tools.routeOfInterest.RepeatReceiver;
import com.eltelio.dopravnisituace.tools.routeOfInterest.RouteOfInterestManager;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AddRouteOfInterestActivityTest {

    /**
     * Passes the id as the edit extra; the tests pass -1 to open an empty, new route.
     */
    private static AddRouteOfInterestActivity open(long editRouteId) {
        Intent intent = new Intent().putExtra(AddRouteOfInterestActivity.EDIT_ROUTE_ID, editRouteId);
        // setup() drives the activity through create, start and resume before returning it.
        return Robolectric.buildActivity(AddRouteOfInterestActivity.class, intent).setup().get();
    }

    /**
     * The panel click picks which point the search fills; the query goes into the autocomplete
     * fragment's view, and the search action submits it.
     */
    private static void search(AddRouteOfInterestActivity activity, int panel, String query) {
        activity.findViewById(panel).performClick();
        EditText field = (EditText) activity.getSupportFragmentManager().findFragmentById(R.id.autocomplete_fragment).getView();
        field.setText(query);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /**
     * Opens the picker from the field, sets the time on the newest dialog and confirms it, as a
     * user would.
     */
    private static void pickTime(View panel, int field, int hour, int minute) {
        panel.findViewById(field).performClick();
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * Settles pending work first, so the dialog read is one raised by queued work.
     */
    private static String latestDialogTitle() {
        TestSupport.settle();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    private static List<RouteOfInterest> storedRoutes() {
        // Initialises the manager with the application before the headers are read.
        RouteOfInterestManager.init(RuntimeEnvironment.getApplication());
        return RouteOfInterestManager.getManager().getAllRoutesOfInterestHeaders();
    }

    @Test
    public void newRouteIsPostedStoredAndPlannedThenEditedAndDeleted() throws Exception {
        AddRouteOfInterestActivity activity = open(-1);
        GoogleMap map = TestSupport.map(activity, R.id.map);
        search(activity, R.id.llStartPointPanel, "Brno");
        search(activity, R.id.llAddWaypointPanel, "Jihlava");
        // Grants fine location and sets a last known GPS fix, so that choosing the current
        // location has a position to use.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(50.0874);
        here.setLongitude(14.4208);
        shadowOf(activity.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        click(activity, R.id.llEndPointPanel);
        click(activity, R.id.llMineLocationPanel);
        // The route is drawn asynchronously; waiting for the first polyline avoids reading a map
        // that is still empty.
        TestSupport.waitUntil(() -> !map.getPolylines().isEmpty());
        // For this start, waypoint and end, the test expects the first polyline to have exactly
        // three points.
        assertEquals(3, map.getPolylines().get(0).getPoints().size());

        ((EditText) activity.findViewById(R.id.etRouteName)).setText("Do Prahy");
        ((CompoundButton) activity.findViewById(R.id.swRepeat)).setChecked(true);
        View panel = ((ViewGroup) activity.findViewById(R.id.llTimesPanels)).getChildAt(0);
        // 7:05 is shown as 07:05 and stored later as 705, that is 7 × 100 + 5.
        pickTime(panel, R.id.etStartTime, 7, 5);
        pickTime(panel, R.id.etEndTime, 8, 30);
        assertEquals("07:05", text(activity, R.id.etStartTime));
        // Selecting Monday alone yields the active-days value 2 that is asserted after saving.
        panel.findViewById(R.id.btMonday).performClick();
        ((Spinner) activity.findViewById(R.id.spActivateTimeSpinner)).setSelection(1);
        click(activity, R.id.btAddTimePanel);
        // The second panel, added by the button, holds an interval from 22:00 to 6:00, where the
        // end comes before the start.
        View night = ((ViewGroup) activity.findViewById(R.id.llTimesPanels)).getChildAt(1);
        pickTime(night, R.id.etStartTime, 22, 0);
        pickTime(night, R.id.etEndTime, 6, 0);
        click(activity, R.id.btSave);
        // Save is refused with the dialog whose title is asserted here while that panel exists;
        // deleting the panel lets the next save finish the activity.
        assertEquals("Chybné nastavení času zájmu", latestDialogTitle());
        night.findViewById(R.id.llDeletePanel).performClick();
        click(activity, R.id.btSave);
        TestSupport.waitUntil(activity::isFinishing);

        RouteOfInterest saved = storedRoutes().get(0);
        assertEquals("Do Prahy", saved.getRouteName());
        assertEquals("Praha", saved.getEndPointDesc());
        // The stored URL is the server's interest path with the route's server id, followed by a
        // query string.
        assertTrue(saved.getServerUrl().startsWith(TestSupport.SERVER.apiUrl() + "interest/" + saved.getServerId() + "?"));
        assertEquals(new LatLng(49.3961, 15.5908), saved.getWaypoints().get(0).getGpsPosition().tranform());
        TimeOfInterest time = saved.getTimesOfInterest().get(0);
        // Start 705, end 830 and days 2, compared in that order.
        assertArrayEquals(new int[]{705, 830, 2}, new int[]{time.getStartTime(), time.getEndTime(), time.getActiveDays()});
        PendingIntent alarm = shadowOf(activity.getSystemService(AlarmManager.class)).peekNextScheduledAlarm().operation;
        // With repeat switched on, saving schedules an alarm aimed at RepeatReceiver.
        assertEquals(RepeatReceiver.class.getName(), shadowOf(alarm).getSavedIntent().getComponent().getClassName());

        // Reopening with the saved id must restore the name, start, times and active text, and
        // draw one polyline with two markers.
        AddRouteOfInterestActivity edit = open(saved.getRouteId());
        GoogleMap editMap = TestSupport.map(edit, R.id.map);
        assertEquals("Do Prahy", text(edit, R.id.etRouteName));
        assertEquals("Brno", text(edit, R.id.tvRouteStart));
        assertEquals("07:05", text(edit, R.id.etStartTime));
        assertEquals("Aktivní následujících 59 min", text(edit, R.id.tvActiveForNext));
        assertEquals(1, editMap.getPolylines().size());
        assertEquals(2, editMap.getMarkers().size());
        click(edit, R.id.btDelete);
        // Confirms the delete dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil(edit::isFinishing);
        assertTrue(storedRoutes().isEmpty());
        HttpURLConnection get = (HttpURLConnection) new URL(saved.getServerUrl()).openConnection();
        get.setRequestProperty("Authorization", PreferenceTool.getInstance().getAccessToken());
        // Deleting must also remove the route at the server, which then answers 404 even with the
        // stored token.
        assertEquals(404, get.getResponseCode());

        RouteOfInterest listed = CustomRouteModeTest.storedRoute("Praha", "Humpolec");
        // This URL has no query string, so this part checks that deleting by that address also
        // removes the route.
        listed.setServerUrl(TestSupport.SERVER.apiUrl() + "interest/" + listed.getServerId()); // the address the server lists
        CustomRouteModeTest.Result deleted = new CustomRouteModeTest.Result();
        TraficDataApi.deleteRouteOfInterest(listed, deleted);
        // Deletion completes asynchronously; the result's json field is set when it ends.
        TestSupport.waitUntil(() -> deleted.json != null);
        get = (HttpURLConnection) new URL(listed.getServerUrl()).openConnection();
        get.setRequestProperty("Authorization", PreferenceTool.getInstance().getAccessToken());
        assertEquals(404, get.getResponseCode());
    }

    @Test
    public void pointFromTheMapComesBackFromMapPointSelect() {
        AddRouteOfInterestActivity activity = open(-1);
        GoogleMap map = TestSupport.map(activity, R.id.map);
        search(activity, R.id.llStartPointPanel, "Brno");
        click(activity, R.id.llEndPointPanel);
        click(activity, R.id.llSelectPointFromMapPanel);
        // Choosing a point from the map must start MapPointSelectActivity for a result, with
        // request code 98.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MapPointSelectActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(98, request.requestCode);

        // Delivers result code 123 with latitude 49.4 and longitude 15.6, the shape
        // MapPointSelectActivity returns.
        shadowOf(activity).receiveResult(request.intent, 123, new Intent().putExtra("lonLatParam", new double[]{49.4, 15.6}));
        TestSupport.waitUntil(() -> !map.getPolylines().isEmpty());
        // Once the route is redrawn, marker 1 must sit at the returned point.
        assertEquals(new LatLng(49.4, 15.6), map.getMarkers().get(1).getPosition());

        click(activity, R.id.llEndPointPanel);
        click(activity, R.id.llSelectPointFromMapPanel);
        // Opening the map picker again must send the chosen point back as the preselection.
        double[] sent = shadowOf(activity).getNextStartedActivityForResult().intent.getDoubleArrayExtra("lonLatParam");
        // A delta of 0 requires the values to come back unchanged.
        assertArrayEquals(new double[]{49.4, 15.6}, sent, 0);
    }

    @Test
    public void nameIsRequiredUniqueOrGeneratedFromTheDestinationTown() {
        RouteOfInterest stored = new RouteOfInterest();
        stored.setRouteName("Brno");
        // A stored route named Brno makes that name a duplicate.
        RouteOfInterestManager.getManager().addRouteOfInterest(stored);
        AddRouteOfInterestActivity activity = open(-1);
        search(activity, R.id.llStartPointPanel, "Praha");
        search(activity, R.id.llEndPointPanel, "Brno");
        EditText name = activity.findViewById(R.id.etRouteName);
        name.setText("Brno");
        click(activity, R.id.btSave);
        // The duplicate is flagged on the name field, and the activity stays open.
        assertEquals("Jméno trasy musí být unikátní", name.getError().toString());

        name.setText("");
        click(activity, R.id.btSave);
        // An empty name is flagged as well, and a dialog offers a name built from the destination,
        // here Brno 2.
        assertEquals("Jméno trasy musí být vyplněno", name.getError().toString());
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(offer).getMessage().toString().contains("jméno Brno 2 a uložit?"));
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil(activity::isFinishing);
        // Index 1, because the new route follows the one stored at the start of the test.
        assertEquals("Brno 2", RouteOfInterestManager.getManager().getAllRoutesOfInterestHeaders().get(1).getRouteName());
    }

    @Test
    public void atMostNineWaypoints() {
        AddRouteOfInterestActivity activity = open(-1);
        ViewGroup waypoints = activity.findViewById(R.id.llWaypointsPanel);
        // Ten attempts, one more than the nine allowed.
        for (int i = 0; i < 10; i++) {
            click(activity, R.id.llAddWaypointPanel);
        }
        assertEquals("Maximální počet průjezdních bodů", latestDialogTitle());
        // After the tenth click is refused, the panel holds 18 child views.
        assertEquals(18, waypoints.getChildCount());
    }
}
