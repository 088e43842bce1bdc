package com.facebook.ads.model;

import com.facebook.internal.app.hd.network.model.Movix;

import java.io.Serializable;

/**
 * A video file of a movie: its URL and its resolution, such as "720p".
 */
public class FilePlayer implements Serializable {

    private final String url;
    private final String resolution;
    private final Movix movix;

    public FilePlayer(String url, String resolution, Movix movix) {
        this.url = url;
        this.resolution = resolution;
        this.movix = movix;
    }

    public String getUrl() {
        return url;
    }

    public String getResolution() {
        return resolution;
    }

    public Movix getMovix() {
        return movix;
    }
}
