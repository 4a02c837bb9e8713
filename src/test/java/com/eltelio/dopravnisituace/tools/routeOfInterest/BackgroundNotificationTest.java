/*
 * Tests the background polling for routes of interest. CallPlannerReceiver schedules
 * RepeatReceiver at once when a route is active, or plans itself for a later start. RepeatReceiver
 * plans itself every five minutes and starts RepeatServerAskerService. The service notifies new
 * events once and stops polling when no route is active. Each test runs in a zone where it is
 * noon, so the expected alarm times are fixed offsets from the clock reading taken in setUp.
 */
package com.eltelio.dopravnisituace.tools.routeOfInterest;

import static com.eltelio.dopravnisituace.TestSupport.waitUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.eltelio.dopravnisituace.CustomRouteModeTest;
import com.eltelio.dopravnisituace.MainActivity;
import com.eltelio.dopravnisituace.R;
import com.eltelio.dopravnisituace.TestSupport;
import com.eltelio.dopravnisituace.api.TraficDataApi;
import com.eltelio.dopravnisituace.model.RouteOfInterest;
import com.eltelio.dopravnisituace.model.TimeOfInterest;
import com.eltelio.dopravnisituace.tools.PreferenceTool;
import com.eltelio.dopravnisituace.utils.Enums.AppMode;
import com.eltelio.dopravnisituace.utils.Utils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class BackgroundNotificationTest {

    /**
     * Lengths in milliseconds: MINUTE is 60000, HOUR is 3600000 and DAY is 86400000.
     */
    private static final long MINUTE = 60000, HOUR = 60 * MINUTE, DAY = 24 * HOUR;
    private static final int ALL_DAYS = Utils.getActiveDays(true, true, true, true, true, true, true);
    /**
     * This field is set before setUp changes the default zone, so restoreZone can put the real
     * zone back.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private Application app;
    private long now;

    /** A zone in which each test starts at 12:00:00, so no interval crosses midnight whenever it runs. */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        now = System.currentTimeMillis();
        // Epoch time is midnight UTC, so this is how far 12:00 is ahead of the current UTC time of
        // day. At 15:00 UTC, 12h minus 15h is -3h, which floorMod turns into 21h; that is over
        // 12h, so the zone gets -3h and local time is 12:00. SimpleTimeZone without rules has no
        // daylight saving.
        long offset = Math.floorMod(12 * HOUR - now, DAY);
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > 12 * HOUR ? offset - DAY : offset), "Noon"));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /**
     * Keeps only alarms whose PendingIntent targets the given receiver class, and returns their
     * trigger times in milliseconds.
     */
    private List<Long> alarmsFor(Class<?> receiver) {
        return shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().stream()
                .filter(a -> shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName()))
                .map(ScheduledAlarm::getTriggerAtMs).collect(Collectors.toList());
    }

    /**
     * The assertions below treat start and end as HHMM: 1500 to 1600 is 15:00 to 16:00, first due
     * three hours after noon.
     */
    private static RouteOfInterest repeated(int start, int end, int days) {
        RouteOfInterest route = new RouteOfInterest();
        route.setRepeat(true);
        route.setTimesOfInterest(new ArrayList<>());
        route.getTimesOfInterest().add(new TimeOfInterest(start, end, days));
        return route;
    }

    @Test
    public void plannerStartsTheRepeatAlarmWhichPlansItselfAndStartsTheService() {
        new CallPlannerReceiver().onReceive(app, new Intent());
        // The 5000 ms delta allows for the time that passes between setUp and the scheduling.
        assertEquals(now, alarmsFor(RepeatReceiver.class).get(0), 5000);
        new RepeatReceiver().onReceive(app, new Intent());
        // RepeatReceiver replaces its own alarm with one five minutes ahead, and also starts the
        // service.
        assertEquals(now + 5 * MINUTE, alarmsFor(RepeatReceiver.class).get(0), 5000);
        assertEquals(RepeatServerAskerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void serviceNotifiesNewEventsOnceAndTheNotificationOpensTheRoute() {
        RouteOfInterest route = CustomRouteModeTest.storedRoute("Praha", "Humpolec");
        route.setActiveUntilTime(now + HOUR);
        RouteOfInterestManager.getManager().saveRouteOfInterest(route);
        RepeatServerAskerService service = Robolectric.setupService(RepeatServerAskerService.class);
        service.onHandleIntent(new Intent());
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The download runs in the background, so the test waits for the notification instead of
        // checking it at once.
        waitUntil(() -> shadowOf(notifications).size() == 1);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Nová události na trase Praha - Humpolec", notification.extras.getString(Notification.EXTRA_TITLE));
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(route.getRouteId(), open.getLongExtra(MainActivity.SPEICIFIC_ROUTE_ID, -1));
        assertNotNull(open.getStringExtra(MainActivity.ROUTE_RESPONSE_DATA));
        // The second run finds the same events, so after its download ends there is still only one
        // notification.
        service.onHandleIntent(new Intent());
        waitUntil(() -> !TraficDataApi.isDownloadingData());
        assertEquals(1, shadowOf(notifications).size());

        PreferenceTool.getInstance().setLastServerApiVersionChecked("v2");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, open).setup();
        MainActivity activity = controller.get();
        GoogleMap map = TestSupport.map(activity, R.id.map);
        // The opened route shows as one polyline, with more than two markers.
        waitUntil(() -> map.getPolylines().size() == 1 && map.getMarkers().size() > 2);
        assertEquals(AppMode.Custom, PreferenceTool.getInstance().getLastSelectedMode());
        assertTrue(CustomRouteModeTest.positions(map.getMarkers()).containsAll(Arrays.asList(new LatLng(49.9, 14.725), new LatLng(50.081, 14.428))));
        Calendar stamp = TraficDataApi.getLoadedData(AppMode.Custom, route).getUpdateTime();
        controller.recreate();
        // An equal update time shows that recreating the activity reused the loaded data instead
        // of downloading again.
        assertEquals(stamp, TraficDataApi.getLoadedData(AppMode.Custom, route).getUpdateTime());
    }

    @Test
    public void withNoActiveRouteTheServiceStopsPollingAndThePlannerStartsItAgain() {
        RouteOfInterest route = CustomRouteModeTest.storedRoute("Praha", "Humpolec");
        route.setRepeat(true);
        // The route's only time is 15:00 to 16:00, so it is not active at noon.
        route.setTimesOfInterest(repeated(1500, 1600, ALL_DAYS).getTimesOfInterest());
        RouteOfInterestManager.getManager().saveRouteOfInterest(route);
        RepeatReceiver.startRepeatAsking(app, true);
        assertEquals(1, alarmsFor(RepeatReceiver.class).size());
        // With no active route, the service cancels the repeat alarm and plans the planner for
        // 15:00, three hours ahead.
        Robolectric.setupService(RepeatServerAskerService.class).onHandleIntent(new Intent());
        assertTrue(alarmsFor(RepeatReceiver.class).isEmpty());
        assertEquals(now + 3 * HOUR, alarmsFor(CallPlannerReceiver.class).get(0), 5000);

        // An active-until time an hour ahead makes the route active now, so the planner starts
        // polling at once.
        route.setActiveUntilTime(now + HOUR);
        RouteOfInterestManager.getManager().saveRouteOfInterest(route);
        new CallPlannerReceiver().onReceive(app, new Intent());
        assertEquals(now, alarmsFor(RepeatReceiver.class).get(0), 5000);
        new RepeatReceiver().onReceive(app, new Intent());
        assertEquals(RepeatServerAskerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        Robolectric.setupService(RepeatServerAskerService.class).onHandleIntent(new Intent());
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        waitUntil(() -> shadowOf(notifications).size() == 1);
    }

    @Test
    public void plannerStartsPollingNowPlansALaterStartOrNothing() {
        RouteOfInterest route = CustomRouteModeTest.store(repeated(1500, 1600, ALL_DAYS));
        // A repeating route due at 15:00 plans the planner three hours ahead and schedules no
        // polling.
        RouteOfInterestManager.getManager().planPlannerReceiver(app);
        assertEquals(now + 3 * HOUR, alarmsFor(CallPlannerReceiver.class).get(0), 5000);
        assertTrue(alarmsFor(RepeatReceiver.class).isEmpty());
        route.setRepeat(false);
        RouteOfInterestManager.getManager().planPlannerReceiver(app);
        // A route that does not repeat and has no active-until time leaves no alarm of either
        // kind.
        assertTrue(alarmsFor(CallPlannerReceiver.class).isEmpty() && alarmsFor(RepeatReceiver.class).isEmpty());
        route.setActiveUntilTime(now + HOUR);
        RouteOfInterestManager.getManager().planPlannerReceiver(app);
        // A route active until an hour from now starts polling at once, with no later planner
        // alarm.
        assertEquals(now, alarmsFor(RepeatReceiver.class).get(0), 5000);
        assertTrue(alarmsFor(CallPlannerReceiver.class).isEmpty());
    }

    @Test
    public void routeIsActiveInItsTimesAndTellsWhenItStartsNext() {
        RouteOfInterest current = repeated(1100, 1200, ALL_DAYS);
        // 11:00 to 12:00 covers noon, so the repeating route is active.
        assertTrue(current.isActive(true));
        current.setRepeat(false);
        assertFalse(current.isActive(false));
        RouteOfInterest soon = repeated(1201, 1300, ALL_DAYS);
        assertFalse(soon.isActive(true));
        // For a window that starts one minute later, the argument changes the result: true gives
        // false and false gives true.
        assertTrue(soon.isActive(false));
        // For a window starting at 12:01, the method returns 1 and not a time.
        assertEquals(1, soon.getTimeWhenItWillBeActive());
        assertEquals(now + 3 * MINUTE, repeated(1203, 1300, ALL_DAYS).getTimeWhenItWillBeActive(), 5000);
        RouteOfInterest earlier = repeated(1000, 1100, ALL_DAYS);
        // 10:00 to 11:00 has passed today, so the next start is 10:00 tomorrow, 22 hours after
        // noon.
        assertEquals(now + 22 * HOUR, earlier.getTimeWhenItWillBeActive(), 5000);
        earlier.getTimesOfInterest().add(new TimeOfInterest(1203, 1300, ALL_DAYS));
        // With two times, the earliest next start wins: 12:03 today.
        assertEquals(now + 3 * MINUTE, earlier.getTimeWhenItWillBeActive(), 5000);

        // Calendar counts Sunday as 1 to Saturday as 7, and this maps Monday to 1 through Sunday
        // to 7: Monday, 2, gives 7 % 7 + 1 = 1.
        int today = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
        // The day after tomorrow in the same Monday-first numbering: Monday (1) gives 3, and
        // Saturday (6) gives 7 % 7 + 1 = 1, which is Monday.
        int d = (today + 1) % 7 + 1;
        RouteOfInterest later = repeated(1100, 1300, Utils.getActiveDays(d == 1, d == 2, d == 3, d == 4, d == 5, d == 6, d == 7));
        assertFalse(later.isActive(false));
        // 11:00 two days later is two days minus one hour after today's noon.
        assertEquals(now + 2 * DAY - HOUR, later.getTimeWhenItWillBeActive(), 5000);
    }
}
