/*
 * Lists every stored route header and opens AddRouteOfInterestActivity, with a route id to edit a
 * route or without one to create a new route. The adapter starts empty in onCreate and is refilled
 * from RouteOfInterestManager in onResume, so the list reflects changes made on the screen it
 * opened. Each row shows the name, the start and end descriptions, and whether the route is
 * active.
 */
package com.eltelio.dopravnisituace;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.eltelio.dopravnisituace.model.RouteOfInterest;
import com.eltelio.dopravnisituace.tools.routeOfInterest.RouteOfInterestManager;

import java.util.ArrayList;

/**
 * Lists the stored routes of interest. A tap opens the route for editing, the add button opens an
 * empty AddRouteOfInterestActivity; the list is read again on every resume, since routes are added
 * and deleted there.
 */
public class RouteOfInterestsListActivity extends BaseActivity {

    ListView lvRoutesOfInterest;
    RouteOfInterestAdapter _adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        updateTheme();
        setContentView(R.layout.activity_route_of_interests_list);
        initToolbar(R.id.toolbar, true);
        setTitle(R.string.routes_list_title);

        lvRoutesOfInterest = findViewById(R.id.lvRoutesOfInterest);
        // The empty view appears automatically while the adapter has no items, for example before
        // the first route is saved.
        lvRoutesOfInterest.setEmptyView(findViewById(R.id.tvRoutesOfInterestEmpty));
        _adapter = new RouteOfInterestAdapter(this);
        lvRoutesOfInterest.setAdapter(_adapter);
        lvRoutesOfInterest.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes straight into the adapter because the list has no header
                // rows.
                RouteOfInterest routeOfInterest = _adapter.getItem(position);
                Intent intent = new Intent(RouteOfInterestsListActivity.this, AddRouteOfInterestActivity.class);
                // Only the id is passed; the editor loads the route by that id.
                intent.putExtra(AddRouteOfInterestActivity.EDIT_ROUTE_ID, routeOfInterest.getRouteId());
                startActivity(intent);
            }
        });

        findViewById(R.id.btAddRouteOfInterest).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(RouteOfInterestsListActivity.this, AddRouteOfInterestActivity.class));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing before addAll keeps rows from being duplicated each time the user returns to
        // this screen.
        _adapter.clear();
        // The headers are copied into a new list before they are added.
        _adapter.addAll(new ArrayList<>(RouteOfInterestManager.getManager().getAllRoutesOfInterestHeaders()));
    }

    private static class RouteOfInterestAdapter extends ArrayAdapter<RouteOfInterest> {

        /**
         * The row layout is passed to ArrayAdapter, but getView below inflates and binds rows
         * itself, so the adapter's default text binding is not used.
         */
        RouteOfInterestAdapter(Context context) {
            super(context, R.layout.route_of_interest_list_item);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            View view = convertView;
            // Reuses a recycled row when the ListView offers one and inflates a new row only when
            // none is available.
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.route_of_interest_list_item, parent, false);
            }
            RouteOfInterest routeOfInterest = getItem(position);
            ((TextView) view.findViewById(R.id.tvRouteOfInterestItemName)).setText(routeOfInterest.getRouteName());
            ((TextView) view.findViewById(R.id.tvRouteOfInterestItemPoints)).setText(getContext().getString(
                    R.string.routes_list_item_points, routeOfInterest.getStartPointDesc(), routeOfInterest.getEndPointDesc()));
            ((TextView) view.findViewById(R.id.tvRouteOfInterestItemActive)).setText(routeOfInterest.isActive(true)
                    ? R.string.routes_list_item_active : R.string.routes_list_item_inactive);
            return view;
        }
    }
}
