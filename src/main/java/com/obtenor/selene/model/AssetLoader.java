/*
 * Gives access to a library asset's media, motion track, media extractor and decoded photo
 * texture, opening each lazily from a local file or over USB depending on the scheme of the URI
 * resolved at construction. Media and the photo motion track are cached in fields, while a video's
 * motion track is read through the cached Media. For rylo URIs a single USB data source helper is
 * created on first use and shared by the Media and any extractors, and ring-buffer calls reach it
 * only once it exists. Reference counting starts at one, and the last release frees the helper,
 * motion track and media.
 */
package com.obtenor.selene.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.obtenor.androidcommons.api.RyloAPI;
import com.obtenor.androidcommons.proto.RyloMessage;
import com.obtenor.androidcommons.util.AssertUtils;
import com.obtenor.androidcommons.util.ByteSize;
import com.obtenor.androidcommons.util.DispatchQueue;
import com.obtenor.androidcommons.util.Logger;
import com.obtenor.selene.core.FileDataSource;
import com.obtenor.selene.core.GLSurface;
import com.obtenor.selene.core.GLTexture;
import com.obtenor.selene.core.Media;
import com.obtenor.selene.core.MotionTrack;
import com.obtenor.selene.model.helper.RyloMediaExtractor;
import com.obtenor.selene.usb.OnRyloMediaDataSource;
import com.obtenor.selene.usb.OnRyloMotionTrackDataSource;
import com.obtenor.selene.usb.helper.UsbDataSourceHelper;
import com.obtenor.selene.usb.helper.UsbDataSourceHelperWithRingBuffer;
import com.obtenor.selene.util.AssetFileData;
import com.obtenor.selene.util.BitmapUtils;

import java.io.IOException;

/**
 * Encapsulates loading Assets: media, motion track and GL textures, either from a local
 * file or from the Rylo over USB.
 *
 * Reference counted; the underlying resources are freed once the last reference is released.
 */
public class AssetLoader {
    private static final Logger logger = new Logger(AssetLoader.class);

    /**
     * Bitrate in megabits per second above which getQuality reports HIGH; a bitrate exactly equal
     * to it counts as NORMAL.
     */
    private static final double HIGH_NORMAL_QUALITY_THRESHOLD_MBPS = 90;
    /**
     * Static, so every loader hands its photo decoding to this one queue instead of the calling
     * thread.
     */
    private static DispatchQueue bmpLoadQueue = new DispatchQueue("com.obtenor.assetloader");

    private final Exception createdStack;

    private final Asset asset;
    private final Uri uri;

    /**
     * Starts at one because the constructor's caller owns the first reference; each retain must be
     * matched by one release.
     */
    private int refCount = 1;

    /**
     * When non-null, the USB helper is built with a ring buffer that reports buffering changes to
     * this listener.
     */
    private RingBufferListener ringBufferListener;

    private Media media = null;

    private MotionTrack motionTrack = null;

    private UsbDataSourceHelper usbDataSourceHelper;

    /**
     * Told by the ring-buffer USB helper when buffering starts and stops.
     */
    public interface RingBufferListener {
        void isBuffering();
        void isNoLongerBuffering();
    }

    public AssetLoader(Asset asset){
        this(asset, null);
    }

    public AssetLoader(Asset asset, RingBufferListener ringBufferListener) {
        this.asset = asset;
        // Resolved once and kept final: a file URI if the media exists locally at construction,
        // else the asset's on-device URI.
        this.uri = AssetStore.mediaUriForAsset(asset);
        this.ringBufferListener = ringBufferListener;

        createdStack = new Exception();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    public final synchronized void retain() {
        refCount++;
    }

    /**
     * Frees resources only on the transition to zero, the USB helper first, then the motion track,
     * then the media; a count that drops below zero is only logged with a stack trace.
     */
    public final synchronized void release() {
        refCount--;
        if (refCount == 0) {
            if (usbDataSourceHelper != null) {
                usbDataSourceHelper.release();
                usbDataSourceHelper = null;
            }
            if(motionTrack != null){
                motionTrack.release();
                motionTrack = null;
            }
            if(media != null){
                media.release();
                media = null;
            }
        } else if (refCount < 0) {
            logger.e("Over-releasing AssetLoader from", new Exception());
        }
    }

    /**
     * Average bitrate is file size over duration, e.g. 1,200 megabits over 10 seconds gives 120
     * Mbps, above 90, so HIGH; 600 megabits over 10 seconds gives 60, so NORMAL.
     */
    public synchronized RyloMessage.QualitySetting getQuality() {
        ByteSize totalSize = new ByteSize(asset.getFileSize(), ByteSize.Unit.BYTES);
        double bitrate = totalSize.toMegabits() / asset.getDuration().seconds();

        if (bitrate > HIGH_NORMAL_QUALITY_THRESHOLD_MBPS) {
            return RyloMessage.QualitySetting.QUALITY_SETTING_HIGH;
        } else {
            return RyloMessage.QualitySetting.QUALITY_SETTING_NORMAL;
        }
    }

    public Uri getUri(){
        return uri;
    }

    /**
     * Only videos get Media; photos get null. A local file that fails validation leaves the field
     * null, so the next call tries again. Schemes other than file or rylo throw a
     * RuntimeException.
     */
    public synchronized Media getMedia() {
        if(media == null && asset.getMediaType() == Asset.MediaType.VIDEO){
            if (uri.getScheme().startsWith("file")) {
                FileDataSource fileDataSource = new FileDataSource(uri.getPath(), "r");

                if (fileDataSource.isValid()) {
                        media = new Media(fileDataSource);
                 }
            } else if (uri.getScheme().startsWith("rylo")) {
                // Requires the scheme to be exactly rylo, ignoring case, not merely to start with
                // it.
                AssertUtils.assertTrue(uri.getScheme().equalsIgnoreCase("rylo"));
                media = new Media(new OnRyloMotionTrackDataSource(getFileInfo(), getUsbDataSourceHelper()));
            } else {
                throw new RuntimeException("trying to get the motion track of a cloud resource!");
            }
        }

        return media;
    }

    /**
     * Photos read and cache their track from the file header. Videos are not cached here but
     * return the track of the cached Media, or null without Media. A failed photo read leaves the
     * field null, so a later call reads again; other media types get null.
     */
    public synchronized MotionTrack getMotionTrack(){
        if(motionTrack == null){
            if(asset.getMediaType() == Asset.MediaType.PHOTO){
               motionTrack = getPhotoMotionTrack();
            }else if(asset.getMediaType() == Asset.MediaType.VIDEO){
                Media videoMedia = getMedia();
                return videoMedia == null ? null : videoMedia.getMotionTrack();
            }
        }

        return motionTrack;
    }

   /**
    * Builds the USB file descriptor from the URI: the last path segment is the key, and the size
    * and uuid query parameters fill the rest; a missing or non-numeric size makes Long.parseLong
    * throw NumberFormatException.
    */
   public RyloMessage.FileInfo getFileInfo() {
       RyloMessage.FileInfo.Builder builder = RyloMessage.FileInfo.newBuilder();
       builder.setKey(uri.getLastPathSegment());
       builder.setSize(Long.parseLong(uri.getQueryParameter("size")));
       builder.setUuid(uri.getQueryParameter("uuid"));

        return builder.build();
   }

    /**
     * Does nothing until getUsbDataSourceHelper has created the helper.
     */
    public void setUSBDataSourceRingbufferEnabled(boolean enable){
        if(usbDataSourceHelper != null)
            usbDataSourceHelper.enableRingBuffer(enable);
    }

    /**
     * Marks the first frame as shown and turns the ring buffer on; does nothing before the helper
     * exists.
     */
    public void setUSBDataSourceRingbufferHasRenderedFirstFrame(){
        if(usbDataSourceHelper != null){
            usbDataSourceHelper.setHasRenderedFirstFrame();
            usbDataSourceHelper.enableRingBuffer(true);
        }
    }

    /**
     * Created on first call and reused until the last release, so Media and extractors share one
     * helper; the ring-buffer variant is chosen only when a listener was passed to the
     * constructor.
     */
    public UsbDataSourceHelper getUsbDataSourceHelper(){
        if(usbDataSourceHelper == null){
            if(ringBufferListener == null){
                usbDataSourceHelper = new UsbDataSourceHelper(getFileInfo());
            }else {
                usbDataSourceHelper = new UsbDataSourceHelperWithRingBuffer(getFileInfo(), ringBufferListener);
            }
        }

        return usbDataSourceHelper;
    }

    private MotionTrack getPhotoMotionTrack(){
        if (asset.getMediaType() == Asset.MediaType.PHOTO) {
            MotionTrack mt = null;
            // An IOException is logged and yields a null track; non-photo assets throw a
            // RuntimeException instead.
            try {
                // The motion track is read from the first 2000 bytes of the photo
                byte[] data = AssetFileData.dataContentsOfAsset(asset, new RyloAPI.Range(0L, 2000L));

                mt = new MotionTrack(data);
            } catch (IOException e) {
                //noinspection ConstantConditions
                logger.e(e);
            }

            return mt;
        } else {
            throw new RuntimeException("Photo expected, got " + asset.getMediaType());
        }
    }

    /**
     * Returns a new extractor on each call: file URIs open the path directly, rylo URIs read
     * through the shared USB helper, and any other scheme throws.
     */
    public RyloMediaExtractor getRyloMediaExtractor() throws IOException{
        if (uri.getScheme().startsWith("file")) {
            return new RyloMediaExtractor(uri.getPath());
        } else if (uri.getScheme().startsWith("rylo")) {
            return new RyloMediaExtractor(new OnRyloMediaDataSource(uri, getUsbDataSourceHelper()));
        }else{
            throw new RuntimeException("trying to get the MediaExtractor of a cloud resource!");
        }
    }

    /**
     * Non-photos get a null texture synchronously. If reading fails, the callback gets a null
     * texture on the main thread.
     */
    public void loadGlTexture(final GLSurface ctx, final textureLoadCallback callback){
        if (asset.getMediaType() != Asset.MediaType.PHOTO) {
            callback.onTextureLoaded(null);
            return;
        }
        // Reading and decoding run on the shared background queue; texture creation and the
        // callback run back on the main thread.
        bmpLoadQueue.dispatchAsync(new Runnable() {
            @Override
            public void run() {
                BitmapFactory.Options ops = BitmapUtils.INSTANCE.decodeOptionsForPhone();

                try {
                    byte[] data = AssetFileData.dataContentsOfAsset(asset);

                    final Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, ops);

                    DispatchQueue.onMain(new Runnable() {
                        @Override
                        public void run() {
                            // The surface's GL context must be current before the texture is
                            // created, and the bitmap is recycled right after the upload because
                            // only the texture is handed to the callback.
                            ctx.makeCurrent();
                            GLTexture mTexture = new GLTexture(bitmap);
                            bitmap.recycle();

                            callback.onTextureLoaded(mTexture);
                        }
                    });
                } catch (IOException e) {
                    //noinspection ConstantConditions
                    logger.e(e);
                    DispatchQueue.onMain(new Runnable() {
                        @Override
                        public void run() {
                            callback.onTextureLoaded(null);
                        }
                    });
                }
            }
        });
    }

    /**
     * Exact, case-sensitive match; a null scheme gives false through TextUtils.equals.
     */
    public boolean isOnRyloAsset(){
        return TextUtils.equals(uri.getScheme(), "rylo");
    }

    public interface textureLoadCallback{
        void onTextureLoaded(@Nullable GLTexture texture);
    }

    /**
     * True only for a video whose motion track exists and reports a camera that is not dual-lens;
     * photos and videos without a track give false.
     */
    public boolean is180Video() {
        if(asset.getMediaType() != Asset.MediaType.VIDEO) {
            return false;
        }
        MotionTrack track = getMotionTrack();
        if (track == null) {
            return false;
        }
        return !track.getCamera().isDualLens();
    }

    /**
     * False for non-videos and when no Media can be opened; otherwise the result of is6KVideo on
     * the cached Media.
     */
    public boolean is58kVideo() {
        if(asset.getMediaType() != Asset.MediaType.VIDEO) {
            return false;
        }

        Media media = getMedia();
        return media != null && media.is6KVideo();
    }
}
