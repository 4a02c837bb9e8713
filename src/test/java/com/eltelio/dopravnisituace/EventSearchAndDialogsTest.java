/*
 * Tests for BasicLinearEventSearch and for the app's dialogs. The search test downloads All-mode
 * events, builds a route line and checks which events the search places along it. The dialog tests
 * cover three cases. PayActivity's error dialogs finish the activity only in the Finish variant.
 * The pay screen shows a wait dialog until the product arrives. ChoicesDialogFragment hands each
 * answer, with its dialog id, to a host that implements YesNoListener. The click helper idles the
 * main looper before and after pressing a button.
 */
package com.eltelio.dopravnisituace;

import static com.eltelio.dopravnisituace.TestSupport.waitUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.eltelio.dopravnisituace.api.TraficDataApi;
import com.eltelio.dopravnisituace.dto.TraficEvent;
import com.eltelio.dopravnisituace.model.RouteOfInterest;
import com.eltelio.dopravnisituace.tools.searchEventsAlgorithm.BasicLinearEventSearch;
import com.eltelio.dopravnisituace.ui.dialogs.ChoicesDialogFragment;
import com.eltelio.dopravnisituace.ui.dialogs.WaitDialogFragment;
import com.eltelio.dopravnisituace.utils.Enums.AppMode;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;
import com.google.maps.android.SphericalUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class EventSearchAndDialogsTest {

    @Test
    public void linearSearchFindsTheEventsAlongTheRouteLine() {
        CustomRouteModeTest.Result all = new CustomRouteModeTest.Result();
        // The All-mode download supplies the events that the search filters.
        TraficDataApi.getTraficData(true, AppMode.All, all);
        waitUntil(() -> all.data != null);
        List<LatLng> line = new ArrayList<>();
        // The line starts at a point just off the route. It then has 101 points evenly spaced
        // along the great circle between the two coordinates, with fractions 0, 0.01, up to 1.0.
        line.add(new LatLng(49.91, 14.715));
        for (int i = 0; i <= 100; i++) {
            line.add(SphericalUtil.interpolate(new LatLng(49.9, 14.725), new LatLng(49.539, 15.315), i / 100.0));
        }
        RouteOfInterest route = new RouteOfInterest();
        route.setPolyline(PolyUtil.encode(line));
        CustomRouteModeTest.store(route);
        AtomicReference<List<TraficEvent>> found = new AtomicReference<>();
        BasicLinearEventSearch search = new BasicLinearEventSearch(route.getHeader(), all.data.getEvents());
        // The listener may fire off the test thread, and the AtomicReference makes the result
        // visible to the polling in waitUntil.
        search.setListner(found::set);
        search.execute();
        waitUntil(() -> found.get() != null);
        // Only events 101 and 103 lie along this line, and they come back in that order.
        assertEquals(Arrays.asList("101", "103"), found.get().stream().map(TraficEvent::getId).collect(Collectors.toList()));
    }

    private static AlertDialog click(int button) {
        // Idling first makes sure the dialog is shown before the latest one is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        // Idling after the click runs the button's handler, for example the finish in
        // showErrorDialogFinish.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void messageDialogFinishesTheActivityOnlyWhenAsked() {
        PayActivity pay = Robolectric.buildActivity(PayActivity.class).setup().get();
        pay.showErrorDialog("Odstranit reklamy", "Nákup se nezdařil.");
        assertEquals("Nákup se nezdařil.", shadowOf(click(DialogInterface.BUTTON_POSITIVE)).getMessage());
        assertFalse(pay.isFinishing());
        pay.showErrorDialogFinish("Odstranit reklamy", "Obchod není dostupný.");
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(pay.isFinishing());
    }

    @Test
    public void payScreenShowsAWaitDialogUntilTheProductArrives() {
        // Only create() runs here, so the callback is registered before the wait dialog's fragment
        // starts.
        ActivityController<PayActivity> controller = Robolectric.buildActivity(PayActivity.class).create();
        List<Dialog> shown = new ArrayList<>();
        controller.get().getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentStarted(FragmentManager fm, Fragment f) {
                // The cast expects the only fragment started here to be the wait dialog. Back is
                // pressed first, and the dialog is recorded only if it survives, which shows it
                // cannot be dismissed that way.
                Dialog dialog = ((WaitDialogFragment) f).requireDialog();
                dialog.onBackPressed();
                if (dialog.isShowing()) {
                    shown.add(dialog);
                }
            }
        }, false);
        // The rest of the lifecycle loads the product, which should close the wait dialog.
        controller.start().postCreate(null).resume().visible();
        assertEquals(1, shown.size());
        assertFalse(shown.get(0).isShowing());
        // One wait dialog was shown and survived back, it is closed by now, and the price is
        // shown.
        assertEquals(View.VISIBLE, controller.get().tvPayProductPrice.getVisibility());
    }

    /**
     * Records each answer with the dialog id it came with, so the test can check both the order
     * and the ids.
     */
    public static class YesNoHost extends FragmentActivity implements ChoicesDialogFragment.YesNoListener {
        final List<String> answers = new ArrayList<>();

        public void onYes(int dialogId) {
            answers.add("yes " + dialogId);
        }

        public void onNo(int dialogId) {
            answers.add("no " + dialogId);
        }
    }

    @Test
    public void choicesDialogHandsTheAnswerWithItsIdToTheHostActivity() {
        YesNoHost host = Robolectric.buildActivity(YesNoHost.class).setup().get();
        ChoicesDialogFragment.getInstance("Smazat trasu", "Opravdu?", "Ano", "Ne", 7).show(host.getSupportFragmentManager(), "yes");
        shadowOf(Looper.getMainLooper()).idle();
        // Back does not dismiss the choices dialog; only its buttons give an answer.
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        click(DialogInterface.BUTTON_POSITIVE);
        ChoicesDialogFragment.getInstance("Smazat trasu", "Opravdu?", "Ano", "Ne", 8).show(host.getSupportFragmentManager(), "no");
        click(DialogInterface.BUTTON_NEGATIVE);
        // Each answer reaches the host tagged with the id its dialog was created with, and in
        // click order.
        assertEquals(Arrays.asList("yes 7", "no 8"), host.answers);
    }
}
