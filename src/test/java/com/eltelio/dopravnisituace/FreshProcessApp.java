package com.eltelio.dopravnisituace;

import com.eltelio.dopravnisituace.api.TraficDataApi;
import com.eltelio.dopravnisituace.billing.AspaBillingClient;
import com.eltelio.dopravnisituace.tools.AskForReviewManager;
import com.eltelio.dopravnisituace.tools.PreferenceTool;

import java.lang.reflect.Field;

/**
 * The app as a new process of it starts for each test (robolectric.properties): the statics that a
 * process starts without are cleared before App.onCreate, and the replacement server runs.
 */
public class FreshProcessApp extends App {

    @Override
    public void onCreate() {
        // Reading SERVER initializes TestSupport, so the server runs before App.onCreate can send
        // requests.
        TestSupport.SERVER.getClass();
        clear(PreferenceTool.class, "instance", null);
        clear(TraficDataApi.class, "sTraficResponses", null);
        clear(TraficDataApi.class, "sDowloadingData", false);
        clear(AspaBillingClient.class, "sInstance", null);
        clear(AskForReviewManager.class, "_instance", null);
        // The change flags start false, as they would in a new process.
        sSettingsChanged = sNightModeChanged = sRoutesCountChanged = false;
        super.onCreate();
    }

    /**
     * A missing or inaccessible field fails the test instead of letting it run with statics left
     * over from the previous test.
     */
    private static void clear(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
