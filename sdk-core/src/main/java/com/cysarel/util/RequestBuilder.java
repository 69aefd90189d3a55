/*
 * Builds the URL-encoded query string sent with an ad request from app, screen, device, network,
 * location and identifier fields. buildParams gathers the values into a map, buildLocationJson
 * decides whether real coordinates are included, and toQueryString joins the map into key=value
 * pairs. Hardware and subscriber identifiers pass through HashUtil.hash before they are added.
 * When any step throws, the pairs collected up to that point are still returned, so the query
 * string can be partial.
 */
package com.cysarel.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;

import com.cysarel.crypto.HashUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class RequestBuilder {

  public static String buildParams(Context context, String appId, String adUnitId) {
    Map<String, String> map = new HashMap<>();
    try {
      //基本信息
      PackageManager pm = context.getApplicationContext().getPackageManager();
      ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), 0);
      PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
      DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
      // Width and height are pixel counts for the current orientation.
      int density = displayMetrics.densityDpi;
      int width = displayMetrics.widthPixels;
      int height = displayMetrics.heightPixels;
      //横纵坐标
      JSONObject locationJson = buildLocationJson(context);

      //基本信息
      map.put("app_id", appId);
      map.put("ad_unit_id", adUnitId);
      map.put("sdk_version", "1.0.6");
      // A new random id is made on every call.
      map.put("request_id", String.valueOf(UUID.randomUUID()));

      map.put("app_name", pm.getApplicationLabel(ai).toString());
      map.put("app_version", pi.versionName);
      map.put("app_bundle_id", context.getPackageName());

      map.put("os_version", DeviceInfo.getOsVersion());
      map.put("device_type", DeviceInfo.getDeviceType(context));
      map.put("device_model", DeviceInfo.getDeviceModel());
      map.put("language", DeviceInfo.getLanguage());

      map.put("dpi", String.valueOf(density));
      map.put("width", String.valueOf(width));
      map.put("height", String.valueOf(height));

      map.put("network_connection_type", DeviceInfo.getNetworkType(context));
      map.put("orientation", DeviceInfo.getOrientation(context));

      // optDouble gives NaN for a missing key, so a failure inside buildLocationJson sends "NaN";
      // a value of 0 is sent as "0.0".
      map.put("latitude", locationJson.optDouble("latitude") + "");
      map.put("longitude", locationJson.optDouble("longitude") + "");
      map.put("horizontal_accuracy", locationJson.optDouble("horizontal_accuracy") + "");
      map.put("vertical_accuracy", locationJson.optDouble("vertical_accuracy") + "");

      map.put("user_agent", DeviceInfo.getUserAgent(context));
      map.put("manufacturer", DeviceInfo.getManufacturer());
      map.put("brand", DeviceInfo.getBrand());

      map.put("mac_address", HashUtil.hash(DeviceInfo.getMacAddress(context)));
      map.put("imei", HashUtil.hash(DeviceInfo.getImei(context)));
      map.put("imsi", HashUtil.hash(DeviceInfo.getImsi(context)));
      map.put("android_id", HashUtil.hash(DeviceInfo.getAndroidId(context)));
      map.put("plmn", DeviceInfo.getPlmn(context));

      // Returns the cached advertising id and refreshes it in the background, so the first request
      // after install may send an empty value.
      map.put("advertising_id", PrefsHelper.getInstance(context).getAdvertisingId(""));
      map.put("serial", DeviceInfo.getSerial());
      //拼装参数
      String params = toQueryString(map);
      LogUtil.debug("BuildRequestParams", "params = " + params);
      return params;
    } catch (Exception e) {
      e.printStackTrace();
      // Falls back to the pairs already in the map; any keys after the failing call are absent.
      return toQueryString(map);
    }
  }

  /**
   * 拼装参数
   */
  private static String toQueryString(Map<String, String> map) {
    StringBuilder stringBuilder = new StringBuilder();
    // HashMap order is unspecified, so the parameter order can differ between requests.
    for (String key : map.keySet()) {
      LogUtil.debug("BuildRequestParams", key + " = " + map.get(key));
      try {
        // Null values are sent as empty strings, and URLEncoder turns spaces into "+", so a brand
        // of "A B" gives "brand=A+B&".
        stringBuilder.append(key).append("=").append(URLEncoder.encode(map.get(key) == null ? "" : map.get(key), "UTF-8")).append("&");
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      }
    }
    String param = stringBuilder.toString();
    // Removes the last separator; an empty map yields "".
    if (param.endsWith("&")) {
      param = param.substring(0, param.length() - 1);
    }
    LogUtil.debug("BuildRequestParams", "param = " + param);
    return param;
  }

  /**
   * 构建位置信息json
   */
  private static JSONObject buildLocationJson(Context context) {
    JSONObject objectLocation = new JSONObject();
    try {
      //横坐标
      double longitude = 0;
      //纵坐标
      double latitude = 0;
      //横坐标精度
      double horizontalAccuracy = 0;
      //纵坐标精度
      double verticalAccuracy = 0;
      //是否获取位置
      boolean getLocation = false;
      //获取应用申请的权限
      PackageManager pm = context.getPackageManager();
      PackageInfo packageInfo = null;
      try {
        // GET_PERMISSIONS fills requestedPermissions with what the manifest declares, not with
        // what the user has granted.
        packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
      } catch (Exception e) {
        e.printStackTrace();
      }

      String[] permissions = packageInfo != null ? packageInfo.requestedPermissions : null;
      if (permissions != null) {
        boolean isHasAccessCoarseLocation = false;
        boolean isHasAccessFineLocation = false;
        for (String permission : permissions) {
          if (Manifest.permission.ACCESS_COARSE_LOCATION.equals(permission)) {
            isHasAccessCoarseLocation = true;
          }
          if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)) {
            isHasAccessFineLocation = true;
          }
        }
        // Coordinates are read only when both coarse and fine location are declared; declaring
        // just one sends zeros.
        getLocation = isHasAccessCoarseLocation && isHasAccessFineLocation;
      }
      //是否获取横纵坐标
      if (getLocation) {
        LogUtil.debug("BuildRequestParams", "提交位置");
        DeviceInfo.Location location = DeviceInfo.getLocation(context);
        objectLocation.put("latitude", location.latitude);
        objectLocation.put("longitude", location.longitude);
        objectLocation.put("horizontal_accuracy", location.horizontalAccuracy);
        objectLocation.put("vertical_accuracy", location.verticalAccuracy);
      } else {
        LogUtil.debug("BuildRequestParams", "不提交位置");
        objectLocation.put("latitude", latitude);
        objectLocation.put("longitude", longitude);
        objectLocation.put("horizontal_accuracy", horizontalAccuracy);
        objectLocation.put("vertical_accuracy", verticalAccuracy);
      }
    } catch (Exception e) {
      // A failure here leaves the object partly filled, and its missing keys then read as NaN in
      // buildParams.
      e.printStackTrace();
    }
    return objectLocation;
  }
}
