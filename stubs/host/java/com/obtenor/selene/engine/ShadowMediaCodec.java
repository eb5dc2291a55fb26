// Stand-in for the native engine (libselene): MediaCodec, "decoding" a sample sizes the texture
// to the clip's frame and reports the sample's time; nothing is drawn.
package com.obtenor.selene.engine;

import com.obtenor.androidcommons.util.AVTime;
import com.obtenor.selene.core.GLTexture;
import com.obtenor.selene.core.Media;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.obtenor.selene.core.MediaCodec", isInAndroidSdk = false)
public class ShadowMediaCodec extends ShadowRefCounted {
    private ShadowMedia media;

    @Implementation
    protected void init(Media media) {
        this.media = ShadowMedia.of(media);
    }

    /** Bytes of one decoded YUV 4:2:0 frame. */
    @Implementation
    protected int frameHintSize() {
        return media.width * media.height * 3 / 2;
    }

    @Implementation
    protected AVTime decodeFrame(int sample, GLTexture texture, int[] lastDecodedSampleWrapper) {
        if (!media.valid || sample < 0 || sample >= media.sampleStarts.length) {
            return null;
        }
        ShadowGLTexture.of(texture).setSize(media.width, media.height);
        lastDecodedSampleWrapper[0] = sample;
        return media.sampleTime(sample);
    }

    @Implementation
    protected static int numConcurrentHardwareDecodersForAsset(Media asset, int requestedDecoderCount) {
        return ShadowMedia.of(asset).valid ? requestedDecoderCount : 0;
    }
}
