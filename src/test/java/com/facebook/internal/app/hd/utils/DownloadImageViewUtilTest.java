/*
 * Tests how DownloadImageViewUtil sizes a Fresco poster request for a view that has no size of its
 * own. A known height dimension must produce resize options from that height and its matching
 * width, while an unrecognised dimension must leave the view without a controller. Each check
 * builds a fresh activity and view, then runs the main looper before reading the result.
 */
package com.facebook.internal.app.hd.utils;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;

import com.facebook.drawee.view.SimpleDraweeView;
import com.movies.crums.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadImageViewUtilTest {

    private SimpleDraweeView posterView(int heightDimenRes) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SimpleDraweeView view = new SimpleDraweeView(activity);
        // Zero-by-zero layout params give the view no size, so the loader has to take its size
        // from dimension resources.
        activity.setContentView(view, new ViewGroup.LayoutParams(0, 0));
        DownloadImageViewUtil.executeImageViewPosterImages(view, "http://127.0.0.1/poster.jpg", heightDimenRes);
        // Runs any work the loader posted to the main looper before the view is inspected.
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    private void assertResizedTo(int widthDimenRes, int heightDimenRes) {
        SimpleDraweeView view = posterView(heightDimenRes);
        int width = view.getResources().getDimensionPixelSize(widthDimenRes);
        int height = view.getResources().getDimensionPixelSize(heightDimenRes);
        // The resize is read from the controller's toString, which includes "resizeOptions="
        // followed by the width and height in pixels, for example "resizeOptions=WxH".
        assertTrue(view.getController().toString().contains("resizeOptions=" + width + "x" + height));
    }

    @Test
    public void viewWithoutSizeIsResizedToMatchingDimensions() {
        assertResizedTo(R.dimen.movix_width_big, R.dimen.movix_height_big);
        assertResizedTo(R.dimen.movix_downloaded_width, R.dimen.movix_downloaded_height);
    }

    @Test
    public void unknownDimensionLoadsNothing() {
        // With this dimension no controller is set, so no request is made.
        assertNull(posterView(R.dimen.media_width_poster).getController());
    }
}
