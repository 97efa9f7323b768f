/*
 * Checks that text about to be saved is an encrypted backup header of a single fixed format. On
 * success it returns the text's UTF-8 bytes, and on failure it throws JSONException with a message
 * meant for the user. The checks run in order: size in chars, JSON parse, string types, exact
 * field set and fixed values, then decoded header lengths, and last the size in bytes.
 */
package ru.talleza.finkompas;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

final class EncryptedExport {
    /**
     * The exact set of top-level keys; validate() rejects any extra or missing key.
     */
    private static final Set<String> FIELDS = new HashSet<>(Arrays.asList(
        "format", "version", "vaultId", "cipher", "kdf",
        "iterations", "salt", "iv", "ciphertext"));

    private EncryptedExport() {
    }

    /**
     * WebPolicy.MAX_EXPORT_BYTES is 16 MiB. The character count is checked first as a cheap
     * bound, then the UTF-8 byte count, because Cyrillic takes 2 bytes per char.
     */
    static byte[] validate(String content) throws JSONException {
        if (content == null || content.length() > WebPolicy.MAX_EXPORT_BYTES) {
            throw new JSONException("Размер зашифрованной копии превышает 16 МБ.");
        }
        JSONObject document = new JSONObject(content);
        Set<String> fields = new HashSet<>();
        Iterator<String> keys = document.keys();
        while (keys.hasNext()) fields.add(keys.next());
        // A missing field gives null from opt and fails here, so it gets the format message before
        // the field-set check runs.
        for (String field : Arrays.asList(
            "format", "vaultId", "cipher", "kdf", "salt", "iv", "ciphertext")
        ) {
            if (!(document.opt(field) instanceof String)) {
                throw new JSONException("Некорректный формат зашифрованной копии.");
            }
        }
        // version and iterations are compared as doubles, so 1.0 and 600000.0 pass as well as the
        // integer forms.
        if (!fields.equals(FIELDS)
            || !"financial-compass-encrypted".equals(document.get("format"))
            || !(document.get("version") instanceof Number)
            || document.getDouble("version") != 1d
            || !"AES-256-GCM".equals(document.get("cipher"))
            || !"PBKDF2-SHA256".equals(document.get("kdf"))
            || !(document.get("iterations") instanceof Number)
            || document.getDouble("iterations") != 600_000d) {
            throw new JSONException("Можно сохранить только зашифрованную резервную копию.");
        }
        try {
            String vaultId = document.getString("vaultId");
            // UUID.fromString accepts shortened forms such as 1-1-1-1-1, but its toString pads
            // them out, so the round trip rejects them and only full-length UUIDs in either case
            // pass.
            if (!UUID.fromString(vaultId).toString().equalsIgnoreCase(vaultId)) {
                throw new IllegalArgumentException();
            }
            // salt must decode to 16 bytes and iv to 12. ciphertext must decode to at least 16
            // bytes.
            if (decode(document.getString("salt")).length != 16
                || decode(document.getString("iv")).length != 12
                || decode(document.getString("ciphertext")).length < 16) {
                throw new IllegalArgumentException();
            }
        } catch (IllegalArgumentException invalidHeader) {
            throw new JSONException("Повреждённый заголовок зашифрованной копии.");
        }
        byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > WebPolicy.MAX_EXPORT_BYTES) {
            throw new JSONException("Размер копии превышает 16 МБ.");
        }
        return bytes;
    }

    /**
     * Standard padded Base64 only. The decoder throws IllegalArgumentException on bad characters,
     * and a non-canonical encoding fails the re-encode check; validate() turns either into the
     * header error.
     */
    private static byte[] decode(String value) {
        byte[] decoded = Base64.getDecoder().decode(value);
        if (!Base64.getEncoder().encodeToString(decoded).equals(value)) {
            throw new IllegalArgumentException();
        }
        return decoded;
    }
}
