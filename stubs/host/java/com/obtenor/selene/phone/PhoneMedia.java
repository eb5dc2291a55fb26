// Stand-in for the phone's media hardware, which the Android host lacks: a hardware H.264 decoder
// in the codec list (Robolectric's MediaCodec passes input through to output), MediaExtractor
// finding the video track of the mp4 file it is handed (read with isoparser: frame size and the
// media data) and MediaPlayer playing the file for its duration. Set up before each Application start (a Robolectric lifecycle plugin, listed in
// src/test/resources/META-INF/services).
package com.obtenor.selene.phone;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.HandlerBox;
import com.coremedia.iso.boxes.MovieHeaderBox;
import com.coremedia.iso.boxes.TrackBox;
import com.coremedia.iso.boxes.mdat.MediaDataBox;
import com.coremedia.iso.boxes.sampleentry.VisualSampleEntry;
import com.googlecode.mp4parser.MemoryDataSourceImpl;
import com.googlecode.mp4parser.util.Path;
import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.util.concurrent.atomic.AtomicInteger;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class PhoneMedia implements TestEnvironmentLifecyclePlugin {
    private static final AtomicInteger opened = new AtomicInteger();

    @Override
    public void onSetupApplicationState() {
        MediaFormat avc = new MediaFormat();
        avc.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("c2.phone.avc.decoder").setIsEncoder(false).setIsVendor(true).setIsHardwareAccelerated(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(avc).setIsEncoder(false)
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}).build())
                .build());
        DataSource.setFileDescriptorTransform(PhoneMedia::open);
    }

    /** Names the file's data source and gives it the file's video track. */
    private static String open(FileDescriptor fd, long offset) {
        String name = "phone-media-" + opened.incrementAndGet();
        try {
            FileChannel channel = new FileInputStream(fd).getChannel();
            channel.position(offset);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ByteBuffer buffer = ByteBuffer.allocate(8192);
            while (channel.read(buffer) > 0) {
                bytes.write(buffer.array(), 0, buffer.position());
                buffer.clear();
            }
            IsoFile iso = new IsoFile(new MemoryDataSourceImpl(bytes.toByteArray()));
            MediaDataBox mdat = Path.getPath(iso, "mdat");
            MovieHeaderBox mvhd = iso.getMovieBox().getMovieHeaderBox();
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(name),
                    new ShadowMediaPlayer.MediaInfo((int) (mvhd.getDuration() * 1000 / mvhd.getTimescale()), 0));
            for (TrackBox trak : iso.getMovieBox().getBoxes(TrackBox.class)) {
                HandlerBox hdlr = trak.getMediaBox().getHandlerBox();
                VisualSampleEntry entry = Path.getPath(trak, "mdia/minf/stbl/stsd/avc1");
                if ("vide".equals(hdlr.getHandlerType()) && entry != null && mdat != null) {
                    ByteArrayOutputStream data = new ByteArrayOutputStream();
                    mdat.getBox(Channels.newChannel(data));
                    ShadowMediaExtractor.addTrack(DataSource.toDataSource(name),
                            MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, entry.getWidth(), entry.getHeight()),
                            data.toByteArray());
                }
            }
        } catch (IOException | RuntimeException e) {
            // not an mp4: no tracks
        }
        return name;
    }
}
