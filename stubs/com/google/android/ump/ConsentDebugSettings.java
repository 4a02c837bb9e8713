package com.google.android.ump;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the User Messaging Platform's ConsentDebugSettings: a debug geography and the
 * hashed ids of test devices (the stand-in requires consent everywhere).
 */
public class ConsentDebugSettings {

    public static final class DebugGeography {
        public static final int DEBUG_GEOGRAPHY_DISABLED = 0;
        public static final int DEBUG_GEOGRAPHY_EEA = 1;

        private DebugGeography() {
        }
    }

    private final int _debugGeography;
    private final List<String> _testDeviceHashedIds;

    private ConsentDebugSettings(int debugGeography, List<String> testDeviceHashedIds) {
        _debugGeography = debugGeography;
        _testDeviceHashedIds = testDeviceHashedIds;
    }

    public static class Builder {
        private int _debugGeography = DebugGeography.DEBUG_GEOGRAPHY_DISABLED;
        private final List<String> _testDeviceHashedIds = new ArrayList<>();

        public Builder(Context context) {
        }

        public Builder setDebugGeography(int debugGeography) {
            _debugGeography = debugGeography;
            return this;
        }

        public Builder addTestDeviceHashedId(String hashedId) {
            _testDeviceHashedIds.add(hashedId);
            return this;
        }

        public ConsentDebugSettings build() {
            return new ConsentDebugSettings(_debugGeography, _testDeviceHashedIds);
        }
    }
}
