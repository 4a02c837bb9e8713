/*
 * Describes one data request for an app mode and builds its URL from that mode.
 */
package com.eltelio.dopravnisituace.dto;

import com.eltelio.dopravnisituace.utils.Enums;

import java.io.Serializable;

public class ApiRequest implements Serializable {
    private static final String BASE_URL = "https://www.dd.cz/api/data/";

    /**
     * Holds the mode's text id, copied at construction.
     */
    String getData;
    Enums.AppMode _appMode;

    public ApiRequest(Enums.AppMode appMode) {
        getData = appMode.getTextId();
        _appMode = appMode;
    }

    public Enums.AppMode getAppMode() {
        return _appMode;
    }

    /**
     * All mode appends the all path. Any other mode appends road/, the mode's API id and a slash.
     * A JVM system property, when set, replaces the base address.
     */
    public String getUrl() {
        if (_appMode == Enums.AppMode.All) {
            return System.getProperty("dopravnisituace.data.url", BASE_URL) + "all/";
        } else {
            return System.getProperty("dopravnisituace.data.url", BASE_URL) + "road/" + _appMode.getApiId() + "/";
        }
    }
}
