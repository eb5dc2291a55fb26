// Stand-in for the native engine (libselene): MediaImageGenerator. Images are blank bitmaps of the
// size asked, stamped with the time of the clip sample they stand for; batches are delivered from
// a worker thread once the caller has started waiting, as after a real decode.
package com.obtenor.selene.engine;

import com.obtenor.androidcommons.util.AVTime;
import com.obtenor.selene.core.Camera;
import com.obtenor.selene.core.Media;
import com.obtenor.selene.core.MediaImageGenerator;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(className = "com.obtenor.selene.core.MediaImageGenerator", isInAndroidSdk = false)
public class ShadowMediaImageGenerator extends ShadowRefCounted {
    private ShadowMedia media;
    private volatile boolean cancelled;

    @Implementation
    protected void init(Media media, boolean isHighQuality) {
        this.media = ShadowMedia.of(media);
    }

    private MediaImageGenerator.Image image(int width, int height, AVTime requested) {
        boolean draw = media.valid && !cancelled;
        return ReflectionHelpers.callConstructor(MediaImageGenerator.Image.class,
                ClassParameter.from(int.class, draw ? width : 0),
                ClassParameter.from(int.class, draw ? height : 0),
                ClassParameter.from(AVTime.class, requested),
                ClassParameter.from(AVTime.class, media.sampleTime(media.sampleFor(requested))));
    }

    @Implementation
    protected void generateImagesForTimes(int imageWidth, int imageHeight, AVTime[] times, AVTime tolerance, MediaImageGenerator.Callback callback) {
        cancelled = false;
        Thread caller = Thread.currentThread();
        Thread worker = new Thread(() -> {
            long deadline = System.currentTimeMillis() + 1000;
            while (caller.isAlive() && caller.getState() == Thread.State.RUNNABLE && System.currentTimeMillis() < deadline) {
                Thread.yield();
            }
            for (AVTime time : times) {
                callback.onMediaImage(image(imageWidth, imageHeight, time));
            }
        }, "MediaImageGenerator stand-in");
        worker.setDaemon(true);
        worker.start();
    }

    @Implementation
    protected void cancelAllImageGeneration() {
        cancelled = true;
    }

    @Implementation
    protected void cancelPendingTasks() {
        cancelled = true;
    }

    @Implementation
    protected MediaImageGenerator.Image getImageForTime(int imageWidth, int imageHeight, Camera presentationCamera, AVTime requestedTime, AVTime tolerance) {
        cancelled = false;
        return image(imageWidth, imageHeight, requestedTime);
    }
}
