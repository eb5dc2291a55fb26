// Stand-in for the phone's hardware video codecs behind android.media.MediaCodec: registers with
// Robolectric's codec shadow a decoder that turns each sample into a YUV 4:2:0 frame of the
// track's size (its grey level taken from the sample's bytes; no real bitstream decoding) and an
// encoder that deflates each raw frame.
package com.obtenor.selene.media;

import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;
import java.nio.ByteBuffer;
import java.util.zip.Deflater;
import org.robolectric.shadows.ShadowMediaCodec;

public final class HostCodecs {
    /** The largest frame either codec takes: 2160 x 1088 in YUV 4:2:0. */
    public static final int MAX_FRAME_BYTES = 2160 * 1088 * 3 / 2;

    private HostCodecs() {}

    public static void install() {
        for (String mime : new String[] {"video/avc", "video/hevc", "video/mp4v-es"}) {
            ShadowMediaCodec.addDecoder(mime, new ShadowMediaCodec.CodecConfig(1 << 20, MAX_FRAME_BYTES, new Decoder()));
        }
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(MAX_FRAME_BYTES, MAX_FRAME_BYTES, new Encoder()));
    }

    private static final class Decoder implements ShadowMediaCodec.CodecConfig.Codec {
        private int width;
        private int height;

        @Override
        public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
            width = format.getInteger(MediaFormat.KEY_WIDTH);
            height = format.getInteger(MediaFormat.KEY_HEIGHT);
        }

        @Override
        public void process(ByteBuffer in, ByteBuffer out) {
            if (!in.hasRemaining()) {
                return;
            }
            long sum = 0;
            int count = in.remaining();
            while (in.hasRemaining()) {
                sum += in.get() & 0xFF;
            }
            byte luma = (byte) (16 + sum / count * 219 / 255);
            for (int i = 0; i < width * height; i++) {
                out.put(luma);
            }
            for (int i = 0; i < width * height / 2; i++) {
                out.put((byte) 128);
            }
        }
    }

    private static final class Encoder implements ShadowMediaCodec.CodecConfig.Codec {
        @Override
        public void process(ByteBuffer in, ByteBuffer out) {
            if (!in.hasRemaining()) {
                return;
            }
            byte[] raw = new byte[in.remaining()];
            in.get(raw);
            Deflater deflater = new Deflater();
            deflater.setInput(raw);
            deflater.finish();
            byte[] packed = new byte[raw.length + 64];
            int size = deflater.deflate(packed);
            deflater.end();
            out.put(packed, 0, size);
        }
    }
}
