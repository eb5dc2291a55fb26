/*
 * Native decoder for a Media. decodeFrame decodes a sample into a GLTexture and returns a time,
 * with an int array passed as a wrapper for the last decoded sample. The static call reports how
 * many hardware decoders can run for an asset, given a requested count.
 */
package com.obtenor.selene.core;

import com.obtenor.androidcommons.util.AVTime;

public class MediaCodec extends RefCounted {

    public MediaCodec(Media media) {
        super();
        
        init(media);
    }
    
    private native void init(Media media);

    public native int frameHintSize();
    public native AVTime decodeFrame(int sample, GLTexture texture, int[] lastDecodedSampleWrapper);

    public native static int numConcurrentHardwareDecodersForAsset(Media asset, int requestedDecoderCount);
}
