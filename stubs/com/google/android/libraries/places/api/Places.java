package com.google.android.libraries.places.api;

import android.content.Context;

/**
 * Stand-in for the Google Places SDK's entry point. No Google server is asked:
 * the autocomplete widget searches the places of the data file /trafficdata/places.json.
 */
public class Places {

    private Places() {
    }

    /**
     * The key is ignored here, unlike the SDK.
     */
    public static void initialize(Context context, String apiKey) {
        // Nothing to set up: no server is asked.
    }
}
