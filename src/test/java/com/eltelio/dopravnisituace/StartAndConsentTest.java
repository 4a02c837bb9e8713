/*
 * Checks how the splash screen starts under Robolectric. On a first start it shows a consent
 * dialog, and either answer leads to MainActivity. Later starts go straight on. With no active
 * network it shows a non-cancelable offline dialog, whose positive button tries again.
 */
package com.eltelio.dopravnisituace;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartAndConsentTest {

    private static SplashScreenActivity splash() {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // Running the main looper lets the tasks that the activity posted (such as showing
        // dialogs) happen before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return splash;
    }

    private static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // The click's handler may post more work, such as the next dialog or starting
        // MainActivity, so the looper runs once more.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertOpensMain(SplashScreenActivity splash) {
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void consentFormAnsweredOpensMainAndLaterStartsGoStraightOn() {
        SplashScreenActivity splash = splash();
        assertEquals("Souhlasím", ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getText());
        // Nothing starts until the consent form is answered.
        assertNull(shadowOf(splash).getNextStartedActivity());
        // Even the negative answer leads on to MainActivity.
        click(AlertDialog.BUTTON_NEGATIVE);
        assertOpensMain(splash);

        SplashScreenActivity again = splash();
        // The shown dialogs gather across the whole test, so a count still of 1 means the second
        // start showed no consent form.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertOpensMain(again);
    }

    @Test
    public void offlineDialogTriesAgainAndContinuesOnceOnline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept here, so that the test can later bring the device back online.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        SplashScreenActivity splash = splash();
        AlertDialog offline = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(splash.getString(R.string.no_internet_connection), shadowOf(offline).getTitle());
        assertFalse(shadowOf(offline).isCancelable());

        click(AlertDialog.BUTTON_POSITIVE);
        assertNull(shadowOf(splash).getNextStartedActivity());
        // A retry while still offline shows a second offline dialog instead of going on.
        assertEquals(2, ShadowDialog.getShownDialogs().size());

        shadowOf(cm).setActiveNetworkInfo(network);
        click(AlertDialog.BUTTON_POSITIVE);
        // Once the device is online, the retry brings the consent form.
        assertEquals("Souhlasím", ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getText());
        click(AlertDialog.BUTTON_POSITIVE);
        assertOpensMain(splash);
    }
}
