/*
 * Lets the user create or edit a watched route: a start, an end and up to nine waypoints, each
 * picked by address, on a separate map screen or from the device's last known location, plus
 * optional repeat time intervals and an activation period. Every point change goes through
 * pointsUpdated, which fills a RouteOfInterest from the widgets, asks TraficDataApi for a route
 * overview, then redraws the polyline and point labels from the JSON reply. Saving validates the
 * name and points, then either stores the route locally when it already has a server URL, or posts
 * it and stores the fields the server returns before closing. The map arrives asynchronously, so a
 * polyline draw requested before onMapReady is put off through a flag and replayed there.
 */
package com.eltelio.dopravnisituace;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.SwitchCompat;

import com.eltelio.dopravnisituace.api.TraficDataApi;
import com.eltelio.dopravnisituace.dto.AddRouteOfInterestResponse;
import com.eltelio.dopravnisituace.dto.GPSPosition;
import com.eltelio.dopravnisituace.model.GeoPosition;
import com.eltelio.dopravnisituace.model.RouteOfInterest;
import com.eltelio.dopravnisituace.model.TimeOfInterest;
import com.eltelio.dopravnisituace.tools.BasicMsg;
import com.eltelio.dopravnisituace.tools.PreferenceTool;
import com.eltelio.dopravnisituace.tools.routeOfInterest.RouteOfInterestManager;
import com.eltelio.dopravnisituace.ui.dialogs.ChoosePositionSelectionTypeDialog;
import com.eltelio.dopravnisituace.utils.FirebaseHelper;
import com.eltelio.dopravnisituace.utils.TimeOfInterestPanelHelper;
import com.eltelio.dopravnisituace.utils.Utils;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.maps.android.PolyUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Point state lives in the fields below and is shared by the click listeners, the dialog
 * callbacks, the map-screen result and the location callback, which all end in pointsUpdated.
 */
public class AddRouteOfInterestActivity extends BaseActivity implements OnMapReadyCallback {


    /**
     * A route point held as coordinates, as an address or as both; a point with neither is a
     * waypoint panel the user has not filled yet. It also owns the marker drawn for it on the map.
     */
    class UserDefinedPoint{
        LatLng _latLng = null;
        String _adress = null;
        Marker _mapMarker;
        //podle toho si urcim, jestli je to z mapy nebo z adresy

        public UserDefinedPoint() {

        }
        public UserDefinedPoint(LatLng latLng) {
            _latLng = latLng;
        }

        public UserDefinedPoint(String adress) {
            _adress = adress;
        }

        public LatLng getLatLng() {
            return _latLng;
        }

        public String getAdress() {
            return _adress;
        }

        public void setAdress(String adress) {
            _adress = adress;
        }

        public void setLatLng(LatLng latLng) {
            this._latLng = latLng;
        }

        @Override
        public String toString() {
            // The address wins over the coordinates for display, and a point with no data shows as
            // an empty string.
            if(_adress != null){
                return _adress;
            }else if(_latLng != null){
                return _latLng.toString();
            }
            return "";
        }

        /**
         * Unlike toString, coordinates win over the address here; an empty point gives null, which
         * fillRouteOfInterest skips.
         */
        public GeoPosition toGeoposition(){
            if(_latLng != null){
                return new GeoPosition(new GPSPosition(_latLng));
            }
            if(_adress != null){
                return new GeoPosition(_adress);
            }
            return null;
        }

        /**
         * pointsUpdated relies on this to skip unfilled waypoints when it matches server names to
         * panels.
         */
        public boolean hasData(){
            return _latLng != null || _adress != null;
        }

        public Marker getMapMarker() {
            return _mapMarker;
        }

        /**
         * The previous marker is taken off the map before the new one is stored, so each point
         * keeps at most one marker; passing null just removes the old one.
         */
        public void setMapMarker(Marker _mapMarker) {
            // This check lets a point without a marker yet, or one whose marker came back null
            // because the map was not ready, be given a new marker.
            if(this._mapMarker!=null){
                this._mapMarker.remove();
            }
            this._mapMarker = _mapMarker;
        }
    }

    /**
     * 60 * 60 * 1000 = 3,600,000 ms.
     */
    private static final long HOUR_IN_MILIS = 60 * 60 *  1000L;
    //Panel with start point
    LinearLayout llStartPointPanel;
    TextView tvRouteStart;

    LinearLayout llEndPointPanel;
    TextView tvRouteEnd;
    SwitchCompat swRepeat;
    LinearLayout llDaysPanel;
    LinearLayout llTimesPanels;
    AppCompatEditText etRouteName;

    RelativeLayout rlAddWaypoint;

    LinearLayout llAddWaypointPanel;
    LinearLayout llWaypointsPanel;

    RelativeLayout rlLoadingPanel;

    Spinner spActivateTimeSpinner;

    TextView tvActiveForNext;

    //pruchozi body trasy

    ArrayList<UserDefinedPoint> _wayPoints = new ArrayList<>();

    /**
     * Start and end stay null until the user picks them; pointsUpdated does nothing and saving
     * fails validation while either is null.
     */
    UserDefinedPoint _startPoint;
    /**
     * When an existing route is edited, updateUI sets this from the stored route, so it is not
     * null then.
     */
    UserDefinedPoint _endPoint;


    /**
     * Created on first use and reused; each opening replaces its listener so the callbacks act on
     * the panel and point that opened it.
     */
    ChoosePositionSelectionTypeDialog _pointSelectionDialog = null;
    /**
     * Remembers which panel opened the map picker, because onActivityResult only gets back
     * coordinates and must compare this panel with the start and end panels to know which point to
     * set.
     */
    private View _pointLayoutSelected = null;

    //editovana trasa, null pri pridavani nove trasy
    RouteOfInterest _editedRouteOfInterest = null;
    /**
     * Set when a polyline had to be drawn before the map existed; onMapReady clears it and draws
     * the edited route.
     */
    boolean _showPolylineOnMapReady = false;
    /**
     * Only one route line is kept on the map; it is removed before each new one is added.
     */
    Polyline _existingPolyline = null;
    /**
     * Raw JSON of the last overview reply; it is stored on the route as its last response when
     * saving.
     */
    String _lastAddRouteOfInterestResponse;

    /**
     * Panel waiting for a location-permission answer; onRequestPermissionsResult retries the
     * location lookup for it and then clears it.
     */
    View _tempHolderForPermisionAsk = null;
    /////////////////////////////////////////////////////////////
    private GoogleMap mMap;

    //intent extra with id of the route to edit
    public static final String EDIT_ROUTE_ID = "editRouteId";

    //////////////////////////////////////////////////



    ArrayList<TimeOfInterestPanelHelper> _timePanelHelpers = new ArrayList<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The position order below matters.
        super.onCreate(savedInstanceState);
        updateTheme();
        setContentView(R.layout.activity_add_route_of_interests);

        initToolbar(R.id.toolbar, true);

        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.setMenuVisibility(true);
        // onMapReady may run after the rest of onCreate, which is why
        // updateUiBasedOnDirectionResponse falls back to the _showPolylineOnMapReady flag when
        // mMap is still null.
        mapFragment.getMapAsync(this);

        // init binds the view fields and listeners, and it has to run before updateUI, which
        // writes into those views.
        init();

        // -1 marks a missing extra, so the screen creates a new route.
        long editedRouteId = getIntent().getLongExtra(EDIT_ROUTE_ID, -1);
        if(editedRouteId != -1){
            _editedRouteOfInterest = RouteOfInterestManager.getManager().getRouteOfInterestById(editedRouteId);
            if(_editedRouteOfInterest != null){
                // A stored route may have no polyline loaded yet; the manager is asked to fill its
                // points before updateUI tries to draw it.
                if(_editedRouteOfInterest.getPolyline() == null){
                    RouteOfInterestManager.getManager().fillPointToRouteOfInterests(_editedRouteOfInterest);
                }
                // Start and end of an existing route cannot be changed; the click listeners also
                // check _editedRouteOfInterest, so a click does nothing even if these flags are
                // reset.
                llStartPointPanel.setClickable(false);
                llEndPointPanel.setClickable(false);

                updateUI(_editedRouteOfInterest);

                findViewById(R.id.btDelete).setVisibility(View.VISIBLE);
                // Waypoints cannot be added when editing, only when creating.
                findViewById(R.id.llAddWaypointWholePanel).setVisibility(View.GONE);
                //pokud je trasa aktivni, pak zobrazim, jak dlouho jeste bude aktivni.
                //jinak text skryju
                if(_editedRouteOfInterest.getActiveUntilTime() > System.currentTimeMillis()){
                    tvActiveForNext.setVisibility(View.VISIBLE);

                    // Example: with 7,620,000 ms left, leftHours = 7,620,000 / 3,600,000 = 2 and
                    // leftMinutes = (7,620,000 % 3,600,000) / 60,000 = 420,000 / 60,000 = 7, so
                    // the text shows 2 h and 7 min.
                    long timeLeftMs = _editedRouteOfInterest.getActiveUntilTime() - System.currentTimeMillis();
                    int leftHours = (int) (timeLeftMs/HOUR_IN_MILIS);
                    int leftMinutes = (int)((timeLeftMs % HOUR_IN_MILIS)/(60 * 1000));

                    String useText;
                    // With one or more hours left the hour form is used whatever the minutes;
                    // below an hour the wording changes at five minutes.
                    if(leftHours > 0){
                        useText = "Aktivní následující "+leftHours+" h ";
                    } else {
                        if(leftMinutes >= 5) {
                            useText = "Aktivní následujících ";
                        }else{
                            useText = "Aktivní následující ";
                        }
                    }
                    useText += leftMinutes+" min";
                    tvActiveForNext.setText(useText);
                }else{
                    tvActiveForNext.setVisibility(View.GONE);
                }
            }else{
                tvActiveForNext.setVisibility(View.GONE);
            }
        }else{
            tvActiveForNext.setVisibility(View.GONE);
        }
    }

    /**
     * Copies a stored route into the widgets and into _startPoint and _endPoint, so pointsUpdated
     * and saving work on it as on a new route.
     */
    private void updateUI(RouteOfInterest routeOfInterest) {
        updateUiBasedOnDirectionResponse(_editedRouteOfInterest);

        // Checking the switch fires its listener, which adds a first time panel when none exists;
        // the loop below then reuses that panel for the first interval instead of adding a
        // duplicate.
        swRepeat.setChecked(routeOfInterest.isRepeat());

        if(routeOfInterest.getTimesOfInterest() != null){
            boolean isFirst = true;
            // If repeat is off, no panel was created, so every interval gets a new panel of its
            // own.
            for(TimeOfInterest timeOfInterest : routeOfInterest.getTimesOfInterest()){
                if(isFirst && _timePanelHelpers.size() > 0){
                    _timePanelHelpers.get(0).setTimeOfInterest(timeOfInterest);
                }else {
                    createTimePanelAndAddIt(timeOfInterest);
                }
                isFirst = false;
            }
        }

        if(routeOfInterest.getStartPointDesc() != null){
            tvRouteStart.setText(routeOfInterest.getStartPointDesc());
        }

        if(routeOfInterest.getEndPointDesc() != null){
            tvRouteEnd.setText(routeOfInterest.getEndPointDesc());
        }

        // Stored coordinates are preferred; the address is used only when the route has no start
        // coordinates.
        if(routeOfInterest.getStartPoint()!=null){
            _startPoint = new UserDefinedPoint(routeOfInterest.getStartPoint().tranform());
        }else if(routeOfInterest.getStartAdress() != null){
            _startPoint = new UserDefinedPoint(routeOfInterest.getStartAdress());
        }

        if(routeOfInterest.getEndPoint()!=null){
            _endPoint = new UserDefinedPoint(routeOfInterest.getEndPoint().tranform());
        }else{
            _endPoint = new UserDefinedPoint(routeOfInterest.getEndAdress());
        }

        if(routeOfInterest.getRouteName() != null){
            etRouteName.setText(routeOfInterest.getRouteName());
        }
    }



    private void init() {
        llStartPointPanel = findViewById(R.id.llStartPointPanel);
        tvRouteStart = findViewById(R.id.tvRouteStart);
        llEndPointPanel = findViewById(R.id.llEndPointPanel);
        tvRouteEnd = findViewById(R.id.tvRouteEnd);
        swRepeat = findViewById(R.id.swRepeat);
        llDaysPanel = findViewById(R.id.llDaysPanel);
        llTimesPanels = findViewById(R.id.llTimesPanels);
        etRouteName = findViewById(R.id.etRouteName);
        rlAddWaypoint = findViewById(R.id.rlAddWaypoint);
        llAddWaypointPanel = findViewById(R.id.llAddWaypointPanel);
        llWaypointsPanel = findViewById(R.id.llWaypointsPanel);
        rlLoadingPanel = findViewById(R.id.rlLoadingPanel);
        spActivateTimeSpinner = findViewById(R.id.spActivateTimeSpinner);
        tvActiveForNext = findViewById(R.id.tvActiveForNext);

        // Clicks are ignored while editing, because start and end of an existing route are fixed.
        llStartPointPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(_editedRouteOfInterest == null) {
                    onSelectPointClick(llStartPointPanel, _startPoint);
                }
            }
        });
        llEndPointPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(_editedRouteOfInterest == null) {
                    onSelectPointClick(llEndPointPanel, _endPoint);
                }
            }
        });
        // Turning repeat on shows the days panel and ensures at least one time panel exists;
        // turning it off only hides the days panel and keeps the time panels.
        swRepeat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    llDaysPanel.setVisibility(View.VISIBLE);

                    if(llTimesPanels.getChildCount() == 0) {
                        createTimePanelAndAddIt();
                    }
                }else{
                    llDaysPanel.setVisibility(View.GONE);
                }
            }
        });

        // The order of these entries must match the positions handled in
        // getTimeForActiveSelection: position 0 is inactive, then 1, 2, 3, 4, 6 and 8 hours.
        List<String> items = new ArrayList<>();
        items.add("Neaktivní");
        items.add("1 hodinu");
        items.add("2 hodiny");
        items.add("3 hodiny");
        items.add("4 hodiny");
        items.add("6 hodin");
        items.add("8 hodin");

        ArrayAdapter<String> adapter =
                new ArrayAdapter<String>(this, R.layout.simple_spinner_item, items);
        spActivateTimeSpinner.setAdapter(adapter);

        // Passing the child count as the position makes onAddWaypointClick append at the end of
        // the waypoint list.
        rlAddWaypoint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddWaypointClick(llWaypointsPanel.getChildCount());
            }
        });

        llAddWaypointPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddWaypointClick(llWaypointsPanel.getChildCount());
            }
        });
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        // The night style is chosen here because setting a map style needs a map instance.
        updateMapTheme();

        PreferenceTool preferenceTool = PreferenceTool.getInstance();
        Double lon = preferenceTool.getLastLongitude();
        Double lat = preferenceTool.getLastLatitude();


        // Without a stored last position the camera falls back to these fixed coordinates; the
        // zoom is read from preferences in both cases.
        if(lon == null || lat == null){
            lat = 50.0748094;
            lon = 14.437389;
        }
        float zoom = preferenceTool.getLastZoom();
        LatLng latLng = new LatLng(lat, lon);
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoom));

        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        mMap.getUiSettings().setZoomControlsEnabled(true);
        mMap.getUiSettings().setCompassEnabled(true);
        mMap.getUiSettings().setAllGesturesEnabled(true);

        // The flag is cleared before drawing so it only replays the one pending draw.
        if(_showPolylineOnMapReady){
            _showPolylineOnMapReady = false;
            updateUiBasedOnDirectionResponse(_editedRouteOfInterest);
        }
    }



    /**
     * The tag holds the panel's child index in llWaypointsPanel, which onAddWaypointClick uses as
     * the insertion position.
     */
    private void initAddWaypointPanel(View addWaypointPanel, int posInPanel) {
        addWaypointPanel.setTag(posInPanel);
        addWaypointPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Integer tag = (Integer) view.getTag();
                onAddWaypointClick(tag);
                // Insertion shifts later children, so the labels and add-panel tags are renumbered
                // right after it.
                updateWaypointPanelPositions();
            }
        });

        addWaypointPanel.findViewById(R.id.rlAddWaypoint).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button sits two levels below the add panel, so the grandparent is the view
                // that carries the position tag.
                View parentAddWaypointPanel = (View)view.getParent().getParent();
                Integer tag = (Integer) parentAddWaypointPanel.getTag();
                onAddWaypointClick(tag);
                updateWaypointPanelPositions();
            }
        });
    }

    private void initWaypointPanel(final View waypointPanel, final View addWaypointPanel, final UserDefinedPoint userDefinedPoint) {
        ImageView ivDelete = waypointPanel.findViewById(R.id.ivDelete);
        TextView tvWaypointName = waypointPanel.findViewById(R.id.tvWaypointName);

        // Runs before the point is added to _wayPoints, so the label is the current count plus 2:
        // with no waypoints yet the first one is shown as point 2, point 1 being the start.
        int waypointNumber = _wayPoints.size() + 2;
        tvWaypointName.setText("Bod "+waypointNumber);
        // The point is stored as the panel's tag, so pointsUpdated can find the panel by its point
        // with findViewWithTag, and onActivityResult and getUserLocation can read the point back
        // from the panel.
        waypointPanel.setTag(userDefinedPoint);

        if(PreferenceTool.getInstance().isNightMode()){
            ivDelete.setImageResource(R.drawable.ic_delete_white_24dp);
        }else{
            ivDelete.setImageResource(R.drawable.ic_delete_black_24dp);
        }

        ivDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each waypoint was added together with an add panel, so both views go, keeping
                // the layout of two children per waypoint.
                llWaypointsPanel.removeView(waypointPanel);
                llWaypointsPanel.removeView(addWaypointPanel);
                _wayPoints.remove(userDefinedPoint);

                updateWaypointPanelPositions();
                // Only a waypoint that had data changed the route, so only then is its marker
                // removed and the route queried again.
                if(userDefinedPoint.hasData()){
                    userDefinedPoint.setMapMarker(null);//automaticky se odstrani pri zadani nuly
                    pointsUpdated();
                }

                FirebaseHelper.sendDeleteWaypoint();
            }
        });
        waypointPanel.findViewById(R.id.llPointPanel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSelectPointClick(waypointPanel, userDefinedPoint);
            }
        });
    }

    /**
     * Waypoint panels are recognised by having tvWaypointName and get labels from 2 upward; add
     * panels get their current child index as tag. Example: children [add, waypoint, add,
     * waypoint] give tags 0 and 2 and labels 2 and 3.
     */
    private void updateWaypointPanelPositions() {
        int wayPointNumber = 2;//start with 2, because point 1 is the start point
        for(int i = 0 ; i < llWaypointsPanel.getChildCount(); i++){
            View child = llWaypointsPanel.getChildAt(i);
            TextView tvWaypointName = child.findViewById(R.id.tvWaypointName);
            if(tvWaypointName != null){
                tvWaypointName.setText("Bod "+wayPointNumber);
                wayPointNumber++;
            }else{
                //if is add waypoint panel (without tvWaypointName)
                child.setTag(i);
            }
        }
    }

    /**
     * posInPanel is either the tag of a clicked add panel or the child count, meaning append.
     */
    private void onAddWaypointClick(int posInPanel) {
        // At most nine waypoints; the tenth attempt only shows the dialog.
        if(_wayPoints.size() >= 9){
            showErrorDialog("Maximální počet průjezdních bodů",
                    "Dosáhli jste maximálního počtu průjezdních bodů. Zkuste nějaký průjezdný bod vymazat.");

            return;
        }

        // Example: with children [add, wp1, add, wp2], clicking the second add panel (tag 2) puts
        // a new add panel at 2 and the new waypoint at 3, and _wayPoints.add(1, point) gives [wp1,
        // new, wp2]; the point is inserted before the clicked panel's waypoint.
        boolean addToEnd = posInPanel == llWaypointsPanel.getChildCount();

        View addWaypointPanel = getLayoutInflater().inflate(R.layout.add_waypoint_panel, llWaypointsPanel,false);
        if(addToEnd){
            llWaypointsPanel.addView(addWaypointPanel);
        }else{
            llWaypointsPanel.addView(addWaypointPanel, posInPanel);
        }

        View waypointPanel = getLayoutInflater().inflate(R.layout.waypoint_panel, llWaypointsPanel,false);
        UserDefinedPoint point = new UserDefinedPoint();
        // The tag set here is correct when appending; for an insertion the caller renumbers all
        // tags afterwards.
        initAddWaypointPanel(addWaypointPanel, posInPanel);
        initWaypointPanel(waypointPanel, addWaypointPanel,point);

        // Each waypoint takes two children, so half of the even child index is its index in
        // _wayPoints, keeping list order equal to panel order.
        _wayPoints.add(posInPanel/2, point);

        if(addToEnd){
            llWaypointsPanel.addView(waypointPanel);
        }else{
            llWaypointsPanel.addView(waypointPanel, posInPanel+1);
        }
        // The selection dialog opens at once for the new empty point.
        onSelectPointClick(waypointPanel, point);


        // Reports the new waypoint count to Firebase analytics.
        FirebaseHelper.sendAddWaypoint(_wayPoints.size());
    }

    private void updateMapTheme() {
        if(mMap != null) {
            try {
                if (PreferenceTool.getInstance().isNightMode()) {
                    mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.map_night_style_json));
                } else {
                    // An empty style array puts the map back to its default look.
                    mMap.setMapStyle(new MapStyleOptions("[]"));
                }
            } catch (Exception e) {
                // Oops, looks like the map style resource couldn't be found!
            }
        }
    }


    /////////////////////////////////////////////////////////////////////////
    /**TIME INTERVALS SECION*///////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////

    public void onAddTimePanelClick(View view) {
        createTimePanelAndAddIt();
    }


    private void createTimePanelAndAddIt() {
        // Inflated without a parent; addTimePanel attaches it to llTimesPanels.
        View timePanel = getLayoutInflater().inflate(R.layout.route_of_interest_time_panel, null);
        TimeOfInterestPanelHelper helper = new TimeOfInterestPanelHelper(timePanel, this);
        addTimePanel(timePanel,helper);
    }
    private void createTimePanelAndAddIt(TimeOfInterest timeOfInterest) {
        View timePanel = getLayoutInflater().inflate(R.layout.route_of_interest_time_panel, null);
        TimeOfInterestPanelHelper helper = new TimeOfInterestPanelHelper(timePanel, this,timeOfInterest);
        addTimePanel(timePanel,helper);
    }

    /**
     * Each helper is kept in _timePanelHelpers in panel order, and fillRouteOfInterest reads the
     * intervals from that list.
     */
    private void addTimePanel(final View timePanel, final TimeOfInterestPanelHelper helper) {

        _timePanelHelpers.add(helper);

        // The first panel gets no delete control or separator line, so deleting cannot remove it.
        if(_timePanelHelpers.size() == 1){
            timePanel.findViewById(R.id.llDeletePanel).setVisibility(View.GONE);
            timePanel.findViewById(R.id.ivLine).setVisibility(View.GONE);
        }else{
            timePanel.findViewById(R.id.llDeletePanel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The parent check makes a repeated tap on an already removed panel do
                    // nothing.
                    if(timePanel.getParent() != null) {
                        ((ViewGroup)timePanel.getParent()).removeView(timePanel);
                        _timePanelHelpers.remove(helper);
                    }
                }
            });
        }

        llTimesPanels.addView(timePanel);

    }

    @Override
    public void onBackPressed() {
        // The toolbar was hidden when the selection dialog opened, so back closes the dialog and
        // brings the toolbar back instead of leaving the screen.
        if(_pointSelectionDialog != null && _pointSelectionDialog.isVisible()){
            _toolbar.setVisibility(View.VISIBLE);
            _pointSelectionDialog.hide();
        }else {
            super.onBackPressed();
        }
    }
    ///////////////
    //////POINTS UPDATER
    /////===================///////////
    /*
    * po zmene bodu nacte prehled trasy ze serveru a prekresli ji v mape.
    * dokud neni zadany start i cil, nedela nic
    * */
    private void pointsUpdated() {
        // Waits until both start and end are set; waypoints alone never trigger a query.
        if(_startPoint == null || _endPoint == null){
            return; // not yet
        }

        // When editing, the stored route itself is filled; otherwise a fresh route with a
        // time-based id is built only for the query and is not stored here.
        RouteOfInterest routeOfInterest = _editedRouteOfInterest;
        if(routeOfInterest == null){
            routeOfInterest = new RouteOfInterest();
            routeOfInterest.setRouteId(System.currentTimeMillis());
        }
        fillRouteOfInterest(routeOfInterest);

        showLoadingPanel();
        // The callback needs an effectively final reference to the route.
        RouteOfInterest finalRouteOfInterest = routeOfInterest;
        TraficDataApi.getRouteOverview(routeOfInterest, new TraficDataApi.SimpleApiListener() {
            @Override
            public void onResponse(String responseBody) {
                _lastAddRouteOfInterestResponse = responseBody;//kept in memory until the route is saved
                // The reply is parsed with Gson into an AddRouteOfInterestResponse.
                AddRouteOfInterestResponse response = new GsonBuilder().create().fromJson(responseBody, AddRouteOfInterestResponse.class);

                // The bounds set below are later used by updateUiBasedOnDirectionResponse to fit
                // the camera to the route.
                finalRouteOfInterest.setPolyline(response.getInterest().getPolyline());//need for route overview
                finalRouteOfInterest.setBound(response.getInterest().getBounds());

                //now fill waypoints names with addresses
                List<String> waypointsNames = response.getGoogle();
                int startVirtualWaypointNumber = 0;
                for (int i = 0; i < waypointsNames.size(); i++) {
                    String waypointName = waypointsNames.get(i);
                    if (i == 0) {
                        tvRouteStart.setText(waypointName);
                    } else if (i == waypointsNames.size() - 1) {
                        tvRouteEnd.setText(waypointName);
                    } else {
                        //response contains only waypoints with data, so empty waypoints are skipped
                        UserDefinedPoint waypoint = _wayPoints.get(startVirtualWaypointNumber);
                        while (!waypoint.hasData()){
                            startVirtualWaypointNumber++;
                            waypoint = _wayPoints.get(startVirtualWaypointNumber);
                        }
                        View waypointPanel = llWaypointsPanel.findViewWithTag(waypoint);
                        if(waypointPanel != null) {
                            TextView tvWaypoint = waypointPanel.findViewById(R.id.tvWaypoint);
                            tvWaypoint.setText(waypointName);
                        }

                        startVirtualWaypointNumber++;
                    }
                }

                // Draws the new line and fits the camera to the returned bounds.
                updateUiBasedOnDirectionResponse(finalRouteOfInterest);
                hideLoadingPanel();
            }

            @Override
            public void onError(BasicMsg basicMsg) {
                showErrMsg("Chyba při získávání trasy", basicMsg.get_msg());
                hideLoadingPanel();
            }
        });
    }

    ////////////////////////
    /// ONSELECT POINT CLICK CALLBACKS
    /////////////////////////
    private void onSelectPointClick(final View pointPanelParent, final UserDefinedPoint userDefinedPoint) {
        if(_pointSelectionDialog == null){
            _pointSelectionDialog = new ChoosePositionSelectionTypeDialog();
        }
        // The listener is replaced on every opening, so its callbacks capture the panel and point
        // of this click.
        _pointSelectionDialog.setListener(new ChoosePositionSelectionTypeDialog.ChoosePositionSelectionTypeListener() {
            @Override
            public void onHideDialog() {
                _toolbar.setVisibility(View.VISIBLE);
            }

            @Override
            public void adressSelected(String adress, LatLng latLng) {
                // Start and end points are created on their first selection; a waypoint point
                // already exists from onAddWaypointClick.
                if(pointPanelParent == llStartPointPanel ){
                    if(_startPoint == null){
                        _startPoint = new UserDefinedPoint(adress);
                    }else {
                        _startPoint.setAdress(adress);
                    }
                    // Coordinates from the dialog are stored next to the address and win over it
                    // when the route is filled.
                    _startPoint.setLatLng(latLng);
                    updatePointText(tvRouteStart, _startPoint);
                    _startPoint.setMapMarker(addUserDefinedPointToMap(_startPoint));
                }else if(pointPanelParent == llEndPointPanel){
                    if(_endPoint == null){
                        _endPoint = new UserDefinedPoint(adress);
                    }else {
                        _endPoint.setAdress(adress);
                    }
                    _endPoint.setLatLng(latLng);
                    updatePointText(tvRouteEnd, _endPoint);
                    _endPoint.setMapMarker(addUserDefinedPointToMap(_endPoint));
                }else{
                    userDefinedPoint.setAdress(adress);
                    userDefinedPoint.setLatLng(latLng);

                    TextView tvWaypoint = pointPanelParent.findViewById(R.id.tvWaypoint);
                    updatePointText(tvWaypoint, userDefinedPoint);
                    userDefinedPoint.setMapMarker(addUserDefinedPointToMap(userDefinedPoint));
                }
                // Any change of a point asks the server for a new route overview.
                pointsUpdated();
            }
            @Override
            public void pointFromMapSelected() {
                onSelectPointFromMapClick(pointPanelParent, userDefinedPoint);
            }

            @Override
            public void mineLocationSelected() {
                showLoadingPanel();
                // The location lookup is asynchronous; its callback or the permission branch hides
                // the loading panel again.
                getUserLocation(pointPanelParent);
            }
        });
        // The toolbar stays hidden while the dialog is shown; onHideDialog and onBackPressed
        // restore it.
        _toolbar.setVisibility(View.GONE);
        _pointSelectionDialog.showDialog(this, findViewById(R.id.rlRootView));
    }

    /**
     * Opens the map picker for a point, passing its current coordinates if it has any.
     */
    private void onSelectPointFromMapClick(View pointLayout, UserDefinedPoint point) {
        _pointLayoutSelected = pointLayout;

        Intent intent = new Intent(AddRouteOfInterestActivity.this , MapPointSelectActivity.class);
        if((point != null) && (point.getLatLng() != null)) {
            LatLng latLng = point.getLatLng();

            // Index 0 holds the latitude and index 1 the longitude, as onActivityResult reads it.
            double[] latLon = new double[2];
            latLon[0] = latLng.latitude;
            latLon[1] = latLng.longitude;
            intent.putExtra(MapPointSelectActivity.LON_LAT_PARAM, latLon);
        }
        // The result comes back in onActivityResult under the same request code.
        startActivityForResult(intent, 98);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes and results are only passed to the base class.
        super.onActivityResult(requestCode, resultCode, data);
        // 98 is the request code of the map point screen.
        if(requestCode == 98 && resultCode == MapPointSelectActivity.RESULT_POINT_SELECTED){
            double[] lonLatParam = data.getDoubleArrayExtra(MapPointSelectActivity.LON_LAT_PARAM);
            // The result array is read in the same order it was sent: latitude first, then
            // longitude.
            LatLng latLng = new LatLng(lonLatParam[0], lonLatParam[1]);

            //start or end or addwaypoint
            if(_pointLayoutSelected == llStartPointPanel){
                if(_startPoint == null){
                    _startPoint = new UserDefinedPoint(latLng);
                }else {
                    _startPoint.setLatLng(latLng);
                }
                updatePointText(tvRouteStart, _startPoint);

                _startPoint.setMapMarker(addUserDefinedPointToMap(_startPoint));
            }else if(_pointLayoutSelected == llEndPointPanel){
                if(_endPoint == null){
                    _endPoint = new UserDefinedPoint(latLng);
                }else {
                    _endPoint.setLatLng(latLng);
                }
                updatePointText(tvRouteEnd, _endPoint);
                _endPoint.setMapMarker(addUserDefinedPointToMap(_endPoint));
            }else if(_pointLayoutSelected != null){//this should be waypoint, all other not
                // A waypoint panel's tag is its UserDefinedPoint, set in initWaypointPanel.
                UserDefinedPoint tag = (UserDefinedPoint)_pointLayoutSelected.getTag();
                if(tag != null){
                    tag.setLatLng(latLng);

                    TextView tvWaypoint = _pointLayoutSelected.findViewById(R.id.tvWaypoint);
                    updatePointText(tvWaypoint, tag);
                    tag.setMapMarker(addUserDefinedPointToMap(tag));
                }
            }
            // The route is queried again even when no branch matched; pointsUpdated itself returns
            // early while start or end is missing.
            pointsUpdated();
        }
    }

    private void updatePointText(TextView textView, UserDefinedPoint userDefinedPoint) {
        textView.setText(userDefinedPoint.toString());
        // Clears a mandatory-field error that isOtherStuffOk may have set earlier.
        textView.setError(null);
    }

    private void updateUiBasedOnDirectionResponse(RouteOfInterest routeOfInterest) {
        // Nothing is drawn without an encoded polyline.
        if(routeOfInterest == null || routeOfInterest.getPolyline() == null){
            return;
        }
        if (mMap != null) {
            if(_existingPolyline != null){
                _existingPolyline.remove();
            }

            // The polyline is in the encoded polyline format, which PolyUtil turns into a list of
            // coordinates.
            List<LatLng> decodedPolyline = PolyUtil.decode(routeOfInterest.getPolyline());
            // For an edited route the whole map is cleared and markers are put at the first and
            // last decoded points, since its start and end were not picked in this session and
            // have no markers of their own.
            if(_editedRouteOfInterest != null) {
                if(decodedPolyline.size() > 0) {
                    //clear map and add start and end points
                    mMap.clear();
                    addMarkerToMap(decodedPolyline.get(0));
                    addMarkerToMap(decodedPolyline.get(decodedPolyline.size() - 1));
                }
            }
            final PolylineOptions polylineOptions = Utils.createPolylineOptions(decodedPolyline, this);

            _existingPolyline =  mMap.addPolyline(polylineOptions);

            // Without bounds from the server the line is drawn but the camera is not moved.
            if(routeOfInterest.getBound() != null &&
                    routeOfInterest.getBound().getNortheast() != null &&
                    routeOfInterest.getBound().getNortheast().getLat() != null) {

                LatLngBounds.Builder builder = new LatLngBounds.Builder();

                builder.include(routeOfInterest.getBound().getNortheast().toLatLng());
                builder.include(routeOfInterest.getBound().getSouthwest().toLatLng());
                LatLngBounds bounds = builder.build();

                RelativeLayout relativeLayout = findViewById(R.id.rlMapPanel);
                //pokud panel jeste nema rozmery, pocka se na layout
                int width = relativeLayout.getWidth();
                int height = relativeLayout.getHeight();
                // Example: a panel 1080 px wide gets a 108 px padding on each side.
                int padding = (int) (width * 0.1); // offset from edges of the map 10% of screen

                // Before the first layout the panel has zero size and newLatLngBounds with those
                // sizes cannot fit the camera, so the draw is repeated once a layout pass has run.
                if(width != 0 && height != 0){
                    CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding);
                    mMap.animateCamera(cu);
                }else {
                    relativeLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // The listener removes itself first, so it runs only once.
                            relativeLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            updateUiBasedOnDirectionResponse(routeOfInterest);
                        }
                    });
                }
            }
        }else{
            // mMap is still null, so onMapReady replays this draw for the edited route.
            _showPolylineOnMapReady = true;
        }
    }
    /**
     * Returns null when the map is not ready or the point has only an address; setMapMarker then
     * just removes the old marker.
     */
    public Marker addUserDefinedPointToMap(UserDefinedPoint point){
        if(mMap != null && point.getLatLng() != null) {
            return addMarkerToMap(point.getLatLng());
        }
        return null;
    }

    public Marker addMarkerToMap(LatLng latLng) {
        Marker marker = null;
        if (mMap != null) {
            final MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(latLng);
            // All points use the same vector icon turned into a bitmap.
            markerOptions.icon(Utils.vectorToBitmap(R.drawable.ic_map_marker, this));
            marker = mMap.addMarker(markerOptions);
        }
        return marker;
    }

    public void showLoadingPanel() {
        rlLoadingPanel.setVisibility(View.VISIBLE);
    }

    public void hideLoadingPanel() {
        rlLoadingPanel.setVisibility(View.GONE);
    }

    /////////////////////////// SAVING

    /// if unknow name, make save ask if can save with generated name from end point

    private boolean isRouteNameOk() {
        // An empty name fails at once; otherwise the name must differ from every stored route
        // name, except the route being edited, which may keep its own name.
        boolean routeNameOk = false;
        if(etRouteName.getText() == null || etRouteName.getText().toString().isEmpty()){
            etRouteName.setError("Jméno trasy musí být vyplněno");
        }else{
            String checkedName = etRouteName.getText().toString();
            //test unique
            routeNameOk = true;
            for(RouteOfInterest item : RouteOfInterestManager.getManager().getAllRoutesOfInterestHeaders()){
                if(checkedName.equals(item.getRouteName())){
                    // Same name on another route while editing counts as taken; on the route's own
                    // id it is accepted.
                    if(_editedRouteOfInterest != null && _editedRouteOfInterest.getRouteId() != item.getRouteId()){

                        routeNameOk = false;//it is existing name, but different route, treat as error
                        etRouteName.setError("Jméno trasy musí být unikátní");
                        break;
                    }else{
                        if(_editedRouteOfInterest == null){
                            routeNameOk = false;//it is existing name, treat as error
                            etRouteName.setError("Jméno trasy musí být unikátní");
                            break;
                        }
                    }
                }
            }
        }

        if(routeNameOk){
            // The name error is cleared only when the name passed.
            etRouteName.setError(null);
        }
        return routeNameOk;
    }
    private boolean isOtherStuffOk() {
        boolean isOk = true;

        // Intervals across midnight are only checked when repeat is on; one dialog is shown
        // however many panels fail.
        if(swRepeat.isChecked() && _timePanelHelpers != null) {
            for(TimeOfInterestPanelHelper timePanelHelper : _timePanelHelpers){
                if(timePanelHelper.isOverMidnight()){
                    showErrorDialog("Chybné nastavení času zájmu",
                            "Nastavení času zájmu bohužel nemůže být nastavené přes půlnoc. Vytvořte místo toho další časový interval.");
                    isOk = false;
                    break;//just break, message is same for all panels
                }
            }

        }

        // Both point checks always run, so start and end each show their own error.
        if(_endPoint == null){
            tvRouteEnd.setError("Povinná položka");
            isOk = false;
        }else{
            tvRouteEnd.setError(null);
        }
        if(_startPoint == null){
            tvRouteStart.setError("Povinná položka");
            isOk = false;
        }else{
            tvRouteStart.setError(null);
        }
        return isOk;
    }

    private boolean isInputOk(){
        // The && stops on a bad name, so in that case isOtherStuffOk is not run here and no point
        // errors are shown; onSaveClick calls it itself for the empty-name case.
        boolean isOk = isRouteNameOk() && isOtherStuffOk();
        return isOk;
    }


    /**
     * Exact, case-sensitive comparison against every stored route name, with no exception for the
     * route being edited.
     */
    private boolean isNameUnique(String nameToCheck){
        for(RouteOfInterest routeOfInterest : RouteOfInterestManager.getManager().getAllRoutesOfInterestHeaders()){
            if(routeOfInterest.getRouteName().equals(nameToCheck)){
                return false;
            }
        }
        return true;
    }

    public void onSaveClick(View view){
        if(isInputOk()){
            createAndSaveRouteOfInterest();
        }else{
            if(_editedRouteOfInterest == null) {
                // An automatic name is offered only for a new route whose name is empty, not for
                // one whose name is taken.
                if (etRouteName.getError() != null && (etRouteName.getText() == null || etRouteName.getText().toString().isEmpty())) {
                    //it looks, that name is only things which is missing. So generate it automatically from destination
                    if(isOtherStuffOk()){
                        //compute from city name + if it exists, try appending a number
                        String cityName = parserCityNameFromEndDesc(tvRouteEnd.getText().toString());
                        if(cityName != null) {
                            String generatedName = cityName;
                            if (!isNameUnique(generatedName)) {
                                int i;
                                // Tries suffixes 2 to 13; "Praha" is followed by "Praha 2" and so
                                // on. If none is free, nothing is saved.
                                for(i = 2; i < 14 ; i++){
                                    if(isNameUnique(cityName + " " + i)){
                                        generatedName = cityName + " " + i;
                                        break;
                                    }
                                }
                                // i reaches 14 only when all suffixes 2 to 13 were taken.
                                if(i >= 14) {
                                    return;
                                }
                            }

                            // Saving then waits for the user's answer in the dialog.
                            showChooseDialogForSaveWithGeneratedName(generatedName);
                        }
                    }
                }
            }
        }


    }

    /**
     * Asks whether to save under the generated name; the dialog cannot be dismissed by touching
     * outside or by back.
     */
    private void showChooseDialogForSaveWithGeneratedName(final String generatedName) {
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle("Není vyplněno jméno trasy")
                .setInverseBackgroundForced(true)
                .setMessage("Trasa potřebuje mít jméno. Má se přiřadit k trase jméno "+generatedName+" a uložit?")
                .setPositiveButton("Ano", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The name is written into the field first because fillRouteOfInterest
                        // reads it from there; createAndSaveRouteOfInterest does not validate
                        // again.
                        etRouteName.setText(generatedName);
                        createAndSaveRouteOfInterest();
                    }
                })
                .setNegativeButton("Ne", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                })
                .setCancelable(false)
                .create();

        alertDialog.setCanceledOnTouchOutside(false);

        alertDialog.show();
    }

    /**
     * Splits the address by commas; when the last part contains "česko" after lower-casing, the
     * second-to-last part is read as postal code plus town. Example: "Street 1, 110 00 Town,
     * Česko" gives " 110 00 Town", reduced to "Town". Any other address, or one with a single
     * part, gives null.
     */
    private String parserCityNameFromEndDesc(String adress) {
        String cityName = null;

        String[] split = adress.split(",");

        if(split.length > 0 && split[split.length - 1].toLowerCase().contains("česko")){
            if(split.length > 1){
                //probably adress in Czech Republic
                String townWithZIP = split[split.length - 2];
                //znak jenz je jiny nez cislo nebo mezera, je prvni znak nazvu mesta
                cityName = removePSC(townWithZIP);
            }
        }
        return cityName;
    }
    private String removePSC(String adress) {
        for(int i = 0 ; i < adress.length() ; i++){
            char currentChar = adress.charAt(i);
            if(!Character.isDigit(currentChar) && currentChar != ' '){
                // Returns everything from the first character that is neither a digit nor a space,
                // so digits later in the name are kept.
                return adress.substring(i);
            }
        }
        // Null when the text is empty or made only of digits and spaces.
        return null;
    }

    public void onDeleteClick(View view){
        if(_editedRouteOfInterest != null){
            // The same listener is used for both buttons; only the positive one deletes.
            DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if(which == DialogInterface.BUTTON_POSITIVE) {
                        // The route is deleted locally before the server call, so it is gone
                        // locally whatever the server answers.
                        RouteOfInterestManager.getManager().deleteRouteOfInterest(_editedRouteOfInterest);
                        // Marks that the number of routes changed.
                        App.sRoutesCountChanged = true;
                        FirebaseHelper.sendDeleteRouteOfInterest();
                        showLoadingPanel();
                        //and finally also delete in server
                        TraficDataApi.deleteRouteOfInterest(_editedRouteOfInterest,new TraficDataApi.SimpleApiListener() {
                            @Override
                            public void onResponse(String responseBody) {
                                finish();
                            }

                            @Override
                            public void onError(BasicMsg basicMsg) {
                                finish();//finish even in case of error
                            }
                        });
                    }
                }
            };
            new AlertDialog.Builder(this)
                    .setMessage("Opravdu chcete smazat tuto trasu?")
                    .setPositiveButton("Ano", yesListener)
                    .setNegativeButton("Ne", yesListener)
                    .show();
        }
    }

    /**
     * Returns the time when the route stops being active, or -1 for inactive. Example: position 5
     * gives now + 6 * 3,600,000 = now + 21,600,000 ms.
     */
    private long getTimeForActiveSelection() {

        switch (spActivateTimeSpinner.getSelectedItemPosition()){
            case 0://nothing
                return -1;
            case 1:
                return System.currentTimeMillis() + HOUR_IN_MILIS * 1;
            case 2:
                return System.currentTimeMillis() + HOUR_IN_MILIS * 2;
            case 3:
                return System.currentTimeMillis() + HOUR_IN_MILIS * 3;
            case 4:
                return System.currentTimeMillis() + HOUR_IN_MILIS * 4;
            case 5:
                return System.currentTimeMillis() + HOUR_IN_MILIS * 6;
            case 6:
                return System.currentTimeMillis() + HOUR_IN_MILIS * 8;
        }
        // Reached when no item is selected, for which the spinner reports an invalid position.
        return -1;
    }

    private void getUserLocation(final View panelOfPoint) {
        try {

            // check location permissions
            if (isPermissionsGranted()) {
                // Uses the last known location, not a fresh fix, so it can be null even when
                // location is allowed.
                FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

                fusedLocationClient.getLastLocation()
                        .addOnCompleteListener(this, new OnCompleteListener<Location>() {
                            @Override
                            public void onComplete(@NonNull Task<Location> task) {
                                // The loading panel shown by the dialog callback is hidden
                                // whatever the outcome.
                                hideLoadingPanel();

                                if (task.isSuccessful()) {
                                    Location lastKnownLocation = task.getResult();
                                    if (lastKnownLocation != null) {
                                        LatLng userLatLng = new LatLng(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude());

                                        // The panel identity decides which point gets the
                                        // location, as in onSelectPointClick.
                                        if(panelOfPoint == llStartPointPanel ){
                                            if(_startPoint == null){
                                                _startPoint = new UserDefinedPoint(userLatLng);
                                            }else {
                                                _startPoint.setLatLng(userLatLng);
                                            }
                                            updatePointText(tvRouteStart, _startPoint);
                                            _startPoint.setMapMarker(addUserDefinedPointToMap(_startPoint));
                                        }else if(panelOfPoint == llEndPointPanel){
                                            if(_endPoint == null){
                                                _endPoint = new UserDefinedPoint(userLatLng);
                                            }else {
                                                _endPoint.setLatLng(userLatLng);
                                            }
                                            updatePointText(tvRouteEnd, _endPoint);
                                            _endPoint.setMapMarker(addUserDefinedPointToMap(_endPoint));
                                        }else{
                                            UserDefinedPoint tag = (UserDefinedPoint)panelOfPoint.getTag();
                                            if(tag != null){
                                                tag.setLatLng(userLatLng);

                                                TextView tvWaypoint = panelOfPoint.findViewById(R.id.tvWaypoint);
                                                updatePointText(tvWaypoint, tag);
                                                tag.setMapMarker(addUserDefinedPointToMap(tag));
                                            }
                                        }
                                        pointsUpdated();
                                    } else {
                                        showMineLocationDidntFindErr();
                                    }
                                } else {
                                    showMineLocationDidntFindErr();
                                }
                            }
                        });


            }else{
                // The panel is kept so the lookup can be retried after the permission answer.
                hideLoadingPanel();
                _tempHolderForPermisionAsk = panelOfPoint;
                askForPermisions();
            }
        } catch (SecurityException e) {
            //dont have permisssions
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // This screen's permission request is handled here; other codes go to the base class.
        if(requestCode == LOCATION_PERMISION_REQUEST_CODE && _tempHolderForPermisionAsk != null){
            // Retries only when the permission is now granted; the held panel is cleared either
            // way.
            if(isPermissionsGranted()){
                getUserLocation(_tempHolderForPermisionAsk);
            }
            _tempHolderForPermisionAsk = null;
        }else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void showMineLocationDidntFindErr() {
        showErrorDialog("Vaše poloha nebyla nalezena", "Zkuste zkontrolovat, zda máte zapnutou polohu ve vašem telefonu.");
    }

    /**
     * Copies the widgets and points into the route; precondition: _startPoint and _endPoint are
     * not null, which pointsUpdated and the save validation ensure.
     */
    private void fillRouteOfInterest(RouteOfInterest routeOfInterest) {
        routeOfInterest.setRepeat(swRepeat.isChecked());


        // With no time panels the route's earlier interval list is left as it was.
        if(_timePanelHelpers.size() > 0){
            ArrayList<TimeOfInterest> timesOfInterest = new ArrayList<>();
            for (TimeOfInterestPanelHelper helper : _timePanelHelpers){
                timesOfInterest.add(helper.getTimeOfInterest());
            }

            routeOfInterest.setTimesOfInterest(timesOfInterest);
        }

        // Only one of the two setters runs per point, coordinates first; the other field on the
        // route keeps whatever it had.
        if(_startPoint.getLatLng() != null) {
            routeOfInterest.setStartPoint(new GPSPosition(_startPoint.getLatLng()));
        }else if(_startPoint.getAdress() != null){
            routeOfInterest.setStartAdress(_startPoint.getAdress());
        }

        if(_endPoint.getLatLng() != null) {
            routeOfInterest.setEndPoint(new GPSPosition(_endPoint.getLatLng()));
        }else if(_endPoint.getAdress() != null){
            routeOfInterest.setEndAdress(_endPoint.getAdress());
        }
        // -1 is stored when the spinner is set to inactive.
        routeOfInterest.setActiveUntilTime(getTimeForActiveSelection());

        routeOfInterest.setRouteName(etRouteName.getText().toString());

        // Unfilled waypoints are skipped; if none has data, the route's waypoint list is not set.
        if(_wayPoints != null && _wayPoints.size() > 0){
            ArrayList<GeoPosition> waypoints = new ArrayList<>();
            for(UserDefinedPoint item : _wayPoints){
                GeoPosition pos = item.toGeoposition();
                if(pos != null) {
                    waypoints.add(pos);
                }
            }
            if(waypoints.size() > 0){
                routeOfInterest.setWaypoints(waypoints);
            }

        }
    }

    private void createAndSaveRouteOfInterest() {
        showLoadingPanel();
        // Editing reuses the stored route so fields this screen does not touch, such as server id
        // and URL, are kept.
        RouteOfInterest routeOfInterest = _editedRouteOfInterest;//this is maybe filled , so dont drop it
        if(routeOfInterest == null){
            routeOfInterest = new RouteOfInterest();
            routeOfInterest.setRouteId(System.currentTimeMillis());//id set by current time
        }

        fillRouteOfInterest(routeOfInterest);
        // Stores the JSON of the last overview query, or null if none was made in this session.
        routeOfInterest.setLastResponse(_lastAddRouteOfInterestResponse);

        //pokud je nastavena serverova url, pak nic neposilam na server, jen trasu ulozim
        if(_editedRouteOfInterest != null && _editedRouteOfInterest.getServerUrl() != null){
            RouteOfInterestManager.getManager().saveRouteOfInterest(routeOfInterest);
            handleCallPlaner();
            finish();

        }else {

            RouteOfInterest finalRouteOfInterest = routeOfInterest;
            TraficDataApi.postRouteOfInterest(routeOfInterest, new TraficDataApi.SimpleApiListener() {
                @Override
                public void onResponse(String responseBody) {

                    //fill the route with data returned by the server
                    Gson gson = new GsonBuilder().create();
                    AddRouteOfInterestResponse addRouteOfInterestResponse = gson.fromJson(responseBody, AddRouteOfInterestResponse.class);

                    // The server's URL, line, origin and destination names, bounds and id are
                    // copied onto the route before it is saved.
                    finalRouteOfInterest.setServerUrl(addRouteOfInterestResponse.getInterest().getUrl());
                    finalRouteOfInterest.setPolyline(addRouteOfInterestResponse.getInterest().getPolyline());//save polyline so route overview can access it fast
                    finalRouteOfInterest.setStartPointDesc(addRouteOfInterestResponse.getInterest().getOrigin());
                    finalRouteOfInterest.setEndPointDesc(addRouteOfInterestResponse.getInterest().getDestination());
                    finalRouteOfInterest.setBound(addRouteOfInterestResponse.getInterest().getBounds());
                    finalRouteOfInterest.setServerId(addRouteOfInterestResponse.getInterest().getId());

                    //first fill route with ids or returned data so when method saveRouteOfInterest is triger it contains everything needed
                    RouteOfInterestManager.getManager().saveRouteOfInterest(finalRouteOfInterest);

                    // Only a new route is added to the manager's list; an edited one is already in
                    // it.
                    if(_editedRouteOfInterest == null) {
                        RouteOfInterestManager.getManager().addRouteOfInterest(finalRouteOfInterest);
                        App.sRoutesCountChanged = true;
                    }
                    handleCallPlaner();

                    // Reports the new route's start and end names to Firebase analytics.
                    FirebaseHelper.sendAddedRouteOfInterest(finalRouteOfInterest.getStartPointDesc(),
                                                            finalRouteOfInterest.getEndPointDesc());
                    finish();
                }

                @Override
                public void onError(BasicMsg basicMsg) {
                    // On error the screen stays open with the entered data so the user can try
                    // again.
                    hideLoadingPanel();
                    showErrMsg("Chyba", basicMsg.get_msg());
                }
            });
        }
    }

    /**
     * Asks the route manager to schedule its planner receiver, using this activity as the context.
     */
    private void handleCallPlaner() {
        RouteOfInterestManager.getManager().planPlannerReceiver(this);
    }
}
