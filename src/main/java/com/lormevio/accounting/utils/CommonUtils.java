/*
 * Stateless static helpers used across the app: phone checks and masking, md5 hex hashing, access
 * to the default shared preferences, device id and ship-channel lookup, and opening WebActivity.
 * AppUtils extends this class to add more.
 */
package com.lormevio.accounting.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.lormevio.accounting.R;
import com.lormevio.accounting.jz.WebActivity;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class CommonUtils {

    public static boolean isPhoneNumber(String phone) {
        // Eleven digits, starting with 1, with a second digit from 3 to 9. "13800000001" passes,
        // while "12800000001" and any 10-digit number fail.
        return phone != null && phone.matches("^1[3-9]\\d{9}$");
    }

    /**
     * 138****0001
     */
    public static String maskPhoneNumber(String phone) {
        if (phone == null || phone.length() < 11) {
            return phone;
        }
        // Keeps the first three and the last four digits of an 11-digit number. A longer string
        // keeps everything from index 7 on, and a shorter one comes back unchanged.
        return phone.substring(0, 3) + "****" + phone.substring(7);
    }

    public static String md5(String source, boolean upperCase) {
        try {
            // Hashes the UTF-8 bytes of source; a null source throws NullPointerException.
            byte[] bytes = MessageDigest.getInstance("MD5").digest(source.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte b : bytes) {
                // b & 0xff turns a negative byte into the range 0..255 so that it prints as two
                // hex digits: byte -1 gives "ff" and byte 10 gives "0a". The 16 digest bytes give
                // 32 characters.
                builder.append(String.format("%02x", b & 0xff));
            }
            // Locale.US keeps the hex letters as A-F whatever the device locale is.
            return upperCase ? builder.toString().toUpperCase(Locale.US) : builder.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected; it is rethrown as an
            // unchecked exception.
            throw new IllegalStateException(e);
        }
    }

    public static String getSpString(Context context, String key) {
        // An absent key reads as the empty string, which JZApp treats as having no saved user.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, "");
    }

    public static void setSpString(Context context, String key, String value) {
        // apply updates memory at once and writes to disk in the background, so a read straight
        // after sees the new value.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
    }

    public static void setSpBoolean(Context context, String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply();
    }

    /**
     * The IMEI where the system gives it; null where reading it is not allowed.
     */
    public static String getImei(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // getDeviceId needs the phone-state permission. Without it, the SecurityException is
            // caught and null is returned, as it is when there is no TelephonyManager.
            return tm == null ? null : tm.getDeviceId();
        } catch (SecurityException e) {
            return null;
        }
    }

    /**
     * The channel that the app was shipped through.
     */
    public static String getSource(Context context) {
        return context.getString(R.string.app_source);
    }

    public static void startWebActivity(Activity activity, String title, String url) {
        Intent intent = new Intent(activity, WebActivity.class);
        intent.putExtra(WebActivity.EXTRA_TITLE, title);
        intent.putExtra(WebActivity.EXTRA_URL, url);
        // Started from the given activity, so the page opens on top of that activity in the same
        // task.
        activity.startActivity(intent);
    }
}
