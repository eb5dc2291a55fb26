// Stand-in for the camera's recordings: a clip as the camera leaves it in the library, the engine
// stand-in's 1 s test clip (or its 4 s one) followed by an mp4 uuid box whose XMP names the clip
// (exif:ImageUniqueID, read by ShadowMedia), saved as <UUID>.mp4.
package com.obtenor.selene.engine;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class CameraClips {
    private CameraClips() {
    }

    public static File record(File folder, UUID uuid) throws IOException {
        return record(folder, uuid, "clip.mp4");
    }

    /** A clip made from the given test clip of the engine stand-in ("clip.mp4", "clip-4s.mp4"). */
    public static File record(File folder, UUID uuid, String clip) throws IOException {
        File file = new File(folder, uuid.toString().toUpperCase() + ".mp4");
        byte[] xmp = ("<x:xmpmeta xmlns:x=\"adobe:ns:meta/\"><rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">"
                + "<rdf:Description xmlns:exif=\"http://ns.adobe.com/exif/1.0/\" exif:ImageUniqueID=\""
                + uuid.toString().replace("-", "") + "\"/></rdf:RDF></x:xmpmeta>").getBytes(StandardCharsets.UTF_8);
        try (InputStream in = CameraClips.class.getResourceAsStream("/com/obtenor/selene/model/" + clip);
             FileOutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            out.write(ByteBuffer.allocate(24 + xmp.length).putInt(24 + xmp.length)
                    .put("uuid".getBytes(StandardCharsets.US_ASCII)).put(new byte[16]).put(xmp).array());
        }
        return file;
    }
}
