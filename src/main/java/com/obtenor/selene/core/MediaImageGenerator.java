/*
 * Produces bitmaps of a Media at given times through native code. Images come either in batches
 * delivered through a Callback or one at a time for a presentation camera. Each Image carries its
 * bitmap along with the requested time and the actual time, and the two can differ.
 */
package com.obtenor.selene.core;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.obtenor.androidcommons.util.AVTime;

public class MediaImageGenerator extends RefCounted {

    public static class Image {
        @Nullable
        public final Bitmap bitmap;
        public final AVTime requestedTime;
        public final AVTime actualTime;

        Image(int width, int height, AVTime requestedTime, AVTime actualTime) {
            // A zero width or height gives a null bitmap instead of calling Bitmap.createBitmap,
            // which rejects sizes that are not positive.
            if (width != 0 && height != 0) {
                this.bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            } else {
                this.bitmap = null;
            }
            this.requestedTime = requestedTime;
            this.actualTime = actualTime;
        }

        /**
         * Wraps a bitmap the caller already has, instead of allocating one from a size.
         */
        public Image(@NonNull Bitmap bitmap, AVTime requestedTime, AVTime actualTime) {
            this.bitmap = bitmap;
            this.requestedTime = requestedTime;
            this.actualTime = actualTime;
        }
    }
    public interface Callback {
        void onMediaImage(Image image);
    }

    public MediaImageGenerator(Media media, boolean isHighQuality) {
        super();

        init(media, isHighQuality);
    }
    
    private native void init(Media media, boolean isHighQuality);

    public native void generateImagesForTimes(int imageWidth, int imageHeight, AVTime[] times, AVTime tolerance, Callback callback);

    public native void cancelAllImageGeneration();
    public native void cancelPendingTasks();

    public native Image getImageForTime(int imageWidth, int imageHeight, Camera presentationCamera, AVTime requestedTime, AVTime tolerance);
}
