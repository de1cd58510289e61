package com.rastergrid;

import android.app.Activity;

/**
 * Stand-in for the AdMob helper library: the app only constructs it.
 */
public class AdMobHelper {

    public AdMobHelper(Activity activity) {
    }
}
