package com.google.android.gms.ads;

/**
 * Stand-in for the Mobile Ads SDK's AdRequest: a request without targeting, as the app builds it.
 */
public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
