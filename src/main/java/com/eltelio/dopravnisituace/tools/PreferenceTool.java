/*
 * Stores the app's settings and last-seen state in the default SharedPreferences through one
 * shared instance, which init must create with a Context before getInstance returns anything but
 * null. Each public setter goes through a store helper that opens an editor, puts one key and
 * applies it, so the write reaches disk in the background. Getters read straight from the
 * preferences with fixed defaults. Doubles are kept as their raw long bits because
 * SharedPreferences has no double type. A few getters also combine the stored value with the clock
 * or with RouteOfInterestManager.
 */
package com.eltelio.dopravnisituace.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.eltelio.dopravnisituace.model.RouteOfInterest;
import com.eltelio.dopravnisituace.tools.routeOfInterest.RouteOfInterestManager;
import com.eltelio.dopravnisituace.utils.Enums;

public class PreferenceTool {

    private static String LAST_LATITUDE = "lastLatitudeKey";
    private static String LAST_LONGITUDE = "lastLongitudeKey";
    private static String LAST_ZOOM = "lastZoom";
    private static String LAST_SELECTED_MODE = "lastSelectedMode";
    private static String LAST_CUSTOM_ROUTE_ID = "lastCustomRouteId";
    private static String IS_PAID = "isPaidKey";
    private static String LAST_SELECTED_HIGHWAY_SECTION = "lastSelectedHigwaySection";
    private static String TRAFIC_EVENT_TYPE = "tet";
    private static String SHOW_CLUSTER_ACIDENTS = "clusterAcidentsWithOtherEvents";
    private static String ACCESS_TOKEN = "accessToken";
    private static String ACCESS_TOKEN_EXPIRATION = "accessTokenExpiration";
    private static String NIGHT_MODE = "nightMode";
    private static String CLUSTER_EVENTS_IN_HIGHWAY_MODE = "clusterEventsInHighwayMode";
    private static String NEW_FEATURE_BADGE_SHOWEN = "newFeatureBadgeShowen";
    private static String SORRY_INFO_ADD_ROUTE_OF_INTEREST_STOPED = "sorryInfoAddRouteOfStoped";
    private static String IS_NEW_VERSION = "isNewVersion";
    private static String NEW_VERSION_MSG = "newVersionMsg";
    private static String LAST_SERVER_API_VERSION_CHECKED = "lastServerApiVersionChecked";
    private static String DEADLINE_VERSION_WORKS = "deadlineVersionWorks";
    private static String LAST_VERSION_NUMBER_CHECK = "lastVersionNumberCheck";
    private static String REPEAT_SHOWING_NEW_VERSION_MSG = "repeatShowingNewVersion";
    private static String NEW_VERSION_MSG_SHOWEN_TIME = "newVersionShowenTime";
    private static String LAST_POSITION_UPDATE = "lastPositionUpdate";
    private static String LAST_STAR_UP_MSG_SHOWEN = "lastStartUpMsgShowen";
    /**
     * Null until init runs, so getInstance returns null if it is called earlier.
     */
    private static PreferenceTool instance;

    public static PreferenceTool getInstance(){
        return instance;
    }

    public static void init(Context context){
        // Later init calls are ignored, so the preferences of the first Context passed stay in use
        // for the life of the process.
        if (instance ==  null){
            instance = new PreferenceTool(context);
        }
    }

    SharedPreferences prefs;
    private PreferenceTool(Context context){
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * apply writes asynchronously, so a read right after this call already sees the new value in
     * memory even before the disk write ends.
     */
    protected synchronized void storeString(String name, String value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(name, value);
        edit.apply();
    }

    /**
     * The Double is unboxed, so value must not be null. The key holds a long that only getDouble
     * decodes, so reading it with getLong or getFloat gives meaningless numbers.
     */
    private synchronized void storeDouble(String name, Double value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putLong(name, Double.doubleToRawLongBits(value));
        edit.apply();
    }

    protected synchronized void storeLong(String name, Long value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putLong(name, value);
        edit.apply();
    }

    protected synchronized void storeInt(String name, Integer value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt(name, value);
        edit.apply();
    }

    protected int getInt(String name, int defaultValue){
        return prefs.getInt(name, defaultValue);
    }

    private synchronized void storeBoolean(String name, boolean value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(name, value);
        edit.apply();
    }

    private synchronized void storeFloat(String name, float value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putFloat(name, value);
        edit.apply();
    }

    /**
     * The default is encoded the same way, so a missing key decodes back to exactly defaultValue.
     */
    private synchronized double getDouble(String name, double defaultValue) {
        return Double.longBitsToDouble(prefs.getLong(name,
                Double.doubleToRawLongBits(defaultValue)));
    }
    ////////////////// public access ////////////////////////////// start

    public void setLastLongitude(double longitude){
        storeDouble(LAST_LONGITUDE, longitude);
    }

    public Double getLastLongitude(){
        // -1001 lies below any valid longitude (-180..180), so anything under -1000 means no value
        // was ever stored and null is returned.
        double longitude = getDouble(LAST_LONGITUDE, -1001);
        if (longitude < -1000) return null;
        return longitude;
    }

    public void setLastLatitude(double latitude){
        storeDouble(LAST_LATITUDE, latitude);
        // Only the latitude setter stamps the position time, so getLastPositionUpdate follows the
        // last latitude write; callers should set both coordinates.
        storeLong(LAST_POSITION_UPDATE, System.currentTimeMillis());
    }

    public Double getLastLatitude(){
        double latitude = getDouble(LAST_LATITUDE, -1001);
        if (latitude < -1000) return null;
        return latitude;
    }


    public void setLastZoom(float zoom){
        storeFloat(LAST_ZOOM, zoom);
    }

    public float getLastZoom(){
        // Zoom 10 is used before any zoom has been saved.
        return prefs.getFloat(LAST_ZOOM, 10f);
    }

    public void setLastSelectedMode(Enums.AppMode mode){
        // The id is read back as an index into values(), so getId must equal the constant's
        // ordinal; with no saved value, index 0 gives the first constant.
        storeInt(LAST_SELECTED_MODE, mode.getId());
    }

    public Enums.AppMode getLastSelectedMode(){
        int modeId = prefs.getInt(LAST_SELECTED_MODE, 0);
        return Enums.AppMode.values()[modeId];
    }

    public void setLastSelectedHighwaySection(int index){
        storeInt(LAST_SELECTED_HIGHWAY_SECTION, index);
    }

    public int getLastSelectedHighwaySection(){
        // -1 means no highway section has been selected yet.
        return prefs.getInt(LAST_SELECTED_HIGHWAY_SECTION, -1);
    }

    public boolean isTraficEventTypeEnabled(Enums.TraficEventType traficEventType){
        String key = traficEventTypeSettingsKey(traficEventType);
        // Every event type counts as enabled until it is explicitly switched off.
        return prefs.getBoolean(key, true);
    }

    public void setTraficEventTypeEnabled(Enums.TraficEventType traficEventType, boolean enabled){
        storeBoolean(traficEventTypeSettingsKey(traficEventType), enabled);
    }

    private String traficEventTypeSettingsKey(Enums.TraficEventType traficEventType){
        // Each enum constant gets its own key: its name followed by "tet", so a constant named FOO
        // is stored under "FOOtet".
        return traficEventType.name() + TRAFIC_EVENT_TYPE;
    }

    public boolean isPaid(){
        return prefs.getBoolean(IS_PAID, false);
    }

    public void setPaid(boolean paid){
        storeBoolean(IS_PAID, paid);
    }

    public boolean isClusterAcidentsWithOtherEvents(){
        return prefs.getBoolean(SHOW_CLUSTER_ACIDENTS, false);
    }

    public void setClusterAcidentsWithOtherEvents(boolean value){
        storeBoolean(SHOW_CLUSTER_ACIDENTS, value);
    }

    public void setClusterEventsInHighwayMode(boolean value){
        storeBoolean(CLUSTER_EVENTS_IN_HIGHWAY_MODE, value);
    }

    public boolean isClusterEventsInHighwayMode(){
        return prefs.getBoolean(CLUSTER_EVENTS_IN_HIGHWAY_MODE, false);
    }

    public void setNightMode(boolean nightMode){
        storeBoolean(NIGHT_MODE, nightMode);
    }

    public boolean isNightMode(){
        return prefs.getBoolean(NIGHT_MODE, false);
    }

    public void setLastCustomeRoute(RouteOfInterest routeOfInterest){
        // A null route stores -1, which getLastCustomRoute reads as "no route".
        if (routeOfInterest == null){
            storeLong(LAST_CUSTOM_ROUTE_ID, -1l);
        } else {
            long id = routeOfInterest.getRouteId();
            storeLong(LAST_CUSTOM_ROUTE_ID, id);
        }
    }

    public RouteOfInterest getLastCustomRoute(){
        long id = prefs.getLong(LAST_CUSTOM_ROUTE_ID, -1l);
        if (id == -1) return null;
        // The stored id may point to a route that has since been deleted, in which case null is
        // returned instead of a stale route.
        RouteOfInterest header = RouteOfInterestManager.getManager().getRouteOfInterestById(id);
        if (header == null) return null;
        // Loads the route's points into the same header object before it is returned, so callers
        // get a complete route.
        RouteOfInterestManager.getManager().fillPointToRouteOfInterests(header);
        return header;

    }

    public String getAccessToken() {
        // The default of 0 makes a missing expiry count as already expired, so no token is
        // returned until setAccessToken has run.
        long accessTokenExpiration = prefs.getLong(ACCESS_TOKEN_EXPIRATION, 0L);
        if (accessTokenExpiration > System.currentTimeMillis()){
            return prefs.getString(ACCESS_TOKEN, null);
        } else {
            return null;
        }
    }

    public void setAccessToken(String accessToken, Long expiestInSeconds) {
        storeString(ACCESS_TOKEN, accessToken);
        if (expiestInSeconds != null){
            // The expiry is kept as an absolute time in milliseconds: with 3600 seconds it becomes
            // now + 3,600,000 ms.
            long timeExpired = System.currentTimeMillis() + (expiestInSeconds*1000);
            storeLong(ACCESS_TOKEN_EXPIRATION, timeExpired);
        } else {
            // Without a lifetime, the token is treated as valid for one minute.
            long timeExpired = System.currentTimeMillis() + (60_000);
            storeLong(ACCESS_TOKEN_EXPIRATION, timeExpired);
        }

    }

    public void setNewFeatureBadgeShowen(Boolean showen) {
        // A null argument leaves the previous flag unchanged.
        if (showen != null){
            storeBoolean(NEW_FEATURE_BADGE_SHOWEN, showen);
        }

    }

    public boolean getNewFeatureBadgeShowen() {
        return prefs.getBoolean(NEW_FEATURE_BADGE_SHOWEN, false);
    }

    public boolean isSorryInfoShowen() {
        return prefs.getBoolean(SORRY_INFO_ADD_ROUTE_OF_INTEREST_STOPED, false);
    }

    /**
     * This flag is one-way: no method here sets it back to false.
     */
    public void setSorryInfoShowen(){
        storeBoolean(SORRY_INFO_ADD_ROUTE_OF_INTEREST_STOPED, true);
    }

    public void setIsNewVersion(boolean isNewVersion){
        storeBoolean(IS_NEW_VERSION, isNewVersion);
    }

    public boolean isNewVersion(){
        return prefs.getBoolean(IS_NEW_VERSION, false);
    }

    public void setRepeatShowingNewVersionMsg(Long repeatShowingNewVersionMs){
        // A null period is ignored, so the earlier value (or the default 0) stays in place.
        if (repeatShowingNewVersionMs != null) {
            storeLong(REPEAT_SHOWING_NEW_VERSION_MSG, repeatShowingNewVersionMs);
        }
    }

    public long getRepeatShowingNewVersion(){
        return prefs.getLong(REPEAT_SHOWING_NEW_VERSION_MSG, 0l);
    }

    public void setDeadlineVersionWorks(String deadlineForUpdate) {
        if (deadlineForUpdate != null){
            storeString(DEADLINE_VERSION_WORKS, deadlineForUpdate);
        } else {
            // Null is stored as an empty string, which getDeadlineVersionWorks cannot tell apart
            // from a deadline that was never set.
            storeString(DEADLINE_VERSION_WORKS, "");
        }
    }

    public String getDeadlineVersionWorks(){
        return prefs.getString(DEADLINE_VERSION_WORKS, "");
    }

    public void setNewVersionMsg(String newVersionMsg) {
        if (newVersionMsg != null){
            storeString(NEW_VERSION_MSG, newVersionMsg);
        } else {
            // As with the deadline, null becomes "", which matches the getter's default.
            storeString(NEW_VERSION_MSG, "");
        }
    }

    public String getNewVersionMsg(){
        return prefs.getString(NEW_VERSION_MSG, "");
    }


    public void setNewVersionMsgShowenTime(Long time) {
        if (time != null){
            storeLong(NEW_VERSION_MSG_SHOWEN_TIME, time);
        }
    }

    public long getNewVersionMsgShowenTime(){
        return prefs.getLong(NEW_VERSION_MSG_SHOWEN_TIME, 0l);
    }

    public void setLastVersionNumberCheck(Integer versionCode) {
        if (versionCode != null){
            storeInt(LAST_VERSION_NUMBER_CHECK, versionCode);
        }
    }

    public int getLastVersionNumberCheck(){
        return prefs.getInt(LAST_VERSION_NUMBER_CHECK, 0);
    }

    public void setLastServerApiVersionChecked(String serverApiVersionChecked){
        // A null argument keeps the last stored value instead of clearing it.
        if (serverApiVersionChecked != null) {
            storeString(LAST_SERVER_API_VERSION_CHECKED, serverApiVersionChecked);
        }
    }

    public String getLastServerApiVersionChecked(){
        return prefs.getString(LAST_SERVER_API_VERSION_CHECKED, "");
    }

    public long getLastPositionUpdate() {
        // Returns 0 until setLastLatitude has run at least once.
        return prefs.getLong(LAST_POSITION_UPDATE, 0l);
    }

    public void setLastStarUpMsgShowen(long time){
        storeLong(LAST_STAR_UP_MSG_SHOWEN, time);
    }
    public long getLastStartUpMsgShowen(){
        return prefs.getLong(LAST_STAR_UP_MSG_SHOWEN, 0l);
    }
    ///////////////////  public access ////////////////////////////// end

}
