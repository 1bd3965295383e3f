/*
 * Static helpers for the update flow: a Wi-Fi check, and a notification builder on the "update"
 * channel. Because it extends CommonUtils, callers can reach both sets of helpers through
 * AppUtils.
 */
package com.lormevio.accounting.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.lormevio.accounting.R;

/**
 * The helpers that CommonUtils does not hold; the shared ones are CommonUtils' own.
 */
public class AppUtils extends CommonUtils {
    private static final String CHANNEL_ID = "update";

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // Any other connected type, such as mobile data, gives false. No network, or no
        // ConnectivityManager, also gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static Notification buildNotification(Context context, PendingIntent pendingIntent, String title, String text) {
        // Channels exist only from API 26. Creating a channel that already exists just updates its
        // name, so doing this on every call has no further effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.update_channel), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // Older versions ignore the channel id. Auto-cancel removes the notification when it is
        // tapped, and the tap fires pendingIntent.
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();
    }
}
