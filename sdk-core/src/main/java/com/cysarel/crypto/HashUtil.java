/*
 * Reports a device identifier as its lowercase hex MD5 digest. Null or empty input, or a missing
 * MD5 provider, gives "".
 */
package com.cysarel.crypto;

import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 设备标识不直接上报，提交其 MD5 摘要
 */
public final class HashUtil {

  public static String hash(String value) {
    if (TextUtils.isEmpty(value)) {
      return "";
    }
    try {
      byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8));
      StringBuilder hex = new StringBuilder();
      for (byte b : digest) {
        // "%02x" keeps leading zeros, so each of the 16 bytes becomes two characters and the
        // digest is always 32 characters long.
        hex.append(String.format("%02x", b));
      }
      return hex.toString();
    } catch (NoSuchAlgorithmException e) {
      return "";
    }
  }
}
