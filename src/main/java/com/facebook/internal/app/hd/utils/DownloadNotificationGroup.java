/*
 * Posts one standalone "download finished" notification from its constructor and keeps no state
 * afterward. Each post gets a new id taken from the clock, so finished downloads stack up instead
 * of replacing one another. The notification is titled with the movie and resolution when known,
 * and opens the app's downloading page when tapped.
 */
package com.facebook.internal.app.hd.utils;

import android.app.NotificationChannel;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.facebook.ads.model.FilePlayer;
import com.facebook.internal.app.hd.helper.NotificationChannelHelper;
import com.facebook.internal.app.hd.network.model.Movix;
import com.hzn.lib.R;

public class DownloadNotificationGroup {

    public static final String NOTIFICATION_DOWNLOADED_GROUP = "Downloaded";

    DownloadNotificationGroup(@NonNull Context context, @NonNull Movix movix, @NonNull FilePlayer filePlayer, @Nullable Bitmap posterBitmap) {
        // Before Android O there is no channel; from O on the builder is rebuilt bound to the
        // downloaded channel.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = NotificationChannelHelper.getNotificationChannelDownloaded(context);
            builder = new NotificationCompat.Builder(context, channel.getId());
        }
        // Falls back to the app name when movix is null, despite the annotation; the HTML title is
        // flattened to plain text.
        String title = (movix == null ? context.getString(R.string.app_name) :
                movix.getTitleWithYearInHtml().toString());
        // The resolution is added in parentheses only when a filePlayer is given.
        String subTitle = context.getString(com.movies.crums.R.string.video_downloaded) +
                (filePlayer == null ? "" : " (" + filePlayer.getResolution() + ")");
        builder.setSmallIcon(kmobile.library.R.drawable.ic_done_black_24dp);
        builder.setAutoCancel(true);
        // Not ongoing, so the user can swipe it away, and auto-cancel removes it on tap.
        builder.setOngoing(false);
        builder.setShowWhen(true);
        // A null poster just leaves the large icon unset.
        builder.setLargeIcon(posterBitmap);

        builder.setColor(ContextCompat.getColor(context, kmobile.library.R.color.red_90));
        builder.setColorized(true);
        builder.setContentTitle(title);
        builder.setContentText(subTitle);
        builder.setColor(ContextCompat.getColor(context, kmobile.library.R.color.red_90));
        // The same string serves as both the category and the group key.
        builder.setCategory(NOTIFICATION_DOWNLOADED_GROUP);
        builder.setGroup(NOTIFICATION_DOWNLOADED_GROUP);
        builder.setContentIntent(DownloadNotification.getPendingIntentApp(context));
        if (posterBitmap != null) builder.setLargeIcon(posterBitmap);
        // The cast keeps the low 32 bits of the millisecond clock, so the id can be negative. Two
        // posts in the same millisecond share an id, and the later one replaces the earlier.
        int id = (int) System.currentTimeMillis();
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.notify(id, builder.build());
    }
}
