/*
 * Marks an MP4 video as spherical by adding a user box that carries XML projection metadata to its
 * first video track, rewriting the file in place. injectMetadata parses the file, finds the moov
 * box and its byte offset, and adds the box. When moov comes before mdat, it also shifts every
 * chunk offset by the growth of moov. splitFileAndInsert then moves everything from the moov
 * offset onward forward by that growth, and the grown moov is written back at its old offset. A
 * file that is missing, unwritable or has no moov returns early with an error.
 */
package com.obtenor.selene.model.helper.export.threesixty;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.Box;
import com.coremedia.iso.boxes.ChunkOffsetBox;
import com.coremedia.iso.boxes.HandlerBox;
import com.coremedia.iso.boxes.MediaBox;
import com.coremedia.iso.boxes.MovieBox;
import com.coremedia.iso.boxes.TrackBox;
import com.coremedia.iso.boxes.UserBox;
import com.googlecode.mp4parser.util.Path;
import com.obtenor.androidcommons.util.IOUtils;
import com.obtenor.androidcommons.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.util.List;

public class ThreeSixtyVideoMetadataInjector extends BaseThreeSixtyMetadataInjector {
    private static final Logger logger = new Logger(ThreeSixtyVideoMetadataInjector.class);

    private static final byte[] THREE_SIXTY_USER_TYPE = {(byte)0xFF, (byte)0xCC, (byte)0x82, (byte)0x63, (byte)0xF8, (byte)0x55, (byte)0x4A, (byte)0x93, (byte)0x88, (byte)0x14, (byte)0x58, (byte)0x7A, (byte)0x02, (byte)0x52, (byte)0x1F, (byte)0xDD};
    private static final String THREE_SIXTY_METADATA =
            "<?xml version=\"1.0\"?><rdf:SphericalVideo\n" +
            "xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"\n" +
            "xmlns:GSpherical=\"http://ns.google.com/videos/1.0/spherical/\">" +
            "<GSpherical:Spherical>true</GSpherical:Spherical>" +
            "<GSpherical:Stitched>true</GSpherical:Stitched>" +
            "<GSpherical:StitchingSoftware>Spherical Metadata Tool</GSpherical:StitchingSoftware>" +
            "<GSpherical:ProjectionType>equirectangular</GSpherical:ProjectionType>" +
            "</rdf:SphericalVideo>";

    public ThreeSixtyVideoMetadataInjector(String outputFilePath) {
        super(outputFilePath);
    }

    @Override
    public Error injectMetadata() {

        File file = new File(outputFilePath);
        if(!file.exists()) {
            logger.e(outputFilePath + " does not exist");
            return Error.IO_ERROR;
        }
        if(!file.canWrite()) {
            logger.e("No write permissions to file " + outputFilePath);
            return Error.IO_ERROR;
        }

        Error error = Error.NONE;
        FileChannel fc = null;
        IsoFile isoFile = null;

        try {
            isoFile = new IsoFile(outputFilePath);
            List<MovieBox> movieBoxes = isoFile.getBoxes(MovieBox.class);
            if (movieBoxes.size() == 0) {
                logger.e(outputFilePath + " doesn't contain a valid mp4 file");
                return Error.MEDIA_ERROR;
            }

            MovieBox movieBox = movieBoxes.get(0);

            TrackBox trackBox = null;

            boolean isProgressiveDownloadCorrectionRequired = needsOffsetCorrection(isoFile);
            // Kept so that the growth caused by the added box can be measured afterwards.
            long originalSize = movieBox.getSize();

            // Adds up the sizes of the top-level boxes before moov, which gives moov's byte
            // position. With a 32-byte ftyp and an 8-byte free box first, moovOffset is 40.
            long moovOffset = 0;
            for (Box box : isoFile.getBoxes()) {
                if ("moov".equals(box.getType())) {
                    break;
                }
                moovOffset += box.getSize();

            }

            // Only the first track whose handler type is vide gets the metadata; a file with no
            // such track yields MEDIA_ERROR.
            for (TrackBox box : movieBox.getBoxes(TrackBox.class)) {
                MediaBox mediaBox = box.getMediaBox();
                HandlerBox hdlr = mediaBox.getHandlerBox();
                hdlr.parseDetails();
                if ("vide".equals(hdlr.getHandlerType())) {
                    trackBox = box;
                    break;
                }
            }

            if (trackBox != null) {

                UserBox userBox = new UserBox(THREE_SIXTY_USER_TYPE);
                userBox.setData(THREE_SIXTY_METADATA.getBytes("UTF-8"));
                trackBox.addBox(userBox);

                // movieBox.getSize() reflects the added box, so this is how many more bytes the
                // rewritten moov needs than the old one.
                long movieBoxSizeDelta = movieBox.getSize() - originalSize;
                // Chunk offsets are absolute file positions. When mdat follows moov they move by
                // exactly the moov growth, while with mdat first they stay valid.
                if (isProgressiveDownloadCorrectionRequired && movieBoxSizeDelta != 0) {
                    correctChunkOffsets(movieBox, movieBoxSizeDelta);
                }

                BetterByteArrayOutputStream baos = new BetterByteArrayOutputStream();
                movieBox.getBox(Channels.newChannel(baos));
                // Example: an old moov of 1000 bytes at offset 40 and a delta of 500. The tail
                // from 40 is copied to 540, so the old moov now spans 540 to 1540. The new
                // 1500-byte moov, written from 40, ends exactly at 1540 and covers that stale
                // copy.
                fc = splitFileAndInsert(file, moovOffset, movieBoxSizeDelta);
                fc.position(moovOffset);
                fc.write(ByteBuffer.wrap(baos.getBuffer(), 0, baos.size()));
            } else {
                error = Error.MEDIA_ERROR;
            }

        } catch (IOException e) {
            logger.e(e);
            error = Error.IO_ERROR;

        } finally {
            IOUtils.close(isoFile);
            IOUtils.close(fc);
        }

        return error;
    }

    /**
     * Exposes the internal buffer so the serialized moov can be wrapped without the copy that
     * toByteArray makes; only the first size() bytes are valid.
     */
    private static class BetterByteArrayOutputStream extends ByteArrayOutputStream {
        private byte[] getBuffer() {
            return buf;
        }
    }

    /**
     * An mvex inside moov means a fragmented file, and the method returns false. Otherwise the
     * first moov or mdat found at top level decides. A file with neither throws a
     * RuntimeException, which the IOException handler in injectMetadata does not catch.
     */
    private boolean needsOffsetCorrection(IsoFile isoFile) {
        Box mvex = Path.getPath(isoFile, "moov[0]/mvex[0]");
        if (mvex != null) {
            return false;
        }

        // Without an mvex box, offsets only need correction when moov comes before mdat
        for (Box b : isoFile.getBoxes()) {
            if ("moov".equals(b.getType())) {
                return true;
            } else if ("mdat".equals(b.getType())) {
                return false;
            }
        }

        throw new RuntimeException("I need moov or mdat. Otherwise all this doesn't make sense");
    }

    /**
     * Adds the correction to every entry of each chunk offset array found under the tracks' sample
     * tables. The second path is tried only when the first finds nothing. An offset of 2048 with a
     * correction of 500 becomes 2548.
     */
    private void correctChunkOffsets(MovieBox movieBox,  long correction) {
        List<ChunkOffsetBox> chunkOffsetBoxes = Path.getPaths((Box) movieBox, "trak/mdia[0]/minf[0]/stbl[0]/stco[0]");
        if (chunkOffsetBoxes.isEmpty()) {
            chunkOffsetBoxes = Path.getPaths((Box) movieBox, "trak/mdia[0]/minf[0]/stbl[0]/st64[0]");
        }
        for (ChunkOffsetBox chunkOffsetBox : chunkOffsetBoxes) {
            chunkOffsetBox.parseDetails();
            long[] offsets = chunkOffsetBox.getChunkOffsets();
            for (int i = 0; i < offsets.length; i++) {
                offsets[i] += correction;
            }
        }
    }

    /**
     * Returns the file opened read-write, for the caller to write the new moov into and then
     * close. Everything from startPosition to the end is first copied into a temp file. It is then
     * copied back starting at startPosition plus movieBoxSizeDelta, which leaves a gap of delta
     * bytes before the moved data. Failing to delete the temp file only logs a warning.
     */
    private FileChannel splitFileAndInsert(File file, long startPosition, long movieBoxSizeDelta) throws IOException {

        RandomAccessFile raf = new RandomAccessFile(file, "r");
        FileChannel fc = raf.getChannel();
        File tmp = File.createTempFile("ChangeMetaData", "splitFileAndInsert");
        FileChannel tmpFc = new RandomAccessFile(tmp, "rw").getChannel();
        fc.position(startPosition);
        // transferFrom reads from fc's current position, which was set to startPosition just
        // above.
        tmpFc.transferFrom(fc, 0, fc.size() - startPosition);
        fc.close();
        FileChannel fcout = new RandomAccessFile(file, "rw").getChannel();
        fcout.position(startPosition + movieBoxSizeDelta);
        long bytesTransferred = 0;
        tmpFc.position(0);
        // transferTo may move fewer bytes than asked, so bytesTransferred is advanced by each count
        // until the whole temp file is copied.
        while ((bytesTransferred += tmpFc.transferTo(bytesTransferred, tmpFc.size() - bytesTransferred, fcout)) != tmpFc.size()) {
            System.out.println(bytesTransferred);
        }
        System.out.println(bytesTransferred);
        tmpFc.close();
        if (!tmp.delete()) {
            logger.w("splitFileAndInsert, could not delete tmp file");
        }
        return fcout;
    }
}
