// Stand-in for the native engine (libselene): Media, the clip's mp4 boxes read through its
// DataSource (isoparser): validity, duration, sample times and places, frame size of the video track, and
// the clip uuid, taken from exif:ImageUniqueID (32 hex digits, as in the app's photos) in the XMP
// of an mp4 uuid box (the box kind the app's ThreeSixtyVideoMetadataInjector writes XMP into).
package com.obtenor.selene.engine;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.Box;
import com.coremedia.iso.boxes.ChunkOffsetBox;
import com.coremedia.iso.boxes.Container;
import com.coremedia.iso.boxes.HandlerBox;
import com.coremedia.iso.boxes.MediaHeaderBox;
import com.coremedia.iso.boxes.MovieBox;
import com.coremedia.iso.boxes.SampleSizeBox;
import com.coremedia.iso.boxes.SampleTableBox;
import com.coremedia.iso.boxes.SampleToChunkBox;
import com.coremedia.iso.boxes.TimeToSampleBox;
import com.coremedia.iso.boxes.TrackBox;
import com.coremedia.iso.boxes.TrackHeaderBox;
import com.coremedia.iso.boxes.UserBox;
import com.googlecode.mp4parser.AbstractBox;
import com.obtenor.androidcommons.util.AVTime;
import com.obtenor.selene.core.DataSource;
import com.obtenor.selene.core.Media;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(className = "com.obtenor.selene.core.Media", isInAndroidSdk = false)
public class ShadowMedia extends ShadowRefCounted {
    private static final Pattern UNIQUE_ID = Pattern.compile("ImageUniqueID\\W{1,3}([0-9a-fA-F]{32})");

    boolean valid;
    long timeScale = 1;
    long duration;
    long[] sampleStarts = new long[0];
    long[] sampleOffsets = new long[0];
    long[] sampleSizes = new long[0];
    DataSource source;
    int width;
    int height;
    byte[] uuid;

    static ShadowMedia of(Media media) {
        return Shadow.extract(media);
    }

    @Implementation
    protected void init(DataSource dataSource) {
        source = dataSource;
        try (IsoFile iso = new IsoFile(new IsoSource(dataSource))) {
            uuid = findUuid(iso);
            MovieBox moov = iso.getMovieBox();
            for (TrackBox trak : moov == null ? new java.util.ArrayList<TrackBox>() : moov.getBoxes(TrackBox.class)) {
                HandlerBox hdlr = trak.getMediaBox().getHandlerBox();
                hdlr.parseDetails();
                if (!"vide".equals(hdlr.getHandlerType())) {
                    continue;
                }
                MediaHeaderBox mdhd = trak.getMediaBox().getMediaHeaderBox();
                mdhd.parseDetails();
                TrackHeaderBox tkhd = trak.getTrackHeaderBox();
                tkhd.parseDetails();
                SampleTableBox stbl = trak.getSampleTableBox();
                TimeToSampleBox stts = stbl.getTimeToSampleBox();
                stts.parseDetails();
                long[] deltas = TimeToSampleBox.blowupTimeToSamples(stts.getEntries());
                sampleStarts = new long[deltas.length];
                for (int i = 1; i < deltas.length; i++) {
                    sampleStarts[i] = sampleStarts[i - 1] + deltas[i - 1];
                }
                SampleSizeBox stsz = stbl.getSampleSizeBox();
                ChunkOffsetBox stco = stbl.getChunkOffsetBox();
                SampleToChunkBox stsc = stbl.getSampleToChunkBox();
                stsz.parseDetails();
                stco.parseDetails();
                stsc.parseDetails();
                sampleOffsets = new long[(int) stsz.getSampleCount()];
                sampleSizes = new long[sampleOffsets.length];
                long[] chunkOffsets = stco.getChunkOffsets();
                long[] chunkSamples = stsc.blowup(chunkOffsets.length);
                for (int c = 0, i = 0; c < chunkOffsets.length; c++) {
                    for (long k = 0, at = chunkOffsets[c]; k < chunkSamples[c] && i < sampleOffsets.length; k++, i++) {
                        sampleOffsets[i] = at;
                        sampleSizes[i] = stsz.getSampleSizeAtIndex(i);
                        at += sampleSizes[i];
                    }
                }
                timeScale = mdhd.getTimescale();
                duration = mdhd.getDuration();
                width = (int) tkhd.getWidth();
                height = (int) tkhd.getHeight();
                valid = deltas.length > 0 && timeScale > 0;
                break;
            }
        } catch (IOException | RuntimeException e) {
            valid = false;
        }
    }

    private static byte[] findUuid(Container container) {
        for (Box box : container.getBoxes()) {
            byte[] found = null;
            if (box instanceof UserBox) {
                ((AbstractBox) box).parseDetails();
                Matcher m = UNIQUE_ID.matcher(new String(((UserBox) box).getData(), StandardCharsets.UTF_8));
                if (m.find()) {
                    found = new byte[16];
                    for (int i = 0; i < 16; i++) {
                        found[i] = (byte) Integer.parseInt(m.group(1).substring(2 * i, 2 * i + 2), 16);
                    }
                }
            } else if (box instanceof Container) {
                found = findUuid((Container) box);
            }
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    int sampleFor(AVTime time) {
        long ticks = time.valueForTimeScale(timeScale);
        int i = 0;
        while (i + 1 < sampleStarts.length && sampleStarts[i + 1] <= ticks) {
            i++;
        }
        return i;
    }

    AVTime sampleTime(int sample) {
        return new AVTime(sampleStarts.length == 0 ? 0 : sampleStarts[Math.max(0, Math.min(sample, sampleStarts.length - 1))], timeScale);
    }

    @Implementation
    protected boolean isValid() {
        return valid;
    }

    @Implementation
    protected AVTime duration() {
        return new AVTime(duration, timeScale);
    }



    @Implementation
    protected boolean is6KVideo() {
        return width >= 5760;
    }

    /** isoparser's view of the app's DataSource. */
    private static class IsoSource implements com.googlecode.mp4parser.DataSource {
        private final DataSource data;
        private long position;

        IsoSource(DataSource data) {
            this.data = data;
        }

        @Override
        public int read(ByteBuffer byteBuffer) throws IOException {
            byte[] bytes = new byte[(int) Math.min(byteBuffer.remaining(), size() - position)];
            int n = bytes.length == 0 ? -1 : (int) data.read(position, bytes);
            if (n > 0) {
                byteBuffer.put(bytes, 0, n);
                position += n;
            }
            return n;
        }

        @Override
        public long size() throws IOException {
            return data.length();
        }

        @Override
        public long position() {
            return position;
        }

        @Override
        public void position(long nuPos) {
            position = nuPos;
        }

        @Override
        public long transferTo(long startPosition, long count, WritableByteChannel target) throws IOException {
            return target.write(map(startPosition, Math.min(count, size() - startPosition)));
        }

        @Override
        public ByteBuffer map(long startPosition, long size) throws IOException {
            byte[] bytes = new byte[(int) size];
            return ByteBuffer.wrap(bytes, 0, (int) data.read(startPosition, bytes));
        }

        @Override
        public void close() {
        }
    }
}
