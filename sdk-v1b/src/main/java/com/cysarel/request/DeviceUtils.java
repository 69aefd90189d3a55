/*
 * Reads device, screen, network, identifier and location values from Android system services and
 * Build fields, for use by RequestParams. The MAC, IMEI, IMSI and PLMN getters catch any exception
 * and return an empty string. getAndroidId and the Build getters return whatever the platform
 * gives. activeNetwork serves both network checks, and telephony serves the three TelephonyManager
 * lookups.
 */
package com.cysarel.request;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.Locale;

/**
 * 网络状态与请求参数中的设备信息；取不到的值为空字符串
 */
@SuppressLint({"MissingPermission", "HardwareIds"})
public final class DeviceUtils {

    // A plain holder whose fields stay 0.0 when no location is known; verticalAccuracy also stays
    // 0.0 below API 26.
    static final class Location {
        double latitude;
        double longitude;
        double horizontalAccuracy;
        double verticalAccuracy;
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when the connectivity service is absent, and both callers treat that as no network.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    public static String getUserAgent(Context context) {
        // The system http.agent property, or "" when it is unset, is passed as the argument to
        // UserAgentStore.getUserAgent.
        return UserAgentStore.getInstance(context).getUserAgent(System.getProperty("http.agent", ""));
    }

    static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    static String getDeviceType(Context context) {
        // Masks the size bits of screenLayout. LARGE and XLARGE give "tablet"; SMALL, NORMAL and
        // UNDEFINED give "phone".
        int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE ? "tablet" : "phone";
    }

    static String getDeviceModel() {
        return Build.MODEL;
    }

    static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    static String getNetworkConnectionType(Context context) {
        NetworkInfo info = activeNetwork(context);
        if (info == null || !info.isConnected()) {
            return "none";
        }
        // Only TYPE_WIFI counts as wifi; any other connected type, such as ethernet, is reported
        // as "cellular".
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "cellular";
    }

    static String getOrientation(Context context) {
        // Only ORIENTATION_LANDSCAPE gives "landscape"; square and undefined also give "portrait".
        return context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait";
    }

    static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    static String getBrand() {
        return Build.BRAND;
    }

    // A null WifiManager or a SecurityException ends in the catch, which returns "".
    static String getMacAddress(Context context) {
        try {
            WifiManager wifi = (WifiManager) context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            return wifi.getConnectionInfo().getMacAddress();
        } catch (Exception e) {
            return "";
        }
    }

    static String getImei(Context context) {
        try {
            return telephony(context).getDeviceId();
        } catch (Exception e) {
            return "";
        }
    }

    static String getImsi(Context context) {
        try {
            return telephony(context).getSubscriberId();
        } catch (Exception e) {
            return "";
        }
    }

    static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    static String getPlmn(Context context) {
        try {
            return telephony(context).getNetworkOperator();
        } catch (Exception e) {
            return "";
        }
    }

    static String getSerial() {
        return Build.SERIAL;
    }

    static Location getLocation(Context context) {
        Location location = new Location();
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // The network provider is tried first, then GPS; only cached fixes are read, and no
            // new fix is requested.
            android.location.Location last = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (last == null) {
                last = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
            if (last != null) {
                location.latitude = last.getLatitude();
                location.longitude = last.getLongitude();
                location.horizontalAccuracy = last.getAccuracy();
                // getVerticalAccuracyMeters exists only from API 26 (O), so older devices keep
                // 0.0.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    location.verticalAccuracy = last.getVerticalAccuracyMeters();
                }
            }
        } catch (Exception e) {
            // Any failure, such as a missing permission, leaves the Location all zero or partly
            // filled when it is returned.
            Logger.warn("DeviceUtils", "location unavailable: " + e);
        }
        return location;
    }

    private static TelephonyManager telephony(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }
}
