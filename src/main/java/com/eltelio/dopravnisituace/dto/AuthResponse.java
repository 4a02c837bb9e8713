package com.eltelio.dopravnisituace.dto;

import java.io.Serializable;

/**
 * Access token from the authorization call; expires_in is in seconds.
 */
public class AuthResponse implements Serializable {
    /**
     * The field names are the response keys, so renaming them breaks parsing.
     */
    String access_token;
    String token_type;
    /**
     * Boxed, so null when the response lacks it.
     */
    Long expires_in;

    public String getAccess_token() {
        return access_token;
    }

    public String getToken_type() {
        return token_type;
    }

    public Long getExpires_in() {
        return expires_in;
    }
}
