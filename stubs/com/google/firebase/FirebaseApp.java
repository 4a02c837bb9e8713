package com.google.firebase;

import android.content.Context;

/**
 * Stand-in for Firebase's FirebaseApp: holds the application context. The real one is set up by a
 * content provider at start; here the first Firebase call given a Context (the app's
 * FirebaseAnalytics.getInstance in App.onCreate) sets it up, and context-less parts such as
 * FirebaseRemoteConfig take their Context from it.
 */
public class FirebaseApp {

    private static FirebaseApp sInstance;

    private final Context _applicationContext;

    private FirebaseApp(Context applicationContext) {
        _applicationContext = applicationContext;
    }

    /**
     * Each call replaces the context, so a new application instance (as in each test) is used.
     */
    public static FirebaseApp initializeApp(Context context) {
        sInstance = new FirebaseApp(context.getApplicationContext());
        return sInstance;
    }

    /**
     * Throws IllegalStateException before initializeApp.
     */
    public static FirebaseApp getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process.");
        }
        return sInstance;
    }

    public Context getApplicationContext() {
        return _applicationContext;
    }
}
