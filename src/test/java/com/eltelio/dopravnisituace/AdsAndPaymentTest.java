/*
 * Robolectric tests of ads and the remove-ads purchase. Each test seeds or leaves empty the
 * purchase list that BillingClient queries return, then builds PayActivity or MainActivity. It
 * checks the result through the paid flag in PreferenceTool, the banner in adViewPanel, the two ad
 * menu items and the private _interstitialAd field. Async work such as billing queries and ad
 * loads is let finish with TestSupport.settle or waitUntil before anything is asserted.
 */
package com.eltelio.dopravnisituace;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.eltelio.dopravnisituace.tools.PreferenceTool;
import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AdsAndPaymentTest {

    @Before
    public void setUp() {
        // Clearing here and again after each test means every test starts with no store purchase.
        // paidFlagIsClearedWhenTheStoreHasNoPurchase depends on that empty store.
        BillingClient.clearPurchasesForTest();
    }

    @After
    public void tearDown() {
        BillingClient.clearPurchasesForTest();
    }

    private static boolean paid() {
        return PreferenceTool.getInstance().isPaid();
    }

    private static MainActivity main() {
        // setup() runs the whole lifecycle up to visible. settle then lets the posted billing and
        // ad work finish, so the paid flag and banner have their final state.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.settle();
        return main;
    }

    private static String text(PayActivity pay, int id) {
        return ((TextView) pay.findViewById(id)).getText().toString();
    }

    private static boolean hasBanner(MainActivity main) {
        ViewGroup panel = main.findViewById(R.id.adViewPanel);
        // A banner counts only when the panel holds exactly one child and that child is an AdView.
        // An empty panel or one with extra children gives false.
        return panel.getChildCount() == 1 && panel.getChildAt(0) instanceof AdView;
    }

    private static void assertAdMenuItems(MainActivity main, boolean visible) {
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        assertEquals(visible, menu.findItem(R.id.action_remove_ads).isVisible());
        assertEquals(visible, menu.findItem(R.id.consent_information).isVisible());
    }

    private static void startedTwoDaysAgo() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("appStartsKeyValue", 1).putLong("firstStartKey", System.currentTimeMillis() - 49 * 3600_000L).commit();
        PreferenceTool.getInstance().setNewFeatureBadgeShowen(true);
    }

    @Test
    public void payScreenShowsProductAndCancelledPurchaseChangesNothing() {
        PayActivity pay = Robolectric.buildActivity(PayActivity.class).setup().get();
        View buy = pay.findViewById(R.id.btPayBuy);
        // The buy button becomes visible only once the product details have arrived, so the title
        // and price are read after that.
        TestSupport.waitUntil(() -> buy.getVisibility() == View.VISIBLE);
        assertEquals("Odstranit reklamy", text(pay, R.id.tvPayProductTitle));
        assertEquals("Cena: 49,00 Kč", text(pay, R.id.tvPayProductPrice));

        // No purchase is seeded, so this purchase attempt ends without one. The asserts check that
        // nothing changed: still unpaid, buy button still shown, info text hidden and no dialog
        // left showing.
        buy.performClick();
        TestSupport.settle();
        assertFalse(paid());
        assertEquals(View.VISIBLE, buy.getVisibility());
        assertEquals(View.GONE, pay.findViewById(R.id.tvPayInfo).getVisibility());
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
    }

    @Test
    public void storePurchaseIsShownAcknowledgedAndSetsPaidOnMainScreen() {
        BillingClient.putPurchaseForTest(BillingActivity.SKU_ID, Purchase.PurchaseState.PURCHASED);
        PayActivity pay = Robolectric.buildActivity(PayActivity.class).setup().get();
        TestSupport.waitUntil(() -> pay.findViewById(R.id.tvPayInfo).getVisibility() == View.VISIBLE);
        assertEquals(pay.getString(R.string.pay_already_removed), text(pay, R.id.tvPayInfo));
        assertEquals(View.GONE, pay.findViewById(R.id.btPayBuy).getVisibility());
        boolean[] acknowledged = {false};
        // A second client queries the store to see the acknowledgement the pay screen made.
        // list.get(0) is the single purchase seeded above.
        BillingClient.newBuilder(pay).build().queryPurchasesAsync(BillingClient.SkuType.INAPP, (r, list) -> acknowledged[0] = list.get(0).isAcknowledged());
        // The query callback arrives on the main looper, so it runs only when the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(acknowledged[0]);

        // The main screen then reads the acknowledged store purchase, so it sets the paid flag and
        // adds no banner.
        MainActivity main = main();
        assertTrue(paid());
        assertFalse(hasBanner(main));
    }

    @Test
    public void paidFlagIsClearedWhenTheStoreHasNoPurchase() {
        // The local flag says paid, but the store has no purchase, so the main screen resets the
        // flag and shows the banner.
        PreferenceTool.getInstance().setPaid(true);
        MainActivity main = main();
        assertFalse(paid());
        assertTrue(hasBanner(main));
    }

    @Test
    public void unpaidUserSeesBannerAndConsentItemShowsTheForm() {
        MainActivity main = main();
        assertTrue(hasBanner(main));
        assertAdMenuItems(main, true);
        shadowOf(main).clickMenuItem(R.id.consent_information);
        shadowOf(Looper.getMainLooper()).idle();
        // The consent menu item opens the consent form, recognised here by its positive button
        // label.
        assertEquals("Souhlasím", ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getText());
    }

    @Test
    public void paidUserSeesNoBannerNoInterstitialAndNoAdMenuItems() {
        // The store purchase and the local flag agree, so nothing resets paid. The two-day start
        // would otherwise allow an interstitial, so the null field shows that paying suppresses
        // it.
        BillingClient.putPurchaseForTest(BillingActivity.SKU_ID, Purchase.PurchaseState.PURCHASED);
        PreferenceTool.getInstance().setPaid(true);
        startedTwoDaysAgo();
        MainActivity main = main();
        assertFalse(hasBanner(main));
        assertAdMenuItems(main, false);
        assertNull(ReflectionHelpers.getField(main, "_interstitialAd"));
    }

    @Test
    public void interstitialOnlyAfterTwoDaysShownOnModeChangeAndLoadedAgain() {
        // On a first start with fresh preferences, no interstitial is loaded.
        assertNull(ReflectionHelpers.getField(main(), "_interstitialAd"));

        startedTwoDaysAgo();
        MainActivity main = main();
        Object loaded = ReflectionHelpers.getField(main, "_interstitialAd");
        assertNotNull(loaded);
        ((Spinner) main.findViewById(R.id.spModeSelection)).setSelection(1);
        TestSupport.settle();
        Object next = ReflectionHelpers.getField(main, "_interstitialAd");
        assertNotNull(next);
        assertNotSame(loaded, next);
    }
}
