/*
 * Shared constants; DAY_IN_MILISECONDS equals 24 × 60 × 60 × 1000 = 86,400,000.
 */
package com.eltelio.dopravnisituace.utils;

public class Constants {

    public static final long DAY_IN_MILISECONDS = 86400000;
}
