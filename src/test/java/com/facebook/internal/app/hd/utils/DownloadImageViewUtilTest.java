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
        activity.setContentView(view, new ViewGroup.LayoutParams(0, 0));
        DownloadImageViewUtil.executeImageViewPosterImages(view, "http://127.0.0.1/poster.jpg", heightDimenRes);
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    @Test
    public void viewWithoutSizeIsResizedToMatchingDimensions() {
        SimpleDraweeView view = posterView(R.dimen.movix_height_big);
        int width = view.getResources().getDimensionPixelSize(R.dimen.movix_width_big);
        int height = view.getResources().getDimensionPixelSize(R.dimen.movix_height_big);
        assertTrue(view.getController().toString().contains("resizeOptions=" + width + "x" + height));
    }

    @Test
    public void unknownDimensionLoadsNothing() {
        assertNull(posterView(R.dimen.media_width_poster).getController());
    }
}
