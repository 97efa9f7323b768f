/*
 * Reads the bundled catalog template from a stream and returns its bytes only if their length and
 * SHA-256 digest match the constants here. Otherwise it throws IOException.
 */
package ru.talleza.finkompas;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Import template backed by the exact byte artifact packaged in assets. */
final class CatalogTemplate {
    static final String ASSET_NAME = "catalog-template.json";
    static final String FILE_NAME = "finkompas-categories-template.json";
    /**
     * Exact size of the packaged artifact; read() stops as soon as the buffered data would pass
     * it.
     */
    static final int BYTE_LENGTH = 881;
    static final String SHA256 =
        "97fcaee903486175ac5b315e1893975fc06b3d99e37fbac644d870247b2d777f";

    private CatalogTemplate() {}

    static byte[] read(InputStream input) throws IOException {
        if (input == null) throw new IOException("Missing bundled template");
        ByteArrayOutputStream buffered = new ByteArrayOutputStream(BYTE_LENGTH);
        byte[] chunk = new byte[1024];
        int read;
        while ((read = input.read(chunk)) != -1) {
            // Checked before writing, so a larger stream fails after at most BYTE_LENGTH buffered
            // bytes instead of being read whole.
            if (buffered.size() + read > BYTE_LENGTH) throw new IOException("Invalid bundled template size");
            buffered.write(chunk, 0, read);
        }
        byte[] bytes = buffered.toByteArray();
        try {
            StringBuilder actual = new StringBuilder();
            // Builds the digest as lower-case hex, two digits per byte, to match the form of
            // SHA256.
            for (byte current : MessageDigest.getInstance("SHA-256").digest(bytes)) {
                actual.append(Character.forDigit((current >>> 4) & 0x0f, 16));
                actual.append(Character.forDigit(current & 0x0f, 16));
            }
            // The length test also covers a stream shorter than BYTE_LENGTH, which the loop lets
            // through.
            if (bytes.length != BYTE_LENGTH || !SHA256.contentEquals(actual)) {
                throw new IOException("Invalid bundled template hash");
            }
        } catch (NoSuchAlgorithmException unavailable) {
            throw new IOException("SHA-256 unavailable", unavailable);
        }
        return bytes;
    }
}
