package com.google.android.gms.maps;

import android.graphics.Point;
import android.graphics.PointF;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Stand-in for the Google Maps SDK's Projection: converts between points on the map's view and
 * latitude/longitude for one camera and view size (Web Mercator; the world is 256 dp wide at zoom
 * 0 and doubles with each zoom level). It is a snapshot, so it may be used off the main thread.
 */
public final class Projection {

    private static final double MAX_LATITUDE = 85.0511287798;

    private final double _centerX;
    private final double _centerY;
    private final double _worldSize;
    private final int _width;
    private final int _height;

    Projection(CameraPosition camera, int width, int height, float density) {
        _centerX = mercatorX(camera.target);
        _centerY = mercatorY(camera.target);
        _worldSize = worldSize(camera.zoom, density);
        _width = width;
        _height = height;
    }

    /**
     * The part of the map that the view shows; the whole width of the world when the view is
     * wider than it.
     */
    public VisibleRegion getVisibleRegion() {
        double halfWidth = _width / 2d / _worldSize;
        double halfHeight = _height / 2d / _worldSize;
        double north = fromMercator(_centerX, Math.max(0d, _centerY - halfHeight)).latitude;
        double south = fromMercator(_centerX, Math.min(1d, _centerY + halfHeight)).latitude;
        double west;
        double east;
        if (halfWidth >= 0.5d) {
            west = -180d;
            east = 180d - 1e-9;
        } else {
            west = fromMercator(_centerX - halfWidth, _centerY).longitude;
            east = fromMercator(_centerX + halfWidth, _centerY).longitude;
        }
        return new VisibleRegion(new LatLngBounds(new LatLng(south, west), new LatLng(north, east)));
    }

    /**
     * The point of the view (in pixels) where the given position is drawn.
     */
    public Point toScreenLocation(LatLng location) {
        PointF point = toScreen(location);
        return new Point(Math.round(point.x), Math.round(point.y));
    }

    /**
     * The position under the given point of the view (in pixels).
     */
    public LatLng fromScreenLocation(Point point) {
        return fromScreen(point.x, point.y);
    }

    PointF toScreen(LatLng location) {
        double dx = mercatorX(location) - _centerX;
        dx -= Math.floor(dx + 0.5d);
        double dy = mercatorY(location) - _centerY;
        return new PointF((float) (_width / 2d + dx * _worldSize), (float) (_height / 2d + dy * _worldSize));
    }

    LatLng fromScreen(float x, float y) {
        double mx = _centerX + (x - _width / 2d) / _worldSize;
        double my = _centerY + (y - _height / 2d) / _worldSize;
        return fromMercator(mx, Math.max(0d, Math.min(1d, my)));
    }

    static double worldSize(float zoom, float density) {
        return 256d * density * Math.pow(2d, zoom);
    }

    /**
     * 0 at longitude -180, 1 at 180.
     */
    static double mercatorX(LatLng location) {
        return (location.longitude + 180d) / 360d;
    }

    /**
     * 0 at the north edge of the map (latitude 85.05), 1 at the south edge.
     */
    static double mercatorY(LatLng location) {
        double latitude = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, location.latitude));
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5d - Math.log((1d + sin) / (1d - sin)) / (4d * Math.PI);
    }

    static LatLng fromMercator(double x, double y) {
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1d - 2d * y))));
        return new LatLng(latitude, x * 360d - 180d);
    }
}
