package com.github.pengrad.mapscaleview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.math.BigDecimal;

/**
 * Stand-in for pengrad's MapScaleView: a scale bar of at most 100 dp whose length is the
 * largest round ground distance (1, 2 or 5 x 10^n metres) that fits at the given zoom and
 * latitude (Web Mercator, 256 dp tiles), shown as "N m" or "N km" above the bar.
 */
public class MapScaleView extends View {

    private static final double METERS_PER_PIXEL_AT_ZOOM_0 = 156543.03392;
    private static final float MAX_BAR_WIDTH_DP = 100f;

    private final float _density;
    private final Paint _textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint _barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean _metersOnly;
    private float _zoom = -1f;
    private double _latitude;
    private String _text = "";
    private float _barWidth;

    public MapScaleView(Context context) {
        this(context, null);
    }

    public MapScaleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapScaleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        _density = context.getResources().getDisplayMetrics().density;
        _textPaint.setColor(Color.DKGRAY);
        _textPaint.setTextSize(12 * _density);
        _barPaint.setColor(Color.DKGRAY);
        _barPaint.setStrokeWidth(2 * _density);
        _barPaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Shows the distance in metres only, never in kilometres.
     */
    public void metersOnly() {
        _metersOnly = true;
        if (_zoom >= 0f) {
            update(_zoom, _latitude);
        }
    }

    /**
     * Only one metric bar and label are computed and drawn here, whereas the library's
     * MapScaleView by default shows a metric and an imperial scale together.
     */
    public void update(float zoom, double latitude) {
        _zoom = zoom;
        _latitude = latitude;
        double metersPerPixel = METERS_PER_PIXEL_AT_ZOOM_0 * Math.cos(Math.toRadians(latitude))
                / Math.pow(2d, zoom) / _density;
        double maxMeters = metersPerPixel * MAX_BAR_WIDTH_DP * _density;
        int exponent = (int) Math.floor(Math.log10(maxMeters));
        double power = Math.pow(10d, exponent);
        int mantissa = maxMeters >= 5 * power ? 5 : maxMeters >= 2 * power ? 2 : 1;
        BigDecimal meters = BigDecimal.valueOf(mantissa).scaleByPowerOfTen(exponent);
        _barWidth = (float) (meters.doubleValue() / metersPerPixel);
        if (!_metersOnly && exponent >= 3) {
            _text = meters.scaleByPowerOfTen(-3).stripTrailingZeros().toPlainString() + " km";
        } else {
            _text = meters.stripTrailingZeros().toPlainString() + " m";
        }
        invalidate();
    }

    /**
     * The distance shown, e.g. "500 m"; empty before the first update.
     */
    public String getText() {
        return _text;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getPaddingLeft() + getPaddingRight() + Math.round(MAX_BAR_WIDTH_DP * _density + _barPaint.getStrokeWidth());
        int height = getPaddingTop() + getPaddingBottom()
                + Math.round(_textPaint.getFontSpacing() + 6 * _density + _barPaint.getStrokeWidth());
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (_text.isEmpty()) {
            return;
        }
        float left = getPaddingLeft() + _barPaint.getStrokeWidth() / 2;
        float textBaseline = getPaddingTop() - _textPaint.ascent();
        canvas.drawText(_text, left, textBaseline, _textPaint);
        float barY = getPaddingTop() + _textPaint.getFontSpacing() + 4 * _density;
        float tick = 4 * _density;
        canvas.drawLine(left, barY, left + _barWidth, barY, _barPaint);
        canvas.drawLine(left, barY - tick, left, barY, _barPaint);
        canvas.drawLine(left + _barWidth, barY - tick, left + _barWidth, barY, _barPaint);
    }
}
