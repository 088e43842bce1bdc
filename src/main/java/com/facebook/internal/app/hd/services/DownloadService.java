/*
 * Runs one download as a started service that four intent actions drive. ACTION_START must come
 * first, because it creates the DownloadNotification and the okdownload task that pause, resume
 * and stop reuse. okdownload's callbacks pass each state to the notification. Completion and error
 * end the service but leave the notification showing, while stop removes it. onStartCommand and
 * the callbacks share the active flag and the offset field.
 */
package com.facebook.internal.app.hd.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ServiceCompat;

import com.facebook.ads.model.FilePlayer;
import com.facebook.internal.app.hd.utils.DownloadNotification;
import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.SpeedCalculator;
import com.liulishuo.okdownload.core.cause.ResumeFailedCause;
import com.liulishuo.okdownload.core.listener.DownloadListener3;

/**
 * Downloads one FilePlayer into the app's files with okdownload, in the foreground, and shows each
 * state of the download in a DownloadNotification.
 */
public class DownloadService extends Service {

    /**
     * These strings only have to match between getIntent and onStartCommand, because every intent
     * names this class explicitly.
     */
    private static final String ACTION_START = "ACTION_START";
    private static final String ACTION_STOP = "ACTION_STOP";
    private static final String ACTION_PAUSE = "ACTION_PAUSE";
    private static final String ACTION_RESUME = "ACTION_RESUME";
    private static final String EXTRA_FILE_PLAYER = "EXTRA_FILE_PLAYER";

    private DownloadNotification downloadNotification = null;
    private DownloadTask task = null;
    // False once paused or stopped, so that a late progress callback doesn't bring back the
    // running view.
    private boolean active = false;
    /**
     * Fed with the number of bytes that arrived since the last progress callback.
     */
    private final SpeedCalculator speedCalculator = new SpeedCalculator();
    /**
     * connected sets this to the offset the connection starts from, so that the first progress
     * delta after a resume counts only new bytes.
     */
    private long offset = 0;

    private final DownloadListener3 listener = new DownloadListener3() {
        @Override
        protected void started(@NonNull DownloadTask task) {
            downloadNotification.started();
        }

        @Override
        public void connected(@NonNull DownloadTask task, int blockCount, long currentOffset, long totalLength) {
            offset = currentOffset;
            downloadNotification.connected();
        }

        @Override
        public void progress(@NonNull DownloadTask task, long currentOffset, long totalLength) {
            // For example, offsets 8192 and then 12288 feed 4096 bytes to the speed calculator.
            speedCalculator.downloading(currentOffset - offset);
            offset = currentOffset;
            // The speed keeps updating while paused; only the notification update is skipped.
            if (active) downloadNotification.progress(currentOffset, totalLength, speedCalculator);
        }

        @Override
        public void retry(@NonNull DownloadTask task, @NonNull ResumeFailedCause cause) {
            downloadNotification.retry();
        }

        @Override
        protected void completed(@NonNull DownloadTask task) {
            downloadNotification.completed();
            // The final state is posted before the service leaves the foreground.
            finish();
        }

        @Override
        protected void canceled(@NonNull DownloadTask task) {
            // No finish here, because pause also cancels the task and the service must stay alive
            // to resume; stop calls stopSelf itself.
            downloadNotification.canceled();
        }

        @Override
        protected void error(@NonNull DownloadTask task, @NonNull Exception e) {
            downloadNotification.error(e);
            finish();
        }

        @Override
        protected void warn(@NonNull DownloadTask task) {
        }
    };

    public static Intent getIntentStart(Context context, FilePlayer filePlayer) {
        return getIntent(context, ACTION_START).putExtra(EXTRA_FILE_PLAYER, filePlayer);
    }

    public static Intent getIntentStop(Context context) {
        return getIntent(context, ACTION_STOP);
    }

    public static Intent getIntentPause(Context context) {
        return getIntent(context, ACTION_PAUSE);
    }

    public static Intent getIntentResume(Context context) {
        return getIntent(context, ACTION_RESUME);
    }

    private static Intent getIntent(Context context, String action) {
        return new Intent(context, DownloadService.class).setAction(action);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (ACTION_START.equals(action)) {
            FilePlayer filePlayer = (FilePlayer) intent.getSerializableExtra(EXTRA_FILE_PLAYER);
            downloadNotification = new DownloadNotification(this, filePlayer);
            // The service has to enter the foreground soon after startForegroundService. Using the
            // downloading id lets the later updates replace this notification.
            startForeground(DownloadNotification.NOTIFICATION_DOWNLOADING_ID, downloadNotification.getBuilder().build());
            // Only the parent directory is given, so okdownload chooses the file name; in the
            // tests "/movie.mp4" becomes movie.mp4 in the files dir.
            task = new DownloadTask.Builder(filePlayer.getUrl(), getFilesDir()).build();
            // Set before enqueue, so the first progress callback already updates the view.
            active = true;
            task.enqueue(listener);
        } else if (ACTION_PAUSE.equals(action)) {
            active = false;
            // Pause, resume and stop rely on task and downloadNotification from an earlier
            // ACTION_START in this process.
            task.cancel();
            downloadNotification.pause();
        } else if (ACTION_RESUME.equals(action)) {
            active = true;
            // The same task is enqueued again, and okdownload continues from the saved offset with
            // a Range request, as the test server serves.
            task.enqueue(listener);
        } else if (ACTION_STOP.equals(action)) {
            active = false;
            task.cancel();
            // REMOVE takes the notification away, unlike finish's DETACH.
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
            stopSelf();
        }
        // If the system kills the process, the service is not restarted with a null intent.
        return START_NOT_STICKY;
    }

    // Leaves the foreground but keeps the last state of the notification visible.
    private void finish() {
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_DETACH);
        stopSelf();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding isn't supported; the service is only driven through started intents.
        return null;
    }
}
