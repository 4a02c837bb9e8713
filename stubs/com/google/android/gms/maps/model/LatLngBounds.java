package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps SDK's LatLngBounds: a latitude/longitude rectangle. A southwest
 * longitude greater than the northeast one means the rectangle crosses the 180th meridian.
 */
public final class LatLngBounds {

    public final LatLng southwest;
    public final LatLng northeast;

    /**
     * No check that north is not below south here; the SDK throws IllegalArgumentException then.
     */
    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public static Builder builder() {
        return new Builder();
    }

    public boolean contains(LatLng point) {
        if (point.latitude < southwest.latitude || point.latitude > northeast.latitude) {
            return false;
        }
        if (southwest.longitude <= northeast.longitude) {
            return point.longitude >= southwest.longitude && point.longitude <= northeast.longitude;
        }
        return point.longitude >= southwest.longitude || point.longitude <= northeast.longitude;
    }

    /**
     * Takes the smallest rectangle holding the included points (plain minimum and maximum of
     * both coordinates; it never crosses the 180th meridian).
     */
    public static final class Builder {

        private double _south = Double.POSITIVE_INFINITY;
        private double _north = Double.NEGATIVE_INFINITY;
        private double _west = Double.POSITIVE_INFINITY;
        private double _east = Double.NEGATIVE_INFINITY;

        public Builder() {
        }

        public Builder include(LatLng point) {
            _south = Math.min(_south, point.latitude);
            _north = Math.max(_north, point.latitude);
            _west = Math.min(_west, point.longitude);
            _east = Math.max(_east, point.longitude);
            return this;
        }

        public LatLngBounds build() {
            if (_south > _north) {
                throw new IllegalStateException("no included points");
            }
            return new LatLngBounds(new LatLng(_south, _west), new LatLng(_north, _east));
        }
    }
}
