/* Stand-in for Google Play services' exception: Play services are not on the device. */
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {

  public GooglePlayServicesNotAvailableException(int errorCode) {
    super("Google Play services not available: " + errorCode);
  }
}
