package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Google Maps SDK's GoogleMap: keeps its markers, polylines, style and camera in
 * memory and shows them on a plain view (MapCanvasView); no tiles. A camera move takes effect at
 * once and the camera-move, camera-change and camera-idle listeners are then called from the main
 * looper, as after a user's pan. A tap on a marker calls the marker-click listener, a tap
 * elsewhere the map-click listener.
 */
public class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;

    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;

    private final MapCanvasView _view;
    private final Handler _mainHandler = new Handler(Looper.getMainLooper());
    private final List<Marker> _markers = new ArrayList<>();
    private final List<Polyline> _polylines = new ArrayList<>();
    private final UiSettings _uiSettings = new UiSettings();
    private volatile CameraPosition _cameraPosition = new CameraPosition(new LatLng(0d, 0d), MIN_ZOOM);
    private MapStyleOptions _mapStyle;
    private OnCameraMoveListener _onCameraMoveListener;
    private OnCameraChangeListener _onCameraChangeListener;
    private OnCameraIdleListener _onCameraIdleListener;
    private OnMarkerClickListener _onMarkerClickListener;
    private OnMapClickListener _onMapClickListener;

    GoogleMap(MapCanvasView view) {
        _view = view;
        view.setMap(this);
    }

    public CameraPosition getCameraPosition() {
        return _cameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        changeCamera(update);
    }

    /**
     * Same as moveCamera: the camera jumps to its end position.
     */
    public void animateCamera(CameraUpdate update) {
        changeCamera(update);
    }

    /**
     * A snapshot for the current camera and the view's current size.
     */
    public Projection getProjection() {
        return new Projection(_cameraPosition, _view.getWidth(), _view.getHeight(), density());
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, _markers::remove, _view::postInvalidate);
        _markers.add(marker);
        _view.postInvalidate();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, _polylines::remove, _view::postInvalidate);
        _polylines.add(polyline);
        _view.postInvalidate();
        return polyline;
    }

    /**
     * Removes every marker and polyline.
     */
    public void clear() {
        _markers.clear();
        _polylines.clear();
        _view.postInvalidate();
    }

    /**
     * Kept only; the stand-in draws every style alike.
     */
    public boolean setMapStyle(MapStyleOptions style) {
        _mapStyle = style;
        // Always true here; the SDK returns false when the style cannot be parsed.
        return true;
    }

    /**
     * The stand-in draws one plain map type and no traffic layer.
     */
    public void setMapType(int type) {
    }

    public void setTrafficEnabled(boolean enabled) {
    }

    /**
     * Throws SecurityException when enabling without ACCESS_FINE_LOCATION or
     * ACCESS_COARSE_LOCATION granted; the stand-in draws no location dot.
     */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled) {
            Context context = _view.getContext();
            if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException("my location needs ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
            }
        }
    }

    public UiSettings getUiSettings() {
        return _uiSettings;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        _onCameraMoveListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        _onCameraChangeListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        _onCameraIdleListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        _onMarkerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        _onMapClickListener = listener;
    }

    /**
     * The markers on the map, in the order they were added (for tests).
     */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(_markers));
    }

    /**
     * The polylines on the map, in the order they were added (for tests).
     */
    public List<Polyline> getPolylines() {
        return Collections.unmodifiableList(new ArrayList<>(_polylines));
    }

    /**
     * The style last set, or null (for tests).
     */
    public MapStyleOptions getMapStyle() {
        return _mapStyle;
    }

    List<Marker> markers() {
        return _markers;
    }

    List<Polyline> polylines() {
        return _polylines;
    }

    /**
     * Called by the view for a tap at the given point: marker under it (the topmost) or map.
     */
    void onTap(float x, float y) {
        Marker marker = _view.markerAt(x, y);
        if (marker != null) {
            if (_onMarkerClickListener != null) {
                // The returned value is ignored here; in the SDK, false also centres the camera on
                // the marker and opens its info window.
                _onMarkerClickListener.onMarkerClick(marker);
            }
        } else if (_onMapClickListener != null) {
            _onMapClickListener.onMapClick(getProjection().fromScreen(x, y));
        }
    }

    private float density() {
        return _view.getResources().getDisplayMetrics().density;
    }

    private void changeCamera(CameraUpdate update) {
        CameraPosition position = update.toCameraPosition(density());
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, position.zoom));
        _cameraPosition = new CameraPosition(position.target, zoom);
        _view.invalidate();
        _mainHandler.post(new Runnable() {
            @Override
            public void run() {
                notifyCameraMoved();
            }
        });
    }

    private void notifyCameraMoved() {
        if (_onCameraMoveListener != null) {
            _onCameraMoveListener.onCameraMove();
        }
        if (_onCameraChangeListener != null) {
            _onCameraChangeListener.onCameraChange(_cameraPosition);
        }
        if (_onCameraIdleListener != null) {
            _onCameraIdleListener.onCameraIdle();
        }
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }
}
