package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for the Mobile Ads SDK's banner AdView: a blank view that takes the size of its ad size
 * (dp); loading gets no ad content, so there is nothing to pause or free.
 */
public class AdView extends View {

    private AdSize _adSize;

    public AdView(Context context) {
        super(context);
    }

    /**
     * Ignored here; the SDK keeps the id for loading.
     */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
        _adSize = adSize;
        requestLayout();
    }

    public void loadAd(AdRequest adRequest) {
        // A blank ad: nothing to fetch or draw.
    }

    public void pause() {
    }

    public void destroy() {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (_adSize == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize(Math.round(_adSize.getWidth() * density), widthMeasureSpec),
                resolveSize(Math.round(_adSize.getHeight() * density), heightMeasureSpec));
    }
}
