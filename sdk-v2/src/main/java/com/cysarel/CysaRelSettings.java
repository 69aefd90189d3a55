/*
 * Holds process-wide static settings: a GDPR consent status, which reads as UNKNOWN until set, and
 * a flag that makes AtmosplayAdsBanner ask for runtime permissions before each request.
 */
package com.cysarel;

import com.cysarel.entity.GDPRStatus;

public class CysaRelSettings {

    private static GDPRStatus mGDPRStatus;
    public static boolean isCheckPermission = false;

    public static void setGDPRConsent(GDPRStatus status) {
        mGDPRStatus = status;
    }

    public static GDPRStatus getGDPRConsent() {
        return mGDPRStatus == null ? GDPRStatus.UNKNOWN : mGDPRStatus;
    }

    /**
     * Enable request permission automatically when preloading.
     */
    public static void enableAutoRequestPermissions(boolean checkPermission) {
        isCheckPermission = checkPermission;
    }
}
