package kmobile.library.utils;

import android.graphics.Bitmap;

public class BitmapManager {

    /**
     * Returns a copy whose longer side is at most maxImageSize, keeping the aspect ratio.
     */
    public static Bitmap scaleDown(Bitmap bitmap, float maxImageSize, boolean filter) {
        float ratio = Math.min(1f, Math.min(maxImageSize / bitmap.getWidth(), maxImageSize / bitmap.getHeight()));
        int width = Math.round(ratio * bitmap.getWidth());
        int height = Math.round(ratio * bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, width, height, filter);
    }
}
