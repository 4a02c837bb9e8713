package com.google.android.ump;

/**
 * Stand-in for the User Messaging Platform's ConsentRequestParameters: the debug settings of a
 * consent information update (the stand-in requires consent everywhere).
 */
public class ConsentRequestParameters {

    private final ConsentDebugSettings _consentDebugSettings;

    private ConsentRequestParameters(ConsentDebugSettings consentDebugSettings) {
        _consentDebugSettings = consentDebugSettings;
    }

    public static class Builder {
        private ConsentDebugSettings _consentDebugSettings;

        public Builder setConsentDebugSettings(ConsentDebugSettings consentDebugSettings) {
            _consentDebugSettings = consentDebugSettings;
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters(_consentDebugSettings);
        }
    }
}
