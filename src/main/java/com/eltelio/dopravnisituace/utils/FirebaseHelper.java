/*
 * Wraps Firebase Analytics behind static methods, one per tracked user action. initFirebaseHelper
 * stores the shared FirebaseAnalytics instance and must run before any send method, since each one
 * uses that static field directly. Every send method builds a new Bundle of parameters and logs
 * one event under a fixed name. The delete methods and sendStartRouteOfInterest log with an empty
 * Bundle.
 */
package com.eltelio.dopravnisituace.utils;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class FirebaseHelper {
    /**
     * Assigned only in initFirebaseHelper; null before that call.
     */
    private static FirebaseAnalytics sFirebaseAnalytics;

    public static void initFirebaseHelper(Context context) {
        sFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    public static void sendChangeMode(String modeType) {
        Bundle bundle = new Bundle();
        bundle.putString("ModeType", modeType);
        sFirebaseAnalytics.logEvent("ChangeMode", bundle);
    }



    /**
     * eventType names the event type that was toggled, and turnedOn carries its new state; the
     * other settings events reuse the same turnedOn key.
     */
    public static void sendChangeSettingsEvent(String eventType, boolean showing) {
        Bundle bundle = new Bundle();
        bundle.putString("eventType", eventType);
        bundle.putBoolean("turnedOn", showing);
        sFirebaseAnalytics.logEvent("Settings_EventTypeShowing", bundle);
    }

    public static void sendChangedSettingsClusterAcidents(boolean showing) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("turnedOn", showing);
        sFirebaseAnalytics.logEvent("Settings_ClusterAcidents", bundle);
    }

    public static void sendChangeSettingsClusterOnHigwayMode(boolean showing) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("turnedOn", showing);
        sFirebaseAnalytics.logEvent("Settings_ClusterInHigwayMode", bundle);
    }

    public static void sendChangeNightModeSettings(boolean showing) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("turnedOn", showing);
        sFirebaseAnalytics.logEvent("Settings_NightModeMode", bundle);
    }

    public static void sendAddedRouteOfInterest(String from, String to) {
        Bundle bundle = new Bundle();
        bundle.putString("from", from);
        bundle.putString("to", to);
        sFirebaseAnalytics.logEvent("Add_route_of_interest", bundle);
    }

    public static void sendDeleteRouteOfInterest() {
        Bundle bundle = new Bundle();
        sFirebaseAnalytics.logEvent("Delete_route_of_interest", bundle);
    }

    /**
     * Sends the caller's value unchanged as an int parameter, e.g. sendAddWaypoint(3) logs
     * count=3.
     */
    public static void sendAddWaypoint(int count) {
        Bundle bundle = new Bundle();
        bundle.putInt("count", count);

        sFirebaseAnalytics.logEvent("Add_waypoint", bundle);
    }

    public static void sendDeleteWaypoint() {
        Bundle bundle = new Bundle();
        sFirebaseAnalytics.logEvent("Delete_waypoint", bundle);
    }

    public static void sendStartRouteOfInterest() {
        Bundle bundle = new Bundle();
        sFirebaseAnalytics.logEvent("Start_route_of_interest", bundle);
    }
}
