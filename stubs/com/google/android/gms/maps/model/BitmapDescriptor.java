package com.google.android.gms.maps.model;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Stand-in for the Google Maps SDK's BitmapDescriptor: a marker image, either a bitmap or a
 * drawable resource that is loaded when the map draws it.
 */
public final class BitmapDescriptor {

    private final Bitmap _bitmap;
    private final int _resourceId;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        _bitmap = bitmap;
        _resourceId = resourceId;
    }

    /**
     * The image as a drawable for the stand-in's map view; null when the resource is missing.
     */
    public Drawable toDrawable(Context context) {
        if (_bitmap != null) {
            return new BitmapDrawable(context.getResources(), _bitmap);
        }
        try {
            return context.getDrawable(_resourceId);
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }
}
