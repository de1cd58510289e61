package com.pelvevan.sdk.general;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

/**
 * Device facts the SDK reports, read through the SDK context ({@link PelveVanSdk#getContext()}).
 */
public class AMUtils {
    /**
     * Created lazily under the class lock; the class keeps no state of its own.
     */
    private static AMUtils instance;

    public static synchronized AMUtils getInstance() {
        if (instance == null) {
            instance = new AMUtils();
        }
        return instance;
    }

    /**
     * @return screen size in pixels
     */
    public Point getSize() {
        DisplayMetrics metrics = PelveVanSdk.getContext().getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * @return {MCC, MNC} of the network operator; both empty when it is unknown
     */
    public String[] getNetworkOperator() {
        // Either service may be absent on a device, hence the null checks.
        TelephonyManager telephony = (TelephonyManager) PelveVanSdk.getContext()
                .getSystemService(Context.TELEPHONY_SERVICE);
        String operator = telephony == null ? null : telephony.getNetworkOperator();
        // The first three characters are the MCC, the rest the MNC, e.g. "12345" gives {"123",
        // "45"}.
        if (operator == null || operator.length() < 3) {
            return new String[]{"", ""};
        }
        return new String[]{operator.substring(0, 3), operator.substring(3)};
    }

    /**
     * @return true when the app is a debuggable build
     */
    public boolean isTestDevice() {
        return (PelveVanSdk.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * @return type name of the active network, or "none"
     */
    public String getNetworkInfoConnection() {
        ConnectivityManager connectivity = (ConnectivityManager) PelveVanSdk.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network gives null, reported as "none".
        NetworkInfo info = connectivity == null ? null : connectivity.getActiveNetworkInfo();
        return info == null ? "none" : info.getTypeName();
    }
}
