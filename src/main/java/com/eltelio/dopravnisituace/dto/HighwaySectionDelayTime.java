package com.eltelio.dopravnisituace.dto;

import java.io.Serializable;

/**
 * Delay on a highway section in one direction; the description names the direction with "&roarr;".
 */
public class HighwaySectionDelayTime implements Serializable {
    /**
     * All three values are kept as the server's text and are not parsed here.
     */
    String color;
    String description;
    String time;

    /**
     * Empty constructor, so an instance can be created first and filled through the setters.
     */
    public HighwaySectionDelayTime() {
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
