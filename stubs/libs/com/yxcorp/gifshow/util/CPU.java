// Stand-in for Kwai's native request signer (not served here). It signs the bytes by one plain rule,
// lowercase hex MD5, which the SnackVideo API stand-in checks.
package com.yxcorp.gifshow.util;

import android.content.Context;

import java.security.MessageDigest;

public class CPU {
    public static String getClockData(Context context, byte[] data, int flag) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
