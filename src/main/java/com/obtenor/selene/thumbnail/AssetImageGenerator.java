/*
 * Produces video-frame thumbnails of an asset's media at requested times, backed by one static
 * disk cache that every instance shares. Requests enter on a request queue: cache hits are
 * answered at once, and misses wait in an insertion-ordered set. A decode queue then pulls batches
 * from that set, runs each through a MediaImageGenerator and blocks until every frame in the batch
 * has called back. release stops both queues, tears the generator down on the decode queue and can
 * wait for a batch in flight.
 */
package com.obtenor.selene.thumbnail;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Size;

import com.obtenor.androidcommons.util.AVTime;
import com.obtenor.androidcommons.util.Archivable;
import com.obtenor.androidcommons.util.AssertUtils;
import com.obtenor.androidcommons.util.DiskCache;
import com.obtenor.androidcommons.util.DispatchQueue;
import com.obtenor.androidcommons.util.IOUtils;
import com.obtenor.androidcommons.util.KeyedArchiver;
import com.obtenor.androidcommons.util.Logger;
import com.obtenor.selene.core.MediaImageGenerator;
import com.obtenor.selene.model.AssetLoader;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class AssetImageGenerator {
    private static final Logger logger = new Logger(AssetImageGenerator.class);
    /**
     * Static, so all instances read and write the same entries; keys carry the asset and output
     * size to keep them apart.
     */
    private static final DiskCache diskCache = new DiskCache("assetgenerator");

    private static final int MAX_WIDTH = 1440;
    private static final int MAX_HEIGHT = 1440;

    private static final String SharedPrefName = "AssetImageGenerator";
    private static final String VersionKey = "version";
    /**
     * A stored value that differs, including the -1 read when none is stored yet, wipes the disk
     * cache once at construction.
     */
    private static final int CURRENT_VERSION = 1;

    public static void clearCache() {
        diskCache.clear();
    }

    private final AssetLoader assetLoader;
    @Nullable
    private MediaImageGenerator generator;

    private final DispatchQueue requestQueue;
    private final DispatchQueue decodeQueue;
    /**
     * When false, every requested time goes to the decoder, and frames are never written to disk.
     */
    private final boolean enableCache;

    /**
     * Times still waiting to be decoded. LinkedHashSet drops duplicate requests and keeps arrival
     * order, so batches take the oldest times first.
     */
    private final Set<AVTime> requestedTimes;
    private final Size maximumSize;

    /**
     * Set once by release; afterwards new requests assert, cancellations are ignored and late
     * frames are neither cached nor delivered.
     */
    private final AtomicBoolean isReleased = new AtomicBoolean(false);

    /**
     * Also the monitor that release waits on while a batch is decoding.
     */
    private final AtomicBoolean isGeneratingThumbnails = new AtomicBoolean(false);

    public AssetImageGenerator(@NonNull Context context, @NonNull AssetLoader assetLoader, @NonNull Size thumbnailSize, boolean enableCache, boolean useMediaCodec) {
        this.assetLoader = assetLoader;
        this.enableCache = enableCache;
        generator = new MediaImageGenerator(assetLoader.getMedia(), useMediaCodec);
        requestQueue = new DispatchQueue("generator.request");
        decodeQueue = new DispatchQueue("generator.decode");
        requestedTimes = new LinkedHashSet<>();
        final int thumbnailWidth = Math.min(thumbnailSize.getWidth(), MAX_WIDTH);
        final int thumbnailHeight = Math.min(thumbnailSize.getHeight(), MAX_HEIGHT);
        // Each dimension is clamped to 1440, then both are multiplied by the smaller clamp ratio.
        // Example: 2000x1000 clamps to 1440x1000, scale is min(0.72, 1.0) = 0.72, giving 1036x720
        // after truncation; 1000x800 stays unchanged.
        final float scale = Math.min(thumbnailWidth / (float) thumbnailSize.getWidth(), thumbnailHeight / (float) thumbnailSize.getHeight());
        maximumSize = new Size((int) (thumbnailWidth * scale), (int) (thumbnailHeight * scale));

        final SharedPreferences prefs = context.getSharedPreferences(SharedPrefName, Context.MODE_PRIVATE);
        final int cachedVersion = prefs.getInt(VersionKey, -1);

        if (cachedVersion != CURRENT_VERSION) {
            diskCache.clear();
            prefs.edit().putInt(VersionKey, CURRENT_VERSION).apply();
        }
    }

    /**
     * Must not be called after release. Cache hits are delivered from the request-queue thread, so
     * completionHandler runs on that thread as well as on whichever thread the generator calls
     * back on.
     */
    public void generateImagesAsynchronouslyForTimes(final List<AVTime> times, final MediaImageGenerator.Callback completionHandler) {
        AssertUtils.assertTrue(!isReleased.get());
        requestQueue.dispatchAsync(new Runnable() {
            @Override
            public void run() {
                if (enableCache) {
                    for (final AVTime time : times) {
                        final AssetCachedImage cachedImage = diskCache.get(keyForTime(time), AssetCachedImage.UNARCHIVER);
                        if (cachedImage != null) {
                            completionHandler.onMediaImage(new MediaImageGenerator.Image(cachedImage.image, time, cachedImage.time));
                        } else {
                            requestedTimes.add(time);
                        }
                    }
                } else {
                    requestedTimes.addAll(times);
                }

                // Scheduled even when every time was a cache hit; the batch method then returns at
                // once on the empty set.
                decodeQueue.dispatchAsync(new Runnable() {
                    @Override
                    public void run() {
                        generateNextImageBatchWithCompletion(requestedTimes, completionHandler);
                    }
                });
            }
        });
    }

    /**
     * Removes only times still pending; times already pulled into a running batch are still
     * decoded and delivered.
     */
    public void cancelGenerationForTimes(final List<AVTime> times) {
        if (isReleased.get()) {
            return;
        }

        requestQueue.dispatchAsync(new Runnable() {
            @Override
            public void run() {
                requestedTimes.removeAll(times);
            }
        });
    }

    /**
     * With sync true the caller blocks while a batch is running; with false it returns at once and
     * teardown happens later on the decode queue.
     */
    public void release(boolean sync) {
        if (isReleased.get()) {
            return;
        }

        isReleased.set(true);

        // Drops queued requests and batch continuations, so the teardown below is the next work
        // the decode queue takes.
        requestQueue.cancelAllScheduledOperations();
        decodeQueue.cancelAllScheduledOperations();

        // Runs on the queue that drives the generator, and nulls the field so later batch calls
        // stop at the null check.
        decodeQueue.dispatchAsync(new Runnable() {
            @Override
            public void run() {
                if (generator != null) {
                    generator.cancelPendingTasks();
                    generator.cancelAllImageGeneration();
                    generator.release();
                    generator = null;
                }
            }
        });

        synchronized (isGeneratingThumbnails) {
            if (isGeneratingThumbnails.get() && sync) {
                try {
                    isGeneratingThumbnails.wait();
                } catch (InterruptedException e) {
                    logger.e("Interrupted exception", e);
                }
            }
        }
    }

    /**
     * Must run on the decode queue. Decodes one batch, blocks until all its callbacks arrive, then
     * reschedules itself; the chain ends when the pending set is empty or the generator is gone.
     */
    private void generateNextImageBatchWithCompletion(final Set<AVTime> requestedTimes, final MediaImageGenerator.Callback completionHandler) {
        if (generator == null) {
            logger.w("generateNextImageBatchWithCompletion: generator is null!");
            return;
        }

        AssertUtils.assertTrue("Invalid queue", decodeQueue.isCurrentContext());

        if (requestedTimes.size() == 0) {
            return;
        }

        final ArrayList<AVTime> timesToDecode = new ArrayList<>();
        // Done on the request queue so the set is trimmed without racing additions or
        // cancellations. Example: 25 pending times give a batch of the 18 oldest, sorted
        // ascending; 7 remain for the next pass.
        requestQueue.dispatchSync(new Runnable() {
            @Override
            public void run() {
                final AVTime[] times = requestedTimes.toArray(new AVTime[requestedTimes.size()]);
                timesToDecode.addAll(Arrays.asList(times).subList(0, Math.min(BATCH_SIZE, times.length)));
                Collections.sort(timesToDecode);
                requestedTimes.removeAll(timesToDecode);
            }
        });

        if (timesToDecode.size() == 0) {
            return;
        }

        synchronized (isGeneratingThumbnails) {
            isGeneratingThumbnails.set(true);
        }

        final AVTime[] times = new AVTime[timesToDecode.size()];
        for (int i = 0; i < times.length; i++) {
            times[i] = timesToDecode.get(i);
        }

        final Incrementer incrementer = new Incrementer();
        final int numberImagesToGenerate = times.length;

        // Per-batch monitor: the callback counts deliveries under it and wakes the decode thread
        // when the count reaches the batch size.
        final Object lock = new Object();

        generator.generateImagesForTimes(maximumSize.getWidth(), maximumSize.getHeight(), times, AVTime.Companion.zero(), new MediaImageGenerator.Callback() {
            @Override
            public void onMediaImage(MediaImageGenerator.Image image) {
                if (!isReleased.get()) {
                    // Frames without a bitmap are still forwarded and counted, so the batch can
                    // finish, but nothing is cached for them.
                    if (image.bitmap != null && enableCache) {
                        final AssetCachedImage cachedImage = new AssetCachedImage(image.bitmap, image.actualTime);
                        // Keyed by the requested time to match the lookup on request, while the
                        // record stores the frame time actually returned.
                        diskCache.put(keyForTime(image.requestedTime), cachedImage);
                    }
                    completionHandler.onMediaImage(image);
                }

                synchronized (lock) {
                    final int count = incrementer.increment();
                    if (count == numberImagesToGenerate) {
                        lock.notifyAll();
                    }
                }
            }
        });

        // Keeps one batch in flight at a time; an interrupt ends the wait early and the method
        // carries on.
        synchronized (lock) {
            try {
                while (incrementer.count < numberImagesToGenerate) {
                    lock.wait();
                }
            } catch (InterruptedException e) {
                logger.e(e);
            }
        }

        // Wakes any release(true) caller waiting on this monitor.
        synchronized (isGeneratingThumbnails) {
            isGeneratingThumbnails.set(false);
            isGeneratingThumbnails.notifyAll();
        }

        // Posted rather than looped, so release's cancelAllScheduledOperations can stop the chain
        // between batches.
        decodeQueue.dispatchAsync(new Runnable() {
            @Override
            public void run() {
                generateNextImageBatchWithCompletion(requestedTimes, completionHandler);
            }
        });
    }

    /**
     * Uses the uri's uuid query parameter, or its last path segment when absent. Example: uuid
     * "abc" at 1036x720 and 500000000 ns gives "abc;1036;720;500000000".
     */
    private String keyForTime(AVTime time) {
        final Uri uri = assetLoader.getUri();
        final String uuid = uri.getQueryParameter("uuid");
        final String key = uuid == null ? uri.getLastPathSegment() : uuid;

        return key
                + ";" + maximumSize.getWidth()
                + ";" + maximumSize.getHeight()
                + ";" + time.nanos();
    }

    /**
     * Disk-cache record pairing a thumbnail bitmap with the media time it was taken from.
     */
    private static class AssetCachedImage implements Archivable {

        public static final Unarchiver<AssetCachedImage> UNARCHIVER = new Unarchiver<AssetCachedImage>() {
            @Override
            public AssetCachedImage unarchive(KeyedArchiver coder) {
                return new AssetCachedImage(coder);
            }
        };

        protected Bitmap image;
        protected AVTime time;

        private AssetCachedImage(Bitmap image, AVTime time) {
            this.time = time;
            this.image = image;
        }

        private AssetCachedImage(KeyedArchiver coder) {
            final byte[] bytes = (byte[]) coder.decodeObject("image");
            image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            // A record without a stored time reads back as zero.
            time = coder.decodeObject("time", AVTime.Companion.zero());
        }

        @Override
        public void archive(KeyedArchiver coder) {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // JPEG at quality 80, so cached frames are lossy copies of the decoded ones.
            image.compress(Bitmap.CompressFormat.JPEG, 80, baos);
            final byte[] bytes = baos.toByteArray();
            IOUtils.close(baos);
            coder.encode("image", bytes);
            coder.encode("time", time);
        }
    }

    /**
     * Touched only while holding its batch's lock.
     */
    private static class Incrementer {
        int count = 0;

        public int increment() {
            count++;
            return count;
        }
    }

    private static final int BATCH_SIZE = 18;
}
