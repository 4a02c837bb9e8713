/*
 * Tests for the map point picker. It opens centred on the point passed in "lonLatParam" with one
 * marker there, moves that single marker to the tapped point, and on confirm returns the point
 * with result code 123. Without any point, confirm only shows a toast and the screen stays open.
 */
package com.eltelio.dopravnisituace;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MapPointSelectActivityTest {

    @Test
    public void startsOnTheGivenPointAndReturnsTheTappedOne() {
        // The array holds latitude first, as the LatLng built from the same numbers below shows.
        Intent intent = new Intent().putExtra("lonLatParam", new double[]{49.1936, 16.6066});
        MapPointSelectActivity activity = Robolectric.buildActivity(MapPointSelectActivity.class, intent).setup().get();
        GoogleMap map = TestSupport.map(activity, R.id.mapPointSelectMap);
        LatLng brno = new LatLng(49.1936, 16.6066);
        assertEquals(brno, map.getCameraPosition().target);
        assertEquals(brno, map.getMarkers().get(0).getPosition());

        View view = activity.getSupportFragmentManager().findFragmentById(R.id.mapPointSelectMap).getView();
        // A down and an up at the same pixel, 10 ms apart, form a tap. The expected point is that
        // same pixel converted through the map projection.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 30, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 20, 30, 0));
        LatLng tapped = map.getProjection().fromScreenLocation(new Point(20, 30));
        // The tap moves the only marker instead of adding a second one.
        assertEquals(1, map.getMarkers().size());
        assertEquals(tapped, map.getMarkers().get(0).getPosition());

        activity.findViewById(R.id.btMapPointSelectConfirm).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(123, shadowOf(activity).getResultCode());
        // The returned array is latitude then longitude, compared with delta 0, so it must equal
        // the tapped point exactly.
        assertArrayEquals(new double[]{tapped.latitude, tapped.longitude},
                shadowOf(activity).getResultIntent().getDoubleArrayExtra("lonLatParam"), 0);
    }

    @Test
    public void confirmWithoutAPointKeepsTheScreen() {
        // Started without the extra, so the map shows no marker and there is nothing to confirm.
        MapPointSelectActivity activity = Robolectric.buildActivity(MapPointSelectActivity.class).setup().get();
        assertTrue(TestSupport.map(activity, R.id.mapPointSelectMap).getMarkers().isEmpty());
        activity.findViewById(R.id.btMapPointSelectConfirm).performClick();
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.map_point_select_none), ShadowToast.getTextOfLatestToast());
    }
}
