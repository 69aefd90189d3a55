/*
 * Builds the URL-encoded query string of app, screen, network, device-identifier and location
 * fields sent with an ad request. buildRequestParams gathers each value into a HashMap, takes the
 * four location fields from getLocationJson, and then passes the map to buildQueryString, which
 * joins the entries as key=value pairs separated by "&". If collection throws partway, the pairs
 * gathered so far are still serialized and returned. Pair order follows HashMap iteration, not the
 * order the values were put.
 */
package com.cysarel.request;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;

import com.cysarel.crypto.Encoder;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * sdk 请求参数构造类。
 * 参数值的生成来自各种定义的util辅助类的方法。
 */
public class RequestParams {

    /**
     * 根据应用、设备及位置信息生成最终用于发送请求的URL编码参数串。
     * 出错时返回已收集到的参数。
     */
    public static String buildRequestParams(Context context, String appId, String adUnitId) {
        // The map is declared outside the try so that the catch can still serialize what was put
        // before a failure; if getApplicationInfo throws, nothing has been put yet and the result
        // is "".
        Map<String, String> map = new HashMap<String, String>();

        try {
            PackageManager packageManager = context.getApplicationContext()
                    .getPackageManager();
            ApplicationInfo applicationInfo = packageManager
                    .getApplicationInfo(context.getPackageName(), 0);
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);

            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            int density = displayMetrics.densityDpi;
            int width = displayMetrics.widthPixels;
            int height = displayMetrics.heightPixels;
            // Location is read before any map entry; getLocationJson catches its own exceptions,
            // so at worst it returns an object with some keys missing.
            JSONObject locationJson = getLocationJson(context);

            map.put("app_id", appId);//app_id 第三方游戏或应用分配的id，字符串类型
            map.put("ad_unit_id", adUnitId);//ad_unit_id 第三方游戏或应用请求的广告id，字符串类型
            map.put("sdk_version", "1.0.7");//sdk_version sdk版本号
            map.put("request_id", String.valueOf(UUID.randomUUID()));//request_id 为1次请求参数随机生成的唯一id
            map.put("app_name", packageManager.getApplicationLabel(applicationInfo).toString());//app_name 游戏或应用名称
            map.put("app_version", packageInfo.versionName);//app_version 游戏或应用版本号
            map.put("app_bundle_id", context.getPackageName());//app_bundle_id 游戏或应用包名
            map.put("os_version", DeviceUtils.getOsVersion());//os_version 设备操作系统版本号
            map.put("device_type", DeviceUtils.getDeviceType(context));//device_type 设备类型，手机或者平板等
            map.put("device_model", DeviceUtils.getDeviceModel());//device_model 设备模型
            map.put("language", DeviceUtils.getLanguage());//language 设备语言
            map.put("dpi", String.valueOf(density));//dpi 每英寸像素数
            map.put("width", String.valueOf(width));//width 设备屏幕分辨率宽度，高度
            map.put("height", String.valueOf(height));
            map.put("network_connection_type", DeviceUtils.getNetworkConnectionType(context));//network_connection_type 网络连接方式
            map.put("orientation", DeviceUtils.getOrientation(context));//orientation 竖屏 / 横屏
            // optDouble returns NaN for a missing key, so a failed location lookup produces the
            // text "NaN", while undeclared permissions produce "0.0".
            map.put("latitude", locationJson.optDouble("latitude") + "");// 定位的纬度
            map.put("longitude", locationJson.optDouble("longitude") + "");// 定位的经度
            map.put("horizontal_accuracy", locationJson.optDouble("horizontal_accuracy") + "");// 水平精度
            map.put("vertical_accuracy", locationJson.optDouble("vertical_accuracy") + "");// 垂直精度
            map.put("user_agent", DeviceUtils.getUserAgent(context));//User Agent
            map.put("manufacturer", DeviceUtils.getManufacturer());//manufacturer 设备生产厂商
            map.put("brand", DeviceUtils.getBrand());//brand 设备品牌
            map.put("mac_address", Encoder.encode(DeviceUtils.getMacAddress(context)));// MAC 地址，编码后提交
            map.put("imei", Encoder.encode(DeviceUtils.getImei(context)));//IMEI，编码后提交
            map.put("imsi", Encoder.encode(DeviceUtils.getImsi(context)));//IMSI，编码后提交
            map.put("android_id", Encoder.encode(DeviceUtils.getAndroidId(context)));//android_id，编码后提交
            map.put("plmn", DeviceUtils.getPlmn(context));//plmn
            map.put("advertising_id", UserAgentStore.getInstance(context).getAdvertisingId(""));//advertising_id
            map.put("serial", DeviceUtils.getSerial());//序列号
            // Any exception in an earlier put skips both this call and the log below and jumps to
            // the catch, which serializes the partial map.
            String param = buildQueryString(map);

            Logger.log("BuildRequestParams","params = "+param);
            return param;
        } catch (Exception e) {
            e.printStackTrace();
            return buildQueryString(map);
        }
    }

    // 将map转成url参数并编码
    private static String buildQueryString(Map<String, String> map) {
        // Each pair gets a trailing "&" that is trimmed after the loop; for example {a=1, b="x y"}
        // gives "a=1&b=x+y", because URLEncoder turns a space into "+".
        StringBuilder params = new StringBuilder();
        for (String key : map.keySet()) {
            Logger.log("BuildRequestParams",key+" = "+ map.get(key));
            // A null value is encoded as an empty string, so the key still appears, as in "imei=".
            // UTF-8 support is required on every Java platform, so this catch is not expected to
            // run.
            try{
                params.append(key)
                        .append("=")
                        .append(URLEncoder.encode(map.get(key) == null ? "" : map.get(key), "UTF-8"))
                        .append("&");
            }catch (UnsupportedEncodingException e){
                e.printStackTrace();
            }
        }
        String param = params.toString();
        // An empty map yields "", which has no trailing "&" and is returned unchanged.
        if(param.endsWith("&")){
            param = param.substring(0,param.length()-1);
        }
        Logger.log("BuildRequestParams","param = "+param);
        return param;
    }

    /**
     * Returns the four location fields as doubles: real values only when both location permissions
     * are declared, and 0.0 for each field otherwise.
     */
    private static JSONObject getLocationJson(Context context) {
        JSONObject jsonObject = new JSONObject();
        try {
            PackageManager packageManager = context.getPackageManager();

            // GET_PERMISSIONS is needed for requestedPermissions to be filled in; if the lookup
            // fails, packageInfo stays null and the zero branch is taken.
            PackageInfo packageInfo = null;
            try{
                packageInfo=packageManager
                        .getPackageInfo(context.getPackageName(),
                                PackageManager.GET_PERMISSIONS);
            }catch (Exception e){
                e.printStackTrace();
            }

            String[] permissions = null;
            if(packageInfo != null) {
                permissions = packageInfo.requestedPermissions;
            }
            boolean isAccessCoarse = false;
            boolean isAccessFine = false;
            // Only the manifest declaration is checked here; whether the user granted the
            // permission at runtime is not tested.
            if(permissions != null) {//检查是否声明了定位权限
                for (int i = 0; i < permissions.length; i++) {
                    if (Manifest.permission.ACCESS_COARSE_LOCATION
                            .equals(permissions[i]))
                        isAccessCoarse = true;
                    if (Manifest.permission.ACCESS_FINE_LOCATION
                            .equals(permissions[i]))
                        isAccessFine = true;
                }
            }
            // Both coarse and fine must be declared; either one alone falls through to the zero
            // branch.
            if(isAccessFine && isAccessCoarse) {
                Logger.log("BuildRequestParams","提交位置");
                // A null location would throw on the field access below; the catch then returns
                // the object without coordinates, and the caller turns the missing values into
                // "NaN".
                DeviceUtils.Location location = DeviceUtils.getLocation(context);
                jsonObject.put("latitude", location.latitude);// 定位的纬度
                jsonObject.put("longitude", location.longitude);// 定位的经度
                jsonObject.put("horizontal_accuracy", location.horizontalAccuracy);// 水平精度
                jsonObject.put("vertical_accuracy", location.verticalAccuracy);// 垂直精度
            }else{//没有权限，默认不提交位置
                Logger.log("BuildRequestParams","不提交位置");
                jsonObject.put("latitude", 0.0);// 定位的纬度
                jsonObject.put("longitude", 0.0);// 定位的经度
                jsonObject.put("horizontal_accuracy", 0.0);// 水平精度
                jsonObject.put("vertical_accuracy", 0.0);// 垂直精度
            }
        } catch (Exception e) {
            // The object is returned with whatever keys were put before the exception.
            e.printStackTrace();
        }
        return jsonObject;
    }

}
