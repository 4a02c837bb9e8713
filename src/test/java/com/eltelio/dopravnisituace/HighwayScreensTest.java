/*
 * Tests for the highway route and info screens, opened from the main screen's menu in D1 mode.
 * mainInD1 stores D1 as the last mode and waits until D1 data is loaded and no download is still
 * running. row joins a row's kilometre and place texts for comparison.
 */
package com.eltelio.dopravnisituace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.eltelio.dopravnisituace.api.TraficDataApi;
import com.eltelio.dopravnisituace.tools.PreferenceTool;
import com.eltelio.dopravnisituace.ui.ChainedTextList;
import com.eltelio.dopravnisituace.utils.Enums.AppMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HighwayScreensTest {

    private MainActivity mainInD1() {
        PreferenceTool.getInstance().setLastSelectedMode(AppMode.D1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Both conditions are needed: data can already be loaded while a download is still
        // running.
        TestSupport.waitUntil(() -> TraficDataApi.getLoadedData(AppMode.D1, null) != null && !TraficDataApi.isDownloadingData());
        return main;
    }

    private static String row(View row) {
        return ((TextView) row.findViewById(R.id.tvKm)).getText() + " " + ((TextView) row.findViewById(R.id.tvPlace)).getText();
    }

    @Test
    public void highwayRouteShowsPointsPlannedStretchAndDescription() {
        MainActivity main = mainInD1();
        shadowOf(main).clickMenuItem(R.id.action_highway_route);
        // Returns the activity that the menu item's intent started, built so it can be inspected.
        HighwayRouteActivity route = TestSupport.startedActivity(main, HighwayRouteActivity.class);
        ChainedTextList list = route.findViewById(R.id.chainedTextList);
        // The nine children include one text-only row for the planned stretch, at index 6, between
        // Brno - západ and Brno - jih.
        assertEquals(9, list.getChildCount());
        // The kilometre is formatted with %.1f in the default locale, so the expected text uses
        // the same format and does not hard-code the decimal separator.
        assertEquals(String.format("%.1f", 0f) + " Praha - Spořilov", row(list.getChildAt(0)));
        assertEquals(String.format("%.1f", 182f) + " Brno - západ", row(list.getChildAt(5)));
        assertEquals("úsek v přípravě", ((TextView) list.getChildAt(6)).getText().toString());
        assertEquals(String.format("%.1f", 196f) + " Brno - jih", row(list.getChildAt(8)));
        assertEquals("Praha > Mirošovice > Humpolec > Jihlava > Velké Meziříčí > Brno\n"
                        + "Úsek Praha – Brno: délka 196 km (188 km v provozu, 8 km v přípravě rozšíření)",
                ((TextView) route.findViewById(R.id.tvRouteDescription)).getText().toString());
    }

    @Test
    public void highwayInfoShowsTheHighwaysText() {
        MainActivity main = mainInD1();
        shadowOf(main).clickMenuItem(R.id.action_highway_info);
        HighwayInfoActivity info = TestSupport.startedActivity(main, HighwayInfoActivity.class);
        String text = ((TextView) info.findViewById(R.id.tvHightwayInfo)).getText().toString();
        // The full text is the failure message, so a mismatch shows what was displayed.
        assertTrue(text, text.startsWith("Dálnice D1 spojuje Prahu s Brnem"));
    }

    @Test
    public void highwayInfoWithoutDataShowsAnErrorDialog() {
        // D0 data is never loaded here, so the info screen falls back to the generic error dialog
        // and leaves its text empty.
        PreferenceTool.getInstance().setLastSelectedMode(AppMode.D0);
        HighwayInfoActivity info = Robolectric.buildActivity(HighwayInfoActivity.class).setup().get();
        TestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog dialog = shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Chyba", dialog.getTitle().toString());
        assertEquals("Neznámá chyba.", dialog.getMessage().toString());
        assertEquals("", ((TextView) info.findViewById(R.id.tvHightwayInfo)).getText().toString());
    }
}
