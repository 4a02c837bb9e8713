/*
 * Starts the app's process-wide services when the Application is created and keeps a static handle
 * to it so any class can reach the application context. onCreate runs its steps in order:
 * Firebase, the static handle, preferences, then ads setup only for unpaid users. It then sets an
 * HTTPS socket factory on old platforms, the route-of-interest manager, and Places with the maps
 * key. The static formats and change flags are shared, mutable state readable from anywhere in the
 * process.
 */
package com.eltelio.dopravnisituace;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Debug;

import androidx.multidex.MultiDexApplication;

import com.eltelio.dopravnisituace.tools.PreferenceTool;
import com.eltelio.dopravnisituace.tools.routeOfInterest.RouteOfInterestManager;
import com.eltelio.dopravnisituace.utils.FirebaseHelper;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.libraries.places.api.Places;

import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class App extends MultiDexApplication {

    /**
     * Pattern for API timestamps; ZZZ formats the zone as an RFC 822 offset such as +0100.
     */
    public static final SimpleDateFormat dateTimeApiFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZ");
    public static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    public static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
    /**
     * Process-wide flags with no synchronisation; any class can set or read them.
     */
    public static boolean sSettingsChanged = false;

    public static boolean sNightModeChanged = false;
    public static boolean sRoutesCountChanged=false;
    /**
     * Set in onCreate; stays null until then.
     */
    private static Application sApplication;

    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseHelper.initFirebaseHelper(this);
        sApplication = this;
        // PreferenceTool.init comes before the getInstance call just below.
        PreferenceTool.init(this);

        // Mobile ads are initialised and configured only when the preferences say the app is not
        // paid.
        if (!PreferenceTool.getInstance().isPaid()) {
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                }
            });

            // Test devices that receive test ads
            List<String> listTest = new ArrayList<>();

            listTest.add("");
            // With a debugger attached, two more entries join the test device list.
            if (Debug.isDebuggerConnected()) {
                listTest.add("");
                listTest.add("");
            }

            MobileAds.setRequestConfiguration(
                    new RequestConfiguration.Builder().setTestDeviceIds(listTest).build());
        }

        // Older Android versions: server certificates are checked by the platform's default trust managers
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            SSLContext sc;
            try {
                // Passing a null KeyStore to init makes the factory use the platform's default
                // trust store.
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory.init((KeyStore) null);
                sc = SSLContext.getInstance("SSL");
                sc.init(null, factory.getTrustManagers(), new java.security.SecureRandom());
                // Replaces the default socket factory for every later HttpsURLConnection in the
                // process; an exception anywhere in the try leaves the previous factory in place.
                HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
            } catch (Exception e) {
            }
        }

        RouteOfInterestManager.init(this);

        String apiKey = getString(R.string.google_maps_key);
        // Places must be initialised before its clients are used, so this runs while the
        // application is created.
        Places.initialize(getApplicationContext(), apiKey);
    }

    public static String getLocalizedString(int idString) {
        return getContext().getString(idString);
    }

    /**
     * Application context can be used throughout app.
     */
    public static Context getContext() {
        // Throws NullPointerException if called before onCreate has set sApplication.
        return sApplication.getApplicationContext();
    }
}
