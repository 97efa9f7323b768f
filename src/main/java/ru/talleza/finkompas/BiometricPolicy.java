/*
 * Checks messages on the native biometric bridge and holds the short-lived secrets passed between
 * the login and app pages. page() sorts a URL into LOGIN, APP or NONE. source() and allowed() use
 * that result to decide whether a top-level page may send at all and which ops it may send.
 * request() then parses the message and checks the payload shape for the op. Grant and Handoff
 * each keep a single value that expires HANDOFF_MS after it is set and is wiped by consume() or
 * take() whatever the outcome. The overloads without an AppOrigin pass AppOrigin.LEGACY.
 */
package ru.talleza.finkompas;

import java.net.URI;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.json.JSONTokener;

/** Pure schemas and capability checks for the trusted biometric bridge. */
final class BiometricPolicy {
    static final String BRIDGE = "CompassBiometric";
    /**
     * Lifetime added to now by Grant.issue and the Handoff constructor, in the units of the now
     * arguments. Set at now=1000, a value stays usable while now < 31000.
     */
    static final long HANDOFF_MS = 30000L;
    /**
     * Counted in chars, not bytes; object() rejects a longer string before any parsing.
     */
    static final int MAX_MESSAGE = 8192;

    static final String ORIGIN = AppOrigin.LEGACY.origin;

    private BiometricPolicy() {}

    /**
     * NONE means the bridge is closed to the page; allowed() rejects every op for it.
     */
    enum Page { NONE, APP, LOGIN }

    static Page page(String url) {
        return page(AppOrigin.LEGACY, url);
    }

    /**
     * Scheme, host, userinfo, fragment and port are checked before the path. Only https on
     * appOrigin.host with no credentials, no fragment and the default or explicit 443 port can
     * match. For example, a URL with :8443 before /app gives NONE, while the same URL on :443
     * gives APP.
     */
    static Page page(AppOrigin appOrigin, String url) {
        try {
            URI uri = new URI(url);
            if (!"https".equals(uri.getScheme())
                || !appOrigin.host.equals(uri.getHost())
                || uri.getRawUserInfo() != null
                || uri.getRawFragment() != null
                || (uri.getPort() != -1 && uri.getPort() != 443)) return Page.NONE;
            // A query on /app makes it NONE, even the empty query left by a trailing '?', since
            // getRawQuery then returns an empty string rather than null.
            if ("/app".equals(uri.getRawPath()) && uri.getRawQuery() == null) return Page.APP;
            // Only these exact raw queries qualify; next=%2fapp in lower case or any extra
            // parameter falls through to NONE.
            if ("/login".equals(uri.getRawPath())
                && (uri.getRawQuery() == null
                    || "next=%2Fapp".equals(uri.getRawQuery())
                    || "next=/app".equals(uri.getRawQuery()))) return Page.LOGIN;
        } catch (Exception ignored) {
        }
        // Reached for other paths and for any parse failure, including a null url, which new URI
        // rejects.
        return Page.NONE;
    }

    static boolean source(String messageOrigin, boolean topLevel, String url) {
        return source(AppOrigin.LEGACY, messageOrigin, topLevel, url);
    }

    static boolean source(
        AppOrigin appOrigin,
        String messageOrigin,
        boolean topLevel,
        String url
    ) {
        // Both checks must pass: the page is top-level, and it classifies as LOGIN or APP. Whether
        // messageOrigin fits is decided by AppOrigin and tested last.
        return topLevel
            && page(appOrigin, url) != Page.NONE
            && appOrigin.acceptsMessageOrigin(messageOrigin);
    }

    static boolean preservePasswordFallback(boolean passwordFallback, String started, String finished) {
        return preservePasswordFallback(
            AppOrigin.LEGACY,
            passwordFallback,
            started,
            finished
        );
    }

    /**
     * True only while the password fallback is on, for a navigation that started on LOGIN and
     * finished on APP.
     */
    static boolean preservePasswordFallback(
        AppOrigin appOrigin,
        boolean passwordFallback,
        String started,
        String finished
    ) {
        return passwordFallback
            && page(appOrigin, started) == Page.LOGIN
            && page(appOrigin, finished) == Page.APP;
    }

    /**
     * status and cancel work on either page, login only on LOGIN, and the state-changing ops only
     * on APP; an unknown op returns false.
     */
    static boolean allowed(String op, Page page) {
        if (page == Page.NONE) return false;
        if ("status".equals(op) || "cancel".equals(op)) return true;
        if ("login".equals(op)) return page == Page.LOGIN;
        return page == Page.APP && new HashSet<>(Arrays.asList(
            "enroll", "unlock", "resume", "disable", "complete", "fallbackReady"))
            .contains(op);
    }

    /**
     * Parses exactly one JSON object. A null or oversized string, a top-level array or primitive,
     * or anything after the object other than whitespace throws IllegalArgumentException.
     */
    static JSONObject object(String message) throws Exception {
        if (message == null || message.length() > MAX_MESSAGE) throw new IllegalArgumentException();
        JSONTokener tokener = new JSONTokener(message);
        Object value = tokener.nextValue();
        // nextClean() returns 0 only at end of input, so '{}x' or two concatenated objects are
        // refused.
        if (!(value instanceof JSONObject) || tokener.nextClean() != 0) throw new IllegalArgumentException();
        return (JSONObject) value;
    }

    /**
     * Requires the key set to equal expected exactly, with no extra or missing keys. With no names
     * given, only an empty object passes.
     */
    static void keys(JSONObject object, String... expected) {
        Set<String> names = new HashSet<>(Arrays.asList(expected));
        if (object.length() != names.size()) throw new IllegalArgumentException();
        Iterator<String> iterator = object.keys();
        while (iterator.hasNext()) if (!names.contains(iterator.next())) throw new IllegalArgumentException();
    }

    /**
     * A missing key throws from get(), and a number or boolean is refused rather than converted.
     */
    static String string(JSONObject object, String name) throws Exception {
        Object value = object.get(name);
        if (!(value instanceof String)) throw new IllegalArgumentException();
        return (String) value;
    }

    static boolean owner(String value) {
        // Lower-case hex only, so an upper-case id fails, as it does in uuid().
        return value != null && value.matches("u_[a-f0-9]{24}");
    }

    static boolean uuid(String value) {
        return value != null && value.matches("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}");
    }

    /**
     * Accepts only standard padded Base64 that decodes to exactly bytes bytes. For example, 16
     * bytes encode to 24 chars ending "==". Re-encoding must reproduce the input, which rejects
     * non-canonical trailing bits; a null value fails through the caught exception.
     */
    static boolean base64(String value, int bytes) {
        try {
            byte[] decoded = Base64.getDecoder().decode(value);
            boolean valid = decoded.length == bytes && Base64.getEncoder().encodeToString(decoded).equals(value);
            // The decoded copy is zeroed because the checked values can be key material.
            Arrays.fill(decoded, (byte) 0);
            return valid;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * URL-safe Base64 without padding: 43 chars carry 258 bits, so decoding gives 32 bytes, and
     * the round trip forces the two spare bits to zero.
     */
    static boolean credential(String value) {
        if (value == null || !value.matches("[A-Za-z0-9_-]{43}")) return false;
        try {
            byte[] decoded = Base64.getUrlDecoder().decode(value);
            boolean valid = decoded.length == 32
                && Base64.getUrlEncoder().withoutPadding().encodeToString(decoded).equals(value);
            Arrays.fill(decoded, (byte) 0);
            return valid;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * owner, vaultId and salt name the vault that a material handoff belongs to; unlock, resume
     * and enroll all check them the same way.
     */
    static void lineage(JSONObject payload) throws Exception {
        if (!owner(string(payload, "owner"))
            || !uuid(string(payload, "vaultId"))
            || !base64(string(payload, "salt"), 16)) throw new IllegalArgumentException();
    }

    /**
     * Validation runs in order: envelope keys, version and id, op allowed on this page, then
     * payload shape for that op. Any failure throws, so a caller either gets the whole root back
     * or nothing.
     */
    static JSONObject request(String message, Page page) throws Exception {
        JSONObject root = object(message);
        keys(root, "v", "id", "op", "payload");
        // The instanceof test makes 1.0 or "1" fail even though getInt could read them as 1.
        if (!(root.get("v") instanceof Integer)
            || root.getInt("v") != 1
            || !uuid(string(root, "id"))) throw new IllegalArgumentException();
        String op = string(root, "op");
        // The page check comes before any payload inspection, so a payload is never examined for
        // an op the page may not send.
        if (!allowed(op, page)) throw new IllegalArgumentException();

        Object payloadValue = root.get("payload");
        if (!(payloadValue instanceof JSONObject)) throw new IllegalArgumentException();
        JSONObject payload = (JSONObject) payloadValue;
        switch (op) {
            case "status":
            case "login":
            case "fallbackReady":
                keys(payload);
                break;
            case "cancel":
                keys(payload, "requestId");
                if (!uuid(string(payload, "requestId"))) throw new IllegalArgumentException();
                break;
            case "unlock":
            case "resume":
                keys(payload, "owner", "vaultId", "salt");
                lineage(payload);
                break;
            case "enroll":
                keys(payload, "owner", "vaultId", "salt", "deviceId", "credential", "material");
                lineage(payload);
                if (!uuid(string(payload, "deviceId"))
                    || !credential(string(payload, "credential"))
                    || !base64(string(payload, "material"), 32)) throw new IllegalArgumentException();
                break;
            case "disable":
                // deviceId is optional here. When present it switches to the two-key shape and
                // must be a UUID.
                if (payload.has("deviceId")) {
                    keys(payload, "owner", "deviceId");
                    if (!uuid(string(payload, "deviceId"))) throw new IllegalArgumentException();
                } else {
                    keys(payload, "owner");
                }
                if (!owner(string(payload, "owner"))) throw new IllegalArgumentException();
                break;
            case "complete":
                // complete takes exactly one of two forms: a grant UUID, or passwordFallback set
                // to the JSON boolean true. false or the string "true" throw.
                if (payload.has("grant")) {
                    keys(payload, "grant");
                    if (!uuid(string(payload, "grant"))) throw new IllegalArgumentException();
                } else {
                    keys(payload, "passwordFallback");
                    if (!Boolean.TRUE.equals(payload.get("passwordFallback"))) {
                        throw new IllegalArgumentException();
                    }
                }
                break;
            default:
                throw new IllegalArgumentException();
        }
        return root;
    }

    /**
     * Accepts one exact Set-Cookie shape. For example, __Host-CompassSession=<64 hex>;
     * Max-Age=3600; Path=/; Secure; HttpOnly; SameSite=Strict passes. A trailing ';', a sixth
     * attribute, or Max-Age=0 fail.
     */
    static boolean sessionCookie(String value) {
        if (value == null || value.length() > 2048) return false;
        String[] parts = value.split(";", -1);
        // split with -1 keeps empty trailing parts, so the count of 6 means the name=value pair
        // plus exactly five attributes.
        if (parts.length != 6 || !parts[0].matches("__Host-CompassSession=[a-f0-9]{64}")) return false;
        Map<String, String> attributes = new HashMap<>();
        for (int index = 1; index < parts.length; index++) {
            String item = parts[index].trim();
            int separator = item.indexOf('=');
            // Attribute names compare case-insensitively, while their values, such as Strict, stay
            // case-sensitive.
            String key = (separator < 0 ? item : item.substring(0, separator)).toLowerCase(Locale.ROOT);
            String attrValue = separator < 0 ? "" : item.substring(separator + 1);
            // A repeated attribute name fails. With five slots and five required names, this
            // leaves exactly the required set.
            if (attributes.put(key, attrValue) != null) return false;
        }
        try {
            // A missing Max-Age gives parseInt(null), which throws and lands in the catch as
            // false. The age must fall between 1 and 43200.
            int age = Integer.parseInt(attributes.get("max-age"));
            return age > 0
                && age <= 43200
                && "/".equals(attributes.get("path"))
                && "".equals(attributes.get("secure"))
                && "".equals(attributes.get("httponly"))
                && "Strict".equals(attributes.get("samesite"));
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Holds one handoff token tied to the unlock epoch it was issued in; a later issue overwrites
     * the previous token.
     */
    static final class Grant {
        private String token;
        private long epoch;
        private long expires;

        void issue(String value, long unlockEpoch, long now) {
            if (!uuid(value)) throw new IllegalArgumentException();
            token = value;
            epoch = unlockEpoch;
            expires = now + HANDOFF_MS;
        }

        /**
         * One-shot: the token is cleared before returning, so a second consume with the same value
         * fails. The value must match, the epoch must equal the issuing one, and now must still be
         * below expires.
         */
        boolean consume(String value, long unlockEpoch, long now) {
            boolean valid = token != null && token.equals(value) && epoch == unlockEpoch && now < expires;
            clear();
            return valid;
        }

        void clear() {
            token = null;
            expires = 0L;
        }
    }

    /**
     * Carries vault material from the login page into the app page. Construct it with the vault
     * lineage, call navigate() once if navigation is required, then take() once; take() and any
     * failed navigate() wipe the material.
     */
    static final class Handoff {
        final String owner;
        final String vaultId;
        final String salt;
        private final AppOrigin appOrigin;
        private byte[] material;
        final long expires;
        private boolean navigated;

        Handoff(String owner, String vaultId, String salt, byte[] material, long now) {
            this(owner, vaultId, salt, material, now, true);
        }

        Handoff(
            String owner,
            String vaultId,
            String salt,
            byte[] material,
            long now,
            boolean requireNavigation
        ) {
            this(
                AppOrigin.LEGACY,
                owner,
                vaultId,
                salt,
                material,
                now,
                requireNavigation
            );
        }

        Handoff(
            AppOrigin appOrigin,
            String owner,
            String vaultId,
            String salt,
            byte[] material,
            long now,
            boolean requireNavigation
        ) {
            this.appOrigin = appOrigin;
            this.owner = owner;
            this.vaultId = vaultId;
            this.salt = salt;
            // The caller's array is cloned so that clear() zeroes only this copy.
            this.material = material.clone();
            expires = now + HANDOFF_MS;
            // With requireNavigation false, take() can succeed without any navigate() call.
            this.navigated = !requireNavigation;
        }

        /**
         * Succeeds once, for a LOGIN-to-APP navigation before expiry. Any other navigation, a late
         * one or a repeat after success wipes the material and returns false.
         */
        boolean navigate(String started, String finished, long now) {
            if (material == null
                || now >= expires
                || navigated
                || page(appOrigin, started) != Page.LOGIN
                || page(appOrigin, finished) != Page.APP
            ) {
                clear();
                return false;
            }
            navigated = true;
            return true;
        }

        /**
         * Returns a fresh copy only if navigation has happened, time remains and all three lineage
         * values match the stored ones. Every call then wipes the stored material, so a mismatch
         * also ends the handoff.
         */
        byte[] take(String expectedOwner, String expectedVault, String expectedSalt, long now) {
            byte[] value = material != null
                && navigated
                && now < expires
                && owner.equals(expectedOwner)
                && vaultId.equals(expectedVault)
                && salt.equals(expectedSalt) ? material.clone() : null;
            clear();
            return value;
        }

        void clear() {
            if (material != null) Arrays.fill(material, (byte) 0);
            material = null;
        }
    }
}
