/*
 * Holds one movie's display data, which travels inside a serialized FilePlayer. It turns that data
 * into styled title text and into a Fresco request for the poster.
 */
package com.facebook.internal.app.hd.network.model;

import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.core.text.HtmlCompat;

import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;

import java.io.Serializable;

/**
 * A movie: its title, year and poster URL.
 */
public class Movix implements Serializable {

    private final String title;
    private final String year;
    private final String poster;

    public Movix(String title, String year, @Nullable String poster) {
        this.title = title;
        this.year = year;
        this.poster = poster;
    }

    public CharSequence getTitleWithYearInHtml() {
        // Only the title is HTML-escaped, so a title such as "A & B" shows literally inside the
        // bold tags; "Big Buck Bunny" and "2008" give a bold title followed by " (2008)".
        return HtmlCompat.fromHtml("<b>" + TextUtils.htmlEncode(title) + "</b> (" + year + ")",
                HtmlCompat.FROM_HTML_MODE_LEGACY);
    }

    /**
     * The decoded poster from Fresco's image pipeline, or null when the movie has no poster.
     */
    @Nullable
    public DataSource<CloseableReference<CloseableImage>> getPosterImageDataSource() {
        // isEmpty covers both a null and an empty poster URL, so neither starts a fetch.
        if (TextUtils.isEmpty(poster)) return null;
        // The result arrives asynchronously; the caller subscribes to the returned DataSource.
        return Fresco.getImagePipeline().fetchDecodedImage(ImageRequest.fromUri(poster), null);
    }
}
