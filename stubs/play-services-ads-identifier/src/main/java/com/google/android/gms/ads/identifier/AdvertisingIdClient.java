/*
 * Stand-in for Google Play services' AdvertisingIdClient (not served by any registry here).
 * No device here runs Play services, so asking for the advertising id always fails with
 * GooglePlayServicesNotAvailableException, as it does on a device without them.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public class AdvertisingIdClient {

  public static Info getAdvertisingIdInfo(Context context)
      throws IOException, GooglePlayServicesNotAvailableException,
      GooglePlayServicesRepairableException {
    throw new GooglePlayServicesNotAvailableException(1);
  }

  public static final class Info {
    private String id;

    public String getId() {
      return id;
    }
  }
}
