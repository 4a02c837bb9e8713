/*
 * Helpers shared by the Robolectric tests. They start one replacement server for the whole run and
 * let a single test swap in a throwaway server with a fixed answer. They drive the main looper
 * while waiting for the app's background downloads. They also fetch the map of a map fragment, tap
 * its markers and follow an activity's start into the next activity. waitUntil underlies map and
 * the tests' waits: it fails after 15 seconds.
 */
package com.eltelio.dopravnisituace;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import trafficserver.TrafficServer;

/** Shared by the tests: the replacement server on localhost and waiting for the app's async work. */
public final class TestSupport {

    /**
     * Started once, when the class is first loaded, and shared by every test in the same JVM.
     */
    public static final TrafficServer SERVER = TrafficServer.startForApp();

    private TestSupport() {
    }

    /** Runs the main looper, with short sleeps for the background downloads, until the condition holds. */
    public static void waitUntil(BooleanSupplier condition) {
        // The deadline is 15 seconds of wall-clock time; past it, the test fails with an
        // AssertionError instead of hanging.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            // The idle call runs tasks posted to the main looper, and the sleep gives real
            // background threads time to move on.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One more pass runs whatever the work that met the condition posted last.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets pending background work and posted tasks settle. */
    public static void settle() {
        // 25 rounds of running the looper and sleeping 20 ms wait about half a second in all,
        // without checking any condition.
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the action with the app's API pointed at a server that answers every request with the given status and body (none if null). */
    public static void withApiAnswering(int code, String body, Runnable action) throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer that no body follows; with a null body, the write
            // below writes an empty array.
            exchange.sendResponseHeaders(code, body == null ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // The API URL property now points at this server until the finally block puts back the
        // shared server's URL.
        System.setProperty(TrafficServer.API_URL_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        try {
            action.run();
        } finally {
            System.setProperty(TrafficServer.API_URL_PROPERTY, SERVER.apiUrl());
            server.stop(0);
        }
    }

    public static GoogleMap map(FragmentActivity activity, int fragmentId) {
        // The holder lets the callback, which can run later on the main looper, hand the map back
        // out of the lambda.
        AtomicReference<GoogleMap> map = new AtomicReference<>();
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(fragmentId)).getMapAsync(map::set);
        waitUntil(() -> map.get() != null);
        return map.get();
    }

    /** Taps the map's view where the marker is, as a user would. */
    public static void tapMarker(FragmentActivity activity, int fragmentId, GoogleMap map, Marker marker) {
        // The marker's geographic position is turned into pixels within the map view, where the
        // touch must land.
        android.graphics.Point p = map.getProjection().toScreenLocation(marker.getPosition());
        View view = activity.getSupportFragmentManager().findFragmentById(fragmentId).getView();
        // A down event at 0 ms and an up event at 10 ms at the same point make a short tap.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, p.x, p.y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Takes the next start intent recorded on the source activity, which also removes it from the
     * shadow's queue. It checks that the intent targets the expected class, then builds and sets
     * up that activity with the same intent, so its extras arrive.
     */
    public static <T extends Activity> T startedActivity(Activity from, Class<T> type) {
        android.content.Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + intent);
        }
        return org.robolectric.Robolectric.buildActivity(type, intent).setup().get();
    }
}
