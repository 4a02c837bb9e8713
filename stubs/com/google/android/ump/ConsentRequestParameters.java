package com.google.android.ump;

/**
 * Stand-in for the User Messaging Platform's ConsentRequestParameters: the stand-in requires
 * consent everywhere, so the debug settings change nothing.
 */
public class ConsentRequestParameters {

    private ConsentRequestParameters() {
    }

    public static class Builder {

        public Builder setConsentDebugSettings(ConsentDebugSettings consentDebugSettings) {
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
