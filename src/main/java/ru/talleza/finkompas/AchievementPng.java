/*
 * Decides whether a PNG upload is acceptable. The allowed and allowedContext checks test the page
 * URL, blob object URL, file name, MIME type and size against an AppOrigin. base64 and validate
 * check the bytes themselves: base64 decodes canonical Base64 and passes the bytes to validate.
 * validate walks the chunk list, checks lengths, CRCs and header fields, and returns only when a
 * well-formed IEND closes the data. The overloads without an AppOrigin delegate with
 * AppOrigin.LEGACY.
 */
package ru.talleza.finkompas;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

/**
 * Strict, dependency-free PNG gate.
 */
final class AchievementPng {
    /**
     * Upper bound on decoded size, 5,242,880 bytes, enforced by both allowedContext and validate.
     */
    static final int MAX_BYTES = 5 * 1024 * 1024;
    /**
     * Longest Base64 text that can decode to MAX_BYTES: every 3 bytes become 4 padded characters,
     * so (5,242,880 + 2) / 3 = 1,747,627 groups, times 4 gives 6,990,508 characters.
     */
    static final int MAX_BASE64 = ((MAX_BYTES + 2) / 3) * 4;
    private static final byte[] SIGNATURE = {
            (byte) 0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a
    };

    private AchievementPng() {}

    static boolean trustedApp(String url) {
        return trustedApp(AppOrigin.LEGACY, url);
    }

    /**
     * The raw path must be exactly /app, so a query or fragment still passes, while /app/ does
     * not. A malformed URI or a null appOrigin ends in the catch and yields false.
     */
    static boolean trustedApp(AppOrigin appOrigin, String url) {
        try {
            return appOrigin.acceptsPage(url) && "/app".equals(new URI(url).getRawPath());
        } catch (Exception e) {
            return false;
        }
    }

    static boolean allowedContext(String pageUrl, String objectUrl, String mime, long bytes) {
        return allowedContext(AppOrigin.LEGACY, pageUrl, objectUrl, mime, bytes);
    }

    static boolean allowedContext(
            AppOrigin appOrigin,
            String pageUrl,
            String objectUrl,
            String mime,
            long bytes
    ) {
        try {
            // String.matches anchors the whole string, so the object URL must be a blob URL of
            // this exact origin plus one UUID, in either letter case, and nothing else.
            // Pattern.quote keeps the origin's dots literal. The size test is inclusive, so
            // exactly MAX_BYTES passes.
            return trustedApp(appOrigin, pageUrl)
                    && objectUrl != null
                    && objectUrl.matches("blob:" + Pattern.quote(appOrigin.origin)
                    + "/[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}")
                    && "image/png".equalsIgnoreCase(mime)
                    && bytes <= MAX_BYTES;
        } catch (Exception e) {
            return false;
        }
    }

    static boolean allowed(
            String pageUrl,
            String objectUrl,
            String fileName,
            String mime,
            long bytes
    ) {
        return allowed(AppOrigin.LEGACY, pageUrl, objectUrl, fileName, mime, bytes);
    }

    static boolean allowed(
            AppOrigin appOrigin,
            String pageUrl,
            String objectUrl,
            String fileName,
            String mime,
            long bytes
    ) {
        // The file name must be the fixed prefix, 1 to 80 letters, digits or hyphens, then a
        // lowercase .png. A name with a dot or space inside fails.
        return allowedContext(appOrigin, pageUrl, objectUrl, mime, bytes)
                && fileName != null
                && fileName.matches("finkompas-reserve-[A-Za-z0-9-]{1,80}\\.png");
    }

    static byte[] base64(String value) throws IOException {
        // The length is checked before decoding, so oversized text is refused without building the
        // decoded array.
        if (value == null || value.length() > MAX_BASE64) throw new IOException("PNG length");
        try {
            byte[] data = Base64.getDecoder().decode(value);
            // Require canonical Base64.
            if (!Base64.getEncoder().encodeToString(data).equals(value)) {
                throw new IOException("PNG base64");
            }
            // IOException from validate propagates unchanged; only decoder errors are mapped
            // below.
            validate(data);
            return data;
        } catch (IllegalArgumentException e) {
            throw new IOException("PNG base64");
        }
    }

    /**
     * Reads four bytes as a big-endian unsigned value into a long, so ff ff ff ff gives
     * 4,294,967,295 rather than -1. The caller keeps offset + 3 inside data.
     */
    private static long uint(byte[] data, int offset) {
        return ((data[offset] & 0xffL) << 24)
                | ((data[offset + 1] & 0xffL) << 16)
                | ((data[offset + 2] & 0xffL) << 8)
                | (data[offset + 3] & 0xffL);
    }

    static void validate(byte[] data) throws IOException {
        // 57 bytes is the floor: the signature, an IHDR frame with its 13 data bytes, and two bare
        // 12-byte frames for IDAT and IEND.
        if (data == null || data.length < 8 + 12 + 13 + 12 + 12
                || data.length > MAX_BYTES
                || !Arrays.equals(SIGNATURE, Arrays.copyOf(data, SIGNATURE.length))) {
            throw new IOException("PNG signature/size");
        }
        int offset = SIGNATURE.length;
        boolean header = false;
        boolean image = false;
        int chunks = 0;
        // Because of the pre-increment, at most 1024 chunks are read before falling through to the
        // missing-end error. Each pass either advances offset or throws.
        while (offset < data.length && ++chunks <= 1024) {
            // Each frame needs 12 bytes: 4 length, 4 type and 4 CRC.
            if (data.length - offset < 12) throw new IOException("PNG chunk");
            long declared = uint(data, offset);
            // The comparison is done in long arithmetic against the room left after the frame, so
            // a length like 0xFFFFFFFF cannot wrap negative. After this check the int cast is
            // exact and the CRC read stays in bounds.
            if (declared > data.length - offset - 12L) throw new IOException("PNG bounds");
            int length = (int) declared;
            int typeOffset = offset + 4;
            int dataOffset = offset + 8;
            for (int i = typeOffset; i < typeOffset + 4; i++) {
                byte ch = data[i];
                if (!((ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z'))) {
                    throw new IOException("PNG type");
                }
            }
            CRC32 crc = new CRC32();
            // The CRC covers the type and data but not the length field. It is compared with the
            // big-endian value stored right after the data.
            crc.update(data, typeOffset, 4 + length);
            if (crc.getValue() != uint(data, dataOffset + length)) {
                throw new IOException("PNG CRC");
            }
            String type = new String(data, typeOffset, 4, StandardCharsets.US_ASCII);
            if (!header) {
                if (!"IHDR".equals(type) || length != 13) throw new IOException("PNG IHDR");
                long width = uint(data, dataOffset);
                long height = uint(data, dataOffset + 4);
                int depth = data[dataOffset + 8] & 0xff;
                int colour = data[dataOffset + 9] & 0xff;
                // Allows 1 to 4096 pixels per side, bit depth 8, colour type 2 or 6, and zero
                // compression, filter and interlace bytes. For example, 4096 by 4096 passes and
                // 4097 by 1 fails.
                if (width < 1 || height < 1 || width > 4096 || height > 4096
                        || width * height > 16_777_216
                        || depth != 8
                        || (colour != 2 && colour != 6)
                        || data[dataOffset + 10] != 0
                        || data[dataOffset + 11] != 0
                        || data[dataOffset + 12] != 0) {
                    throw new IOException("PNG pixels");
                }
                header = true;
            } else if ("IHDR".equals(type)) {
                throw new IOException("PNG repeated header");
            } else if ("IDAT".equals(type)) {
                // An empty IDAT is refused; image records that at least one non-empty IDAT came
                // before IEND.
                if (length == 0) throw new IOException("PNG pixels");
                image = true;
            } else if ("IEND".equals(type)) {
                // IEND must be empty, follow an IDAT and end exactly at the last byte, so trailing
                // bytes are refused. This is the only normal return.
                if (length != 0 || !image || offset + 12 != data.length) {
                    throw new IOException("PNG end");
                }
                return;
            } else if ((data[typeOffset] & 0x20) == 0) {
                throw new IOException("PNG critical chunk");
            }
            // Advances past the 8-byte header, the data and the 4-byte CRC.
            offset = dataOffset + length + 4;
        }
        // Reached when the bytes run out before IEND or the chunk limit is hit.
        throw new IOException("PNG missing end");
    }
}
