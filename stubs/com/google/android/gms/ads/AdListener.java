package com.google.android.gms.ads;

/** Stand-in for the ad SDK's listener (the ad service is not part of this project). */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
