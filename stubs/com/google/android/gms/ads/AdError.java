package com.google.android.gms.ads;

/**
 * Stand-in for the Mobile Ads SDK's AdError. The stand-in's ads always show, so none is made.
 */
public class AdError {
}
