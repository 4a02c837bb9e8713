package com.google.android.gms.ads;

/**
 * Stand-in for the Mobile Ads SDK's LoadAdError. The stand-in's ads always load, so none is made.
 */
public class LoadAdError extends AdError {
}
