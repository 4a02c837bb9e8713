package com.google.android.gms.ads.initialization;

/**
 * Stand-in for the Mobile Ads SDK's InitializationStatus: handed to the completion listener of
 * MobileAds.initialize; the stand-in has no mediation adapters to report on.
 */
public interface InitializationStatus {
}
