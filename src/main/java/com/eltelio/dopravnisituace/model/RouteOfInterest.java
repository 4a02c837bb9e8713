package com.eltelio.dopravnisituace.model;

import com.eltelio.dopravnisituace.dto.GPSPosition;
import com.eltelio.dopravnisituace.dto.RouteOfInterestRequest;
import com.eltelio.dopravnisituace.model.googleDirection.Bound;
import com.eltelio.dopravnisituace.model.googleDirection.DirectionResponse;
import com.eltelio.dopravnisituace.utils.Utils;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class RouteOfInterest implements Serializable {

    @Expose
    GPSPosition startPoint;
    @Expose
    GPSPosition endPoint;
    @Expose
    String startPointDesc;
    @Expose
    String endPointDesc;
    @Expose
    boolean repeat;
    @Expose
    long routeId;
    @Expose
    String routeName;
    @Expose
    DirectionResponse directionResponse;
    @Expose
    long activeUntilTime;
    @Expose
    List<TimeOfInterest> timesOfInterest;
    @Expose
    String polyline;
    @Expose
    Bound bound;
    @Expose
    String routeOverview;
    @Expose
    String serverUrl;
    @Expose
    String startAdress;
    @Expose
    String endAdress;
    @Expose
    ArrayList<GeoPosition> waypoints;

    @Expose
    Long serverId;

    String lastResponse;

    public RouteOfInterest() {
    }

    /**
     * Gets header without polyline and fields which are parsed from server response.
     */
    public RouteOfInterest getHeader() {
        // Leaves out startPoint, endPoint, polyline, routeOverview and directionResponse, so the
        // copy reports isJustHeader() as true until fillData is called.
        RouteOfInterest result = new RouteOfInterest();
        result.timesOfInterest = this.timesOfInterest;
        result.startPointDesc = this.startPointDesc;
        result.endPointDesc = this.endPointDesc;
        result.repeat = repeat;
        result.routeId = routeId;
        result.routeName = routeName;
        result.serverUrl = serverUrl;
        result.activeUntilTime = activeUntilTime;
        result.bound = bound;
        result.startAdress = this.startAdress;
        result.endAdress = this.endAdress;
        // Lists and nested objects are shared with this route, not copied, so changing them in the
        // header also changes the original.
        result.waypoints = this.waypoints;
        result.serverId = this.serverId;
        return result;
    }

    /**
     * Copies back exactly the fields that getHeader leaves out; the header fields of this object
     * stay as they are.
     */
    public void fillData(RouteOfInterest filledData) {
        this.startPoint = filledData.startPoint;
        this.endPoint = filledData.endPoint;
        this.polyline = filledData.polyline;
        this.routeOverview = filledData.routeOverview;
        this.directionResponse = filledData.directionResponse;
    }

    /**
     * @return false if this object is not just header.
     */
    public boolean isJustHeader() {
        // A route counts as complete only when polyline, startPoint and endPoint are all set.
        return polyline == null || startPoint == null || endPoint == null;
    }

    public GPSPosition getStartPoint() {
        return startPoint;
    }

    public void setStartPoint(GPSPosition startPoint) {
        this.startPoint = startPoint;
    }

    public GPSPosition getEndPoint() {
        return endPoint;
    }

    public void setEndPoint(GPSPosition endPoint) {
        this.endPoint = endPoint;
    }

    public String getStartPointDesc() {
        return startPointDesc;
    }

    public void setStartPointDesc(String startPointDesc) {
        this.startPointDesc = startPointDesc;
    }

    public String getEndPointDesc() {
        return endPointDesc;
    }

    public void setEndPointDesc(String endPointDesc) {
        this.endPointDesc = endPointDesc;
    }

    public boolean isRepeat() {
        return repeat;
    }

    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }

    public long getRouteId() {
        return routeId;
    }

    public void setRouteId(long routeId) {
        this.routeId = routeId;
    }

    public String getRouteOverview() {
        return routeOverview;
    }

    public void setRouteOverview(String routeOverview) {
        this.routeOverview = routeOverview;
    }

    public DirectionResponse getDirectionResponse() {
        return directionResponse;
    }

    public void setDirectionResponse(DirectionResponse directionResponse) {
        this.directionResponse = directionResponse;
    }

    public long getActiveUntilTime() {
        return activeUntilTime;
    }

    public void setActiveUntilTime(long activeUntilTime) {
        this.activeUntilTime = activeUntilTime;
    }

    public List<TimeOfInterest> getTimesOfInterest() {
        return timesOfInterest;
    }

    public void setTimesOfInterest(List<TimeOfInterest> timesOfInterest) {
        this.timesOfInterest = timesOfInterest;
    }

    /**
     * @param exact - true is returned only if there are still active minutes of the interested route. If false, true is already returned 2 minutes before the route start time.
     * @return true if this route is active
     */
    public boolean isActive(boolean exact) {
        //if time of any kind is defined, use that time
        if (this.getActiveUntilTime() > System.currentTimeMillis()) return true;

        // Non-repeating routes are active only through activeUntilTime, checked above.
        if (this.isRepeat()) {
            Calendar currentTime = Calendar.getInstance();
            //check if exists any valid interval to be actual
            if (this.timesOfInterest != null) {
                for (TimeOfInterest toi : this.timesOfInterest) {
                    //start with monday    w1     w2     3    4      5      6    7    sun
                    int activeDay = currentTime.get(Calendar.DAY_OF_WEEK) - 1; //Java use different weekdays numbers. Sunday = 1;
                    //just correction to monday = 1
                    if (activeDay == 0) activeDay = 7;
                    if (Utils.isActiveDay(toi.getActiveDays(), activeDay)) {
                        int interOfInterestStartTime = toi.startTime;
                        // Times are stored as HHMM integers, e.g. 1745 gives hours 17 and minutes
                        // 45.
                        int hours = interOfInterestStartTime / 100;
                        int minutes = interOfInterestStartTime % 100;
                        // Only hour, minute and second are set, so milliseconds and the date come
                        // from the current moment and the window always lies on today.
                        Calendar startCalendar = Calendar.getInstance();
                        startCalendar.set(Calendar.HOUR_OF_DAY, hours);
                        startCalendar.set(Calendar.MINUTE, minutes);
                        startCalendar.set(Calendar.SECOND, 0);

                        // 2 * 60 * 1000 = 120000 ms; with exact false an interval starting at
                        // 07:30 counts from 07:28.
                        long startWindowLeeway = exact ? 0L : 2 * 60 * 1000L; //1000 - to miliseconds, 2 minute start early

                        if (currentTime.getTimeInMillis() > startCalendar.getTimeInMillis() - startWindowLeeway) {
                            //check if also end time is here
                            int interOfInterestEndTime = toi.endTime;
                            int endHours = interOfInterestEndTime / 100;
                            int endMinutes = interOfInterestEndTime % 100;
                            Calendar endCalendar = Calendar.getInstance();
                            endCalendar.set(Calendar.HOUR_OF_DAY, endHours);
                            endCalendar.set(Calendar.MINUTE, endMinutes);
                            // Seconds are set to 59 so the end minute itself is still inside the
                            // window, e.g. 08:15 lasts until 08:15:59.
                            endCalendar.set(Calendar.SECOND, 59);
                            if (currentTime.getTimeInMillis() < endCalendar.getTimeInMillis()) {
                                return true;
                            }
                        }

                    }
                }

            }
        }
        return false;
    }

    /**
     * @return time or -1 if route will never be active. 1 if route is actually active
     */
    public long getTimeWhenItWillBeActive() {
        // Uses the non-exact check, so during the two minutes before a start the result is already
        // 1.
        if (this.isActive(false)) {
            return 1;
        } else if (this.isRepeat()) {
            //get next start time from all time intervals
            //check if exists any valid interval to be actual
            long result = -1;
            if (this.timesOfInterest != null) {
                for (TimeOfInterest toi : this.timesOfInterest) {
                    long nextTime = this.getTimeWhenWillBeActive(toi);
                    // Keeps the earliest start over all intervals, ignoring those that give -1.
                    if (nextTime != -1 && (result == -1 || nextTime < result)) {
                        result = nextTime;
                    }
                }
            }
            // Stays -1 when timesOfInterest is null or empty.
            return result;
        } else {
            // A non-repeating route that is not active now has no future start.
            return -1;
        }
    }

    private long getTimeWhenWillBeActive(TimeOfInterest toi) {
        Calendar nextStart = Calendar.getInstance();
        int interOfInterestStartTime = toi.startTime;
        int hours = interOfInterestStartTime / 100;
        int minutes = interOfInterestStartTime % 100;
        nextStart.set(Calendar.HOUR_OF_DAY, hours);
        nextStart.set(Calendar.MINUTE, minutes);
        // If today's start time has already passed, the search begins tomorrow; seconds and
        // milliseconds stay as they were at the current moment.
        if (nextStart.compareTo(Calendar.getInstance()) < 0) {
            //move to tommorow
            nextStart.add(Calendar.DAY_OF_YEAR, 1);
        }
        //iterate through week (to coverr sundays)
        for (int iter = 0; iter <= 7; iter++) {
            //start with monday    w1     w2     3    4      5      6    7    sun
            int activeDay = nextStart.get(Calendar.DAY_OF_WEEK) - 1;//Java use different weekdays numbers. Sunday = 1;
            //just correction to monday = 1
            if (activeDay == 0) activeDay = 7;
            if (Utils.isActiveDay(toi.getActiveDays(), activeDay)) {
                //this is it
                return nextStart.getTimeInMillis();
            } else {
                // Adding by DAY_OF_YEAR lets Calendar roll over month and year ends.
                nextStart.add(Calendar.DAY_OF_YEAR, 1);
            }

        }

        return -1;
    }


    public String getRouteName() {
        return routeName;
    }

    public void setRouteName(String routeName) {
        this.routeName = routeName;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    //Replaces the part of the url before the query string with the given prefix
    public void updateServerUrlVersion(String version) {
        // Expects serverUrl to be non-null; without a '?' the whole url is replaced.
        int questionMarkPosition = serverUrl.indexOf('?');
        if (questionMarkPosition < 0) {
            questionMarkPosition = serverUrl.length();
        }
        this.serverUrl = version + serverUrl.substring(questionMarkPosition, serverUrl.length());
    }

    public String getPolyline() {
        return polyline;
    }

    public void setPolyline(String polyline) {
        this.polyline = polyline;
    }

    public Bound getBound() {
        return bound;
    }

    public void setBound(Bound bound) {
        this.bound = bound;
    }

    public String getStartAdress() {
        return startAdress;
    }

    public void setStartAdress(String startAdress) {
        this.startAdress = startAdress;
    }

    public String getEndAdress() {
        return endAdress;
    }

    public void setEndAdress(String endAdress) {
        this.endAdress = endAdress;
    }

    public ArrayList<GeoPosition> getWaypoints() {
        return waypoints;
    }

    public void setWaypoints(ArrayList<GeoPosition> waypoints) {
        this.waypoints = waypoints;
    }

    /**
     * In order to use some of the data at server a valid RouteOfInterestRequest object is needed.
     * @return true if data are available.
     */
    public boolean isFinalRequest() {
        // lastResponse is only set through setLastResponse and is not exposed to Gson.
        return lastResponse != null;
    }

    /**
     * In order to use some of the data at server a valid RouteOfInterestRequest object is needed.
     * @return the request parsed from the last response.
     */
    public RouteOfInterestRequest getFinalRequest() {
        // Must only be called when isFinalRequest() is true; fields without @Expose in the
        // response are skipped.
        RouteOfInterestRequest finalRequest = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(lastResponse, RouteOfInterestRequest.class);
        // The local route name overrides any title read from the server response.
        finalRequest.setTitle(this.getRouteName());
        return finalRequest;
    }

    public void setLastResponse(String lastResponse) {
        this.lastResponse = lastResponse;
    }

    public Long getServerId() {
        return serverId;
    }

    public void setServerId(Long serverId) {
        this.serverId = serverId;
    }
}
