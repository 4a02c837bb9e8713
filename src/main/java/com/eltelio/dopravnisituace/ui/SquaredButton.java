/*
 * A button that is measured as a square and toggles its selected state on every click. onMeasure
 * first measures normally, then measures again with an exact size equal to the measured width
 * capped at the suggested minimum height.
 */
package com.eltelio.dopravnisituace.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;

public class SquaredButton extends AppCompatButton {
    public SquaredButton(Context context) {
        super(context);
        initComponent();
    }

    public SquaredButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initComponent();
    }

    public SquaredButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initComponent();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int size = getMeasuredWidth();
        int minSize = getSuggestedMinimumHeight();
        // Example: a measured width of 200 with a minimum height of 48 gives a 48 by 48 button,
        // while a width of 30 gives 30 by 30.
        if(size > minSize) {
            size = minSize;
        }
        int sizeSpec = View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
        super.onMeasure(sizeSpec, sizeSpec);
        setMeasuredDimension(size, size);
    }

    private void initComponent() {
        handleOnClickListener();
    }

    private void handleOnClickListener() {
        // A View holds one click listener, so calling setOnClickListener elsewhere replaces this
        // one and the selected toggling stops.
        SquaredButton.this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(SquaredButton.this.isSelected()) {
                    SquaredButton.this.setSelected(false);
                } else {
                    SquaredButton.this.setSelected(true);
                }
            }
        });
    }
}
