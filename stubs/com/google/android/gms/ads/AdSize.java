package com.google.android.gms.ads;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Stand-in for the Mobile Ads SDK's AdSize, in dp: the anchored adaptive banner is as wide as asked
 * and 15 % of the screen's current height, kept between 50 and 90 dp.
 */
public class AdSize {

    private final int _width;
    private final int _height;

    public AdSize(int width, int height) {
        _width = width;
        _height = height;
    }

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        Configuration configuration = context.getResources().getConfiguration();
        int height = Math.round(configuration.screenHeightDp * 0.15f);
        return new AdSize(width, Math.max(50, Math.min(90, height)));
    }

    public int getWidth() {
        return _width;
    }

    public int getHeight() {
        return _height;
    }
}
