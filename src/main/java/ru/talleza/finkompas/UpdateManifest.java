/*
 * Checks a signed update manifest. verify caps the sizes, matches the format and key id, checks an
 * RSA-SHA256 signature over the decoded payload, and only then parses the payload as the release.
 * The constructor then checks the android platform entry, pinning the version format, file name,
 * download URL, hash format and size, and verify cross-checks version and file name against the
 * release. Any failure throws a SecurityException or a JSON or decoding exception, so no manifest
 * is returned.
 */
package ru.talleza.finkompas;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import org.json.JSONObject;

final class UpdateManifest {
    static final int MAX_MANIFEST_BYTES = 32 * 1024;
    static final long MAX_APK_BYTES = 100L * 1024 * 1024;

    final int versionCode;
    final String version;
    final String fileName;
    final String url;
    final String sha256;
    final long size;

    private UpdateManifest(JSONObject android) throws Exception {
        // The instanceof checks come first so a number or boolean is never read as one of these
        // text fields.
        if (!(android.opt("version") instanceof String)
            || !(android.opt("fileName") instanceof String)
            || !(android.opt("url") instanceof String)
            || !(android.opt("sha256") instanceof String)) {
            throw new SecurityException("Invalid update field type");
        }
        versionCode = android.getInt("versionCode");
        version = android.getString("version");
        fileName = android.getString("fileName");
        url = android.getString("url");
        sha256 = android.getString("sha256");
        size = android.getLong("size");
        // Reading as int or long and comparing with the double rejects fractions: 3.5 reads as 3
        // through getInt, so the comparison fails, while the instanceof checks reject numbers sent
        // as strings. size must lie between 1 and 104857600 bytes.
        if (!(android.get("versionCode") instanceof Number)
                || android.getDouble("versionCode") != versionCode
                || versionCode <= 0
                || !version.matches("[0-9]+\\.[0-9]+\\.[0-9]+")
                || !fileName.matches("financial-compass-android-next-[0-9]+\\.[0-9]+\\.[0-9]+\\.apk")
                || !url.equals(WebPolicy.UPDATE_ORIGIN + "/downloads/" + fileName)
                || !sha256.matches("[0-9a-f]{64}")
                || !(android.get("size") instanceof Number)
                || android.getDouble("size") != size || size <= 0 || size > MAX_APK_BYTES) {
            throw new SecurityException("Invalid Android update descriptor");
        }
    }

    static UpdateManifest verify(byte[] manifestBytes, JSONObject key) throws Exception {
        if (manifestBytes.length > MAX_MANIFEST_BYTES) {
            throw new SecurityException("Manifest too large");
        }
        JSONObject envelope = new JSONObject(new String(manifestBytes, StandardCharsets.UTF_8));
        // get throws when a field is absent, and a non-string value never equals these literals.
        if (!"financial-compass-release".equals(envelope.get("format"))
                || !"RSA-SHA256".equals(envelope.get("algorithm"))
                || !"RSA-SHA256".equals(key.get("algorithm"))
                || !key.getString("keyId").equals(envelope.get("keyId"))) {
            throw new SecurityException("Unknown signing key");
        }
        byte[] payload = Base64.getDecoder().decode(envelope.getString("payload"));
        byte[] signature = Base64.getDecoder().decode(envelope.getString("signature"));
        // The decoded sizes are capped before any key parsing or signature work.
        if (payload.length > MAX_MANIFEST_BYTES || signature.length > 1024) {
            throw new SecurityException("Invalid manifest size");
        }
        PublicKey publicKey = KeyFactory.getInstance("RSA")
            .generatePublic(new X509EncodedKeySpec(Base64.getDecoder()
                .decode(key.getString("spkiBase64"))));
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(publicKey);
        verifier.update(payload);
        if (!verifier.verify(signature)) {
            throw new SecurityException("Update signature does not match");
        }
        JSONObject release = new JSONObject(new String(payload, StandardCharsets.UTF_8));
        if (!"android-next".equals(release.get("channel"))
                || !BuildConfig.APPLICATION_ID.equals(release.optString("applicationId"))) {
            throw new SecurityException("Unknown update channel");
        }
        UpdateManifest manifest = new UpdateManifest(release.getJSONObject("platforms")
            .getJSONObject("android"));
        // The descriptor's version must equal the release's top-level version, which also ties the
        // file name to that version.
        if (!manifest.version.equals(release.getString("version"))
                || !manifest.fileName.equals(
                    "financial-compass-android-next-" + manifest.version + ".apk")) {
            throw new SecurityException("Version mismatch");
        }
        return manifest;
    }
}
