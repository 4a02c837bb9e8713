/*
 * Tests the routes-of-interest list. An empty store shows the empty text, and a route added to
 * RouteOfInterestManager appears after pause and resume. A row shows the route's name, its start
 * and end as "start → end" and the active label. Tapping a row opens AddRouteOfInterestActivity
 * with the route id under EDIT_ROUTE_ID, and the add button opens it without that extra.
 */
package com.eltelio.dopravnisituace;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.eltelio.dopravnisituace.model.RouteOfInterest;
import com.eltelio.dopravnisituace.tools.routeOfInterest.RouteOfInterestManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RouteOfInterestsListActivityTest {

    private static String text(View item, int id) {
        return ((TextView) item.findViewById(id)).getText().toString();
    }

    @Test
    public void listsStoredRoutesOpensThemAndRefreshesOnResume() {
        ActivityController<RouteOfInterestsListActivity> controller = Robolectric.buildActivity(RouteOfInterestsListActivity.class).setup();
        RouteOfInterestsListActivity activity = controller.get();
        ListView list = activity.findViewById(R.id.lvRoutesOfInterest);
        assertEquals(0, list.getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvRoutesOfInterestEmpty).getVisibility());

        RouteOfInterest route = new RouteOfInterest();
        route.setRouteId(42);
        route.setRouteName("Do práce");
        route.setStartPointDesc("Praha");
        route.setEndPointDesc("Brno");
        // Active until an hour from now, so the row must show the active label.
        route.setActiveUntilTime(System.currentTimeMillis() + 3600_000);
        // The route is only added to the manager, not saved; the list reads it from there once
        // resume refreshes it.
        RouteOfInterestManager.getManager().addRouteOfInterest(route);
        controller.pause().resume();

        assertEquals(1, list.getCount());
        // A null convertView makes the adapter build a fresh row to read texts from.
        View item = list.getAdapter().getView(0, null, list);
        assertEquals("Do práce", text(item, R.id.tvRouteOfInterestItemName));
        assertEquals("Praha → Brno", text(item, R.id.tvRouteOfInterestItemPoints));
        assertEquals(activity.getString(R.string.routes_list_item_active), text(item, R.id.tvRouteOfInterestItemActive));

        list.performItemClick(item, 0, 0);
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(AddRouteOfInterestActivity.class.getName(), edit.getComponent().getClassName());
        // The id is passed as a long; the default -1 would show that the extra is missing.
        assertEquals(42, edit.getLongExtra(AddRouteOfInterestActivity.EDIT_ROUTE_ID, -1));
        activity.findViewById(R.id.btAddRouteOfInterest).performClick();
        Intent add = shadowOf(activity).getNextStartedActivity();
        assertEquals(AddRouteOfInterestActivity.class.getName(), add.getComponent().getClassName());
        assertFalse(add.hasExtra(AddRouteOfInterestActivity.EDIT_ROUTE_ID));
    }
}
