/*
 * Robolectric tests for the dialogs and hints MainActivity shows at start. They cover the
 * new-version notice and its repeat interval, the blocking outdated-version dialog once the
 * deadline has passed, the review prompt flow and its start and crash thresholds, a remote-config
 * start-up message, and the new-feature badge. State is written before each start, either through
 * PreferenceTool or straight into default SharedPreferences, so the activity reads it during
 * setup. Dialogs are found in Robolectric's shown-dialog list by title prefix, and remote-config
 * server values are emptied before and after every test.
 */
package com.eltelio.dopravnisituace;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.eltelio.dopravnisituace.tools.AskForReviewManager;
import com.eltelio.dopravnisituace.tools.PreferenceTool;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MainActivityMessagesTest {

    /**
     * Title prefixes used to find dialogs; STORE is the data URI expected on the store intent.
     */
    private static final String NEW_VERSION = "Nová verze aplikace je k dispozici";
    private static final String OUTDATED = "Neaktuální verze aplikace";
    private static final String STORE = "market://details?id=com.eltelio.dopravnisituace";
    private static final long DAY = 86400_000L;

    @Before
    public void setUp() {
        // Empty server values, so only tests that set them get a start-up message.
        FirebaseRemoteConfig.setServerValuesForTest(Map.of());
    }

    @After
    public void tearDown() {
        FirebaseRemoteConfig.setServerValuesForTest(Map.of());
    }

    private static PreferenceTool prefs() {
        return PreferenceTool.getInstance();
    }

    private static MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Writes the start count, the first start time as now minus the given age, and the crash count
     * under the keys the review prompt reads. commit() stores them synchronously, before the next
     * start or check.
     */
    private static void earlierStarts(int starts, long firstStartAgo, int crashes) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("appStartsKeyValue", starts)
                .putLong("firstStartKey", System.currentTimeMillis() - firstStartAgo).putInt("appCrashesKey", crashes).commit();
    }

    /**
     * Six starts, three days and no crashes are one start short of the seven the case table below
     * needs. The badge is marked shown so it stays hidden while the review dialogs are handled.
     */
    private static MainActivity reviewDue() {
        earlierStarts(6, 3 * DAY, 0);
        prefs().setNewFeatureBadgeShowen(true);
        return main();
    }

    /**
     * Uses the custom title view's text when one is set, otherwise the plain title.
     */
    private static String title(AlertDialog dialog) {
        View custom = shadowOf(dialog).getCustomTitleView();
        return String.valueOf(custom != null ? ((TextView) custom).getText() : shadowOf(dialog).getTitle());
    }

    private static List<AlertDialog> dialogs(String titleStart) {
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog).map(d -> (AlertDialog) d)
                .filter(d -> title(d).startsWith(titleStart)).collect(Collectors.toList());
    }

    /**
     * Waits for exactly one matching dialog, clicks the button, then idles the main looper so the
     * next dialog or intent from that click is posted.
     */
    private static void click(String titleStart, int button) {
        TestSupport.waitUntil(() -> dialogs(titleStart).size() == 1);
        dialogs(titleStart).get(0).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newVersionMessageWithDeadlineRepeatedOnlyAfterItsInterval() {
        main();
        TestSupport.waitUntil(() -> dialogs(NEW_VERSION).size() == 1);
        String message = String.valueOf(shadowOf(dialogs(NEW_VERSION).get(0)).getMessage());
        assertTrue(message, message.startsWith("Je k dispozici nová verze") && message.contains("Aktualizujte si aplikaci do "));

        // Resetting the check value makes the next start check again, which is seen when 31 is
        // stored back. A notice shown just before is not repeated, so one dialog remains.
        prefs().setLastVersionNumberCheck(0);
        main();
        TestSupport.waitUntil(() -> prefs().getLastVersionNumberCheck() == 31);
        assertEquals(1, dialogs(NEW_VERSION).size());

        // Marking the notice as shown 25 hours ago is past its interval, so the next start shows
        // it a second time.
        prefs().setNewVersionMsgShowenTime(System.currentTimeMillis() - 25 * 3600_000L);
        main();
        TestSupport.waitUntil(() -> dialogs(NEW_VERSION).size() == 2);
    }

    @Test
    public void pastDeadlineWithoutServerOnlyClosesTheApp() {
        prefs().setIsNewVersion(true);
        prefs().setLastVersionNumberCheck(31);
        // The deadline is one hour past, and the API URL points at port 1 on the loopback address
        // where nothing answers. The dialog must still appear without the server. The finally
        // block puts the previous URL back for later tests.
        prefs().setDeadlineVersionWorks(App.dateTimeApiFormat.format(new Date(System.currentTimeMillis() - 3600_000L)));
        String apiUrl = System.getProperty("dopravnisituace.api.url");
        System.setProperty("dopravnisituace.api.url", "http://127.0.0.1:1/api/v2/");
        try {
            MainActivity main = main();
            click(OUTDATED, AlertDialog.BUTTON_POSITIVE);
            assertFalse(shadowOf(dialogs(OUTDATED).get(0)).isCancelable());
            assertEquals(STORE, shadowOf(main).getNextStartedActivity().getDataString());
            assertTrue(main.isFinishing());
        } finally {
            System.setProperty("dopravnisituace.api.url", apiUrl);
        }
    }

    @Test
    public void askForReviewYesLeadsToRating() {
        MainActivity main = reviewDue();
        String app = main.getString(R.string.app_name);
        // Yes on "do you like" leads to the rating question, and yes there opens the store.
        click(main.getString(R.string.do_you_like) + " " + app, AlertDialog.BUTTON_POSITIVE);
        click(main.getString(R.string.will_you_rate) + " " + app, AlertDialog.BUTTON_POSITIVE);
        assertEquals(STORE, shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void askForReviewNoLeadsToFeedbackMail() {
        MainActivity main = reviewDue();
        // No on "do you like" leads to the feedback question, and yes there starts a chooser whose
        // wrapped intent is a mailto intent.
        click(main.getString(R.string.do_you_like), AlertDialog.BUTTON_NEGATIVE);
        click(main.getString(R.string.have_a_moment_for_feedback), AlertDialog.BUTTON_POSITIVE);
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getDataString().startsWith("mailto:"));
    }

    @Test
    public void askForReviewNeedsSevenStartsTwoDaysAndFiveMoreStartsPerCrash() {
        AskForReviewManager manager = AskForReviewManager.getAskForReviewManager();
        // Each row is starts, days since first start, crashes, expected result. Seven starts are
        // needed after at least two days: 7 starts after 1 day give no prompt. Each crash adds
        // five more starts: with 1 crash 11 fail and 12 = 7 + 5 pass, and with 2 crashes 17 = 7 +
        // 10 pass.
        int[][] cases = {{7, 3, 0, 1}, {6, 3, 0, 0}, {7, 1, 0, 0}, {11, 3, 1, 0}, {12, 3, 1, 1}, {17, 3, 2, 1}};
        for (int[] c : cases) {
            earlierStarts(c[0], c[1] * DAY, c[2]);
            assertEquals(c[0] + "/" + c[1] + "/" + c[2], c[3] == 1, manager.shouldShowAskForReview());
        }
    }

    @Test
    public void startUpMessageShownOncePerDay() {
        // The escaped "\n" in the remote value must become a real line break in the dialog
        // message.
        FirebaseRemoteConfig.setServerValuesForTest(Map.of("show_start_up_msg", "true", "start_up_msg", "Ahoj\\nsvěte", "start_up_msg_title", "Zpráva"));
        var controller = Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.waitUntil(() -> dialogs("Zpráva").size() == 1);
        assertEquals("Ahoj\nsvěte", String.valueOf(shadowOf(dialogs("Zpráva").get(0)).getMessage()));
        // A resume on the same day must not show the message again.
        controller.pause().resume();
        TestSupport.settle();
        assertEquals(1, dialogs("Zpráva").size());
    }

    @Test
    public void newFeatureBadgeOnlyForEarlierUsersAnimatedAndHiddenOnTouch() {
        // On a fresh install the badge stays hidden and the flag is set, so only users who had the
        // app before see it.
        assertEquals(View.GONE, main().findViewById(R.id.tvNewFeatureBadge).getVisibility());
        assertTrue(prefs().getNewFeatureBadgeShowen());

        // The choreographer is paused so that the badge animation advances only as the looper is
        // idled, 5 × 20 ms here, after which it has moved down.
        ShadowChoreographer.setPaused(true);
        prefs().setNewFeatureBadgeShowen(false);
        View shown = main().findViewById(R.id.tvNewFeatureBadge);
        assertEquals(View.VISIBLE, shown.getVisibility());
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(shown.getTranslationY() > 0);
        shown.performClick();
        assertEquals(View.GONE, shown.getVisibility());

        prefs().setNewFeatureBadgeShowen(false);
        MainActivity main = main();
        // A touch on the mode spinner hides the badge just as a click on the badge does.
        main.findViewById(R.id.spModeSelection).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals(View.GONE, main.findViewById(R.id.tvNewFeatureBadge).getVisibility());
    }
}
