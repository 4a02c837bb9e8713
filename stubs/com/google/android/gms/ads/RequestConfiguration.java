package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Mobile Ads SDK's RequestConfiguration: the ids of test devices (the stand-in's
 * ads are blank on every device).
 */
public class RequestConfiguration {

    private final List<String> _testDeviceIds;

    private RequestConfiguration(List<String> testDeviceIds) {
        _testDeviceIds = testDeviceIds;
    }

    public static class Builder {
        private List<String> _testDeviceIds = new ArrayList<>();

        public Builder setTestDeviceIds(List<String> testDeviceIds) {
            _testDeviceIds = new ArrayList<>(testDeviceIds);
            return this;
        }

        public RequestConfiguration build() {
            return new RequestConfiguration(_testDeviceIds);
        }
    }
}
