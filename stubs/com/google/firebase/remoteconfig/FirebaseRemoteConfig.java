package com.google.firebase.remoteconfig;

import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Stand-in for Firebase Remote Config: defaults are read from the app's defaults XML
 * (defaultsMap/entry/key/value); fetchAndActivate activates the values the stand-in "server" holds,
 * which are none unless a test sets them with setServerValuesForTest. Getters answer the activated
 * value, else the default, else false / "". One instance per FirebaseApp (the app's context).
 */
public class FirebaseRemoteConfig {

    private static final Pattern TRUE_VALUE = Pattern.compile("^(1|true|t|yes|y|on)$", Pattern.CASE_INSENSITIVE);

    private static final Map<String, String> sServerValues = new HashMap<>();
    private static FirebaseRemoteConfig sInstance;

    private final FirebaseApp _app;
    private final Map<String, String> _defaults = new HashMap<>();
    private final Map<String, String> _activated = new HashMap<>();

    private FirebaseRemoteConfig(FirebaseApp app) {
        _app = app;
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (sInstance == null || sInstance._app != app) {
            sInstance = new FirebaseRemoteConfig(app);
        }
        return sInstance;
    }

    /**
     * For tests only: replaces the values the stand-in server holds (key to string value).
     */
    public static void setServerValuesForTest(Map<String, String> values) {
        synchronized (sServerValues) {
            sServerValues.clear();
            sServerValues.putAll(values);
        }
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return Tasks.forResult(null);
    }

    /**
     * Reads the defaults XML resource now; the task fails when it cannot be read.
     */
    public Task<Void> setDefaultsAsync(int resourceId) {
        Map<String, String> defaults = new HashMap<>();
        try (XmlResourceParser parser = _app.getApplicationContext().getResources().getXml(resourceId)) {
            String key = null;
            String value = null;
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    if ("entry".equals(parser.getName())) {
                        key = null;
                        value = null;
                    } else if ("key".equals(parser.getName())) {
                        key = parser.nextText();
                    } else if ("value".equals(parser.getName())) {
                        value = parser.nextText();
                    }
                } else if (event == XmlPullParser.END_TAG && "entry".equals(parser.getName())) {
                    if (key != null && value != null) {
                        defaults.put(key, value);
                    }
                }
                event = parser.next();
            }
        } catch (Exception e) {
            return Tasks.forException(e);
        }
        synchronized (this) {
            _defaults.clear();
            _defaults.putAll(defaults);
        }
        return Tasks.forResult(null);
    }

    /**
     * Completes with true when the server's values differ from those activated before.
     */
    public Task<Boolean> fetchAndActivate() {
        Map<String, String> fetched;
        synchronized (sServerValues) {
            fetched = new HashMap<>(sServerValues);
        }
        synchronized (this) {
            boolean changed = !fetched.equals(_activated);
            _activated.clear();
            _activated.putAll(fetched);
            return Tasks.forResult(changed);
        }
    }

    public boolean getBoolean(String key) {
        String value = getValue(key);
        return value != null && TRUE_VALUE.matcher(value).matches();
    }

    public String getString(String key) {
        String value = getValue(key);
        return value != null ? value : "";
    }

    private synchronized String getValue(String key) {
        if (_activated.containsKey(key)) {
            return _activated.get(key);
        }
        return _defaults.get(key);
    }
}
