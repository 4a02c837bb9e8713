/*
 * Draws the traffic clusters with the library's default rendering, but gives each single-event
 * marker the icon and z-index of its event type.
 */
package com.eltelio.dopravnisituace.utils.map;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

/**
 * Draws the clusters as android-maps-utils does; a single event shows its type's icon, above the
 * less important types.
 */
public class TraficClusterRenderer extends DefaultClusterRenderer<TraficClusteredItem> {

    public TraficClusterRenderer(Context context, GoogleMap map, ClusterManager<TraficClusteredItem> clusterManager) {
        super(context, map, clusterManager);
    }

    @Override
    protected void onBeforeClusterItemRendered(TraficClusteredItem item, MarkerOptions markerOptions) {
        // super is not called, so the library's default marker icon is replaced. A higher type
        // zIndex draws that marker above lower ones where they overlap.
        markerOptions.icon(BitmapDescriptorFactory.fromResource(item.getTraficType().getImgResourceID()));
        markerOptions.zIndex(item.getTraficType().getZIndex());
    }
}
