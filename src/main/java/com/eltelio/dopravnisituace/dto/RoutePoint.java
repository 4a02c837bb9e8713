/*
 * A stretch of a route between a beginning and ending kilometre and place, with a planned flag.
 * Place names are cleaned lazily: the first call to either place getter rewrites both names, and a
 * flag keeps that from happening twice.
 */
package com.eltelio.dopravnisituace.dto;

import java.io.Serializable;

public class RoutePoint implements Serializable {
    public RoutePoint() {

    }

    public RoutePoint(float beginKm, String beginPlace, float endKm, String endPlace, boolean planed) {
        this.beginKm = beginKm;
        this.beginPlace = beginPlace;
        this.endKm = endKm;
        this.endPlace = endPlace;
        this.planed = planed;
    }

    float beginKm;
    String beginPlace;
    float endKm;
    String endPlace;
    boolean planed;
    /**
     * Set after the first cleaning, so later getter calls return the stored names without
     * replacing again.
     */
    boolean _fixTexts = false;

    public float getBeginKm() {
        return beginKm;
    }

    public float getEndKm() {
        return endKm;
    }

    public String getBeginPlace() {
        fixTexts();
        return beginPlace;
    }

    public String getEndPlace() {
        fixTexts();
        return endPlace;
    }

    public boolean isPlaned() {
        return planed;
    }

    // Replaces HTML entities in place names once
    private void fixTexts() {
        if (!_fixTexts) {
            // Example: "A&nbsp;&ndash; B" becomes "A - B". Both names are rewritten together,
            // whichever getter was called.
            beginPlace = beginPlace.replace("&nbsp;&ndash;", " -");
            endPlace = endPlace.replace("&nbsp;&ndash;", " -");
            _fixTexts = true;
        }
    }
}
