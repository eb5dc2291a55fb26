package com.obtenor.selene.model.helper;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

public class AudioCodecWrapper {

    /**
     * An encoded buffer with its codec info, held until the muxer can write it.
     */
    public static class BufferAndInfo {
        public final ByteBuffer buffer;
        public final MediaCodec.BufferInfo info;

        public BufferAndInfo(ByteBuffer buffer, MediaCodec.BufferInfo info) {
            this.buffer = buffer;
            this.info = info;
        }
    }
}
