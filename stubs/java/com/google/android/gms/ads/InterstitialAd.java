/*
 * Stand-in for AdMob's InterstitialAd: ads are not rebuilt. A request loads at once, show()
 * counts the showing and closes the ad again, as a user would.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private AdListener listener = new AdListener() { };
    private String adUnitId;
    private boolean loaded;
    private int shownCount;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public boolean isLoading() {
        return false;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void loadAd(AdRequest request) {
        loaded = true;
        listener.onAdLoaded();
    }

    public void show() {
        loaded = false;
        shownCount++;
        listener.onAdClosed();
    }

    public int getShownCount() {
        return shownCount;
    }
}
