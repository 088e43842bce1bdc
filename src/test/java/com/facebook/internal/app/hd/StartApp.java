/*
 * Runs a real download from the command line and prints what the notifications show at each step.
 * It first supplies the host pieces okdownload needs and opens the launcher activity. It then
 * starts DownloadService with a FilePlayer built from system properties and pumps the main looper
 * in step with real time until the service stops itself. On each pass it renders every
 * notification, with its title, its text and the visible texts of its custom view, into one
 * string, and prints that string only when it has changed.
 */
package com.facebook.internal.app.hd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.facebook.ads.model.FilePlayer;
import com.facebook.internal.app.hd.network.model.Movix;
import com.facebook.internal.app.hd.services.DownloadService;
import com.facebook.internal.app.hd.ui.activities.SplashScreenActivity;
import com.liulishuo.okdownload.OkDownloadProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.time.Duration;

/**
 * Starts the app under Robolectric, the host here, and downloads -Durl as DownloadService does on
 * a device (-Dresolution, and -Dtitle with -Dyear and -Dposter, are optional), printing each state of the
 * notifications. Left out of the normal test run: mvn -B test -Dtest=StartApp -Durl=...
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The host's part: Android installs the manifest's provider, and the disk has free space.
        Robolectric.setupContentProvider(OkDownloadProvider.class);
        // Reports 1 << 20 = 1,048,576 blocks as total, free and available for the files dir.
        ShadowStatFs.registerStats(app.getFilesDir(), 1 << 20, 1 << 20, 1 << 20);
        Robolectric.buildActivity(SplashScreenActivity.class).setup();

        String title = System.getProperty("title");
        // Without -Dtitle no Movix is made; the year defaults to "" and a missing -Dposter gives a
        // null poster, which Movix treats as no poster.
        Movix movix = title == null ? null : new Movix(title, System.getProperty("year", ""), System.getProperty("poster"));
        FilePlayer filePlayer = new FilePlayer(System.getProperty("url"), System.getProperty("resolution", "720p"), movix);
        // Under Robolectric this only records the intent; the next line hands it to a service
        // controller, which runs onCreate and then onStartCommand with flags 0 and startId 1.
        app.startForegroundService(DownloadService.getIntentStart(app, filePlayer));
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);

        String shown = "";
        long last = System.currentTimeMillis();
        // The loop ends only when the service calls stopSelf, which happens on completion, on
        // error or after a stop action.
        while (!shadowOf(service.get()).isStoppedBySelf()) {
            Thread.sleep(10);
            long now = System.currentTimeMillis();
            // Advances the paused main looper by the real elapsed time, so the callbacks
            // okdownload posts there run as they would on a device.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            String state = describe(app);
            // The assignment inside the print updates shown, so each distinct state prints once.
            if (!state.equals(shown)) System.out.print(shown = state);
        }
        // Lists everything in the files dir, which includes the downloaded file.
        for (File file : app.getFilesDir().listFiles()) {
            System.out.println("Downloaded " + file.getPath() + " (" + file.length() + " bytes)");
        }
    }

    private static String describe(Application app) {
        StringBuilder state = new StringBuilder();
        for (Notification notification : shadowOf(app.getSystemService(android.app.NotificationManager.class)).getAllNotifications()) {
            state.append("[").append(notification.extras.get(Notification.EXTRA_TITLE)).append("] ")
                    .append(notification.extras.get(Notification.EXTRA_TEXT));
            // The custom RemoteViews is inflated into a throwaway FrameLayout so its texts can be
            // read.
            if (notification.contentView != null) texts(notification.contentView.apply(app, new FrameLayout(app)), state);
            state.append("\n");
        }
        return state.toString();
    }

    private static void texts(View view, StringBuilder state) {
        // A hidden subtree, whether GONE or INVISIBLE, is skipped with all its children, so
        // buttons that are not shown don't print.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) state.append(" | ").append(((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), state);
        }
    }
}
