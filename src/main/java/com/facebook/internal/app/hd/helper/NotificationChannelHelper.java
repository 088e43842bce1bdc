/*
 * Supplies the two notification channels that the download notifications use, reading each from
 * NotificationManager or creating it on first use. Both public getters go through one private
 * helper, so each channel's id, name resource and importance are fixed in this class. The class
 * needs API 26, where channels exist.
 */
package com.facebook.internal.app.hd.helper;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.annotation.RequiresApi;
import androidx.annotation.StringRes;

@RequiresApi(Build.VERSION_CODES.O)
public class NotificationChannelHelper {

    /**
     * Quiet, as the downloading notification is reposted on every progress update.
     */
    public static NotificationChannel getNotificationChannelDownloading(Context context) {
        return getNotificationChannel(context, "downloading", kmobile.library.R.string.downloading,
                NotificationManager.IMPORTANCE_LOW);
    }

    public static NotificationChannel getNotificationChannelDownloaded(Context context) {
        // Default importance lets the finished-download notice alert the user, unlike the quiet
        // progress channel.
        return getNotificationChannel(context, "downloaded", com.movies.crums.R.string.video_downloaded,
                NotificationManager.IMPORTANCE_DEFAULT);
    }

    // Creates the channel on first use; later calls return the registered one.
    private static NotificationChannel getNotificationChannel(Context context, String id,
                                                              @StringRes int name, int importance) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        NotificationChannel channel = manager.getNotificationChannel(id);
        // Once a channel with this id exists, it is returned as it is, so a changed name or
        // importance passed here has no effect on installs that already created it.
        if (channel == null) {
            channel = new NotificationChannel(id, context.getString(name), importance);
            manager.createNotificationChannel(channel);
        }
        return channel;
    }
}
