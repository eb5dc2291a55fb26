// Stand-in for the phone's muxer behind android.media.MediaMuxer (native on a device): keeps each
// track added with its format and each sample written with its time and sync flag, and on stop
// (release stops a started muxer, as the platform's does) writes them to the file as an mp4 with
// isoparser.
package com.obtenor.selene.media;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import com.coremedia.iso.boxes.SampleDescriptionBox;
import com.coremedia.iso.boxes.sampleentry.AudioSampleEntry;
import com.coremedia.iso.boxes.sampleentry.VisualSampleEntry;
import com.googlecode.mp4parser.authoring.AbstractTrack;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Sample;
import com.googlecode.mp4parser.authoring.SampleImpl;
import com.googlecode.mp4parser.authoring.TrackMetaData;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(MediaMuxer.class)
public class ShadowMp4Muxer {
    private static final Map<String, String> SAMPLE_ENTRIES = Map.of("video/avc", "avc1", "video/hevc", "hvc1",
            "video/mp4v-es", "mp4v", "audio/mp4a-latm", "mp4a");
    private static final AtomicLong HANDLES = new AtomicLong();
    private static final Map<Long, Movie> MOVIES = new ConcurrentHashMap<>();
    private static final Map<Long, String> PATHS = new ConcurrentHashMap<>();

    @RealObject
    private MediaMuxer realMuxer;

    /** The platform's constructor, which hands the native muxer only a descriptor it then closes. */
    @Implementation
    protected void __constructor__(String path, int format) {
        Shadow.invokeConstructor(MediaMuxer.class, realMuxer, ClassParameter.from(String.class, path),
                ClassParameter.from(int.class, format));
        PATHS.put(ReflectionHelpers.getField(realMuxer, "mNativeObject"), path);
    }

    /**
     * The descriptor and the output format are both ignored. The file is always written as mp4 to
     * the path the constructor recorded, even for MUXER_OUTPUT_WEBM or MUXER_OUTPUT_3GPP, which
     * the platform writes in those containers.
     */
    @Implementation
    protected static long nativeSetup(FileDescriptor fd, int format) {
        long handle = HANDLES.incrementAndGet();
        MOVIES.put(handle, new Movie());
        return handle;
    }

    @Implementation
    protected static int nativeAddTrack(long handle, String[] keys, Object[] values) {
        Map<String, Object> format = new HashMap<>();
        for (int i = 0; i < keys.length; i++) {
            format.put(keys[i], values[i]);
        }
        Movie movie = MOVIES.get(handle);
        movie.addTrack(new MuxedTrack(format));
        return movie.getTracks().size() - 1;
    }

    @Implementation
    protected static void nativeWriteSampleData(long handle, int track, ByteBuffer buffer, int offset, int size,
            long timeUs, int flags) {
        ByteBuffer sample = ByteBuffer.allocate(size);
        ByteBuffer source = buffer.duplicate();
        source.position(offset);
        source.limit(offset + size);
        sample.put(source).flip();
        ((MuxedTrack) MOVIES.get(handle).getTracks().get(track)).add(sample, timeUs, (flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0);
    }

    @Implementation
    protected static void nativeStop(long handle) {
        // Only the String constructor records a path. A muxer built from a FileDescriptor has
        // none, so stopping it throws IllegalStateException, whereas the platform writes to that
        // descriptor.
        try (FileOutputStream out = new FileOutputStream(PATHS.get(handle))) {
            // One chunk a track: the builder's own chunking needs sync samples, which not every encoder flags.
            DefaultMp4Builder builder = new DefaultMp4Builder();
            builder.setFragmenter(track -> new long[] {1});
            builder.build(MOVIES.get(handle)).writeContainer(out.getChannel());
        } catch (IOException | RuntimeException e) {
            throw new IllegalStateException("Failed to stop the muxer", e);
        }
    }

    @Implementation
    protected static void nativeRelease(long handle) {
        MOVIES.remove(handle);
        PATHS.remove(handle);
    }

    /** A track in microseconds; a sample lasts until the next, the last one as long as the one before. */
    private static final class MuxedTrack extends AbstractTrack {
        private final SampleDescriptionBox sampleDescription = new SampleDescriptionBox();
        private final TrackMetaData metaData = new TrackMetaData();
        private final String handler;
        private final List<Sample> samples = new ArrayList<>();
        private final List<Long> timesUs = new ArrayList<>();
        private final List<Long> syncSamples = new ArrayList<>();

        MuxedTrack(Map<String, Object> format) {
            super("muxed");
            String mime = (String) format.get(MediaFormat.KEY_MIME);
            metaData.setTimescale(1_000_000);
            if (mime.startsWith("video/")) {
                // The sample entry gets no avcC or hvcC configuration box from the format's csd-0
                // and csd-1, which the platform's muxer writes for AVC and HEVC.
                VisualSampleEntry entry = new VisualSampleEntry(SAMPLE_ENTRIES.get(mime));
                entry.setWidth((Integer) format.get(MediaFormat.KEY_WIDTH));
                entry.setHeight((Integer) format.get(MediaFormat.KEY_HEIGHT));
                metaData.setWidth(entry.getWidth());
                metaData.setHeight(entry.getHeight());
                sampleDescription.addBox(entry);
                handler = "vide";
            } else {
                AudioSampleEntry entry = new AudioSampleEntry(SAMPLE_ENTRIES.get(mime));
                entry.setSampleRate((Integer) format.get(MediaFormat.KEY_SAMPLE_RATE));
                entry.setChannelCount((Integer) format.get(MediaFormat.KEY_CHANNEL_COUNT));
                entry.setSampleSize(16);
                sampleDescription.addBox(entry);
                handler = "soun";
            }
        }

        void add(ByteBuffer sample, long timeUs, boolean sync) {
            samples.add(new SampleImpl(sample));
            timesUs.add(timeUs);
            if (sync) {
                syncSamples.add((long) samples.size());
            }
        }

        @Override
        public long[] getSampleDurations() {
            long[] durations = new long[timesUs.size()];
            for (int i = 0; i + 1 < durations.length; i++) {
                durations[i] = timesUs.get(i + 1) - timesUs.get(i);
            }
            if (durations.length > 1) {
                durations[durations.length - 1] = durations[durations.length - 2];
            }
            return durations;
        }

        @Override
        public long[] getSyncSamples() {
            return syncSamples.stream().mapToLong(Long::longValue).toArray();
        }

        @Override
        public SampleDescriptionBox getSampleDescriptionBox() {
            return sampleDescription;
        }

        @Override
        public TrackMetaData getTrackMetaData() {
            return metaData;
        }

        @Override
        public String getHandler() {
            return handler;
        }

        @Override
        public List<Sample> getSamples() {
            return samples;
        }

        @Override
        public void close() {
        }
    }
}
