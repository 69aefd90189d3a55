/*
 * Checks the query string RequestBuilder.buildParams builds for the Robolectric application. The
 * ids must come back unchanged after URL decoding, and a null version name becomes "". Location
 * fields stay 0.0 when no permissions are declared, and carry the simulated fix once both location
 * permissions are declared.
 */
package com.cysarel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;

import com.cysarel.util.RequestBuilder;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RequestBuilderTest {

  private final Application app = RuntimeEnvironment.getApplication();

  /**
   * Splitting on '&' works only because buildParams encodes values, so the '&' in "unit&1" arrives
   * escaped. The limit of 2 keeps any '=' inside a value intact.
   */
  private Map<String, String> params() throws Exception {
    Map<String, String> map = new HashMap<>();
    for (String pair : RequestBuilder.buildParams(app, "app 1", "unit&1").split("&")) {
      String[] kv = pair.split("=", 2);
      map.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
    }
    return map;
  }

  @Test public void encodesIdsAndDeviceFieldsWithoutLocation() throws Exception {
    // Sets the version name to null to check that it is reported as "".
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = null;
    Map<String, String> params = params();
    assertEquals("", params.get("app_version"));
    assertEquals("app 1", params.get("app_id"));
    assertEquals("unit&1", params.get("ad_unit_id"));
    assertEquals("com.cysarel", params.get("app_bundle_id"));
    assertEquals("0.0", params.get("latitude"));
    assertEquals("", params.get("advertising_id"));
  }

  @Test public void sendsLocationWhenBothPermissionsAreDeclared() throws Exception {
    PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
    info.requestedPermissions = new String[] {"android.permission.ACCESS_COARSE_LOCATION",
        "android.permission.ACCESS_FINE_LOCATION"};
    // installPackage registers the changed PackageInfo so that buildParams sees the requested
    // permissions.
    shadowOf(app.getPackageManager()).installPackage(info);
    // The fix is set on the network provider, which getLocation tries first. 31.5 and 121.25 are
    // exact in binary, so their decimal strings compare exactly.
    Location location = new Location(LocationManager.NETWORK_PROVIDER);
    location.setLatitude(31.5);
    location.setLongitude(121.25);
    shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
        .simulateLocation(location);
    Map<String, String> params = params();
    assertEquals("31.5", params.get("latitude"));
    assertEquals("121.25", params.get("longitude"));
  }
}
