// Stand-in for the platform's compression helpers: the members this project calls.
package dev.dorbetro.kineticcore.api.network;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/** Deflates text for packets and inflates it back within limits. */
public final class KineticCompression {
    private KineticCompression() {
    }

    /** The deflated UTF-8 bytes of the text; throws when they exceed maxBytes. */
    public static byte[] compressUtf8(String text, int maxBytes) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(bytes)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (bytes.size() > maxBytes) {
            throw new IllegalArgumentException("Compressed text is " + bytes.size() + " bytes, over " + maxBytes);
        }
        return bytes.toByteArray();
    }

    /** The text of deflated UTF-8 bytes; throws when it runs past maxChars. */
    public static String decompressUtf8(byte[] data, int maxChars) {
        try (InputStream in = new InflaterInputStream(new ByteArrayInputStream(data))) {
            byte[] text = in.readNBytes(maxChars * 4 + 1);
            String value = new String(text, StandardCharsets.UTF_8);
            if (text.length > maxChars * 4 || value.length() > maxChars) {
                throw new IllegalArgumentException("Decompressed text over " + maxChars + " characters");
            }
            return value;
        } catch (IOException e) {
            throw new IllegalArgumentException("Malformed compressed text", e);
        }
    }
}
