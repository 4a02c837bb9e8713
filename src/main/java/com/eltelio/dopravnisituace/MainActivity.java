/*
 * Runs the main map screen: it loads traffic events for the mode or saved route picked in a
 * spinner and draws them on a Google map, either clustered or as plain markers. Spinner picks,
 * route intents, resume and reload all call downloadTraficData. Results come back through
 * traficDataAvaliable to showEvents, which parks events in _eventsToShow until onMapReady builds
 * the cluster manager. Highway data adds a section spinner, delay panels and endpoint markers, and
 * route data adds a polyline. Menu changes requested before the menu exists wait in flags. It also
 * runs the route URL migration, version checks, start-up messages, ads, billing and consent.
 */
package com.eltelio.dopravnisituace;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.BounceInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClient;
import com.eltelio.dopravnisituace.api.TraficDataApi;
import com.eltelio.dopravnisituace.billing.AspaBillingClient;
import com.eltelio.dopravnisituace.dto.AddRouteOfInterestResponse;
import com.eltelio.dopravnisituace.dto.AllRoutesResponse;
import com.eltelio.dopravnisituace.dto.CheckVersionResponse;
import com.eltelio.dopravnisituace.dto.GPSPosition;
import com.eltelio.dopravnisituace.dto.HighwayResponse;
import com.eltelio.dopravnisituace.dto.HighwaySection;
import com.eltelio.dopravnisituace.dto.HighwaySectionDelayTime;
import com.eltelio.dopravnisituace.dto.RouteTraficResponse;
import com.eltelio.dopravnisituace.dto.TraficEvent;
import com.eltelio.dopravnisituace.dto.TraficResponse;
import com.eltelio.dopravnisituace.model.RouteOfInterest;
import com.eltelio.dopravnisituace.tools.AskForReviewManager;
import com.eltelio.dopravnisituace.tools.BasicMsg;
import com.eltelio.dopravnisituace.tools.PreferenceTool;
import com.eltelio.dopravnisituace.tools.routeOfInterest.RouteOfInterestManager;
import com.eltelio.dopravnisituace.tools.searchEventsAlgorithm.BasicLinearEventSearch;
import com.eltelio.dopravnisituace.ui.DelayViewManager;
import com.eltelio.dopravnisituace.utils.Enums;
import com.eltelio.dopravnisituace.utils.Enums.AppMode;
import com.eltelio.dopravnisituace.utils.FirebaseHelper;
import com.eltelio.dopravnisituace.utils.Utils;
import com.eltelio.dopravnisituace.utils.map.BasicAlgorithm;
import com.eltelio.dopravnisituace.utils.map.OutsideClusterMarkerOnClickHandler;
import com.eltelio.dopravnisituace.utils.map.TraficClusterRenderer;
import com.eltelio.dopravnisituace.utils.map.TraficClusteredItem;
import com.github.pengrad.mapscaleview.MapScaleView;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.maps.android.PolyUtil;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.algo.PreCachingAlgorithmDecorator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Implements three listeners. The map callback creates the map, TraficDataApiListener receives
 * download results, and the click listener is called by OutsideClusterMarkerOnClickHandler for
 * unclustered markers. All three feed the same overlay and event drawing paths below.
 */
public class MainActivity extends BillingActivity
        implements OnMapReadyCallback, TraficDataApi.TraficDataApiListener, OutsideClusterMarkerOnClickHandler.OnTraficEventClickListener {

    /**
     * Intent extra keys read by handleRouteOfInterestIntent. SPEICIFIC_ROUTE_ID carries the route
     * id as a long. ROUTE_RESPONSE_DATA carries an optional JSON route response that is put into
     * TraficDataApi's cache for that route.
     */
    public static String ROUTE_RESPONSE_DATA = "routeResponseData";
    /**
     * Twelve hours in milliseconds (1000 * 60 * 60 * 12 = 43,200,000). Once the last saved
     * position is older than this, initUI recentres on the user or the route instead of restoring
     * the old camera.
     */
    private static final long GO_TO_USER_LOCATION_AFTER_TIME = 1000 * 60 * 60 * 12l; // 12h
    public static String SPEICIFIC_ROUTE_ID = "specificRouteId";
    private static final String SHOULD_RELOAD_DATA_KEY = "shouldReloadDataKey";
    /**
     * Fallback camera target, used when no position was saved or a last known location has no
     * coordinates.
     */
    private static final double DEFAULT_LONGITUDE = 14.437389;
    private static final double DEFAULT_LATITUDE = 50.0748094;

    /**
     * Camera state kept current by the camera move listener, written to preferences in onPause and
     * read back in initUI. The Double types let initUI detect a missing saved position as null.
     */
    private Double _currentLatitude;
    private Double _currentLongitude;
    private float _currentZoom;

    private GoogleMap mMap;
    private ClusterManager<TraficClusteredItem> mClusterManager;
    private Spinner spModeSelection;
    private RelativeLayout rlLoadingPanel;
    private AdView adView;

    //highway ui
    private Spinner spHighwaySectionSelection;
    private DelayViewManager _firstDelayViewManager;
    private DelayViewManager _secondDelayViewManager;
    private OutsideClusterMarkerOnClickHandler mOutsideClusterMarkerOnClickHandler;
    private InterstitialAd _interstitialAd;
    private MapScaleView _scaleView;
    /**
     * True between onResume and onPause.
     */
    boolean active = false;

    //consent manager
    private ConsentInformation consentInformation;

    private boolean _mapIsLoaded = false;
    /**
     * Null until onCreateOptionsMenu runs. While it is null, the two flags below record visibility
     * changes that are applied once the menu exists.
     */
    private Menu _mainMenu = null;
    boolean _updateMenuActionVisibility = false;
    boolean _updateMenuShowAllEventsVisibility = false;
    /**
     * Set when the camera should jump to the device location once the map and the permission allow
     * it. moveToUserLocation clears it before starting its request, so each setting leads to at
     * most one jump.
     */
    private boolean _goToUserLocation = false;
    /**
     * Overlay currently added to rlMainPanel for a cluster, a single item or an outside event. At
     * most one exists, because each opener removes the previous one first.
     */
    private View _dialogView = null;
    /**
     * Last response delivered to traficDataAvaliable. Its concrete type (HighwayResponse,
     * AddRouteOfInterestResponse or another) decides how events and overlays are drawn.
     */
    private TraficResponse _currentTraficData = null;
    /**
     * Events waiting for the cluster manager. showEvents fills this while mClusterManager is null,
     * and setUpClusterer draws and clears it.
     */
    List<TraficEvent> _eventsToShow = null;
    /**
     * Holds the markers for highway start/end points and for route start/end points alike, so
     * removeHigwayMarkers clears both kinds.
     */
    List<Marker> _currentHighwayMarkers = new ArrayList<>();
    /**
     * One-shot request to fit the camera to the next route, highway or section that is drawn.
     * zoomRoute does nothing while this is false and clears it after animating.
     */
    boolean _zoomToRoute = false;
    /**
     * Lets the highway section listener tell a selection caused by a new adapter apart from a user
     * pick, so that only a user pick sets _zoomToRoute.
     */
    boolean _updateHighwaySectionAfterDownload = false;
    /**
     * Route polyline currently on the map. It is replaced or removed on each new result.
     */
    Polyline _existingPolyline = null;
    TextView tvNewFeatureBadge;
    /**
     * Keeps the badge bounce loop going. hideNewFeatureBadge clears it, so the loop stops after
     * the leg that is running.
     */
    boolean runAnimation = true;

    /**
     * Route whose response arrived through an intent and was added to TraficDataApi's cache. Its
     * entry is removed again on the next spinner pick or the next new intent.
     */
    private RouteOfInterest _routeForRemoveCashData = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme must be set before setContentView inflates the layout; views inflated earlier
        // would keep the previous theme.
        updateTheme();

        setContentView(R.layout.activity_main);

        tvNewFeatureBadge = findViewById(R.id.tvNewFeatureBadge);
        // The badge is decided only once. Existing users see it with a bounce animation; they are
        // detected by a non-zero start count, which is read before appStart() is called further
        // down. First-time users are only marked as having seen it.
        if (!PreferenceTool.getInstance().getNewFeatureBadgeShowen()) {
            if (AskForReviewManager.getAppStarts() != 0) {
                tvNewFeatureBadge.setVisibility(View.VISIBLE);
                PreferenceTool.getInstance().setNewFeatureBadgeShowen(true);
                tvNewFeatureBadge.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        hideNewFeatureBadge();
                    }
                });
                startNewFeatureBadgeAnimation();

            } else {
                PreferenceTool.getInstance().setNewFeatureBadgeShowen(true); //skip mark new feature for new user before update
            }
        }
        // Asking for the permission does not block. initUI continues, and
        // onRequestPermissionsResult later enables the location layer.
        if (!isPermissionsGranted()) {
            askForPermisions();
        }
        initUI();

        //start ta of process after main ui initialisation (for changes of intents)
        if (savedInstanceState == null) {
            //first open of main activity
            checkForNewVersion();

            // Like the version check above, review prompting runs only on a fresh start, not when
            // the screen is recreated from saved state.
            AskForReviewManager askForReviewManager = AskForReviewManager.getAskForReviewManager();
            askForReviewManager.appStart();
            // appStart() is recorded before shouldShowAskForReview() is consulted, so the current
            // start already counts.
            if (askForReviewManager.shouldShowAskForReview()) {
                askForReviewManager.askForReview(this);
            }

            // When online and the saved routes are not yet migrated to the v2 server URLs, mode
            // selection waits behind the loading panel until checkCorrectRouteOfInterestUrls
            // reports done. Otherwise the mode is set at once. When offline,
            // internetConnectionCheck has already shown its dialog.
            if (internetConnectionCheck()) {
                if (isNeedActualizeServerUrlForRoutesOfInterest()) {
                    showLoadingPanel();
                    checkCorrectRouteOfInterestUrls(new TaskDoneInterface() {
                        @Override
                        public void taskDone() {
                            hideLoadingPanel();
                            initModeUiAndSelect();
                        }
                    });
                } else {
                    initModeUiAndSelect();
                }
            } else {
                initModeUiAndSelect();
            }
        } else {
            // A recreated screen keeps the mode chosen since; the route intent was handled at the
            // first open.
            setIntent(new Intent());
            initModeUiAndSelect();
        }

        // The planner receiver is set up only when at least one route of interest is saved.
        if (RouteOfInterestManager.getManager().getAllRoutesOfInterestHeaders().size() > 0) {
            RouteOfInterestManager.getManager().planPlannerReceiver(this);
        }

        // Remote config values are fetched at most once per 3600 seconds, which is one hour. The
        // XML resource supplies defaults until a fetch activates newer values.
        FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600)
                .build();
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);
        mFirebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
        // Interstitial loading applies its own paid and two-day checks inside
        // loadInterstitialAdIfShould.
        loadInterstitialAdIfShould();

    }

    private void initUI() {
        initToolbar(R.id.toolbar, false);
        initMapScaleView();
        PreferenceTool preferenceTool = PreferenceTool.getInstance();
        _currentLongitude = preferenceTool.getLastLongitude();
        _currentLatitude = preferenceTool.getLastLatitude();
        _currentZoom = preferenceTool.getLastZoom();
        // Example: the last update was 13 hours ago and location permission is granted. The
        // 43,200,000 ms window has passed, so All mode flies to the user at zoom 13, while every
        // other mode fits the camera to its route or highway instead.
        if (preferenceTool.getLastPositionUpdate() + GO_TO_USER_LOCATION_AFTER_TIME < System.currentTimeMillis() && isPermissionsGranted()) {
            if (preferenceTool.getLastSelectedMode() == AppMode.All) {
                _goToUserLocation = true;
                _currentZoom = 13;
            } else {
                _zoomToRoute = true;
            }
        }
        // No saved position means a first run. The map starts at the default coordinates and moves
        // to the user once possible.
        if (_currentLongitude == null || _currentLatitude == null) {
            _currentLatitude = DEFAULT_LATITUDE;
            _currentLongitude = DEFAULT_LONGITUDE;
            _goToUserLocation = true;
        }

        // Get a handle to the Map Fragment
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.setMenuVisibility(true);
        // The map arrives asynchronously in onMapReady, so anything drawn before then must
        // tolerate mMap being null.
        mapFragment.getMapAsync(this);
        initOtherUi();
    }

    /**
     * Shared last step of both onCreate paths. It applies any route intent (which may rewrite the
     * saved mode), builds the spinner and loads the saved mode. It then marks the screen inited so
     * that onResume may start downloads.
     */
    private void initModeUiAndSelect() {
        handleRouteOfInterestIntent(getIntent());
        initModeSelectionSpinner();
        AppMode lastMode = PreferenceTool.getInstance().getLastSelectedMode();
        setAppMode(lastMode, lastMode == AppMode.Custom ? PreferenceTool.getInstance().getLastCustomRoute() : null);
        _isInited = true;
    }

    @Override
    protected void onBillingSetupDone(int responseCode, String debugMessage) {
        super.onBillingSetupDone(responseCode, debugMessage);
        // Ad state is reconciled only after a successful billing setup. A purchased removeads item
        // turns the paid flag on and removes the banner. An available item while the flag is still
        // on turns the flag off and recreates the banner. Any other state leaves the flag
        // unchanged.
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            //check if user purchased ad removal
            AspaBillingClient.getInstance().getSkuState("removeads", new AspaBillingClient.SkuStateListener() {
                @Override
                public void skuStateResult(AspaBillingClient.SkuState skuState) {
                    if (skuState == AspaBillingClient.SkuState.Purchased) {
                        if (!PreferenceTool.getInstance().isPaid()) {
                            PreferenceTool.getInstance().setPaid(true);
                            hideAdsIfNeeded();
                        }
                    } else {
                        if (PreferenceTool.getInstance().isPaid() && skuState.equals(AspaBillingClient.SkuState.Avaliable)) {
                            //purchased state reverted to avaliable
                            PreferenceTool.getInstance().setPaid(false);
                            initAdView();
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The old listener is detached before the spinner is rebuilt, so changes made during the
        // rebuild do not run the previous selection handler. setAppMode at the end loads the mode
        // once.
        if (spModeSelection != null) {
            spModeSelection.setOnItemSelectedListener(null);
        }
        // A response injected by the previous intent is dropped from the cache before the new
        // intent may inject its own.
        if (_routeForRemoveCashData != null) {
            TraficDataApi.removeNewestTraficResponse(AppMode.Custom, _routeForRemoveCashData);
            _routeForRemoveCashData = null;
        }
        handleRouteOfInterestIntent(intent);
        initModeSelectionSpinner();
        AppMode lastMode = PreferenceTool.getInstance().getLastSelectedMode();
        setAppMode(lastMode, lastMode == AppMode.Custom ? PreferenceTool.getInstance().getLastCustomRoute() : null);
    }

    private void handleRouteOfInterestIntent(Intent intent) {
        // -1 marks an intent without a route id, such as a plain launch. Nothing changes then, and
        // nothing changes when the id matches no saved route.
        long routeId = intent.getLongExtra(SPEICIFIC_ROUTE_ID, -1);
        if (routeId != -1) {
            RouteOfInterest targetRoute = null;
            List<RouteOfInterest> routeList = RouteOfInterestManager.getManager().getAllRoutesOfInterestHeaders();
            for (RouteOfInterest route : routeList) {
                if (route.getRouteId() == routeId) {
                    targetRoute = route;
                    break;
                }
            }
            // A matching route becomes the saved Custom selection, so the spinner and setAppMode
            // that run next pick it up and fit the camera to it.
            if (targetRoute != null) {
                PreferenceTool.getInstance().setLastSelectedMode(AppMode.Custom);
                PreferenceTool.getInstance().setLastCustomeRoute(targetRoute);
                _zoomToRoute = true;
                // The optional JSON extra is parsed with Gson, stamped with the current time and
                // stored in TraficDataApi's cache for this route. The route is remembered so the
                // entry can be removed later, and the show-all-events button is offered.
                String routeData = intent.getStringExtra(ROUTE_RESPONSE_DATA);
                if (routeData != null) {
                    Gson gson = new GsonBuilder().create();
                    AddRouteOfInterestResponse newestRouteResponse = gson.fromJson(routeData, AddRouteOfInterestResponse.class);
                    newestRouteResponse.setUpdateTime(Calendar.getInstance());
                    TraficDataApi.addNewestTraficResponse(newestRouteResponse, targetRoute);
                    _routeForRemoveCashData = targetRoute;
                    setVisibilityShowAllEventsMenuButton(true);
                }
            }
        }
    }

    private void initMapScaleView() {
        _scaleView = findViewById(R.id.msvScaleView);
        _scaleView.metersOnly();
    }

    /**
     * Spinner order is fixed: All at position 0, then one Custom entry per saved route in manager
     * order, then every remaining AppMode in declaration order. initModeSelectionSpinner relies on
     * this layout to compute positions.
     */
    private List<ModeOption> getAllModeOptions() {
        List<ModeOption> allModes = new ArrayList<>();
        allModes.add(new ModeOption(AppMode.All));
        List<RouteOfInterest> routesOfInterest = RouteOfInterestManager.getManager().getAllRoutesOfInterestHeaders();
        for (RouteOfInterest routeOfInterest : routesOfInterest) {
            allModes.add(new ModeOption(AppMode.Custom, routeOfInterest));
        }
        for (AppMode mode : AppMode.values()) {
            if (mode != AppMode.Custom && mode != AppMode.All) {
                allModes.add(new ModeOption(mode));
            }
        }
        return allModes;
    }

    private void initModeSelectionSpinner() {
        spModeSelection = findViewById(R.id.spModeSelection);
        List<ModeOption> allModes = getAllModeOptions();
        ArrayAdapter<ModeOption> adapter = new ArrayAdapter<ModeOption>(this, R.layout.simple_spinner_item, allModes);
        spModeSelection.setAdapter(adapter);
        if (PreferenceTool.getInstance().getLastSelectedMode() == AppMode.Custom) {
            RouteOfInterest lastCustomRoute = PreferenceTool.getInstance().getLastCustomRoute();
            // The saved route no longer exists, so the mode falls back to All and the spinner is
            // rebuilt once. The second call takes the non-Custom branch, which ends the recursion.
            if (lastCustomRoute == null) {
                PreferenceTool.getInstance().setLastSelectedMode(AppMode.All); //set default mode - last route no more exist
                initModeSelectionSpinner();
                return;
            }
            // Route entries start at position 1 because All occupies position 0. If no saved route
            // has the stored id, no selection call is made.
            List<RouteOfInterest> routesOfInterest = RouteOfInterestManager.getManager().getAllRoutesOfInterestHeaders();
            int index = 1;
            for (RouteOfInterest routeOfInterest : routesOfInterest) {
                if (routeOfInterest.getRouteId() == lastCustomRoute.getRouteId()) {
                    spModeSelection.setSelection(index, false);
                    break;
                }
                index++;
            }

        } else {
            if (PreferenceTool.getInstance().getLastSelectedMode() == AppMode.All) {
                spModeSelection.setSelection(PreferenceTool.getInstance().getLastSelectedMode().getId(), false);
            } else {
                //corect "CUSTOM" route mode
                int offset = RouteOfInterestManager.getManager().getAllRoutesOfInterestHeaders().size();
                // Other modes sit after the route entries, so their position is the mode id plus
                // the route count. For example, a mode with id 1 and three saved routes lands at
                // position 4, just after the three route entries. This relies on ids following the
                // order of getAllModeOptions.
                int positionId = PreferenceTool.getInstance().getLastSelectedMode().getId() + offset;
                spModeSelection.setSelection(positionId, false);
            }
        }
        // While the badge is visible, a touch on the spinner hides it. Returning false lets the
        // spinner still handle the touch.
        if (tvNewFeatureBadge.getVisibility() == View.VISIBLE) {
            spModeSelection.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    hideNewFeatureBadge();
                    return false;
                }
            });
        }

        // Each pick stores the mode and route, requests a fit for highway and Custom modes, drops
        // any intent-injected cache entry and loads the data. It then reports the change to
        // Firebase and may show an interstitial.
        spModeSelection.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int index, long l) {
                ModeOption selectedMode = (ModeOption) spModeSelection.getSelectedItem();
                PreferenceTool.getInstance().setLastSelectedMode(selectedMode.appMode);
                PreferenceTool.getInstance().setLastCustomeRoute(selectedMode.routeOfInterest);
                if (selectedMode.appMode.isHighwayMode() || selectedMode.appMode == AppMode.Custom) {
                    _zoomToRoute = true;
                }
                // The show-all-events button is hidden together with the cached entry, since that
                // button only applies to the injected route data.
                if (_routeForRemoveCashData != null) {//remove custom influence loaded data from All mode
                    TraficDataApi.removeNewestTraficResponse(AppMode.Custom, _routeForRemoveCashData);
                    hideShowAllEventsIfBtVisible();
                    _routeForRemoveCashData = null;
                }
                setAppMode(selectedMode.appMode, selectedMode.routeOfInterest);
                String modeChangeName = selectedMode.toString();
                // Every custom route is reported under one fixed label rather than under its own
                // name.
                if (selectedMode.appMode == AppMode.Custom) {
                    modeChangeName = "Vlastní trasa zájmu";
                }
                FirebaseHelper.sendChangeMode(modeChangeName);
                showInterstialAdIfCan();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    private void initOtherUi() {
        initAdView();
        rlLoadingPanel = findViewById(R.id.rlLoadingPanel);
        spHighwaySectionSelection = findViewById(R.id.spHighwaySectionSelection);
        RelativeLayout rlDelayTimePanelFirst = findViewById(R.id.rlDelayTimePanelFirst);
        // Two delay panels exist because selectHighwaySection shows up to two delay times per
        // section. Both panels start hidden.
        _firstDelayViewManager = new DelayViewManager(rlDelayTimePanelFirst);
        _firstDelayViewManager.setVisibility(View.GONE);
        RelativeLayout rlDelayTimePanelSecond = findViewById(R.id.rlDelayTimePanelSecond);
        _secondDelayViewManager = new DelayViewManager(rlDelayTimePanelSecond);
        _secondDelayViewManager.setVisibility(View.GONE);
    }

    /**
     * The banner is created only for unpaid users and only while none exists. The adView null
     * check stops onBillingSetupDone from adding a second banner.
     */
    private void initAdView() {
        if (!PreferenceTool.getInstance().isPaid() && adView == null) {
            adView = new AdView(this);
            adView.setAdUnitId(getString(R.string.ad_view_id));
            RelativeLayout rlAdViewPanel = findViewById(R.id.adViewPanel);
            rlAdViewPanel.addView(adView);
            loadBanner();
        }
    }

    private void loadBanner() {
        // Create an ad request.
        AdRequest adRequest = new AdRequest.Builder().build();
        // Start loading the ad in the background.
        AdSize adSize = getAdSize();
        adView.setAdSize(adSize);
        adView.loadAd(adRequest);
    }

    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Adaptive banners take a width in dp, which is the pixel width divided by density and
        // truncated. For example, 1080 px at density 2.625 gives 411 dp.
        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Mode changes go through a non-forced download. Results arrive in traficDataAvaliable or
     * onError.
     */
    private void setAppMode(AppMode mode, RouteOfInterest routeOfInterest) {
        this.downloadTraficData(false, mode, routeOfInterest);
    }

    /**
     * Shows the dialog when offline; the returned value is the one that decided the dialog.
     */
    @Override
    protected boolean internetConnectionCheck() {
        boolean connected = super.internetConnectionCheck();
        if (!connected) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.no_internet_connection)
                    .setInverseBackgroundForced(true)
                    .setMessage(R.string.no_internet_connection_msg)
                    .setPositiveButton(getString(R.string.try_again), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {

                        }
                    })
                    .setCancelable(true).create().show();
        }
        return connected;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle, PersistableBundle persistentState) {
        super.onSaveInstanceState(bundle, persistentState);
        // Only the reload key is written, and always as false. onCreate decides by whether a saved
        // bundle exists at all, not by this value.
        bundle.putBoolean(SHOULD_RELOAD_DATA_KEY, false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        _mainMenu = menu;
        // Applies visibility changes requested before the menu existed. The highway buttons are
        // recomputed from the current response's mode rather than from a stored value.
        if (_updateMenuActionVisibility) {
            _updateMenuActionVisibility = false;
            if (_currentTraficData != null) {
                boolean isHighway = _currentTraficData.getResponseForMode().isHighwayMode();
                setVisibleHighwayActionButtons(isHighway);
            }
        }
        if (_updateMenuShowAllEventsVisibility) {
            _updateMenuShowAllEventsVisibility = false;
            setVisibilityShowAllEventsMenuButton(true);
        }
        // Paid users do not see the remove-ads and consent entries.
        if (PreferenceTool.getInstance().isPaid()) {
            _mainMenu.findItem(R.id.action_remove_ads).setVisible(false);
            _mainMenu.findItem(R.id.consent_information).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        switch (id) {
            case R.id.action_highway_route:
                startActivity(new Intent(this, HighwayRouteActivity.class));
                return true;
            case R.id.action_highway_info:
                startActivity(new Intent(this, HighwayInfoActivity.class));
                return true;
            case R.id.action_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            case R.id.consent_information:
                consentStatus();
                return true;
            // Reload forces a download of the saved mode and hides the show-all-events button.
            // Show-all-events does the same forced reload and then hides itself.
            case R.id.action_reload:
                onReloadClick();
                hideShowAllEventsIfBtVisible();
                return true;
            case R.id.action_show_all_events:
                onReloadClick();
                setVisibilityShowAllEventsMenuButton(false);
                return true;
            case R.id.action_remove_ads:
                startActivity(new Intent(this, PayActivity.class));
                return true;
            case R.id.action_route_of_interests:
                startActivity(new Intent(this, RouteOfInterestsListActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        // Opening the overflow menu counts as seeing the new feature, so the badge goes away.
        hideNewFeatureBadge();
        return super.onMenuOpened(featureId, menu);
    }

    private void hideNewFeatureBadge() {
        if (tvNewFeatureBadge.getVisibility() == View.VISIBLE) {
            tvNewFeatureBadge.setVisibility(View.GONE);
            runAnimation = false;
        }
    }

    /**
     * Persists the live camera position so the next initUI can restore it. The banner is paused
     * while the screen is not in front.
     */
    @Override
    protected void onPause() {
        PreferenceTool preferenceTool = PreferenceTool.getInstance();
        preferenceTool.setLastLatitude(_currentLatitude);
        preferenceTool.setLastLongitude(_currentLongitude);
        preferenceTool.setLastZoom(_currentZoom);
        if (adView != null) {
            adView.pause();
        }
        active = false;
        super.onPause();
    }

    @Override
    protected void updateTheme() {
        if (PreferenceTool.getInstance().isNightMode()) {
            setTheme(R.style.AppThemeNight);
        } else {
            setTheme(R.style.AppTheme);
        }
        // Before onMapReady, mMap is null and updateMapTheme does nothing; onMapReady applies the
        // style itself.
        updateMapTheme();
    }

    private void updateExistingSpinnerTheme() {
    }

    private void updateMapTheme() {
        if (mMap != null) {
            try {
                // Night mode loads the raw JSON style. Day mode sets an empty style array, which
                // gives the map its default look. Any exception leaves the current style in place.
                if (PreferenceTool.getInstance().isNightMode()) {
                    mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.map_night_style_json));
                } else {
                    mMap.setMapStyle(new MapStyleOptions("[]"));
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Settings changes redraw the current events with the new filters. The flag stays set while no
     * data is loaded, so the redraw happens on a later resume. Route count changes rebuild the
     * mode spinner. A night mode change recreates the screen in the new theme.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // recreate() rebuilds the activity in the new theme, so the rest of the resume work is
        // skipped here and runs on the new instance.
        if (App.sNightModeChanged) {
            App.sNightModeChanged = false;
            recreate();
            return;
        }
        hideAdsIfNeeded();
        if (App.sSettingsChanged) {
            if (_currentTraficData != null) {
                // Both highway and route responses count as highway for drawing, matching
                // traficDataAvaliable.
                boolean isHighway = _currentTraficData instanceof HighwayResponse || _currentTraficData instanceof AddRouteOfInterestResponse;
                showEvents(_currentTraficData.getEvents(), isHighway);
                App.sSettingsChanged = false;
            }
        }
        if (App.sRoutesCountChanged) {
            initModeSelectionSpinner();
            App.sRoutesCountChanged = false;
        }
        active = true;
        // Each resume reloads the saved mode, unless a download is already running or
        // initialisation has not finished.
        manageDownloadTraficData();
        // The start-up message is checked at most once per calendar day. sameDay stays false when
        // nothing was ever shown (stored value 0). The day is recorded only after a message is
        // actually shown, so a disabled or empty message lets the next resume fetch again.
        long lastStartUpMsgShowen = PreferenceTool.getInstance().getLastStartUpMsgShowen();
        boolean sameDay = false;
        if (lastStartUpMsgShowen != 0) {
            Calendar todayCal = Calendar.getInstance();
            Calendar lastShownCal = Calendar.getInstance();
            lastShownCal.setTimeInMillis(lastStartUpMsgShowen);
            sameDay = Utils.isSameDay(todayCal, lastShownCal);
        }

        if (!sameDay) {
            FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
            mFirebaseRemoteConfig.fetchAndActivate()
                    .addOnCompleteListener(this, new OnCompleteListener<Boolean>() {
                        @Override
                        public void onComplete(@NonNull Task<Boolean> task) {
                            // Exceptions while reading the remote values are swallowed, and no
                            // dialog appears then.
                            try {
                                if (mFirebaseRemoteConfig.getBoolean("show_start_up_msg")) {
                                    String msg = mFirebaseRemoteConfig.getString("start_up_msg");
                                    if (!msg.isEmpty()) {
                                        String title = mFirebaseRemoteConfig.getString("start_up_msg_title");
                                        // Literal backslash-n sequences in the remote string
                                        // become real line breaks.
                                        msg = msg.replace("\\n", "\n");
                                        showMsgDialog(title, msg);
                                        PreferenceTool.getInstance().setLastStarUpMsgShowen(System.currentTimeMillis());
                                    }
                                }
                            } catch (Exception e) {

                            }
                        }
                    });
        }
    }

    /**
     * Set at the end of initModeUiAndSelect. Until then manageDownloadTraficData does nothing,
     * which keeps onResume from downloading while the route URL check is still running.
     */
    private boolean _isInited = false;

    private void manageDownloadTraficData() {
        if (!TraficDataApi.isDownloadingData() && _isInited) {
            AppMode selectedMode = PreferenceTool.getInstance().getLastSelectedMode();
            downloadTraficData(false, selectedMode, selectedMode == AppMode.Custom ? PreferenceTool.getInstance().getLastCustomRoute() : null);
        }
    }

    /**
     * True until a route URL check has stored the marker v2. Every fresh start repeats the check
     * until then.
     */
    private boolean isNeedActualizeServerUrlForRoutesOfInterest() {
        return !"v2".equals(PreferenceTool.getInstance().getLastServerApiVersionChecked());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == LOCATION_PERMISION_REQUEST_CODE) {
            // setMyLocationEnabled throws SecurityException when the permission was denied. That
            // case is ignored, and the map stays without the location layer.
            try {
                if (mMap != null) {
                    mMap.setMyLocationEnabled(true);
                }
            } catch (SecurityException ignored) {
            }
            // moveToUserLocation checks the permission again, so a denied request only leaves the
            // flag set.
            if (_goToUserLocation) {
                moveToUserLocation();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void moveToUserLocation() {
        try {
            if (isPermissionsGranted()) {
                // The flag is cleared before the asynchronous request, so later triggers do not
                // start another one.
                _goToUserLocation = false;
                FusedLocationProviderClient mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

                mFusedLocationClient.getLastLocation().addOnCompleteListener(MainActivity.this, new OnCompleteListener() {
                    @Override
                    public void onComplete(@NonNull Task task) {
                        // Uses the last known location. A failed task or a null location leaves
                        // the camera unchanged. The move uses _currentZoom, which initUI may have
                        // set to 13.
                        if (task.isSuccessful()) {
                            Location location = (Location) task.getResult();
                            if (location != null) {
                                _currentLongitude = location.getLongitude();
                                _currentLatitude = location.getLatitude();
                                if (_currentLatitude == null || _currentLongitude == null) {
                                    _currentLongitude = DEFAULT_LONGITUDE;
                                    _currentLatitude = DEFAULT_LATITUDE;
                                }
                                if (mMap != null) {
                                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), _currentZoom));
                                }
                            }
                        }
                    }
                });
            }
        } catch (SecurityException ignored) {
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        updateMapTheme();
        _mapIsLoaded = true;
        // The saved or default camera is restored first; moving to the user, when flagged, starts
        // from there.
        LatLng lastPosition = new LatLng(_currentLatitude, _currentLongitude);
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(lastPosition, _currentZoom));

        try {
            if (isPermissionsGranted()) {
                mMap.setMyLocationEnabled(true);
                if (_goToUserLocation) {
                    moveToUserLocation();
                }
            }
        } catch (SecurityException ignored) {
        }
        // The map's own traffic layer is enabled beneath the app's event markers.
        mMap.setTrafficEnabled(true);
        // Every camera move updates the fields that onPause saves and refreshes the scale bar.
        mMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
            @Override
            public void onCameraMove() {
                LatLng lastPosition = mMap.getCameraPosition().target;
                _currentLongitude = lastPosition.longitude;
                _currentLatitude = lastPosition.latitude;
                _currentZoom = mMap.getCameraPosition().zoom;
                updateMapScaleView();
            }
        });
        mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                updateMapScaleView();
            }
        });

        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        mMap.getUiSettings().setZoomControlsEnabled(true);
        mMap.getUiSettings().setCompassEnabled(true);
        mMap.getUiSettings().setAllGesturesEnabled(true);
        // The cluster manager needs mMap, so it is built only here. This is also where parked
        // events get drawn.
        setUpClusterer();
    }

    /**
     * The scale depends on both zoom and latitude, because metres per pixel vary with latitude on
     * the map's Mercator projection.
     */
    private void updateMapScaleView() {
        CameraPosition cameraPosition = mMap.getCameraPosition();
        _scaleView.update(cameraPosition.zoom, cameraPosition.target.latitude);
    }

    /**
     * Builds one row of the event overlay from a raw TraficEvent, for markers outside the cluster.
     * getClusteredItem builds the same row layout from a clustered item.
     */
    private View getTraficEvent(TraficEvent item) {
        View view = getLayoutInflater().inflate(R.layout.cluster_item, null);
        TextView tvItemName = view.findViewById(R.id.tvItemName);
        tvItemName.setText(getString(item.getMainEventType().getNameResourceId()));
        TextView tvItemDescription = view.findViewById(R.id.tvItemDescription);
        tvItemDescription.setText(item.getDescription());
        Calendar timeFrom = item.getTimeBegin();
        Calendar timeTo = item.getTimeEnd();
        // The from and to lines are shown only when both times are present; if either one is
        // missing, both lines are hidden.
        if (timeFrom != null && timeTo != null) {
            String from = "Od: " + App.dateTimeFormat.format(timeFrom.getTime());
            TextView tvTimeFrom = view.findViewById(R.id.tvTimeFrom);
            tvTimeFrom.setText(from);
            String to = "Do: " + App.dateTimeFormat.format(timeTo.getTime());
            TextView tvTimeTo = view.findViewById(R.id.tvTimeTo);
            tvTimeTo.setText(to);
        } else { //remove from and to when it does not exists
            view.findViewById(R.id.tvTimeFrom).setVisibility(View.GONE);
            view.findViewById(R.id.tvTimeTo).setVisibility(View.GONE);
        }
        ImageView ivIcon = view.findViewById(R.id.ivIcon);
        ivIcon.setImageResource(item.getMainEventType().getImgResourceID());
        return view;
    }

    private View getClusteredItem(TraficClusteredItem item, boolean clickable) {
        View view = getLayoutInflater().inflate(R.layout.cluster_item, null);
        TextView tvItemName = view.findViewById(R.id.tvItemName);
        tvItemName.setText(item.getTitle());
        TextView tvItemDescription = view.findViewById(R.id.tvItemDescription);
        tvItemDescription.setText(item.getSnippet());
        if (item.getStartTime() != null && item.getEndTime() != null) {
            String from = "Od: " + App.dateTimeFormat.format(item.getStartTime().getTime());
            TextView tvTimeFrom = view.findViewById(R.id.tvTimeFrom);
            tvTimeFrom.setText(from);
            String to = "Do: " + App.dateTimeFormat.format(item.getEndTime().getTime());
            TextView tvTimeTo = view.findViewById(R.id.tvTimeTo);
            tvTimeTo.setText(to);
        } else { //remove from and to when it does not exists
            view.findViewById(R.id.tvTimeFrom).setVisibility(View.GONE);
            view.findViewById(R.id.tvTimeTo).setVisibility(View.GONE);
        }
        ImageView ivIcon = view.findViewById(R.id.ivIcon);
        ivIcon.setImageResource(item.getTraficType().getImgResourceID());

        // Rows in a multi-item cluster overlay are clickable and fly to their item; the
        // single-item overlay passes false. The background resource follows night or day mode.
        if (clickable) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onItemClick(item);
                }
            });
            view.setClickable(true);
            if (PreferenceTool.getInstance().isNightMode()) {
                view.setBackgroundResource(R.drawable.item_clickable_background_night);
            } else {
                view.setBackgroundResource(R.drawable.item_clickable_background);
            }
        }
        return view;
    }

    /**
     * Zoom 15 centres closely on the chosen item, and the overlay then closes so the map is
     * visible.
     */
    private void onItemClick(TraficClusteredItem item) {
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(item.getPosition(), 15.0f));
        hideDialogView();
    }

    /**
     * Full-screen overlay shell shared by the cluster, item and event dialogs. Tapping the close
     * icon or the background removes it through hideDialogView. Callers add their rows to
     * llClusterItemPanel.
     */
    private View getInfoDialogView() {
        View view = getLayoutInflater().inflate(R.layout.cluster_items_dialog, null);
        ImageView ivClose = view.findViewById(R.id.ivClose);
        if (PreferenceTool.getInstance().isNightMode()) {
            ivClose.setImageResource(R.drawable.ic_close_white);
        } else {
            ivClose.setImageResource(R.drawable.ic_close_dark);
        }
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideDialogView();
            }
        });
        ViewGroup.LayoutParams param = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        view.setLayoutParams(param);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideDialogView();
            }
        });
        return view;
    }

    private View getItemDialog(TraficClusteredItem item) {
        View dialogView = getInfoDialogView();
        LinearLayout llClusterItemPanel = dialogView.findViewById(R.id.llClusterItemPanel);
        llClusterItemPanel.addView(getClusteredItem(item, false));
        return dialogView;
    }

    private View getTraficEventDialog(TraficEvent item) {
        View dialogView = getInfoDialogView();
        LinearLayout llClusterItemPanel = dialogView.findViewById(R.id.llClusterItemPanel);
        llClusterItemPanel.addView(getTraficEvent(item));
        return dialogView;
    }

    /**
     * The cluster's items are copied into a list and sorted by TraficClusteredItem's own ordering
     * before the rows are added.
     */
    private View getClusterDialog(Cluster<TraficClusteredItem> cluster) {
        View dialogView = getInfoDialogView();
        LinearLayout llClusterItemPanel = dialogView.findViewById(R.id.llClusterItemPanel);
        ArrayList<TraficClusteredItem> clusteredItems = new ArrayList<>(cluster.getItems());
        Collections.sort(clusteredItems);//sort for view
        for (TraficClusteredItem clusteredItem : clusteredItems) {
            llClusterItemPanel.addView(getClusteredItem(clusteredItem, true));
        }
        return dialogView;
    }

    private void setUpClusterer() {
        // Runs under the same lock as showEvents, so the mClusterManager check there and the drain
        // of _eventsToShow here do not interleave.
        synchronized (this) {
            mClusterManager = new ClusterManager<TraficClusteredItem>(this, mMap);
            mClusterManager.setRenderer(new TraficClusterRenderer(this, mMap, mClusterManager));
            BasicAlgorithm<TraficClusteredItem> basicAlgorithm = new BasicAlgorithm<>();
            // BasicAlgorithm gets a maximum distance of 75 between clustered items and is wrapped
            // in the library's pre-caching decorator.
            basicAlgorithm.setMaxDistanceBetweenClusteredItems(75);
            PreCachingAlgorithmDecorator<TraficClusteredItem> algorithm = new PreCachingAlgorithmDecorator<TraficClusteredItem>(basicAlgorithm);
            mClusterManager.setAlgorithm(algorithm);
            mOutsideClusterMarkerOnClickHandler = new OutsideClusterMarkerOnClickHandler(this);

            // Tapping a cluster or a single clustered item replaces any open overlay with one
            // listing its items. Returning true stops the map's default marker behaviour.
            mClusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<TraficClusteredItem>() {
                @Override
                public boolean onClusterClick(Cluster<TraficClusteredItem> cluster) {
                    if (_dialogView != null) {
                        hideDialogView();
                    }
                    _dialogView = getClusterDialog(cluster);
                    RelativeLayout rlMainPanel = findViewById(R.id.rlMainPanel);
                    rlMainPanel.addView(_dialogView);

                    return true;
                }
            });

            mClusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<TraficClusteredItem>() {
                @Override
                public boolean onClusterItemClick(TraficClusteredItem clusterItem) {
                    if (_dialogView != null) {
                        hideDialogView();
                    }
                    _dialogView = getItemDialog(clusterItem);
                    RelativeLayout rlMainPanel = findViewById(R.id.rlMainPanel);
                    rlMainPanel.addView(_dialogView);
                    return true;
                }
            });
            // The cluster manager must receive camera idle events to recluster after zoom changes.
            // The scale bar is refreshed at the same time.
            mMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                @Override
                public void onCameraIdle() {
                    mClusterManager.onCameraIdle();
                    updateMapScaleView();
                }
            });
            // Unclustered event markers are checked first. Only markers that the outside handler
            // does not claim go on to the cluster manager.
            mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    if (mOutsideClusterMarkerOnClickHandler.onMarkerClick(marker)) {
                        return true;
                    }
                    return mClusterManager.onMarkerClick(marker); //triger cluster on click
                }
            });
            //try insert content of cluster after manager initialisation is completed
            if (_eventsToShow != null) {
                // Data that arrived before the map also missed its highway markers or route
                // polyline, because those draws skip a null map. They are redrawn here before the
                // parked events.
                boolean isHighway = false;
                if (_currentTraficData instanceof HighwayResponse) {
                    isHighway = true;
                    removeHigwayMarkers();
                    showHighwayStartEndPoint((HighwayResponse) _currentTraficData);

                } else if (_currentTraficData instanceof AddRouteOfInterestResponse) {
                    isHighway = true;
                    updateRouteTraficResponse((AddRouteOfInterestResponse) _currentTraficData);

                }
                showEvents(_eventsToShow, isHighway);
            }
        }
    }

    /**
     * Back closes an open overlay first and leaves the screen only when no overlay is shown.
     */
    @Override
    public void onBackPressed() {
        if (_dialogView != null) {
            hideDialogView();
        } else {
            super.onBackPressed();
        }
    }

    private void hideDialogView() {
        if (_dialogView != null) {
            ViewGroup parent = (ViewGroup) _dialogView.getParent();
            parent.removeView(_dialogView);
            _dialogView = null;
        }
    }

    /**
     * Custom mode needs the route itself and uses the route-specific request; every other mode is
     * fetched by mode alone. Results come back to this activity as TraficDataApiListener. When
     * offline, the panel is hidden, and internetConnectionCheck has shown its dialog.
     */
    private void downloadTraficData(boolean forceDownload, AppMode selectedMode, RouteOfInterest routeOfInterest) {
        if (internetConnectionCheck()) {
            showLoadingPanel();
            if (selectedMode != AppMode.Custom) {
                TraficDataApi.getTraficData(forceDownload, selectedMode, this);
            } else {
                TraficDataApi.getTraficDataForRouteOfInterest(forceDownload, true, true, routeOfInterest, this);
            }
        } else {
            hideLoadingPanel();
        }
    }

    /**
     * Same as setAppMode for the saved selection, but with forceDownload set to true.
     */
    private void onReloadClick() {
        AppMode selectedMode = PreferenceTool.getInstance().getLastSelectedMode();
        downloadTraficData(true, selectedMode, selectedMode == AppMode.Custom ? PreferenceTool.getInstance().getLastCustomRoute() : null);
    }

    private void showLoadingPanel() {
        rlLoadingPanel.setVisibility(View.VISIBLE);
    }

    private void hideLoadingPanel() {
        rlLoadingPanel.setVisibility(View.GONE);
    }

    @Override
    public void traficDataAvaliable(TraficResponse traficResponse) {
        hideLoadingPanel();
        _currentTraficData = traficResponse;
        if (traficResponse != null) {
            // Old endpoint markers and the route polyline are cleared first, so overlays from the
            // previous mode do not remain.
            removeHigwayMarkers();
            if (_existingPolyline != null) {
                _existingPolyline.remove();
                _existingPolyline = null;
            }
            boolean isHighway = false;
            if (traficResponse instanceof HighwayResponse) {
                isHighway = true;
                updateForHighwayData((HighwayResponse) traficResponse);
            } else {
                // Non-highway responses hide the section spinner, its adapter, the highway menu
                // items and both delay panels.
                spHighwaySectionSelection.setVisibility(View.GONE);
                spHighwaySectionSelection.setAdapter(null);
                setVisibleHighwayActionButtons(false);
                _firstDelayViewManager.setVisibility(View.GONE);
                _secondDelayViewManager.setVisibility(View.GONE); //clear remain ui of highway mode
                // Route responses are still drawn in highway style, so the highway clustering
                // setting applies to them too.
                if (traficResponse instanceof AddRouteOfInterestResponse) {
                    isHighway = true;
                    updateRouteTraficResponse((AddRouteOfInterestResponse) traficResponse);
                }
            }
            // All events of the response are drawn here. For highway data, a section selection
            // then replaces them with that section's events.
            showEvents(_currentTraficData.getEvents(), isHighway);
        } else {
            showErrMsg("Chyba", "TODO: Err - no trafic response data");
        }
    }

    // testing helper: compares locally searched route events with the server result
    private void filterEventsOnRouteOnMyOwn(TraficResponse traficResponse) {
        //load events from all modes to filter only
        TraficResponse allEventsData = TraficDataApi.getLoadedData(AppMode.All, null);
        // Runs BasicLinearEventSearch over the All-mode events for the saved custom route and
        // compares its result with the route response in showDuplicity. Without loaded All-mode
        // data it only shows a message. The cast expects traficResponse to be an
        // AddRouteOfInterestResponse.
        if (allEventsData != null) {
            RouteOfInterest routeOfInterest = PreferenceTool.getInstance().getLastCustomRoute();
            List<TraficEvent> events = allEventsData.getEvents();
            BasicLinearEventSearch linearSearch = new BasicLinearEventSearch(routeOfInterest, events);
            showLoadingPanel();
            Log.d("TraficEvent", "Route url: " + ((AddRouteOfInterestResponse) traficResponse).getInterest().getUrl());
            linearSearch.setListner(new BasicLinearEventSearch.SearchResultListener() {
                @Override
                public void result(List<TraficEvent> events) {
                    showDuplicity(events, traficResponse.getEvents());
                    hideLoadingPanel();
                }
            });
            linearSearch.execute();
        } else {
            showErrMsg("Nejsou data", "");
        }
    }

    /**
     * Missing events are those the local search found but the server list lacks; extra events are
     * the reverse. Both use TraficEvent equality through contains. Example: found {A, B} and
     * official {B, C} give one missing (A) and one extra (C). Each contains scans the other list.
     */
    private void showDuplicity(List<TraficEvent> founded, List<TraficEvent> oficial) {
        List<TraficEvent> missing = new ArrayList<>();
        for (TraficEvent foundedtraficEvent : founded) {
            if (!oficial.contains(foundedtraficEvent)) {
                missing.add(foundedtraficEvent);
            }
        }
        List<TraficEvent> extend = new ArrayList<>();
        for (TraficEvent traficEvent : oficial) {
            if (!founded.contains(traficEvent)) {
                extend.add(traficEvent);
            }
        }
        String message = "V seznamu chybi " + missing.size() + " udalosti a prebyva " + extend.size() + " udalosti.";
        showMsgDialog("Rozdil v udalostech", message);
        logEventList("TraficEventMissing", missing);
        logEventList("TraficEventAdditional", extend);
    }

    /**
     * Writes one debug log line per event, with its id and description, under the given tag.
     */
    private void logEventList(String tag, List<TraficEvent> events) {
        for (TraficEvent event : events) {
            String msg = "Id:" + event.getId() + " desc: " + event.getDescription() + "\n";
            Log.d(tag, msg);
        }
    }

    /**
     * Any download error hides the loading panel and shows the message from the error.
     */
    @Override
    public void onError(BasicMsg errorMsg) {
        hideLoadingPanel();
        showErrMsg("Chyba", errorMsg.get_msg());
    }

    private void updateRouteTraficResponse(AddRouteOfInterestResponse traficResponse) {
        if (mMap != null) {
            // The polyline comes from the saved custom route, not from the response. It is decoded
            // from the route's encoded polyline string with PolyUtil.
            RouteOfInterest routeOfInterest = PreferenceTool.getInstance().getLastCustomRoute();
            if (routeOfInterest != null && routeOfInterest.getPolyline() != null) {
                List<LatLng> routePoints = PolyUtil.decode(routeOfInterest.getPolyline());
                PolylineOptions polylineOptions = Utils.createPolylineOptions(routePoints, this);
                //if is present remove existing polyline
                if (_existingPolyline != null) {
                    _existingPolyline.remove();
                }
                _existingPolyline = mMap.addPolyline(polylineOptions);
                // The start and end markers join _currentHighwayMarkers, so the next result
                // removes them together with the highway markers.
                if (routePoints.size() > 0) {
                    showRouteStartEndPoint(routePoints.get(0), routePoints.get(routePoints.size() - 1));
                }
                // Fitting uses the route's stored northeast and southwest bound corners. It
                // happens only when the northeast latitude is present.
                if (routeOfInterest.getBound() != null && routeOfInterest.getBound().getNortheast() != null && routeOfInterest.getBound().getNortheast().getLat() != null) { //expand bound to zoom in route
                    List<GPSPosition> bound = new ArrayList<>();
                    bound.add(routeOfInterest.getBound().getNortheast().toGpsPosition());
                    bound.add(routeOfInterest.getBound().getSouthwest().toGpsPosition());
                    zoomRoute(mMap, bound);
                    _zoomToRoute = false;
                }
            }
        }
    }

    private void showRouteStartEndPoint(LatLng start, LatLng end) {
        if (mMap != null) {
            MarkerOptions options = new MarkerOptions();
            options.position(start);
            options.icon(Utils.vectorToBitmap(R.drawable.ic_map_marker, this));
            _currentHighwayMarkers.add(mMap.addMarker(options));
            MarkerOptions endOptions = new MarkerOptions();
            endOptions.position(end);
            endOptions.icon(Utils.vectorToBitmap(R.drawable.ic_map_marker, this));
            _currentHighwayMarkers.add(mMap.addMarker(endOptions));
        }
    }

    private void updateForHighwayData(HighwayResponse highwayResponse) {
        ArrayAdapter<HighwaySection> adapter = new ArrayAdapter<HighwaySection>(this, R.layout.simple_spinner_item, highwayResponse.getSections());
        // Set before the new adapter is attached, so the selection event that the adapter causes
        // is treated as data-driven and does not request a zoom.
        _updateHighwaySectionAfterDownload = true; //fire select event form hadler will not zoom to selected section zoom is set here
        spHighwaySectionSelection.setAdapter(adapter);
        if (tvNewFeatureBadge.getVisibility() == View.VISIBLE) {
            spHighwaySectionSelection.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    hideNewFeatureBadge();
                    return false;
                }
            });
        }
        spHighwaySectionSelection.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int index, long l) {
                HighwaySection selectedSection = (HighwaySection) spHighwaySectionSelection.getSelectedItem();
                // The first selection after a download consumes the flag. Later selections are
                // user picks and request a fit to the section bounds.
                if (_updateHighwaySectionAfterDownload) {
                    _updateHighwaySectionAfterDownload = false; //ignore user change on change data (thru downoad updateu)
                } else {
                    _zoomToRoute = true;
                }
                selectHighwaySection(selectedSection);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        spHighwaySectionSelection.setVisibility(View.VISIBLE);
        setVisibleHighwayActionButtons(true);
        showHighwayStartEndPoint(highwayResponse);
        // A pending zoom request fits the camera to all highway start and end points and is then
        // consumed.
        if (_zoomToRoute && mMap != null) {
            zoomRoute(mMap, highwayResponse.getStartEndPoints());
            _zoomToRoute = false;
        }
    }

    private void removeHigwayMarkers() {
        for (Marker marker : _currentHighwayMarkers) {
            marker.remove();
        }
        _currentHighwayMarkers.clear();
    }

    /**
     * Adds one highway icon marker per start/end point. With no map yet nothing is drawn, and
     * setUpClusterer redraws the markers later.
     */
    private void showHighwayStartEndPoint(HighwayResponse highwayResponse) {
        if (mMap != null) {
            for (GPSPosition point : highwayResponse.getStartEndPoints()) {
                MarkerOptions options = new MarkerOptions();
                options.position(point.tranform());
                options.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_highway));
                _currentHighwayMarkers.add(mMap.addMarker(options));
            }
        }

    }

    /**
     * Without a menu yet, only a flag is set. onCreateOptionsMenu then derives the visibility from
     * the current response.
     */
    private void setVisibleHighwayActionButtons(boolean visible) {
        if (_mainMenu != null) {
            _mainMenu.findItem(R.id.action_highway_info).setVisible(visible);
            _mainMenu.findItem(R.id.action_highway_route).setVisible(visible);
        } else {
            _updateMenuActionVisibility = true;
        }
    }

    /**
     * Deferred like the highway buttons. onCreateOptionsMenu applies the deferred case as visible.
     */
    private void setVisibilityShowAllEventsMenuButton(boolean visible) {
        if (_mainMenu != null) {
            _mainMenu.findItem(R.id.action_show_all_events).setVisible(visible);
        } else {
            _updateMenuShowAllEventsVisibility = true;
        }
    }

    /**
     * Unlike the setters above, this is not deferred: with no menu it does nothing.
     */
    private void hideShowAllEventsIfBtVisible() {
        if (_mainMenu != null) {
            _mainMenu.findItem(R.id.action_show_all_events).setVisible(false);
        }
    }

    private void showEvents(List<TraficEvent> events, boolean isHighway) {
        synchronized (this) {
            // Before onMapReady the events are only parked. setUpClusterer draws them later under
            // the same lock.
            if (mClusterManager == null) {
                _eventsToShow = events;
                return;
            }
            _eventsToShow = null;
            // Both the clustered items and the outside markers are cleared before each redraw, so
            // each call replaces the events rather than adding to them.
            mClusterManager.clearItems();
            mOutsideClusterMarkerOnClickHandler.clearMarkers();
            // There are three layouts. Highway-style data with highway clustering off puts every
            // event on plain markers. Otherwise, with isClusterAcidentsWithOtherEvents off,
            // TraficSituation events get plain markers and the rest are clustered. In all other
            // cases every event is clustered.
            if (isHighway && !PreferenceTool.getInstance().isClusterEventsInHighwayMode()) {
                insertEventsOutsideCluster(events);
            } else if (!PreferenceTool.getInstance().isClusterAcidentsWithOtherEvents()) {
                List<TraficEvent> eventsInCluster = new ArrayList<TraficEvent>();
                List<TraficEvent> eventsOutsideCluster = new ArrayList<TraficEvent>();
                for (TraficEvent event : events) {
                    if (event.getMainEventType() == Enums.TraficEventType.TraficSituation) {
                        eventsOutsideCluster.add(event);
                    } else {
                        eventsInCluster.add(event);
                    }
                }
                insertEventsToCluster(eventsInCluster);
                insertEventsOutsideCluster(eventsOutsideCluster);
            } else {
                insertEventsToCluster(events);
            }
            // cluster() recomputes the clusters from the items just added, so the map shows the
            // new set.
            mClusterManager.cluster();
        }
    }

    /**
     * Only event types enabled in preferences become cluster items. A null list adds nothing.
     */
    private void insertEventsToCluster(List<TraficEvent> events) {
        if (events != null) {
            for (TraficEvent traficEvent : events) {
                if (PreferenceTool.getInstance().isTraficEventTypeEnabled(traficEvent.getMainEventType())) {
                    TraficClusteredItem item = new TraficClusteredItem(traficEvent);
                    mClusterManager.addItem(item);
                }
            }
        }
    }

    /**
     * mMap is non-null here: showEvents calls this only once the cluster manager exists, and
     * onMapReady creates it after setting mMap. Each marker is registered with the outside handler
     * so that a tap opens its event overlay. Disabled types are skipped.
     */
    private void insertEventsOutsideCluster(List<TraficEvent> events) {
        if (events == null) {
            return;
        }
        for (TraficEvent traficEvent : events) {
            if (PreferenceTool.getInstance().isTraficEventTypeEnabled(traficEvent.getMainEventType())) { //do not add items without this tratic show settings
                MarkerOptions options = new MarkerOptions();
                options.position(traficEvent.getPosition().tranform());
                options.icon(BitmapDescriptorFactory.fromResource(traficEvent.getMainEventType().getImgResourceID()));
                Marker marker = mMap.addMarker(options);
                mOutsideClusterMarkerOnClickHandler.addMarker(marker, traficEvent);
            }
        }

    }

    /**
     * Fits the camera to the section boundary if a zoom is pending, and redraws only the events
     * whose route direction the section contains. It hides both delay panels and then shows up to
     * two of the section's delay times, so a section with fewer delay times clears the rest.
     * Nothing happens without current data.
     */
    private void selectHighwaySection(HighwaySection highwaySection) {
        if (_currentTraficData != null) {
            zoomRoute(mMap, highwaySection.getBoundary());
            List<TraficEvent> filtered = filterTraficEventsBasedOnSection(highwaySection, _currentTraficData.getEvents());
            showEvents(filtered, true);
            _firstDelayViewManager.setVisibility(View.GONE);
            _secondDelayViewManager.setVisibility(View.GONE);
            if (highwaySection.getDelayTimes().size() > 0) {
                HighwaySectionDelayTime sectionDelayTime = highwaySection.getDelayTimes().get(0);
                showDelayTimes(sectionDelayTime, _firstDelayViewManager);
            }
            if (highwaySection.getDelayTimes().size() > 1) {
                HighwaySectionDelayTime sectionDelayTime = highwaySection.getDelayTimes().get(1);
                showDelayTimes(sectionDelayTime, _secondDelayViewManager);
            }
        }
    }

    private void showDelayTimes(HighwaySectionDelayTime sectionDelayTime, DelayViewManager delayViewManager) {
        delayViewManager.setVisibility(View.VISIBLE);
        //copy so the arrow replacement does not change the original description used for section lookup
        HighwaySectionDelayTime sectionDelayTimeTmp = new HighwaySectionDelayTime();
        sectionDelayTimeTmp.setColor(sectionDelayTime.getColor());
        sectionDelayTimeTmp.setDescription(sectionDelayTime.getDescription().replace("&roarr;", "\u2192"));
        sectionDelayTimeTmp.setTime(sectionDelayTime.getTime());

        delayViewManager.setData(sectionDelayTimeTmp);
        // The click handler receives the original delay time, whose description still contains the
        // &roarr; entity that onHighwaySectionDelayTimeClick splits on.
        delayViewManager.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onHighwaySectionDelayTimeClick(sectionDelayTime);
            }
        });
    }

    /**
     * Selects the first section that has exactly one delay time and whose "A -> B" name starts
     * with the two parts of the description, ignoring case. For example, "Praha &roarr; Brno"
     * matches the section "Praha centrum -> Brno jih". Descriptions without exactly one arrow
     * never match.
     */
    private void onHighwaySectionDelayTimeClick(HighwaySectionDelayTime sectionDelayTime) {
        String[] descriptionSplit = sectionDelayTime.getDescription().split(" &roarr; ");
        //search section and if section with same name select them
        int sectionCount = spHighwaySectionSelection.getAdapter().getCount();
        // Selecting a different index fires the section spinner's listener. That listener treats
        // it as a user pick, requests a zoom and shows the section.
        for (int i = 0; i < sectionCount; i++) {
            HighwaySection selectedSection = (HighwaySection) spHighwaySectionSelection.getAdapter().getItem(i);
            if (selectedSection.getDelayTimes().size() == 1 && isSectionForDes(descriptionSplit, selectedSection)) {//contain just one delay time and proper name
                spHighwaySectionSelection.setSelection(i, false);
                break;
            }
        }
    }

    private boolean isSectionForDes(String[] descriptionSplit, HighwaySection selectedSection) {
        String[] sectionSplit = selectedSection.getName().split(" -> ");
        // Both length checks keep the index accesses in range and reject names or descriptions
        // that do not have exactly one separator.
        return sectionSplit.length == descriptionSplit.length && sectionSplit.length == 2 &&
                sectionSplit[0].toLowerCase().startsWith(descriptionSplit[0].toLowerCase()) &&
                sectionSplit[1].toLowerCase().startsWith(descriptionSplit[1].toLowerCase());
    }

    /**
     * Keeps the events whose route direction is contained in the section's route direction. A new
     * list is built, and the input list is not changed.
     */
    private List<TraficEvent> filterTraficEventsBasedOnSection(HighwaySection highwaySection, List<TraficEvent> events) {
        List<TraficEvent> filtered = new ArrayList<>();
        for (TraficEvent traficEvent : events) {
            if (highwaySection.getRouteDirection().contains(traficEvent.getRouteDirection())) {
                filtered.add(traficEvent);
            }
        }
        return filtered;
    }

    public void zoomRoute(final GoogleMap googleMap, final List<GPSPosition> lstLatLngRoute) {

        // A null map, a null or empty point list, or no pending zoom request ends the call without
        // moving the camera.
        if (googleMap == null || lstLatLngRoute == null || lstLatLngRoute.isEmpty()) return;
        if (!_zoomToRoute) {
            return;
        }
        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

        for (GPSPosition point : lstLatLngRoute)
            boundsBuilder.include(point.tranform());

        final double routePadding = 0.1d; //fraction of width
        final LatLngBounds latLngBounds = boundsBuilder.build();
        final RelativeLayout rlMainPanel = findViewById(R.id.rlMainPanel);
        int width = rlMainPanel.getWidth();
        int height = rlMainPanel.getHeight();

        // Padding is 10 percent of the panel width: a panel 1080 pixels wide gives 108 pixels of
        // padding on each side.
        int padding = (int) (width * routePadding);
        // newLatLngBounds with an explicit size needs a measured panel. Before layout the width or
        // height is 0, so the call waits for one global layout pass, removes that listener and
        // retries.
        if (width != 0 && height != 0) {
            googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, width, height, padding));
            _zoomToRoute = false;
        } else {
            rlMainPanel.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    rlMainPanel.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    zoomRoute(googleMap, lstLatLngRoute);
                }
            });
        }
    }


    /**
     * For paid users, a visible banner is hidden, detached from its parent and destroyed. adView
     * is reset to null, so initAdView can recreate the banner if payment is later revoked. Any
     * error during removal is ignored.
     */
    private void hideAdsIfNeeded() {
        if (PreferenceTool.getInstance().isPaid()) {
            if (adView != null && adView.getVisibility() == View.VISIBLE) {
                try {
                    adView.setVisibility(View.GONE);
                    if (adView.getParent() != null) {
                        ((ViewGroup) adView.getParent()).removeView(adView);
                    }
                    adView.destroy();
                    adView = null;
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * Interstitials load only for unpaid users, and only from two days (1000 * 60 * 60 * 24 * 2 =
     * 172,800,000 ms) after the first start. A failed load clears the slot, so
     * showInterstialAdIfCan tries loading again.
     */
    public void loadInterstitialAdIfShould() {
        if (!PreferenceTool.getInstance().isPaid() && AskForReviewManager.getFirstStartDate() + 1000 * 60 * 60 * 24 * 2l < System.currentTimeMillis()) {//after two days from first start
            InterstitialAd.load(this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", new AdRequest.Builder().build(),
                    new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                            _interstitialAd = interstitialAd;

                        }

                        @Override
                        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                            _interstitialAd = null;
                        }
                    });
        }
    }

    /**
     * A loaded ad is shown once. Dismissal or a failure to show clears it and starts loading the
     * next one. Without a loaded ad, a new load starts so that a later mode change may show one.
     */
    protected void showInterstialAdIfCan() {
        if (_interstitialAd != null) {
            _interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    _interstitialAd = null;
                    loadInterstitialAdIfShould();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    _interstitialAd = null;
                    loadInterstitialAdIfShould();
                }

                @Override
                public void onAdShowedFullScreenContent() {
                }

                @Override
                public void onAdImpression() {
                }

                @Override
                public void onAdClicked() {
                }
            });
            _interstitialAd.show(MainActivity.this);
        } else {
            //retry reload if ends with error (internet connection ...)
            loadInterstitialAdIfShould();
        }
    }

    /**
     * The banner is destroyed together with the activity.
     */
    @Override
    protected void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Called by OutsideClusterMarkerOnClickHandler for plain event markers. It replaces any open
     * overlay with one for this event.
     */
    @Override
    public void onTraficEventClick(TraficEvent event) {
        if (_dialogView != null) {
            hideDialogView();
        }
        _dialogView = getTraficEventDialog(event);
        RelativeLayout rlMainPanel = findViewById(R.id.rlMainPanel);
        rlMainPanel.addView(_dialogView);
    }

    /**
     * Badge bounce loop. This leg moves the badge down 30 pixels in 200 ms, and the next leg
     * bounces it back to 0 in 1000 ms. Each leg starts the other when it ends, as long as
     * runAnimation is true.
     */
    private void startNewFeatureBadgeAnimation() {
        final ObjectAnimator animation = ObjectAnimator.ofFloat(tvNewFeatureBadge, "translationY", 30f);
        animation.setDuration(200);
        animation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (runAnimation) {
                    starBackNewFeatuterBadgeAnimation();
                }
            }
        });
        animation.start();
    }

    private void starBackNewFeatuterBadgeAnimation() {
        final ObjectAnimator animation = ObjectAnimator.ofFloat(tvNewFeatureBadge, "translationY", 0f);
        animation.setInterpolator(new BounceInterpolator());
        animation.setDuration(1000);
        animation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (runAnimation) {
                    startNewFeatureBadgeAnimation();
                }
            }
        });
        animation.start();
    }

    /**
     * Sends the installed version code to the server. A reply stores the checked code and updates
     * the stored new-version data; an error falls back to the stored data. Failures to read the
     * package info are ignored.
     */
    private void checkForNewVersion() {
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            final int versionCode = pInfo.versionCode;
            TraficDataApi.checkVersion(versionCode, new TraficDataApi.SimpleApiListener() {
                @Override
                public void onResponse(String response) {
                    PreferenceTool.getInstance().setLastVersionNumberCheck(versionCode);
                    Gson gson = new GsonBuilder().create();
                    CheckVersionResponse checkVersionResponse = gson.fromJson(response, CheckVersionResponse.class);
                    handleCheckVersionResponse(checkVersionResponse);
                }

                @Override
                public void onError(BasicMsg errorMsg) {
                    handleCheckVersionWithoutResponse(versionCode);
                }
            });
        } catch (Exception e) {
            //nothing to do
        }
    }

    /**
     * Without a server reply, the stored message is shown only if the last successful check was
     * for this same version code and found a newer version. After an update the stored code
     * differs, and nothing is shown.
     */
    private void handleCheckVersionWithoutResponse(int versionCode) {
        boolean isNewVersion = PreferenceTool.getInstance().isNewVersion();
        if (isNewVersion && PreferenceTool.getInstance().getLastVersionNumberCheck() == versionCode) {
            showNewVersionIfNeeded();
        }
    }

    /**
     * The new-version flag is always stored. The repeat interval, deadline and message are
     * updated, and the message shown if due, only when a newer version exists.
     */
    private void handleCheckVersionResponse(CheckVersionResponse checkVersionResponse) {
        PreferenceTool preferenceTool = PreferenceTool.getInstance();
        preferenceTool.setIsNewVersion(checkVersionResponse.getNewVersion());
        if (checkVersionResponse.getNewVersion()) {
            preferenceTool.setRepeatShowingNewVersionMsg(checkVersionResponse.getRepeat());
            preferenceTool.setDeadlineVersionWorks(checkVersionResponse.getDeadline());
            preferenceTool.setNewVersionMsg(checkVersionResponse.getMessage());
            showNewVersionIfNeeded();
        }
    }

    private void showNewVersionIfNeeded() {
        Calendar deadline = null;
        String diedlineStr = PreferenceTool.getInstance().getDeadlineVersionWorks();
        // A stored deadline in the past blocks the app with the update dialog. An unparsable
        // deadline is ignored, and an empty one means there is no deadline.
        if (diedlineStr != null && !diedlineStr.isEmpty()) {
            try {
                deadline = Calendar.getInstance();
                Date deadlineDate = App.dateTimeApiFormat.parse(diedlineStr);
                deadline.setTime(deadlineDate);
                if (deadline.getTimeInMillis() < System.currentTimeMillis()) { //turn off software (because current version no more suported) and ask for installation of new version
                    showDeadlineExpiresAndTurnOffApp();
                    return;
                }
            } catch (Exception e) {
                // ingore invalid format
                deadline = null;
            }
        }
        long newVersionShownen = PreferenceTool.getInstance().getNewVersionMsgShowenTime();
        long repeatTime = PreferenceTool.getInstance().getRepeatShowingNewVersion();
        // The message repeats once the stored repeat interval has passed since it was last shown.
        // For example, a message shown at time T with a repeat of 86,400,000 ms shows again after
        // T plus one day. A stored time of 0 means it was never shown.
        long nextShouldRepeatTime = newVersionShownen + repeatTime;
        if (newVersionShownen == 0 || nextShouldRepeatTime < System.currentTimeMillis()) {
            String message = PreferenceTool.getInstance().getNewVersionMsg();
            // When a future deadline is known, it is appended in App.dateTimeFormat.
            if (deadline != null) {
                message += "\n Aktualizujte si aplikaci do " + App.dateTimeFormat.format(deadline.getTime()) + ". Po tomto datu již nebude stávající verze podporovaná.";
            }
            // An empty message shows nothing and records no show time, so a later call checks
            // again.
            if (!message.isEmpty()) {
                showMsgDialog("Nová verze aplikace je k dispozici", message);
                PreferenceTool.getInstance().setNewVersionMsgShowenTime(System.currentTimeMillis());
            }
        }
    }

    /**
     * Blocking dialog: back and outside taps cannot cancel it, and every button or cancel path
     * finishes the activity. The yes button first tries the Play Store app link and falls back to
     * the web page when no activity handles it.
     */
    private void showDeadlineExpiresAndTurnOffApp() {
        final AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle("Neaktuální verze aplikace")
                .setInverseBackgroundForced(true)
                .setMessage("Je nám líto, ale tato verze aplikace již není podporovaná. Aby vám aplikace fungovala, musíte si ji aktualizovat. Chcete otevřít Google play obchod s aplikací?")
                .setPositiveButton("Ano", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Try to jump to GooglePlayStore.
                        String appPackage = getPackageName();
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackage)));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackage)));
                        }
                        finish();
                    }
                })
                .setNegativeButton("Ne", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        finish();
                    }
                })
                .setCancelable(false)
                .create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    /**
     * Callback the route URL check uses to report completion, whether the check succeeded or not.
     */
    private interface TaskDoneInterface {
        void taskDone();
    }

    private void checkCorrectRouteOfInterestUrls(TaskDoneInterface taskDoneInterface) {
        checkCorrectRouteOfInterestUrls(taskDoneInterface, 0);
    }

    /**
     * Each pass downloads data for the first route without a server id and recurses from the
     * download callback. Once every route has a server id, all server routes are fetched and their
     * URLs updated. A download or fetch error ends the process without storing v2, so the next
     * fresh start repeats it.
     */
    private void checkCorrectRouteOfInterestUrls(final TaskDoneInterface taskDoneInterface, final int repeat) {
        List<RouteOfInterest> allRoutesOfInterest = RouteOfInterestManager.getManager().getAllRoutesOfInterestHeaders();
        // With no saved routes there is nothing to migrate, so done is reported and v2 is stored
        // at once.
        if (allRoutesOfInterest == null || allRoutesOfInterest.size() == 0) { //if is not needed to download anything exit
            taskDoneInterface.taskDone();
            PreferenceTool.getInstance().setLastServerApiVersionChecked("v2");
            return;
        }
        // Recursion limit example: with three routes, the passes with repeat 0 to 5 run, and the
        // pass with repeat 6 stops, reporting done without storing v2.
        if (repeat > allRoutesOfInterest.size() + 2) {
            //safe stop recurse with safe stop if something incorrect with logic
            taskDoneInterface.taskDone();
            return;
        }
        for (RouteOfInterest routeOfInterest : allRoutesOfInterest) {
            if (routeOfInterest.getServerId() == null) { //missing data - try download and try again
                TraficDataApi.downloadTraficDataForRouteOfInterest(new TraficDataApi.TraficDataApiListener() {
                    @Override
                    public void traficDataAvaliable(TraficResponse traficResponse) {
                        checkCorrectRouteOfInterestUrls(taskDoneInterface, repeat + 1); //repeat task management again if needed - this action will recurse on other routes
                    }

                    @Override
                    public void onError(BasicMsg errorMsg) {
                        taskDoneInterface.taskDone();
                    }
                }, routeOfInterest, false,false);
                return; //return imediatelly to finish this iteration and wait for callback
            }
        }
        //because this line is executed means that no item in list miss these data and them are correct
        TraficDataApi.getAllRoutes(new TraficDataApi.SimpleApiListener() {
            @Override
            public void onResponse(String response) {
                parseAndUpdateRoutesUrl(response);
                taskDoneInterface.taskDone();
            }

            @Override
            public void onError(BasicMsg errorMsg) {
                taskDoneInterface.taskDone();
            }
        });
    }

    private void parseAndUpdateRoutesUrl(String response) {
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        try {
            AllRoutesResponse routesResponse = gson.fromJson(response, AllRoutesResponse.class);
            for (RouteTraficResponse routeTraficResponse : routesResponse.getInterests()) {
                RouteOfInterest targetRoute = RouteOfInterestManager.getManager().findRouteOfInterestByServerId(routeTraficResponse.getId());
                if (targetRoute != null) {
                    targetRoute.updateServerUrlVersion(routeTraficResponse.getUrl());
                    RouteOfInterestManager.getManager().saveRouteOfInterest(targetRoute);
                }
            }
            //all parsed ok - mark process done and only update route data is needed
            PreferenceTool.getInstance().setLastServerApiVersionChecked("v2");
        }catch (Exception e){
        //nothing to do
        }
    }

    /**
     * Clears the stored consent state, then requests a fresh consent info update. A form is loaded
     * only if one is available, and a failed update shows a toast.
     */
    public void consentStatus() {
        getConsentInformation(this).reset();
        this.consentInformation = getConsentInformation(this);
        this.consentInformation.requestConsentInfoUpdate(
                this,
                getConsentRequestParameters(this),
                new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                    @Override
                    public void onConsentInfoUpdateSuccess() {
                        // The consent information state was updated.
                        // You are now ready to check if a form is available.
                        if (consentInformation.isConsentFormAvailable()) {
                            loadForm();
                        }
                    }
                },
                new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                    @Override
                    public void onConsentInfoUpdateFailure(FormError formError) {
                        // Handle the error.
                        Toast.makeText(getApplicationContext(), "connection error", Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * The loaded form is shown only while consent is required. After a dismissal loadForm runs
     * again and shows the form anew only if consent is still required. Load failures are ignored.
     */
    public void loadForm() {
        UserMessagingPlatform.loadConsentForm(
                this,
                new UserMessagingPlatform.OnConsentFormLoadSuccessListener() {
                    @Override
                    public void onConsentFormLoadSuccess(ConsentForm consentForm) {
                        if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
                            consentForm.show(
                                    MainActivity.this,
                                    new ConsentForm.OnConsentFormDismissedListener() {
                                        @Override
                                        public void onConsentFormDismissed(FormError formError) {
                                            // Handle dismissal by reloading form.
                                            loadForm();

                                        }
                                    });
                        }

                    }
                },
                new UserMessagingPlatform.OnConsentFormLoadFailureListener() {
                    @Override
                    public void onConsentFormLoadFailure(FormError formError) {
                        // Handle the error.
                    }
                });
    }

    /**
     * Spinner entry that pairs a mode with its route for Custom entries. ArrayAdapter displays
     * toString, so routes appear by name and other modes by AppMode's own string.
     */
    private class ModeOption {
        AppMode appMode = null;
        RouteOfInterest routeOfInterest = null;

        ModeOption(AppMode appMode) {
            this.appMode = appMode;
            this.routeOfInterest = null;
        }

        ModeOption(AppMode appMode, RouteOfInterest routeOfInterest) {
            this.appMode = appMode;
            this.routeOfInterest = routeOfInterest;
        }

        @Override
        public String toString() {
            if (routeOfInterest != null) {
                return routeOfInterest.getRouteName();
            }
            return appMode.toString();
        }
    }
}
