// Stand-in for the native engine (libselene): MediaCodec's decoder count, every decoder asked for
// when the clip is a valid video, none otherwise.
package com.obtenor.selene.engine;

import com.obtenor.selene.core.Media;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.obtenor.selene.core.MediaCodec", isInAndroidSdk = false)
public class ShadowMediaCodec extends ShadowRefCounted {

    @Implementation
    protected static int numConcurrentHardwareDecodersForAsset(Media asset, int requestedDecoderCount) {
        return ShadowMedia.of(asset).valid ? requestedDecoderCount : 0;
    }
}
