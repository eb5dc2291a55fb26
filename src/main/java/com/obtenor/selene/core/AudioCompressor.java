/*
 * Java holder for a native audio compressor whose handle is the ByteBuffer returned by init. The
 * native methods process either one float sample array or a left and right pair, report the
 * current volume, and set volume change velocity, epsilon power and target power.
 */
package com.obtenor.selene.core;

import java.nio.ByteBuffer;

public class AudioCompressor {

    private ByteBuffer nativeAudioCompressor;

    public AudioCompressor() {
        nativeAudioCompressor = init();
    }

    public native void process(float[] normalizedAudioSamples);
    public native void stereoPipeline(float[] normalizedAudioSamplesLeft, float[] normalizedAudioSamplesRight);
    public native float getCurrentVolume();
    public native void setVolumeChangeVelocity(float velocity);
    public native void setEpsilonPower(float epsilon);
    public native void setTargetPower(float power);

    private native ByteBuffer init();
}
