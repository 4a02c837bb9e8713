package com.eltelio.dopravnisituace.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * Interval of a day (HHMM, e.g. 730 for 7:30) on the days of activeDays (mask of Utils.getActiveDays).
 */
public class TimeOfInterest implements Serializable {
    /**
     * HHMM as an int: 7:05 is 705 and 8:30 is 830. Minutes run 0 to 59, so 760 is not a valid
     * time.
     */
    @Expose
    int startTime;
    @Expose
    int endTime;
    /**
     * Monday alone is 2.
     */
    @Expose
    int activeDays;

    public TimeOfInterest(int startTime, int endTime, int activeDays) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.activeDays = activeDays;
    }

    public int getStartTime() {
        return startTime;
    }

    public int getEndTime() {
        return endTime;
    }

    public int getActiveDays() {
        return activeDays;
    }
}
