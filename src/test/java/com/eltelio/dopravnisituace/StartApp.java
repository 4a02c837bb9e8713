/*
 * Starts the whole app as its launcher would, against the replacement server, with fine location
 * granted and a last known position in Prague. It accepts the first alert dialog, follows the
 * splash screen into MainActivity and waits for the map and for the data of the last selected
 * mode. It then prints the mode, the event count, the marker and cluster counts and the text of
 * each alert dialog still showing. Finally it draws the window into a PNG.
 */
package com.eltelio.dopravnisituace;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.Spinner;

import com.eltelio.dopravnisituace.api.TraficDataApi;
import com.eltelio.dopravnisituace.tools.PreferenceTool;
import com.eltelio.dopravnisituace.utils.Enums.AppMode;
import com.google.android.gms.maps.GoogleMap;
import com.google.maps.android.clustering.ClusterManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Starts the app as its host would and prints and saves (target/screenshots/main.png) its main screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", application = App.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Reading TestSupport.SERVER loads TestSupport, whose static field starts the server
        // before any activity is built.
        System.out.println("Replacement server: " + TestSupport.SERVER.apiUrl() + " and " + TestSupport.SERVER.dataUrl());
        Application app = RuntimeEnvironment.getApplication();
        // The permission is granted before the launch, so that the app can read the location set
        // below.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location praha = new Location(LocationManager.GPS_PROVIDER);
        praha.setLatitude(50.0755);
        praha.setLongitude(14.4378);
        praha.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, praha);

        // The launch intent resolves to the launcher activity in the manifest, as a real start
        // from the home screen would.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, launch).setup().get();
        // The dialog can come after posted or background work, so the test waits for it instead of
        // reading it at once.
        TestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // On a fresh start the latest alert dialog is the consent form, and its positive button
        // accepts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The splash screen finishes once it has started the next activity.
        TestSupport.waitUntil(splash::isFinishing);
        MainActivity main = TestSupport.startedActivity(splash, MainActivity.class);
        GoogleMap map = TestSupport.map(main, R.id.map);
        AppMode mode = PreferenceTool.getInstance().getLastSelectedMode();
        // Both checks are needed: the data can be present from an earlier load while a new
        // download is still running.
        TestSupport.waitUntil(() -> TraficDataApi.getLoadedData(mode, null) != null && !TraficDataApi.isDownloadingData());
        // Gives markers and clustering time to be drawn from the loaded data before anything is
        // counted.
        TestSupport.settle();

        // mClusterManager is private, so it is read by reflection; renaming it breaks this with
        // NoSuchFieldException.
        Field field = MainActivity.class.getDeclaredField("mClusterManager");
        field.setAccessible(true);
        ClusterManager<?> clusters = (ClusterManager<?>) field.get(main);
        System.out.println("Mode: " + ((Spinner) main.findViewById(R.id.spModeSelection)).getSelectedItem());
        System.out.println("Events: " + TraficDataApi.getLoadedData(mode, null).getEvents().size());
        System.out.println("Markers on the map: " + map.getMarkers().size() + ", of them clusters: "
                + clusters.getClusterMarkerCollection().getMarkers().size());
        // The shown list also keeps dismissed dialogs, so only those still showing are printed.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog instanceof AlertDialog) {
                ShadowAlertDialog shown = shadowOf((AlertDialog) dialog);
                System.out.println("Dialog: " + shown.getTitle() + ": " + shown.getMessage());
            }
        }

        View root = main.getWindow().getDecorView();
        // The qualifiers give a 360 by 640 dp screen at xhdpi (2x), so the decor view spans up to
        // 720 by 1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screenshots/main.png");
        // The folder is created first, because FileOutputStream fails on a path whose folder does
        // not exist.
        out.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(out)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("Screenshot: " + out.getAbsolutePath());
    }
}
