/*
 * Tests for SettingsActivity and how its changes reach other screens. The activity shows one
 * switch per event type, in ordinal order, and switches for accident clustering, highway
 * clustering and night mode. Each click stores the value in PreferenceTool and sets
 * App.sSettingsChanged. MainActivity is paused and stopped while settings are open, then
 * restarted, so the tests can check that its markers, theme and map style follow the change and
 * that the flag is cleared. Every screen is also checked to open in the night theme when night
 * mode is stored.
 */
package com.eltelio.dopravnisituace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ContextThemeWrapper;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.eltelio.dopravnisituace.api.TraficDataApi;
import com.eltelio.dopravnisituace.tools.PreferenceTool;
import com.eltelio.dopravnisituace.utils.Enums.AppMode;
import com.eltelio.dopravnisituace.utils.Enums.TraficEventType;
import com.google.android.gms.maps.GoogleMap;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Counts markers that sit on the converted position of any TraficSituation event in the
     * All-mode data, so other marker types do not count.
     */
    private static long situationMarkers(GoogleMap map) {
        return map.getMarkers().stream().filter(m -> TraficDataApi.getLoadedData(AppMode.All, null).getEvents().stream().anyMatch(
                e -> e.getMainEventType() == TraficEventType.TraficSituation && m.getPosition().equals(e.getPosition().tranform()))).count();
    }

    private static int themeOf(Activity activity) throws Exception {
        // The theme id is read by reflection because getThemeResId is not public API; an activity
        // that is not a ContextThemeWrapper would make invoke throw.
        return (int) ContextThemeWrapper.class.getMethod("getThemeResId").invoke(activity);
    }

    @Test
    public void disablingATypeRemovesItsMarkersWhenMainResumes() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        GoogleMap map = TestSupport.map(controller.get(), R.id.map);
        // The data is checked for null first, so situationMarkers never reads missing data while
        // the download runs.
        TestSupport.waitUntil(() -> TraficDataApi.getLoadedData(AppMode.All, null) != null && situationMarkers(map) == 2);
        shadowOf(controller.get()).clickMenuItem(R.id.action_settings);
        controller.pause().stop();
        // The settings screen is taken from the intent started by the menu click, while main stays
        // paused and stopped as it would behind it.
        SettingsActivity settings = TestSupport.startedActivity(controller.get(), SettingsActivity.class);
        LinearLayout types = settings.findViewById(R.id.llSettingsEventTypes);
        assertEquals(TraficEventType.values().length, types.getChildCount());
        // Rows follow TraficEventType ordinal order, one per type, so the ordinal picks that
        // type's switch.
        types.getChildAt(TraficEventType.TraficSituation.ordinal()).performClick();
        assertFalse(PreferenceTool.getInstance().isTraficEventTypeEnabled(TraficEventType.TraficSituation));
        assertTrue(App.sSettingsChanged);
        // Restart and resume apply the flagged change to the map, remove both situation markers
        // and clear the flag.
        controller.restart().resume();
        TestSupport.settle();
        assertEquals(0, situationMarkers(map));
        assertFalse(App.sSettingsChanged);
    }

    @Test
    public void eachSwitchShowsItsSettingStoresTheChangeAndFlagsIt() {
        PreferenceTool prefs = PreferenceTool.getInstance();
        prefs.setTraficEventTypeEnabled(TraficEventType.Fog, false);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        LinearLayout types = settings.findViewById(R.id.llSettingsEventTypes);
        // Fog was turned off before start, so its switch is shown unchecked while Wind, left as
        // stored, is checked.
        assertFalse(((CompoundButton) types.getChildAt(TraficEventType.Fog.ordinal())).isChecked());
        assertTrue(((CompoundButton) types.getChildAt(TraficEventType.Wind.ordinal())).isChecked());
        int[] ids = {R.id.swSettingsClusterAccidents, R.id.swSettingsClusterHighway, R.id.swSettingsNightMode};
        BooleanSupplier[] stored = {prefs::isClusterAcidentsWithOtherEvents, prefs::isClusterEventsInHighwayMode, prefs::isNightMode};
        for (int i = 0; i < ids.length; i++) {
            // The flag is cleared before each click, so each switch must set it on its own.
            App.sSettingsChanged = false;
            settings.findViewById(ids[i]).performClick();
            assertTrue(stored[i].getAsBoolean());
            assertTrue(App.sSettingsChanged);
        }
        // Only the night mode switch is expected to set this second flag, checked after all three
        // clicks.
        assertTrue(App.sNightModeChanged);
    }

    @Test
    public void nightModeThemesNewScreensAndTheMapStyle() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity day = controller.get();
        assertEquals(R.style.AppTheme, themeOf(day));
        // In day mode the map style is the empty JSON array.
        assertEquals("[]", TestSupport.map(day, R.id.map).getMapStyle().getJson());
        shadowOf(day).clickMenuItem(R.id.action_settings);
        controller.pause().stop();
        SettingsActivity settings = TestSupport.startedActivity(day, SettingsActivity.class);
        settings.findViewById(R.id.swSettingsNightMode).performClick();
        controller.restart().resume();
        TestSupport.settle();
        MainActivity night = controller.get();
        // After night mode is turned on, returning to main gives a new activity instance, so the
        // theme change comes from recreating the screen.
        assertTrue(night != day);
        assertEquals(R.style.AppThemeNight, themeOf(night));
        assertEquals(R.style.AppThemeNight, themeOf(Robolectric.buildActivity(SettingsActivity.class).setup().get()));
        // The night map style must equal the raw resource text exactly, read as UTF-8.
        try (InputStream raw = night.getResources().openRawResource(R.raw.map_night_style_json)) {
            assertEquals(new String(raw.readAllBytes(), StandardCharsets.UTF_8), TestSupport.map(night, R.id.map).getMapStyle().getJson());
        }
    }

    @Test
    public void everyScreenOpensInTheNightTheme() throws Exception {
        // Night mode is stored before any screen starts, so each one must pick the night theme
        // during setup.
        PreferenceTool.getInstance().setNightMode(true);
        Class<?>[] screens = {MainActivity.class, HighwayRouteActivity.class, HighwayInfoActivity.class, AddRouteOfInterestActivity.class,
                RouteOfInterestsListActivity.class, MapPointSelectActivity.class, PayActivity.class, SettingsActivity.class};
        for (Class<?> screen : screens) {
            Activity activity = Robolectric.buildActivity(screen.asSubclass(Activity.class)).setup().get();
            assertEquals(screen.getSimpleName(), R.style.AppThemeNight, themeOf(activity));
        }
    }
}
