/*
 * Tests DownloadService end to end under Robolectric against a local HTTP server that streams a
 * fixed byte array slowly and honours Range requests. The tests cover a full run, pause and
 * resume, cancel, a missing file, poster scaling, and one direct progress check on
 * DownloadNotification. Button taps are simulated by inflating the notification's RemoteViews and
 * clicking a view. The click yields a started-service intent that deliverStartedService passes to
 * the one service controller of the test, so each action reaches the same service instance and its
 * task.
 */
package com.facebook.internal.app.hd.services;

import static com.facebook.internal.app.hd.utils.DownloadNotification.NOTIFICATION_DOWNLOADING_ID;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.ads.model.FilePlayer;
import com.facebook.internal.app.hd.network.model.Movix;
import com.facebook.internal.app.hd.ui.activities.SplashScreenActivity;
import com.facebook.internal.app.hd.utils.DownloadNotification;
import com.liulishuo.okdownload.OkDownloadProvider;
import com.movies.crums.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

    /**
     * 200,000 bytes sent in 4096-byte chunks is 49 writes: 48 full chunks and one of 3392 bytes.
     * At 100 ms each this is about 4.9 s.
     */
    private static final byte[] VIDEO = new byte[200_000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notificationManager = app.getSystemService(NotificationManager.class);
    private HttpServer server;
    private ServiceController<DownloadService> service;
    private int startId;

    @Before
    public void setUp() throws Exception {
        // The fixed seed refills the same bytes for every test.
        new Random(1).nextBytes(VIDEO);
        // The host's part: Android installs the manifest's provider, and the disk has free space.
        Robolectric.setupContentProvider(OkDownloadProvider.class);
        ShadowStatFs.registerStats(app.getFilesDir(), 1 << 20, 1 << 20, 1 << 20);
        // Serves VIDEO slowly, about 5 s in all, from the offset that a Range header asks for.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pool of threads lets a resume request be served while an earlier slow response is
        // still sleeping.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/movie.mp4", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            // "bytes=98304-" gives 98304, and no Range header starts at 0.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
            exchange.getResponseHeaders().add("Accept-Ranges", "bytes");
            exchange.getResponseHeaders().add("ETag", "\"movie\"");
            // From 98304 this sends "bytes 98304-199999/200000".
            exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (VIDEO.length - 1) + "/" + VIDEO.length);
            // 200 for a whole file and 206 for a range; the length is the number of bytes left,
            // for example 200000 - 98304 = 101696.
            exchange.sendResponseHeaders(range == null ? 200 : 206, VIDEO.length - from);
            try (OutputStream body = exchange.getResponseBody()) {
                for (int i = from; i < VIDEO.length; i += 4096) {
                    body.write(VIDEO, i, Math.min(4096, VIDEO.length - i));
                    body.flush();
                    Thread.sleep(100);
                }
            } catch (Exception ignored) {
                // The download was paused or canceled.
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    private void start(String path, String poster) {
        Movix movix = new Movix("Big Buck Bunny", "2008", poster);
        // The server was bound to port 0, so the port the system chose is read back here.
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + path;
        app.startForegroundService(DownloadService.getIntentStart(app, new FilePlayer(url, "720p", movix)));
        deliverStartedService();
    }

    // Runs the service with the intent that the app, or a notification's button, sent.
    private void deliverStartedService() {
        Intent intent = shadowOf(app).getNextStartedService();
        // The controller, and with it onCreate, is made only once per test, so later pause, resume
        // and cancel intents reach the same instance.
        if (service == null) service = Robolectric.buildService(DownloadService.class, intent).create();
        // startId grows with each delivery, as the system's per-start ids do.
        service.withIntent(intent).startCommand(0, ++startId);
    }

    // Drives the main looper, where okdownload calls back, with its clock kept at real time.
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        long start = System.currentTimeMillis();
        long last = start;
        while (!condition.getAsBoolean()) {
            // After 20 s the wait fails the test instead of hanging.
            assertTrue("timed out", last - start < 20_000);
            // The sleep gives the download and server threads time to run between looper passes.
            Thread.sleep(10);
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
        }
    }

    private void waitForEnd() throws InterruptedException {
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
    }

    private void waitForProgress() throws InterruptedException {
        // Passes once the first progress update has reached the notification. The notification is
        // fetched again on each check, because every update posts a new Notification object.
        waitFor(() -> downloading() != null && downloading().contentView != null && shows(R.id.progressBar));
    }

    private Notification downloading() {
        return shadowOf(notificationManager).getNotification(NOTIFICATION_DOWNLOADING_ID);
    }

    private Notification downloaded() {
        // The finished-download notification is found by its "Downloaded" group, not by an id.
        return shadowOf(notificationManager).getAllNotifications().stream()
                .filter(notification -> "Downloaded".equals(notification.getGroup())).findFirst().orElse(null);
    }

    private View downloadingView() {
        // Each call inflates the current notification again, so reads always reflect the latest
        // update.
        return downloading().contentView.apply(app, new FrameLayout(app));
    }

    private boolean shows(int id) {
        return downloadingView().findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String text(int id) {
        return ((TextView) downloadingView().findViewById(id)).getText().toString();
    }

    private void click(int id) {
        // The click fires the view's pending intent, which shows up as the next started service
        // for deliverStartedService.
        downloadingView().findViewById(id).performClick();
        deliverStartedService();
    }

    private void assertDownloaded() throws Exception {
        // The file name comes from the URL path "/movie.mp4".
        assertArrayEquals(VIDEO, Files.readAllBytes(new File(app.getFilesDir(), "movie.mp4").toPath()));
    }

    @Test
    public void downloadRunsToTheEndAndPostsDownloaded() throws Exception {
        start("/movie.mp4", null);
        waitForProgress();
        // With SI units, 200000 bytes shows as 200.0 kB, so a line such as "98.3 kB / 200.0 kB"
        // matches.
        assertTrue(text(R.id.downloadProgressStatus).matches("\\d.* / 200\\.0 kB"));
        assertTrue(text(com.facebook.R.id.time).contains("720p"));
        assertTrue(shows(R.id.actionPause) && shows(R.id.actionCancel));
        waitForEnd();
        assertDownloaded();
        // The downloading notification is still posted after completion, because finish leaves the
        // foreground with DETACH.
        assertNotNull(downloading());
        Notification downloaded = downloaded();
        assertEquals("Big Buck Bunny (2008)", downloaded.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Video downloaded (720p)", downloaded.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("downloaded", downloaded.getChannelId());
        assertNotNull(notificationManager.getNotificationChannel("downloaded"));
    }

    @Test
    public void progressPastTwoGigabytesKeepsTheBarInProportion() {
        // Both values exceed Integer.MAX_VALUE (2,147,483,647), so the bar must be scaled; only
        // the ratio of progress to max, 0.5 within 0.01, is checked.
        new DownloadNotification(app, null).progress(1_500_000_000L, 3_000_000_000L, null);
        ProgressBar bar = downloadingView().findViewById(R.id.progressBar);
        assertEquals(0.5f, bar.getProgress() / (float) bar.getMax(), 0.01f);
    }

    @Test
    public void pauseShowsResumeWhichFinishesTheDownload() throws Exception {
        start("/movie.mp4", null);
        waitForProgress();
        click(R.id.actionPause);
        // The pause click is delivered synchronously, so the paused message is already showing
        // without a wait.
        assertEquals(app.getString(R.string.download_paused), text(com.facebook.R.id.message));
        assertTrue(shows(R.id.actionResume) && shows(R.id.actionCancel) && !shows(R.id.actionPause));
        click(R.id.actionResume);
        waitForEnd();
        assertDownloaded();
    }

    @Test
    public void cancelRemovesTheNotificationAndStops() throws Exception {
        start("/movie.mp4", null);
        waitForProgress();
        click(R.id.actionCancel);
        // Stop leaves the foreground with REMOVE, so the downloading notification is gone.
        assertNull(downloading());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void notFoundFailsAndTapOpensSplash() throws Exception {
        // The server has no context for /missing.mp4, so HttpServer answers 404, okdownload
        // reports an error and the service finishes.
        start("/missing.mp4", null);
        waitForEnd();
        assertEquals(app.getString(R.string.download_failed), text(com.facebook.R.id.message));
        // Tapping the failed notification opens the launcher activity on the downloading page.
        downloading().contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashScreenActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("PAGE_DOWNLOADING", opened.getStringExtra("EXTRA_GO_TO_PAGE"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void posterShowsScaledOnBothNotifications() throws Exception {
        File poster = new File(app.getCacheDir(), "poster.png");
        try (OutputStream out = new FileOutputStream(poster)) {
            // A 400 by 600 poster scaled so its longer side is 200 uses a ratio of 200/600 = 1/3,
            // which gives 133.3, rounded to 133, by 200.
            Bitmap.createBitmap(400, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        start("/movie.mp4", "file://" + poster.getPath());
        waitForEnd();
        ImageView image = downloadingView().findViewById(com.facebook.R.id.image);
        Bitmap slot = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertEquals(133, slot.getWidth());
        assertEquals(200, slot.getHeight());
        // Android shrinks a large icon to its own size as it builds the notification.
        Bitmap icon = ((BitmapDrawable) downloaded().getLargeIcon().loadDrawable(app)).getBitmap();
        // Only the aspect ratio is checked, within 0.02 of 133/200.
        assertEquals(133 / 200f, icon.getWidth() / (float) icon.getHeight(), 0.02f);
    }
}
