/*
 * Draws each polyline as solid straight segments using only its colour and width, unlike the
 * Google Maps SDK, which follows great circles for geodesic lines and applies stroke patterns.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for the view of the Google Maps SDK's map: a plain view (no tiles) that draws the
 * stand-in GoogleMap's polylines as lines and its markers as their icons (bottom centre on the
 * position) or as dots, and turns a tap into a marker or map click.
 */
public final class MapCanvasView extends View {

    private static final int BACKGROUND_COLOR = 0xffe8e6df;
    private static final int DOT_COLOR = 0xffd93025;

    private final float _density;
    private final int _touchSlop;
    private final Paint _linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint _dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Map<BitmapDescriptor, Drawable> _drawables = new WeakHashMap<>();
    private GoogleMap _map;
    private float _downX;
    private float _downY;

    MapCanvasView(Context context) {
        super(context);
        _density = context.getResources().getDisplayMetrics().density;
        _touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        _linePaint.setStyle(Paint.Style.STROKE);
        _linePaint.setStrokeJoin(Paint.Join.ROUND);
        _linePaint.setStrokeCap(Paint.Cap.ROUND);
        _dotPaint.setColor(DOT_COLOR);
        setBackgroundColor(BACKGROUND_COLOR);
    }

    void setMap(GoogleMap map) {
        _map = map;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Projection projection = _map.getProjection();
        for (Polyline polyline : byZIndex(_map.polylines(), polylineZIndex())) {
            List<LatLng> points = polyline.getPoints();
            if (points.size() < 2) {
                continue;
            }
            Path path = new Path();
            for (int i = 0; i < points.size(); i++) {
                PointF point = projection.toScreen(points.get(i));
                if (i == 0) {
                    path.moveTo(point.x, point.y);
                } else {
                    path.lineTo(point.x, point.y);
                }
            }
            _linePaint.setColor(polyline.getColor());
            _linePaint.setStrokeWidth(polyline.getWidth());
            canvas.drawPath(path, _linePaint);
        }
        for (Marker marker : byZIndex(_map.markers(), markerZIndex())) {
            if (!marker.isVisible()) {
                continue;
            }
            Rect bounds = markerBounds(marker, projection);
            Drawable drawable = drawableOf(marker);
            if (drawable != null) {
                drawable.setBounds(bounds);
                drawable.draw(canvas);
            } else {
                // A marker with no icon is drawn as a plain dot here, while the Google Maps SDK
                // shows its default pin marker for a null icon.
                canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), bounds.width() / 2f, _dotPaint);
            }
        }
    }

    /**
     * A press and release within the touch slop is a tap.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                _downX = event.getX();
                _downY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                if (Math.hypot(event.getX() - _downX, event.getY() - _downY) <= _touchSlop) {
                    _map.onTap(event.getX(), event.getY());
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * The topmost visible marker whose drawn area, widened by the touch slop, holds the point.
     */
    Marker markerAt(float x, float y) {
        Projection projection = _map.getProjection();
        List<Marker> markers = byZIndex(_map.markers(), markerZIndex());
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            if (!marker.isVisible()) {
                continue;
            }
            Rect bounds = markerBounds(marker, projection);
            bounds.inset(-_touchSlop, -_touchSlop);
            if (bounds.contains(Math.round(x), Math.round(y))) {
                return marker;
            }
        }
        return null;
    }

    private Rect markerBounds(Marker marker, Projection projection) {
        PointF point = projection.toScreen(marker.getPosition());
        Drawable drawable = drawableOf(marker);
        if (drawable == null) {
            int radius = Math.round(6 * _density);
            return new Rect(Math.round(point.x) - radius, Math.round(point.y) - radius,
                    Math.round(point.x) + radius, Math.round(point.y) + radius);
        }
        int defaultSize = Math.round(24 * _density);
        int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : defaultSize;
        int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : defaultSize;
        int left = Math.round(point.x - width / 2f);
        int bottom = Math.round(point.y);
        return new Rect(left, bottom - height, left + width, bottom);
    }

    private Drawable drawableOf(Marker marker) {
        BitmapDescriptor icon = marker.getIcon();
        if (icon == null) {
            return null;
        }
        if (!_drawables.containsKey(icon)) {
            _drawables.put(icon, icon.toDrawable(getContext()));
        }
        return _drawables.get(icon);
    }

    private static <T> List<T> byZIndex(List<T> items, Comparator<T> order) {
        List<T> sorted = new ArrayList<>(items);
        Collections.sort(sorted, order);
        return sorted;
    }

    private static Comparator<Marker> markerZIndex() {
        return new Comparator<Marker>() {
            @Override
            public int compare(Marker a, Marker b) {
                return Float.compare(a.getZIndex(), b.getZIndex());
            }
        };
    }

    private static Comparator<Polyline> polylineZIndex() {
        return new Comparator<Polyline>() {
            @Override
            public int compare(Polyline a, Polyline b) {
                return Float.compare(a.getZIndex(), b.getZIndex());
            }
        };
    }
}
