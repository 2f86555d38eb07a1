/*
 * Stand-in for AdMob's MobileAds: ads are not rebuilt, so initializing does nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String applicationId) {
    }
}
