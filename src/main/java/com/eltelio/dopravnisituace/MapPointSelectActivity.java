/*
 * Lets the user pick one map location and hands it back to the caller. onCreate reads an optional
 * starting point from the intent and asks for the map asynchronously. onMapReady then styles the
 * map, centres it on that point or on the last stored position, and turns every map tap into the
 * current selection, shown by a single reused marker. Confirm returns the selection and refuses
 * while there is none.
 */
package com.eltelio.dopravnisituace;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.eltelio.dopravnisituace.tools.PreferenceTool;
import com.eltelio.dopravnisituace.utils.Utils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Picks one point on a map for AddRouteOfInterestActivity (request 98). The extra "lonLatParam"
 * holds double[]{latitude, longitude} both ways; a confirmed point is returned with result code
 * 123, back returns without a result.
 */
public class MapPointSelectActivity extends BaseActivity implements OnMapReadyCallback {

    /**
     * Used as the key for the input extra and for the result extra, so a caller reads the result
     * with the same key it sent.
     */
    public static final String LON_LAT_PARAM = "lonLatParam";
    public static final int RESULT_POINT_SELECTED = 123;

    /**
     * Null until onMapReady runs, and showPointMarker depends on it; that is why the initial
     * marker is drawn in onMapReady and not in onCreate.
     */
    private GoogleMap mMap;
    /**
     * Created by the first showPointMarker call and only moved after that, so the map shows at
     * most one selection marker.
     */
    private Marker _pointMarker = null;
    /**
     * Set from the intent or by a map tap; null means nothing is chosen yet, which blocks
     * confirmation.
     */
    private LatLng _selectedLatLng = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        updateTheme();
        setContentView(R.layout.activity_map_point_select);
        initToolbar(R.id.toolbar, true);
        setTitle(R.string.map_point_select_title);

        double[] lonLatParam = getIntent().getDoubleArrayExtra(LON_LAT_PARAM);
        // Any array that does not hold exactly two values is ignored and leaves no preselection;
        // index 0 is read as latitude and index 1 as longitude.
        if (lonLatParam != null && lonLatParam.length == 2) {
            _selectedLatLng = new LatLng(lonLatParam[0], lonLatParam[1]);
        }

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.mapPointSelectMap);
        // The callback comes later, so the fields set above are ready by the time onMapReady reads
        // them.
        mapFragment.getMapAsync(this);

        findViewById(R.id.btMapPointSelectConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onConfirmClick();
            }
        });
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        try {
            if (PreferenceTool.getInstance().isNightMode()) {
                mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.map_night_style_json));
            }
        } catch (Exception e) {
            // the map keeps its default style
        }

        PreferenceTool preferenceTool = PreferenceTool.getInstance();
        // The stored zoom is used in both branches, including when the camera centres on a
        // preselected point.
        float zoom = preferenceTool.getLastZoom();
        LatLng center;
        if (_selectedLatLng != null) {
            center = _selectedLatLng;
            // The marker can be drawn only here, because mMap is still null during onCreate.
            showPointMarker(_selectedLatLng);
        } else {
            Double lat = preferenceTool.getLastLatitude();
            Double lon = preferenceTool.getLastLongitude();
            // Same fallback centre as the route screen when no last position is stored.
            if (lat == null || lon == null) {
                lat = 50.0748094;
                lon = 14.437389;
            }
            center = new LatLng(lat, lon);
        }
        // moveCamera jumps without animation, so the map opens already showing the point.
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(center, zoom));

        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // Each tap replaces the previous selection; nothing goes back to the caller until
                // confirm is pressed.
                _selectedLatLng = latLng;
                showPointMarker(latLng);
            }
        });
    }

    /**
     * Creates the marker on first use and moves it afterwards. mMap must already be set, which
     * holds for both callers: onMapReady and the tap listener.
     */
    private void showPointMarker(LatLng latLng) {
        if (_pointMarker == null) {
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(latLng);
            markerOptions.icon(Utils.vectorToBitmap(R.drawable.ic_map_marker, this));
            _pointMarker = mMap.addMarker(markerOptions);
        } else {
            _pointMarker.setPosition(latLng);
        }
    }

    private void onConfirmClick() {
        if (_selectedLatLng == null) {
            Toast.makeText(this, R.string.map_point_select_none, Toast.LENGTH_LONG).show();
            return;
        }
        Intent data = new Intent();
        // Sent as latitude then longitude, the order onCreate reads, so the caller can pass the
        // value straight back in as a preselection.
        data.putExtra(LON_LAT_PARAM, new double[]{_selectedLatLng.latitude, _selectedLatLng.longitude});
        setResult(RESULT_POINT_SELECTED, data);
        finish();
    }
}
