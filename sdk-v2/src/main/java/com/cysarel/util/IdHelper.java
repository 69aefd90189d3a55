/*
 * Turns an ID string into its HashUtil.hash form through one static call.
 */
package com.cysarel.util;

import com.cysarel.crypto.HashUtil;

public final class IdHelper {

    public static String encodeId(String value) {
        return HashUtil.hash(value);
    }
}
