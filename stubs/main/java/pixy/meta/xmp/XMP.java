// Stand-in for pixy.meta.xmp.XMP from the "pixymeta" image metadata library (not on Maven
// Central). insertXMP writes the XMP packet into the JPEG as an APP1 segment right after SOI.
package pixy.meta.xmp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class XMP {
    private static final byte[] XMP_HEADER = "http://ns.adobe.com/xap/1.0/\0".getBytes(StandardCharsets.US_ASCII);
    private static final int SOI = 0xFFD8;
    private static final int APP1 = 0xFFE1;

    public static void insertXMP(InputStream is, OutputStream os, String xmp) throws IOException {
        final int marker = (is.read() << 8) | is.read();
        if (marker != SOI) {
            throw new IOException("Not a JPEG: no SOI marker");
        }
        final byte[] packet = xmp.getBytes(StandardCharsets.UTF_8);
        // The length counts itself (2 bytes), the namespace header and the packet.
        final int length = 2 + XMP_HEADER.length + packet.length;
        if (length > 0xFFFF) {
            throw new IOException("XMP packet too large for one APP1 segment: " + packet.length);
        }

        os.write(SOI >> 8);
        os.write(SOI & 0xFF);
        os.write(APP1 >> 8);
        os.write(APP1 & 0xFF);
        os.write(length >> 8);
        os.write(length & 0xFF);
        os.write(XMP_HEADER);
        os.write(packet);

        final byte[] buffer = new byte[8192];
        int read;
        while ((read = is.read(buffer)) != -1) {
            os.write(buffer, 0, read);
        }
    }
}
