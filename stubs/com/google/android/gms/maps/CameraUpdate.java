package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Stand-in for the Google Maps SDK's CameraUpdate: a camera target and zoom, or bounds to fit
 * into a map of a given size less padding, made by CameraUpdateFactory.
 */
public final class CameraUpdate {

    private final LatLng _target;
    private final float _zoom;
    private final LatLngBounds _bounds;
    private final int _width;
    private final int _height;
    private final int _padding;

    CameraUpdate(LatLng target, float zoom) {
        _target = target;
        _zoom = zoom;
        _bounds = null;
        _width = 0;
        _height = 0;
        _padding = 0;
    }

    CameraUpdate(LatLngBounds bounds, int width, int height, int padding) {
        _target = null;
        _zoom = 0f;
        _bounds = bounds;
        _width = width;
        _height = height;
        _padding = padding;
    }

    /**
     * The camera this update leads to. Bounds are centred (in Mercator space) and get the
     * largest zoom at which they fit into width x height less padding on every side.
     */
    CameraPosition toCameraPosition(float density) {
        if (_bounds == null) {
            return new CameraPosition(_target, _zoom);
        }
        double west = Projection.mercatorX(_bounds.southwest);
        double east = Projection.mercatorX(_bounds.northeast);
        if (east < west) {
            east += 1d;
        }
        double north = Projection.mercatorY(_bounds.northeast);
        double south = Projection.mercatorY(_bounds.southwest);
        double availableWidth = Math.max(1, _width - 2 * _padding);
        double availableHeight = Math.max(1, _height - 2 * _padding);
        double zoomX = Math.log(availableWidth / (Projection.worldSize(0f, density) * (east - west))) / Math.log(2d);
        double zoomY = Math.log(availableHeight / (Projection.worldSize(0f, density) * (south - north))) / Math.log(2d);
        LatLng center = Projection.fromMercator((west + east) / 2d, (north + south) / 2d);
        return new CameraPosition(center, (float) Math.min(zoomX, zoomY));
    }
}
