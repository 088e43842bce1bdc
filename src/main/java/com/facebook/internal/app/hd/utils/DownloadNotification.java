/*
 * Keeps one ongoing download notification up to date under a fixed id, drawing it with custom
 * RemoteViews in a small and a big layout. The constructor creates a single builder that every
 * state method reuses, and starts loading the poster asynchronously. Each state method (started,
 * connected, progress, pause, error, retry, completed) rebuilds the views through
 * createDetailedRemoteViews and then reposts. That method hides every optional widget and reveals
 * only those for the given cause. Because the poster arrives later through a subscriber,
 * notifications posted before it loads show no image. completed also raises a separate
 * notification through DownloadNotificationGroup.
 */
package com.facebook.internal.app.hd.utils;

import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.facebook.ads.model.FilePlayer;
import com.facebook.common.executors.UiThreadImmediateExecutorService;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.internal.app.hd.helper.NotificationChannelHelper;
import com.facebook.internal.app.hd.network.model.Movix;
import com.facebook.internal.app.hd.services.DownloadService;
import com.facebook.internal.app.hd.ui.activities.SplashScreenActivity;
import com.liulishuo.okdownload.SpeedCalculator;
import com.liulishuo.okdownload.core.cause.DownloadCause;

import kmobile.library.R;
import kmobile.library.utils.BitmapManager;
import kmobile.library.utils.ConvertValueUtil;
import kmobile.library.utils.Log;

import org.joda.time.DateTime;

public class DownloadNotification {

    /**
     * Every post uses this id, so each update replaces the same notification instead of adding a
     * new one.
     */
    public static final int NOTIFICATION_DOWNLOADING_ID = -2;

    private Context context = null;
    private Movix movix = null;
    private FilePlayer filePlayer = null;
    /**
     * Shared across all state methods; custom views set on it persist until a later call replaces
     * or clears them.
     */
    private NotificationCompat.Builder builder = null;
    /**
     * Stays null until the poster load succeeds, and is read each time the views are rebuilt.
     */
    private Bitmap posterBitmap = null;

    public DownloadNotification(@NonNull Context context, @Nullable FilePlayer filePlayer) {
        this.context = context;
        // With a null filePlayer, movix stays null too, so the title falls back to the app name
        // and the resolution is left out.
        if (filePlayer != null) {
            this.filePlayer = filePlayer;
            this.movix = filePlayer.getMovix();
        }
        // context must already be assigned here, because createBuilder reads it.
        this.builder = createBuilder();
        loadPosterBitmap();
    }

    private NotificationCompat.Builder createBuilder() {
        // Before Android O the builder has no channel; from O on it is rebuilt bound to the
        // downloading channel, which those versions require.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = NotificationChannelHelper.getNotificationChannelDownloading(context);
            builder = new NotificationCompat.Builder(context, channel.getId());
        }
        builder.setSmallIcon(R.drawable.ic_cloud_download_black_24dp);
        builder.setAutoCancel(true);
        // Ongoing keeps the user from swiping the notification away while the download runs.
        builder.setOngoing(true);
        builder.setShowWhen(true);
        builder.setContentTitle(context.getString(com.hzn.lib.R.string.app_name));
        builder.setContentText(context.getString(com.movies.crums.R.string.prepare_download));
        // This group name differs from the one used for finished downloads, so the two kinds are
        // not bundled together.
        builder.setGroup("Downloading");
        builder.setColor(ContextCompat.getColor(context, com.movies.crums.R.color.colorPrimaryDark));
        builder.setContentIntent(DownloadNotification.getPendingIntentApp(context));
        return builder;
    }

    /**
     * From O on, the intent starts the service as a foreground service, which background starts on
     * those versions need.
     */
    private PendingIntent createStopIntent(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return PendingIntent.getForegroundService(context,
                    0, DownloadService.getIntentStop(context), PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            return PendingIntent.getService(context,
                    0, DownloadService.getIntentStop(context), PendingIntent.FLAG_UPDATE_CURRENT);
        }
    }

    private PendingIntent createPauseIntent(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return PendingIntent.getForegroundService(context,
                    0, DownloadService.getIntentPause(context), PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            return PendingIntent.getService(context,
                    0, DownloadService.getIntentPause(context), PendingIntent.FLAG_UPDATE_CURRENT);
        }
    }

    private PendingIntent createResumeIntent(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return PendingIntent.getForegroundService(context,
                    0, DownloadService.getIntentResume(context), PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            return PendingIntent.getService(context,
                    0, DownloadService.getIntentResume(context), PendingIntent.FLAG_UPDATE_CURRENT);
        }
    }

    /**
     * Shorthand for states without progress: read and total are zero and no speed is shown.
     */
    private RemoteViews createRemoteViews(@LayoutRes int layoutId, DownloadCause cause) {
        return createDetailedRemoteViews(layoutId, cause, 0, 0, null);
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because the activity is launched from a notification,
     * outside any task; the extra asks the splash screen to open the downloading page.
     */
    public static PendingIntent getPendingIntentApp(Context context) {
        Intent resultIntent = new Intent(context, SplashScreenActivity.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        resultIntent.putExtra("EXTRA_GO_TO_PAGE", "PAGE_DOWNLOADING");
        return PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private RemoteViews createDetailedRemoteViews(@LayoutRes int layoutId, DownloadCause cause,
                                                  long read, long total, @Nullable SpeedCalculator speedCalculator) {
        // Follows the device's 24-hour setting, so the same moment reads "14:05" or "02:05 PM".
        String currentTime = DateFormat.is24HourFormat(context) ?
                new DateTime().toString("HH:mm") :
                new DateTime().toString("hh:mm a");
        // Parts are joined with " | ", and the resolution and speed are added only when present.
        String subTitle = " | " + currentTime;
        if (filePlayer != null) subTitle += " | " + filePlayer.getResolution();
        if (speedCalculator != null) subTitle += " | " + speedCalculator.speed();

        // Resets the builder's title on every rebuild, as a side effect.
        builder.setContentTitle(context.getString(com.hzn.lib.R.string.app_name));

        RemoteViews view = new RemoteViews(context.getPackageName(), layoutId);
        view.setImageViewResource(com.movies.crums.R.id.smallIcon, R.drawable.ic_cloud_download_blue_dark_24dp);
        view.setTextViewText(com.facebook.R.id.time, subTitle);
        view.setTextViewText(com.facebook.R.id.title,
                (movix == null ? context.getString(com.hzn.lib.R.string.app_name) :
                        movix.getTitleWithYearInHtml()));
        // The image stays hidden unless a poster has loaded.
        view.setInt(com.facebook.R.id.image, "setVisibility", View.GONE);
        if (posterBitmap != null) {
            view.setImageViewBitmap(com.facebook.R.id.image, posterBitmap);
            view.setInt(com.facebook.R.id.image, "setVisibility", View.VISIBLE);
        }
        // Every optional widget is hidden first, so only the ones the cause turns on below are
        // visible, whatever the layout's defaults are.
        view.setInt(com.facebook.R.id.message, "setVisibility", View.GONE);
        view.setInt(com.movies.crums.R.id.progressBar, "setVisibility", View.GONE);
        view.setInt(com.movies.crums.R.id.downloadProgressStatus, "setVisibility", View.GONE);
        view.setInt(com.movies.crums.R.id.actionPause, "setVisibility", View.GONE);
        view.setInt(com.movies.crums.R.id.actionCancel, "setVisibility", View.GONE);
        view.setInt(com.movies.crums.R.id.actionResume, "setVisibility", View.GONE);

        // PREPARE has no break and falls through to CONNECTED, so both show the preparing message.
        // COMPLETED and RETRY match no case: they keep only the title, time and poster, and the
        // builder's content text stays as last set.
        switch (cause) {
            case PREPARE: {
            }
            case CONNECTED: {
                view.setInt(com.facebook.R.id.message, "setVisibility", View.VISIBLE);
                view.setInt(com.facebook.R.id.message, "setVisibility", View.VISIBLE);
                view.setTextViewText(com.facebook.R.id.message,
                        context.getString(com.movies.crums.R.string.prepare_download));
                builder.setContentText(context.getString(com.movies.crums.R.string.prepare_download));
            }
            break;

            case RUNNING: {
                // Builds the text line from the byte counts.
                String status = ConvertValueUtil.getProgressDisplayLine(read, total);
                view.setTextViewText(com.movies.crums.R.id.downloadProgressStatus, status);
                // The bar is determinate, with total as max and read as progress. Sizes past the int
                // range are scaled down together, so the bar keeps its proportion.
                long scale = total / Integer.MAX_VALUE + 1;
                // For example, a total of 3,000,000,000 gives a scale of 2 and a max of
                // 1,500,000,000. Any total up to Integer.MAX_VALUE gives a scale of 1 and passes
                // through unchanged, so a total of 0 yields a max of 0.
                view.setProgressBar(com.movies.crums.R.id.progressBar, (int) (total / scale), (int) (read / scale), false);
                builder.setContentText(context.getString(R.string.downloading));
                view.setInt(com.movies.crums.R.id.progressBar, "setVisibility", View.VISIBLE);
                view.setInt(com.movies.crums.R.id.downloadProgressStatus, "setVisibility", View.VISIBLE);
                view.setInt(com.movies.crums.R.id.actionCancel, "setVisibility", View.VISIBLE);
                view.setInt(com.movies.crums.R.id.actionPause, "setVisibility", View.VISIBLE);
            }
            break;

            // A paused download offers resume and cancel, but not pause.
            case PAUSED: {
                view.setInt(com.movies.crums.R.id.actionCancel, "setVisibility", View.VISIBLE);
                view.setInt(com.movies.crums.R.id.actionResume, "setVisibility", View.VISIBLE);

                view.setInt(com.facebook.R.id.message, "setVisibility", View.VISIBLE);
                view.setTextViewText(com.facebook.R.id.message,
                        context.getString(com.movies.crums.R.string.download_paused));
                builder.setContentText(context.getString(com.movies.crums.R.string.download_paused));
            }
            break;

            // A failed download shows only the message, with no action buttons.
            case FAILED: {
                view.setInt(com.facebook.R.id.message, "setVisibility", View.VISIBLE);
                view.setTextViewText(com.facebook.R.id.message,
                        context.getString(com.movies.crums.R.string.download_failed));
                builder.setContentText(context.getString(com.movies.crums.R.string.download_failed));
            }
        }

        // All three click intents are attached every time; only the buttons made visible above can
        // actually be tapped.
        view.setOnClickPendingIntent(com.movies.crums.R.id.actionPause, createPauseIntent(context));
        view.setOnClickPendingIntent(com.movies.crums.R.id.actionCancel, createStopIntent(context));
        view.setOnClickPendingIntent(com.movies.crums.R.id.actionResume, createResumeIntent(context));

        return view;
    }

    /**
     * Does nothing when movix or its data source is null. The callbacks run on the UI thread, or
     * immediately if already on it.
     */
    private void loadPosterBitmap() {
        if (movix != null) {
            DataSource<CloseableReference<CloseableImage>> dataSource = movix.getPosterImageDataSource();
            if (dataSource != null) {
                dataSource.subscribe(new BaseBitmapDataSubscriber() {

                    @Override
                    protected void onNewResultImpl(Bitmap bitmap) {
                        // Only stores the scaled poster and does not repost, so the image appears
                        // with the next state update.
                        posterBitmap = BitmapManager.scaleDown(bitmap, 200f, false);

                        Log.i("Bitmap original size : " + bitmap.getWidth() + "x" + bitmap.getHeight());
                        Log.i("Bitmap resize : " + posterBitmap.getWidth() + "x" + posterBitmap.getHeight());
                    }


                    @Override
                    protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
                        // A failure is only logged; posterBitmap stays null and the image remains
                        // hidden.
                        Log.i(dataSource);

                    }
                }, UiThreadImmediateExecutorService.getInstance());

            }


        }


    }

    /**
     * Any throwable from building or posting is logged and swallowed, so a notification problem
     * never stops the download callback that called it.
     */
    private void postNotification() {
        try {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            notificationManager.notify(NOTIFICATION_DOWNLOADING_ID, builder.build());
        } catch (Throwable exception) {
            Log.e(exception);
        }
    }

    /**
     * The small view shows only the title, time and poster because COMPLETED has no case, and the
     * big view is cleared. The separate "downloaded" notification then gets whatever poster has
     * loaded by now.
     */
    public void completed() {
        builder.setCustomContentView(createRemoteViews(
                com.movies.crums.R.layout.notification_downloading_small, DownloadCause.COMPLETED));
        builder.setCustomBigContentView(null);
        postNotification();
        // The object is created only for the notification its constructor posts; movix and
        // filePlayer may be null here if this instance was built without a file.
        new DownloadNotificationGroup(context, movix, filePlayer, posterBitmap);
    }

    /**
     * Clearing the big view means the expanded form drops any progress layout from an earlier
     * state.
     */
    public void connected() {
        builder.setCustomContentView(createRemoteViews(
                com.movies.crums.R.layout.notification_downloading_small, DownloadCause.CONNECTED));
        builder.setCustomBigContentView(null);
        postNotification();
    }

    public void canceled() {
    }

    /**
     * Both layouts show the failure message; the exception is only logged.
     */
    public void error(Exception exception) {
        Log.e(exception);

        builder.setCustomContentView(createRemoteViews(
                com.movies.crums.R.layout.notification_downloading_small, DownloadCause.FAILED));
        builder.setCustomBigContentView(createRemoteViews(
                com.movies.crums.R.layout.notification_downloading_big, DownloadCause.FAILED));
        postNotification();
    }

    /**
     * Returns the live shared builder, so any change a caller makes carries into every later post.
     */
    public NotificationCompat.Builder getBuilder() {
        return builder;
    }

    public void pause() {
        builder.setCustomContentView(createRemoteViews(
                com.movies.crums.R.layout.notification_downloading_small, DownloadCause.PAUSED));
        builder.setCustomBigContentView(createRemoteViews(
                com.movies.crums.R.layout.notification_downloading_big, DownloadCause.PAUSED));
        postNotification();
    }

    /**
     * Both layouts are rebuilt on every call, each with its own progress bar, status line and
     * speed.
     */
    public void progress(long current, long total, SpeedCalculator speedCalculator) {
        builder.setCustomContentView(createDetailedRemoteViews(
                com.movies.crums.R.layout.notification_downloading_small, DownloadCause.RUNNING, current, total, speedCalculator));
        builder.setCustomBigContentView(createDetailedRemoteViews(
                com.movies.crums.R.layout.notification_downloading_big, DownloadCause.RUNNING, current, total, speedCalculator));
        postNotification();
    }

    /**
     * RETRY has no case, so both views show just the title, time and poster, and the content text
     * keeps its previous value.
     */
    public void retry() {
        builder.setCustomContentView(createRemoteViews(com.movies.crums.R.layout.notification_downloading_small, DownloadCause.RETRY));
        builder.setCustomBigContentView(createRemoteViews(com.movies.crums.R.layout.notification_downloading_big, DownloadCause.RETRY));
        postNotification();
    }

    /**
     * PREPARE falls through to the preparing message. The big view is not touched, so it keeps
     * whatever an earlier call set.
     */
    public void started() {
        builder.setCustomContentView(createRemoteViews(
                com.movies.crums.R.layout.notification_downloading_small, DownloadCause.PREPARE));
        postNotification();
    }
}
