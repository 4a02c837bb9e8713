/*
 * Shows a route as a vertical chain in which each row gives a kilometre value and a place name,
 * with a line and dots painted in a left-hand column beside the rows. setTextList inflates the
 * rows and adds each one both as a child and to _lineViews. Each row is tagged with a ChainHelper
 * that says whether it gets a dot and which colours to use. onDraw walks _lineViews in the same
 * order, summing row heights to find each row's centre, so the tags and the child order must stay
 * in step. Planned sections use the planned colour and get an extra text row.
 */
package com.eltelio.dopravnisituace.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eltelio.dopravnisituace.R;
import com.eltelio.dopravnisituace.dto.RoutePoint;
import com.eltelio.dopravnisituace.tools.PreferenceTool;

import java.util.ArrayList;
import java.util.List;

public class ChainedTextList extends LinearLayout {

    /**
     * Rows in the order they were added. onDraw takes positions only from this list, so views
     * added by other means are not painted as part of the chain.
     */
    private ArrayList<View> _lineViews = new ArrayList<View>();
    private float _chainedPlaceWidth = 0.0f;
    private float _chainedLineWidth = 0.0f;
    private float _chainedLineWidthHalf = 0.0f;
    private float _chainedPointRadius = 0.0f;
    private float _chainedHorizontalCenter = 0.0f;
    private int _planedColor;
    private int _buildedColor;
    private int _baseTopBottomMargin = 0;

    public ChainedTextList(Context context) {
        super(context);

        init();
    }

    public ChainedTextList(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public ChainedTextList(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    private void init() {
        setOrientation(LinearLayout.VERTICAL);
        // LinearLayout skips onDraw by default, so this call is needed for the chain to be
        // painted.
        setWillNotDraw(false);

        _chainedLineWidth = getContext().getResources().getDimensionPixelSize(R.dimen.chain_line_width);
        _chainedLineWidthHalf = _chainedLineWidth/2.0f;
        _chainedPlaceWidth = getContext().getResources().getDimensionPixelSize(R.dimen.chained_width);
        _chainedHorizontalCenter = _chainedPlaceWidth/2.0f;
        _chainedPointRadius = getContext().getResources().getDimensionPixelSize(R.dimen.chain_point_radius);
        // Night mode gets the plain red; otherwise planned parts use the darker red.
        if(PreferenceTool.getInstance().isNightMode()) {
            _planedColor = getContext().getResources().getColor(R.color.red);
        }  else {
            _planedColor = getContext().getResources().getColor(R.color.red_darker);
        }
        _buildedColor = getContext().getResources().getColor(R.color.green_darker);
        _baseTopBottomMargin = getContext().getResources().getDimensionPixelSize(R.dimen.base_margin);
        // Half the base margin serves as each row's top and bottom padding and as its right
        // margin.
        _baseTopBottomMargin = _baseTopBottomMargin/2;
    }

    /**
     * Appends to any rows already present, and an empty list adds nothing. For n points this adds
     * n begin rows, one extra text row per planned point, and one end row taken from the last
     * point.
     */
    public void setTextList(List<RoutePoint> places) {
        if (places.size() > 0) {
            RoutePoint lastPlace = null;
            for (int i = 0; i < places.size(); i++) {
                RoutePoint place = places.get(i);

                View view = getPlaceLineView(place.getBeginKm(), place.getBeginPlace());

                ChainHelper helper = new ChainHelper();
                helper.hasPoint = true;
                if (place.isPlaned()) {
                    // The line drawn below this dot takes this point's colour.
                    helper.nextLineColor = _planedColor;
                } else {
                    helper.nextLineColor = _buildedColor;
                }
                // The first dot takes the point's own status. Later dots get the planned colour
                // only when both this point and the previous one are planned. Example: a built
                // point followed by a planned one gives a built-coloured dot at their junction.
                if (lastPlace == null) {
                    if (place.isPlaned()) {
                        helper.pointColor = _planedColor;
                    } else {
                        helper.pointColor = _buildedColor;
                    }
                } else {
                    if (place.isPlaned() && lastPlace.isPlaned()) {
                        helper.pointColor = _planedColor;
                    } else {
                        helper.pointColor = _buildedColor;
                    }
                }
                view.setTag(helper);
                _lineViews.add(view);
                addView(view);

                if (place.isPlaned()) {
                    View plannedText = getPlanedTextView();

                    _lineViews.add(plannedText);
                    addView(plannedText);
                }

                // The last point also closes the chain with a row for its end km and end place.
                // That dot has no line after it, so only its point colour is set.
                if (i == places.size() - 1) {

                    view = getPlaceLineView(place.getEndKm(), place.getEndPlace());

                    helper = new ChainHelper();
                    helper.hasPoint = true;
                    if (place.isPlaned()) {
                        helper.pointColor = _planedColor;
                    } else {
                        helper.pointColor = _buildedColor;
                    }
                    view.setTag(helper);
                    _lineViews.add(view);
                    addView(view);
                }

                lastPlace = place;
            }

            invalidate();
        }
    }

    private View getPlanedTextView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TextView planedTextView = (TextView) inflater.inflate(R.layout.chained_list_placeholder, null);
        planedTextView.setText("úsek v přípravě");
        planedTextView.setPadding(0, _baseTopBottomMargin, 0, _baseTopBottomMargin);
        planedTextView.setLayoutParams(getTextLayoutParams());

        ChainHelper helper = new ChainHelper();
        // This row has no dot, but the line still runs past it because onDraw adds the row's
        // height to the running offset.
        helper.hasPoint = false;

        planedTextView.setTag(helper);

        return planedTextView;
    }

    private View getPlaceLineView(float km, String place) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout placeItem = (LinearLayout) inflater.inflate(R.layout.chained_list_item, null);
        TextView kmTextLabel = placeItem.findViewById(R.id.tvKm);
        // Uses one decimal in the default locale, so 12.34 gives 12.3.
        kmTextLabel.setText(String.format("%.1f", km));
        TextView placeTextLabel = placeItem.findViewById(R.id.tvPlace);
        placeTextLabel.setText(place);
        placeItem.setPadding(0, _baseTopBottomMargin, 0, _baseTopBottomMargin);
        placeItem.setLayoutParams(getTextLayoutParams());

        return placeItem;
    }

    private LinearLayout.LayoutParams getTextLayoutParams() {
        LinearLayout.LayoutParams result = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // The left margin reserves the whole chain column so text never overlaps the drawing.
        // Vertical margins are zero, so summing heights gives each row's top.
        result.setMargins((int) _chainedPlaceWidth, 0, _baseTopBottomMargin, 0);

        return result;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.GREEN);

        int yDelta = 0;

        boolean first = true;
        float lastPosY = 0.0f;
        float currentPosY;
        for (View v : _lineViews) {
            ChainHelper helper = (ChainHelper) v.getTag();

            // Fills the rectangle from the previous dot's centre to this one with the colour set
            // by the previous dotted row, then switches to this row's nextLineColor for the next
            // segment.
            if (helper.hasPoint) {
                // A row's centre is the sum of the earlier rows' heights plus half of its own,
                // with the half computed by integer division.
                currentPosY = yDelta + v.getHeight() / 2;
                if (!first) {
                    canvas.drawRect(_chainedHorizontalCenter - _chainedLineWidthHalf, lastPosY, _chainedHorizontalCenter + _chainedLineWidthHalf, currentPosY, paint);
                } else {
                    first = false;
                }
                lastPosY = currentPosY;

                paint.setColor(helper.nextLineColor);
            }
            yDelta += v.getHeight();
        }

        // The second pass paints the dots only after all the lines, so the dots sit on top of
        // them.
        yDelta = 0;
        for (View v : _lineViews) {
            ChainHelper helper = (ChainHelper) v.getTag();

            if (helper.hasPoint) {
                paint.setColor(helper.pointColor);
                canvas.drawCircle(_chainedHorizontalCenter, yDelta + v.getHeight() / 2, _chainedPointRadius, paint);
            }
            yDelta += v.getHeight();
        }
    }

    /**
     * Per-row drawing data kept in the view tag; rows without a dot leave both colours unused.
     */
    private class ChainHelper {
        boolean hasPoint;
        int pointColor;
        int nextLineColor;
    }
}
