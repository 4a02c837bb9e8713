package com.eltelio.dopravnisituace.dto;

import java.io.Serializable;

/**
 * Error answered by the server, e.g. status INVALID_TOKEN, NOT_FOUND or FOREIGN_ROUTE.
 */
public class ServerErrMsg implements Serializable {
    /**
     * Either field is null when the error body lacks it.
     */
    String status;
    String message;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
