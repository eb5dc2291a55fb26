/*
 * Builds one thumbnail per project asset, together with its duration and video type, behind a
 * static cache with memory and disk layers. initialize must run first; the other entry points
 * throw IllegalStateException otherwise. A request is answered synchronously from memory when
 * possible. Otherwise a single worker thread checks disk, then renders a photo through its motion
 * track with OpenGL or grabs a video frame, and posts the result to the main thread. Pending work
 * is tracked per cache key so it can be cancelled, and results travel as ThumbnailInfo, which
 * archives the image as JPEG bytes.
 */
package com.obtenor.selene.thumbnail;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Size;

import com.obtenor.androidcommons.util.AVTime;
import com.obtenor.androidcommons.util.Archivable;
import com.obtenor.androidcommons.util.AssertUtils;
import com.obtenor.androidcommons.util.DiskCache;
import com.obtenor.androidcommons.util.DispatchQueue;
import com.obtenor.androidcommons.util.IOUtils;
import com.obtenor.androidcommons.util.KeyedArchiver;
import com.obtenor.androidcommons.util.Logger;
import com.obtenor.selene.core.Camera;
import com.obtenor.selene.core.CameraRenderer;
import com.obtenor.selene.core.GLContext;
import com.obtenor.selene.core.GLSurface;
import com.obtenor.selene.core.GLTexture;
import com.obtenor.selene.core.Media;
import com.obtenor.selene.core.MediaImageGenerator;
import com.obtenor.selene.core.MotionTrack;
import com.obtenor.selene.device.DeviceCompatUtils;
import com.obtenor.selene.model.Asset;
import com.obtenor.selene.model.AssetLoader;
import com.obtenor.selene.util.AssetFileData;
import com.obtenor.selene.util.BitmapUtils;
import com.obtenor.selene.util.RyloDirectoryUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.jetbrains.annotations.NotNull;

public class ProjectThumbnailGenerator {

    private static final Logger logger = new Logger(ProjectThumbnailGenerator.class);

    /**
     * Created by initialize; null before it.
     */
    private static DiskCache diskCache;
    /**
     * A single worker thread, so requests are handled one at a time in submission order.
     */
    private static ExecutorService operationQueue;
    /**
     * Cache key to the newest submitted task for it; entries go on completion or cancellation.
     */
    private static final Map<String, Future<?>> requests = new Hashtable<>();

    private static final String SharedPrefName = "ProjectThumbnailGenerator";
    private static final String VersionKey = "version";
    private static final int CURRENT_VERSION = 1;

    /**
     * Checked by every other public method through assertInitialized; later initialize calls
     * return early.
     */
    private static volatile boolean isInitialized = false;

    public static void initialize(Context context) {
        if (isInitialized) {
            return;
        }

        operationQueue = Executors.newSingleThreadExecutor();
        // The cache's size argument is 8 on low-RAM devices and 64 otherwise.
        diskCache = new DiskCache(RyloDirectoryUtils.Companion.tmpFolderFile(), "projectthumbnails", DeviceCompatUtils.Companion.isLowRamDevice(context) ? 8 : 64);

        final SharedPreferences prefs = context.getSharedPreferences(SharedPrefName, Context.MODE_PRIVATE);
        final int cachedVersion = prefs.getInt(VersionKey, -1);

        // No stored value reads as -1, so the first run clears the cache too.
        if (cachedVersion != CURRENT_VERSION) {
            diskCache.clear();
            prefs.edit().putInt(VersionKey, CURRENT_VERSION).apply();
        }

        isInitialized = true;
    }

    private static void assertInitialized() {
        if (!isInitialized) {
            throw new IllegalStateException("not initialized");
        }
    }

    /**
     * Null assets are ignored. cancel(false) keeps a task that has not started from running, so
     * its completion never fires; a task already running is not interrupted and still calls back.
     */
    public static void cancelThumbnailRequestForAsset(Asset asset) {
        assertInitialized();

        if (asset == null) {
            return;
        }

        final String cacheKey = cacheKeyForAsset(asset);
        final Future<?> future = requests.get(cacheKey);
        if (future != null) {
            logger.v("Canceling generation for " + asset);
            future.cancel(false);
            requests.remove(cacheKey);
        }
    }

    /**
     * allowInterrupt true also interrupts a task already running on the worker.
     */
    public static void cancelAllRequests(boolean allowInterrupt) {
        assertInitialized();

        for (final Future<?> future : requests.values()) {
            future.cancel(allowInterrupt);
        }
        requests.clear();
    }

    public static void clearInMemoryCache() {
        assertInitialized();

        diskCache.clearMemory();
    }

    public static void deleteThumbnailForAsset(Asset asset) {
        assertInitialized();

        final String cacheKey = cacheKeyForAsset(asset);
        diskCache.remove(cacheKey);
    }

    /**
     * A memory hit calls completion synchronously on the caller's thread, which need not be main.
     * Other requests must come from the main thread and complete later on it, unless cancelled
     * first. A repeat call for the same asset submits another task, and the map then tracks only
     * the newest.
     */
    public static void generateThumbnailForAsset(final Asset asset, final Size size, final Completion completion) {
        assertInitialized();

        AssertUtils.assertTrue("Completion handler needed", completion != null);

        final String cacheKey = cacheKeyForAsset(asset);

        final ThumbnailInfo inMemoryThumbnailInfo = diskCache.getFromMemory(cacheKey);
        if (inMemoryThumbnailInfo != null) {
            completion.onCompletion(inMemoryThumbnailInfo);
            return;
        }

        AssertUtils.assertTrue("Main thread only", DispatchQueue.isMainThread());

        // Holder for the task's own future. The main-thread callback reads it only after
        // assignment, because it runs on the main thread, which is still inside this method until
        // the future is stored.
        final Future<?>[] self = new Future<?>[1];
        final Future<?> future = operationQueue.submit(new Runnable() {
            @Override
            public void run() {
                logger.i("Handling asset: " + asset.getUuidString());

                final ThumbnailInfo[] thumbnailInfo = {diskCache.get(cacheKey, ThumbnailInfo.unarchiver)};
                if (thumbnailInfo[0] == null) {
                    logger.i("Generating thumbnail for Media: " + asset.getUuidString());

                    thumbnailInfo[0] = generateThumbnailForAsset(asset, size, cacheKey);
                }

                DispatchQueue.onMain(new Runnable() {
                    @Override
                    public void run() {
                        // Removes the entry only if it still belongs to this task, so a newer
                        // request for the same asset keeps its own.
                        if (requests.get(cacheKey) == self[0]) {
                            requests.remove(cacheKey);
                        }
                        completion.onCompletion(thumbnailInfo[0]);

                        // Set after completion runs: the caller sees GENERATED for a fresh result,
                        // while later holders of this object see CACHED. Records read from disk
                        // start as CACHED through the field default.
                        thumbnailInfo[0].thumbnailSource = ThumbnailSource.CACHED;

                        logger.d("Just removed " + asset.getUuidString() + ". Request size: " + requests.size());
                    }
                });
            }
        });

        self[0] = future;
        requests.put(cacheKey, future);

        logger.d("Just added " + asset.getUuidString() + ". Request size: " + requests.size());
    }

    /**
     * Example: uuid "1234" gives "1234.thumb"; the same key names both disk entries and
     * request-map entries.
     */
    private static String cacheKeyForAsset(Asset asset) {
        return asset.getUuidString() + ".thumb";
    }

    /**
     * Runs on the worker thread. Always returns a ThumbnailInfo marked GENERATED, but caches it
     * only when a bitmap was produced, so failed assets are tried again on the next request.
     */
    private static ThumbnailInfo generateThumbnailForAsset(final Asset asset, final Size size, final String cacheKey) {
        final AssetLoader assetLoader = new AssetLoader(asset);

        Bitmap bitmap = null;

        AVTime duration = null;
        Asset.VideoType type = null;

        // With a missing or invalid motion track nothing is decoded; the result has no thumbnail,
        // duration or type.
        if (assetLoader.getMotionTrack() != null && assetLoader.getMotionTrack().isValid()) {
            if (asset.getMediaType() == Asset.MediaType.PHOTO) {

                final Camera camera = assetLoader.getMotionTrack().getThumbnailCamera(size);
                Bitmap result = null;

                try {
                    final byte[] bytes = AssetFileData.dataContentsOfAsset(asset);
                    final BitmapFactory.Options options = new BitmapFactory.Options();
                    // Keeps every fourth pixel in each direction; an 8000x4000 photo decodes to
                    // 2000x1000 before resizing and rendering.
                    options.inSampleSize = PHOTO_SAMPLE_SIZE;

                    result = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                    if (result != null) {
                        result = BitmapUtils.INSTANCE.resizeBitmapIfNeeded(result);
                        bitmap = ProjectThumbnailGenerator.renderBitmap(result, assetLoader.getMotionTrack(), camera, size);
                    }
                    // Set even when decoding returned null; an IOException leaves the type null.
                    type = Asset.VideoType.NONE;
                } catch (IOException e) {
                    logger.e(e);
                } finally {
                    // The decoded source is recycled in every case; renderBitmap returns the
                    // bitmap read back from its own framebuffer.
                    if (result != null) {
                        result.recycle();
                    }
                }
            } else {
                duration = assetLoader.getMedia().duration();

                MediaImageGenerator.Image result = null;
                // A missing or zero duration skips decoding, but the type below is still recorded.
                if (duration != null && duration.value() > 0) {
                    final Media media = assetLoader.getMedia();
                    // The frame time is the duration scaled by the asset's thumbnail position.
                    final AVTime requestedTime = duration.times(asset.getThumbnailPosition());

                    result = generateVideoThumbnail(media, size, requestedTime, false);
                    if (result == null || result.bitmap == null) {
                        // Retries with MediaCodec after the first attempt, without it, yields no
                        // bitmap.
                        result = generateVideoThumbnail(media, size, requestedTime, true);
                    }
                }

                // 180 wins over the other checks; any other video is 5.8K when is58kVideo holds,
                // else 4K.
                type = assetLoader.is180Video() ? Asset.VideoType.VIDEO_180 : (assetLoader.is58kVideo() ? Asset.VideoType.VIDEO_360_5_8K : Asset.VideoType.VIDEO_360_4K);

                if (result != null && result.bitmap != null) {
                    bitmap = result.bitmap;
                }
            }
        }
        assetLoader.release();

        final ThumbnailInfo thumbnailInfo = new ThumbnailInfo();
        thumbnailInfo.thumbnailSource = ThumbnailSource.GENERATED;
        thumbnailInfo.duration = duration;
        thumbnailInfo.videoType = type;
        if (bitmap != null) {
            thumbnailInfo.thumbnail = bitmap;
            diskCache.put(cacheKey, thumbnailInfo);
        }
        return thumbnailInfo;
    }

    /**
     * Builds a new generator for each attempt and releases it in finally, even when
     * getImageForTime throws.
     */
    private static MediaImageGenerator.Image generateVideoThumbnail(Media media, final Size size, AVTime requestedTime, boolean useMediaCodec) {
        MediaImageGenerator generator = null;
        try {
            generator = new MediaImageGenerator(media, useMediaCodec);
            return generator.getImageForTime(size.getWidth(), size.getHeight(), null, requestedTime, AVTime.Companion.zero());
        } finally {
            if (generator != null) {
                generator.release();
            }
        }
    }

    /**
     * Creates its own GL context and an offscreen surface of the target size, current on the
     * calling thread. It renders the texture through the given camera with the motion track's warp
     * at time zero, reads the framebuffer back, then releases texture, renderer, surface and
     * context in that order.
     */
    private static Bitmap renderBitmap(Bitmap bitmap, MotionTrack motionTrack, Camera camera, Size size) {
        GLContext glContext = new GLContext();
        GLSurface glSurface = new GLSurface(glContext, size.getWidth(), size.getHeight()) ;
        glSurface.makeCurrent();
        CameraRenderer renderer = new CameraRenderer("rgba", motionTrack.getCamera());
        GLTexture texture = new GLTexture(bitmap);
        renderer.setTexture(texture, AVTime.Companion.zero());
        renderer.setCamera(camera);
        renderer.renderTo(glSurface.getFrameBuffer(), motionTrack.warpForPts(AVTime.Companion.zero()));

        Bitmap output = glSurface.getFrameBuffer().getBitmap();
        texture.release();
        renderer.release();
        glSurface.release();
        glContext.release();
        return output;
    }

    /**
     * Called on the main thread for queued requests, or on the caller's thread for a memory hit.
     */
    public interface Completion {
        void onCompletion(ThumbnailInfo thumbnailInfo);
    }

    private static final int PHOTO_SAMPLE_SIZE = 4;

    public enum ThumbnailSource {
        CACHED, GENERATED
    }

    /**
     * Holds a decoded bitmap, its JPEG bytes, or both, plus duration and video type.
     */
    public static class ThumbnailInfo implements Archivable {

        public static final Unarchiver<ThumbnailInfo> unarchiver = new Unarchiver<ThumbnailInfo>() {
            @Override
            public ThumbnailInfo unarchive(KeyedArchiver coder) throws KeyedArchiver.ArchiveException {
                return new ThumbnailInfo(coder);
            }
        };

        private Bitmap thumbnail = null;
        private byte[] thumbnailData = null;
        private ThumbnailSource thumbnailSource = ThumbnailSource.CACHED;
        private AVTime duration;
        private Asset.VideoType videoType;

        protected ThumbnailInfo() {}

        /**
         * The bitmap stays null until getThumbnail decodes the bytes. Video type is stored as the
         * enum ordinal, default 0, so reordering Asset.VideoType changes what existing entries
         * mean unless CURRENT_VERSION is raised to clear the cache.
         */
        protected ThumbnailInfo(KeyedArchiver coder) throws KeyedArchiver.ArchiveException {
            duration = (AVTime) coder.decodeObject("duration", null);
            thumbnailData = (byte[]) coder.decodeObject("thumbnailData");
            videoType = Asset.VideoType.values()[(int) coder.decodeLong("videoType", 0)];
        }

        /**
         * Decodes at once and keeps both forms; video type stays null, unlike records built by
         * generation.
         */
        public ThumbnailInfo(@NotNull byte[] thumbnailData, AVTime duration) {
            this.thumbnailData = thumbnailData;
            this.thumbnail = BitmapFactory.decodeByteArray(thumbnailData, 0, thumbnailData.length);
            this.thumbnailSource = ThumbnailSource.GENERATED;
            this.duration = duration;
        }

        /**
         * Needs a non-null video type. The bitmap is compressed to JPEG at quality 80 only when no
         * bytes exist yet; the bytes are kept for later archives.
         */
        @Override
        public void archive(KeyedArchiver coder) {
            coder.encode("duration", duration);
            coder.encode("videoType", videoType.ordinal());

            if (thumbnail != null && thumbnailData == null) {
                final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                thumbnail.compress(Bitmap.CompressFormat.JPEG, 80, baos);
                thumbnailData = baos.toByteArray();
                IOUtils.close(baos);
            }

            coder.encode("thumbnailData", thumbnailData);
        }

        public Bitmap getThumbnail() {
            // On a failed decode the bytes are kept and null is returned, so the next call tries
            // again.
            if (thumbnail == null && thumbnailData != null) {
                thumbnail = BitmapFactory.decodeByteArray(thumbnailData, 0, thumbnailData.length);
                if (thumbnail != null) {
                    thumbnailData = null; // Don't keep both around in memory.
                }
                return thumbnail;
            }
            return thumbnail;
        }

        public ThumbnailSource getThumbnailSource() {
            return thumbnailSource;
        }

        public AVTime getDuration() {
            // Records without a duration, such as photos, read as zero.
            return duration == null ? AVTime.Companion.zero() : duration;
        }

        public Asset.VideoType getMediaInfoType() {
            // Null for records built from bytes, or when a photo's file could not be read.
            return videoType;
        }
    }
}
