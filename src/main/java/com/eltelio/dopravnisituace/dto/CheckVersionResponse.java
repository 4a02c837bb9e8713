/*
 * Read-only answer to a version check: there are no setters, so the fields are set only through
 * deserialization or reflection. repeat is a boxed Long and can be null.
 */
package com.eltelio.dopravnisituace.dto;

import java.io.Serializable;

/**
 * New version info: repeat in ms, deadline in App.dateTimeApiFormat.
 */
public class CheckVersionResponse implements Serializable {
    boolean newVersion;
    String message;
    Long repeat;
    String deadline;

    public boolean getNewVersion() {
        return newVersion;
    }

    public String getMessage() {
        return message;
    }

    public Long getRepeat() {
        return repeat;
    }

    public String getDeadline() {
        return deadline;
    }
}
