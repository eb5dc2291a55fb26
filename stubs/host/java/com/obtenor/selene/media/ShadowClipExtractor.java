// Stand-in for the platform's media extractor (android.media.MediaExtractor, native on a device):
// reads the clip's mp4 with isoparser and hands out its real samples, times and sync flags.
package com.obtenor.selene.media;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import com.coremedia.iso.boxes.SampleDescriptionBox;
import com.coremedia.iso.boxes.sampleentry.AudioSampleEntry;
import com.coremedia.iso.boxes.sampleentry.SampleEntry;
import com.coremedia.iso.boxes.sampleentry.VisualSampleEntry;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaExtractor.class)
public class ShadowClipExtractor {
    private final List<Track> tracks = new ArrayList<>();
    private final List<MediaFormat> formats = new ArrayList<>();
    private final List<long[]> sampleTimesUs = new ArrayList<>();
    private int[] positions = new int[0];
    private boolean[] selected = new boolean[0];

    @Implementation
    protected void setDataSource(String path) throws IOException {
        Movie movie = MovieCreator.build(path);
        for (Track track : movie.getTracks()) {
            MediaFormat format = format(track);
            if (format == null) {
                continue;
            }
            long timeScale = track.getTrackMetaData().getTimescale();
            long[] durations = track.getSampleDurations();
            long[] times = new long[durations.length];
            for (int i = 1; i < times.length; i++) {
                times[i] = times[i - 1] + durations[i - 1];
            }
            for (int i = 0; i < times.length; i++) {
                times[i] = times[i] * 1_000_000L / timeScale;
            }
            tracks.add(track);
            formats.add(format);
            sampleTimesUs.add(times);
        }
        positions = new int[tracks.size()];
        selected = new boolean[tracks.size()];
    }

    private static MediaFormat format(Track track) {
        SampleDescriptionBox stsd = track.getSampleDescriptionBox();
        SampleEntry entry = stsd.getSampleEntry();
        long durationUs = track.getDuration() * 1_000_000L / track.getTrackMetaData().getTimescale();
        MediaFormat format;
        if (entry instanceof VisualSampleEntry) {
            VisualSampleEntry visual = (VisualSampleEntry) entry;
            format = MediaFormat.createVideoFormat(mime(entry.getType()), visual.getWidth(), visual.getHeight());
            int samples = track.getSamples().size();
            format.setInteger(MediaFormat.KEY_FRAME_RATE, (int) Math.max(1, Math.round(samples * 1e6 / Math.max(1, durationUs))));
        } else if (entry instanceof AudioSampleEntry) {
            AudioSampleEntry audio = (AudioSampleEntry) entry;
            format = MediaFormat.createAudioFormat(mime(entry.getType()), (int) audio.getSampleRate(), audio.getChannelCount());
        } else {
            return null;
        }
        format.setLong(MediaFormat.KEY_DURATION, durationUs);
        return format;
    }

    private static String mime(String sampleEntryType) {
        switch (sampleEntryType) {
            case "avc1":
            case "avc3":
                return "video/avc";
            case "hvc1":
            case "hev1":
                return "video/hevc";
            case "mp4v":
                return "video/mp4v-es";
            case "mp4a":
                return "audio/mp4a-latm";
            default:
                return "application/" + sampleEntryType;
        }
    }

    @Implementation
    protected int getTrackCount() {
        return tracks.size();
    }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        return formats.get(index);
    }

    @Implementation
    protected void selectTrack(int index) {
        selected[index] = true;
    }

    @Implementation
    protected void unselectTrack(int index) {
        selected[index] = false;
    }

    /** The selected track whose next sample comes first, or -1 once every selected track is read. */
    @Implementation
    protected int getSampleTrackIndex() {
        int next = -1;
        for (int i = 0; i < tracks.size(); i++) {
            if (selected[i] && positions[i] < sampleTimesUs.get(i).length
                    && (next < 0 || sampleTimesUs.get(i)[positions[i]] < sampleTimesUs.get(next)[positions[next]])) {
                next = i;
            }
        }
        return next;
    }

    @Implementation
    protected long getSampleTime() {
        int track = getSampleTrackIndex();
        return track < 0 ? -1 : sampleTimesUs.get(track)[positions[track]];
    }

    @Implementation
    protected int getSampleFlags() {
        int track = getSampleTrackIndex();
        if (track < 0) {
            return 0;
        }
        long[] sync = tracks.get(track).getSyncSamples();
        return sync == null || Arrays.binarySearch(sync, positions[track] + 1) >= 0 ? MediaExtractor.SAMPLE_FLAG_SYNC : 0;
    }

    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        int track = getSampleTrackIndex();
        if (track < 0) {
            return -1;
        }
        ByteBuffer sample = tracks.get(track).getSamples().get(positions[track]).asByteBuffer();
        int size = sample.remaining();
        buffer.position(offset);
        buffer.put(sample);
        buffer.position(offset);
        buffer.limit(offset + size);
        return size;
    }

    @Implementation
    protected boolean advance() {
        int track = getSampleTrackIndex();
        if (track < 0) {
            return false;
        }
        positions[track]++;
        return getSampleTrackIndex() >= 0;
    }

    /** Every selected track goes to its last sync sample at or before the time. */
    @Implementation
    protected void seekTo(long timeUs, int mode) {
        for (int i = 0; i < tracks.size(); i++) {
            long[] times = sampleTimesUs.get(i);
            long[] sync = tracks.get(i).getSyncSamples();
            int position = 0;
            for (int s = 0; s < times.length && times[s] <= timeUs; s++) {
                if (sync == null || Arrays.binarySearch(sync, s + 1) >= 0) {
                    position = s;
                }
            }
            positions[i] = position;
        }
    }

    @Implementation
    protected void release() {
        for (Track track : tracks) {
            try {
                track.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
