/*
 * Loads a remote image into a Fresco drawee view, decoded at a requested size rather than at full
 * source size. executeImageViewPosterImages waits until the view has had a chance to lay out and
 * reads its measured size. If that size is still zero, it falls back to a known pair of dimension
 * resources. It then hands the size to executeImageView, which builds the request and attaches a
 * new controller to the view.
 */
package com.facebook.internal.app.hd.utils;

import android.net.Uri;

import androidx.annotation.DimenRes;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.movies.crums.R;

import kmobile.library.utils.Log;

public class DownloadImageViewUtil {

    public static void executeImageView(SimpleDraweeView imageView, String url, int width, int height) {
        // ResizeOptions asks the pipeline to decode near width x height, so a large poster is not
        // held in memory at full resolution.
        ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url))
                .setResizeOptions(new ResizeOptions(width, height))
                .build();

        DraweeController controller = Fresco.newDraweeControllerBuilder()
                .setOldController(imageView.getController())
                .setImageRequest(imageRequest)
                .build();

        imageView.setController(controller);
    }

    // Maps a height dimension to its matching width dimension, or -1 if unknown.
    @DimenRes
    private static int getWidthDimenRes(@DimenRes int heightDimenRes) {
        // Only these four height dimensions have a width partner; any other resource id gives -1.
        switch (heightDimenRes) {
            case R.dimen.media_height_poster:
                return R.dimen.media_width_poster;
            case R.dimen.movix_height_big:
                return R.dimen.movix_width_big;
            case R.dimen.movix_height_small:
                return R.dimen.movix_width_small;
            case R.dimen.movix_downloaded_height:
                return R.dimen.movix_downloaded_width;
        }
        return -1;
    }

    public static void executeImageViewPosterImages(SimpleDraweeView imageView, String url,
                                                    @DimenRes int heightDimenRes) {
        // Posting to the view's queue lets a pending layout pass finish first, so getWidth and
        // getHeight are more likely to be non-zero.
        imageView.post(() -> {
            int width = imageView.getWidth();
            int height = imageView.getHeight();

            // If either side is zero, both sides are replaced from resources, not just the missing
            // one.
            if (width == 0 || height == 0) {
                int widthDimenRes = getWidthDimenRes(heightDimenRes);
                // An unmapped height dimension makes the call do nothing, and the view keeps
                // whatever it showed before.
                if (widthDimenRes == -1) return;

                width = imageView.getResources().getDimensionPixelSize(widthDimenRes);
                height = imageView.getResources().getDimensionPixelSize(heightDimenRes);
            }

            Log.i("Width : " + width + "   Height : " + height);

            executeImageView(imageView, url, width, height);
        });
    }

}
