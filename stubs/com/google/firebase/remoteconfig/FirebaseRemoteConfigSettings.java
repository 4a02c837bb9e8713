package com.google.firebase.remoteconfig;

/**
 * Stand-in for Firebase Remote Config's settings: the stand-in's server is asked on every fetch,
 * so the minimum fetch interval changes nothing.
 */
public class FirebaseRemoteConfigSettings {

    private FirebaseRemoteConfigSettings() {
    }

    public static class Builder {

        public Builder setMinimumFetchIntervalInSeconds(long seconds) {
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings();
        }
    }
}
