package com.eltelio.dopravnisituace.dto;

import java.io.Serializable;

/**
 * Asks the server whether a newer version than this one exists for the platform.
 */
public class CheckVersionRequest implements Serializable {
    /**
     * The field names form the request body and must stay as they are.
     */
    int version;
    int platform;

    public CheckVersionRequest(int version, int platform) {
        this.version = version;
        this.platform = platform;
    }
}
