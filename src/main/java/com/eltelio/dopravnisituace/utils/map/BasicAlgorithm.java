package com.eltelio.dopravnisituace.utils.map;

import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.algo.NonHierarchicalDistanceBasedAlgorithm;

/**
 * The map's clustering: android-maps-utils' distance based algorithm, which merges items closer
 * than setMaxDistanceBetweenClusteredItems (in dp at the current zoom).
 */
public class BasicAlgorithm<T extends ClusterItem> extends NonHierarchicalDistanceBasedAlgorithm<T> {
}
