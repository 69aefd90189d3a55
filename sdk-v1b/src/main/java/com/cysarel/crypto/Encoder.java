/*
 * Returns the lowercase hex MD5 of a string's UTF-8 bytes, which is always 32 characters long, or
 * an empty string for null or empty input or any failure.
 */
package com.cysarel.crypto;

import android.text.TextUtils;

import java.security.MessageDigest;

/**
 * 设备标识不直接上报，提交其 MD5 摘要
 */
public final class Encoder {

    public static String encode(String value) {
        if (TextUtils.isEmpty(value)) {
            return "";
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
