/*
 * Initializes Fresco once for the whole process, before any activity or service runs, so later
 * calls such as Fresco.getImagePipeline() find a configured pipeline.
 */
package com.facebook.internal.app.hd;

import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;

public class MovixApplication extends Application {

    /**
     * Fresco runs without its native libraries: Java memory chunks and the Java transcoder.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        ImagePipelineConfig config = ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER)
                .experiment().setNativeCodeDisabled(true)
                .build();
        // The last argument keeps Fresco from loading native code at all, matching the disabled
        // native code in the config; null leaves Drawee's defaults in place.
        Fresco.initialize(this, config, null, false);
    }
}
