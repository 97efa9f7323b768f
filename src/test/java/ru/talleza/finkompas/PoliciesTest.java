/*
 * Unit tests of the pure policy classes, run as plain JUnit without Robolectric. Most tests pass
 * one valid input first, then variants that differ from it in one place, and expect each variant
 * to be refused or to throw. chunk and png assemble minimal PNG files byte by byte, so
 * AchievementPng can be checked against both good files and files broken at a chosen offset. The
 * biometric and message helpers wrap payloads in the JSON envelopes that BiometricPolicy,
 * SecurityPolicy and AppIconPolicy parse.
 */
package ru.talleza.finkompas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.junit.Test;

/** The rules under the WebView jobs and the bridges, one case per branch or error path. */
public class PoliciesTest {
    /**
     * The app origin, used as the base of the page URLs below.
     */
    static final String LEGACY = App.ORIGIN;
    /**
     * One id shared by the biometric and message envelopes.
     */
    static final String ID = App.id();

    static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        // A chunk is a 4-byte big-endian length, a 4-byte ASCII type, the data and a CRC32. The
        // CRC covers type and data only: the update starts at offset 4 and runs 4 + data.length
        // bytes, skipping the length field. For an empty IEND the buffer is 12 bytes and the CRC
        // covers just the 4 type bytes.
        ByteBuffer buffer = ByteBuffer.allocate(12 + data.length).putInt(data.length);
        buffer.put(type.getBytes(StandardCharsets.US_ASCII)).put(data);
        CRC32 crc = new CRC32();
        crc.update(buffer.array(), 4, 4 + data.length);
        out.writeBytes(buffer.putInt((int) crc.getValue()).array());
    }

    /** A width × height 8-bit RGB PNG of black pixels. */
    static byte[] png(int width, int height) {
        try {
            ByteArrayOutputStream pixels = new ByteArrayOutputStream();
            try (DeflaterOutputStream deflate = new DeflaterOutputStream(pixels)) {
                // Each row is one filter byte plus three bytes per pixel, all zero. For png(3, 2)
                // that is (1 + 9) × 2 = 20 bytes before compression. Closing the stream at the end
                // of the try block flushes the complete deflate output into pixels.
                deflate.write(new byte[(1 + width * 3) * height]);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The fixed 8-byte PNG signature.
            out.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            // IHDR data is 13 bytes: width, height, bit depth 8 and colour type 2 (RGB). The
            // compression, filter and interlace bytes stay zero from allocate.
            chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put((byte) 8).put((byte) 2).array());
            chunk(out, "IDAT", pixels.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException impossible) {
            // ByteArrayOutputStream writes do not throw, so this path is not expected to run.
            throw new AssertionError(impossible);
        }
    }

    @Test
    public void encryptedExportAcceptsOnlyTheExactEncryptedShape() throws Exception {
        // validate returns the accepted bytes, which must decode back to EXPORT unchanged.
        assertEquals(WebViewJobsTest.EXPORT, new String(EncryptedExport.validate(WebViewJobsTest.EXPORT), StandardCharsets.UTF_8));
        // Each pair changes one substring of the valid export: an extra key, 600000 replaced by
        // 100000, another format name, a malformed UUID, a 12-byte value shortened to 8 bytes, and
        // a 16-byte value with its padding removed. The replacement text doubles as the assertion
        // message.
        for (String[] change : new String[][] {
            {"\"version\":1", "\"version\":1,\"note\":\"x\""},
            {"600000", "100000"},
            {"\"financial-compass-encrypted\"", "\"plain\""},
            {"7c9e6679-7425-40de-944b-e07fc1f90ae7", "1-2-3-4-5"},
            {WebViewJobsTest.bytes64(12), WebViewJobsTest.bytes64(8)},
            {WebViewJobsTest.bytes64(16), WebViewJobsTest.bytes64(16).replace("==", "")},
        }) {
            String content = WebViewJobsTest.EXPORT.replace(change[0], change[1]);
            assertThrows(change[1], org.json.JSONException.class, () -> EncryptedExport.validate(content));
        }
    }

    @Test
    public void achievementPngChecksNameContextAndStructure() throws Exception {
        byte[] good = png(3, 2);
        AchievementPng.validate(good);
        // Base64 decoding must give back exactly the validated bytes.
        assertArrayEquals(good, AchievementPng.base64(Base64.getEncoder().encodeToString(good)));
        String page = LEGACY + "/app";
        assertTrue(AchievementPng.allowed(AppOrigin.LEGACY, page, WebViewJobsTest.BLOB, "finkompas-reserve-1.png", "image/png", 10));
        // The same call with the file name lacking the finkompas- prefix is refused. The context
        // check also refuses the /login page and the CANONICAL origin with this page and blob.
        assertFalse(AchievementPng.allowed(AppOrigin.LEGACY, page, WebViewJobsTest.BLOB, "reserve-1.png", "image/png", 10));
        assertFalse(AchievementPng.allowedContext(AppOrigin.LEGACY, LEGACY + "/login", WebViewJobsTest.BLOB, "image/png", 10));
        assertFalse(AchievementPng.allowedContext(AppOrigin.CANONICAL, "https://app.example/app", WebViewJobsTest.BLOB, "image/png", 10));

        byte[] badCrc = good.clone();
        // Offset length minus 20 falls inside the IDAT data just ahead of its CRC, because IEND
        // takes the last 12 bytes and the IDAT CRC the 4 before them. Flipping one bit there makes
        // the stored checksum wrong.
        badCrc[good.length - 20] ^= 1;
        // One extra zero byte after IEND.
        byte[] trailing = Arrays.copyOf(good, good.length + 1);
        byte[] deep = good.clone();
        // Offset 24 is the IHDR bit-depth byte: 8 signature bytes, 8 of length and type, then 8 of
        // width and height. It is set to 16 instead of 8.
        deep[8 + 8 + 8] = 16;
        // The first 33 bytes are the signature plus the 25-byte IHDR chunk. headerOnly then gets a
        // tEXt and an IEND chunk but no IDAT.
        byte[] noImage = Arrays.copyOfRange(good, 0, 33);
        ByteArrayOutputStream headerOnly = new ByteArrayOutputStream();
        headerOnly.writeBytes(noImage);
        chunk(headerOnly, "tEXt", new byte[20]);
        chunk(headerOnly, "IEND", new byte[0]);
        for (byte[] bad : new byte[][] {badCrc, trailing, deep, headerOnly.toByteArray()}) {
            assertThrows(IOException.class, () -> AchievementPng.validate(bad));
        }
        // A trailing newline after the Base64 text must also be refused.
        assertThrows(IOException.class, () -> AchievementPng.base64(Base64.getEncoder().encodeToString(good) + "\n"));
    }

    @Test
    public void imagePickerRoutesAndLimits() {
        String[] images = {"image/png", ".jpg"};
        // With all other arguments the same, the last argument 100 gives PHOTO_PICKER capped at
        // MAX_IMAGES, while 10 gives GALLERY. At 32 instead of 33, with the fourth argument false,
        // GALLERY is chosen too. A mixed image and PDF accept list with the camera flag goes to
        // DOCUMENT with the camera included.
        ImagePickerPolicy.Plan photo = ImagePickerPolicy.choose(33, images, false, true, true, 100);
        assertEquals(ImagePickerPolicy.Route.PHOTO_PICKER, photo.route);
        assertEquals(ImagePickerPolicy.MAX_IMAGES, photo.selectionLimit);
        assertEquals(ImagePickerPolicy.Route.GALLERY, ImagePickerPolicy.choose(33, images, false, true, true, 10).route);
        assertEquals(ImagePickerPolicy.Route.GALLERY, ImagePickerPolicy.choose(32, images, false, false, true, 100).route);
        ImagePickerPolicy.Plan camera = ImagePickerPolicy.choose(33, new String[] {"image/*,application/pdf"}, true, false, true, 100);
        assertEquals(ImagePickerPolicy.Route.DOCUMENT, camera.route);
        assertTrue(camera.includeCamera);
        // The trailing comma leaves an empty entry, and that is enough for the list not to count
        // as image-only.
        assertFalse(ImagePickerPolicy.isImageOnly(new String[] {"image/png,"}));
        // Two results against a limit of one are refused; zero results pass.
        assertFalse(ImagePickerPolicy.isResultWithinSelectionLimit(2, 1));
        assertTrue(ImagePickerPolicy.isResultWithinSelectionLimit(0, 1));
        // An authority with a numeric user prefix such as "0@" still matches the bare authority.
        assertTrue(ImagePickerPolicy.isOwnProviderAuthority("0@a.fileprovider", "a.fileprovider"));
        assertFalse(ImagePickerPolicy.allowsOwnProviderResult(true, true, 0));
    }

    @Test
    public void webPolicyMatchesOnlyTheExactRoutes() {
        String card = "https://staging.example/card/0123456789abcdef0123456789abcdef?v=12";
        // The card request is allowed only from exactly /app; a trailing slash is refused, and a
        // leading zero in v makes the URL not a card URL.
        assertTrue(WebPolicy.reserveCardRequestAllowed(AppOrigin.LEGACY, card, true, true, LEGACY + "/app"));
        assertFalse(WebPolicy.reserveCardRequestAllowed(AppOrigin.LEGACY, card, true, true, LEGACY + "/app/"));
        assertFalse(WebPolicy.isReserveCardUrl(card.replace("v=12", "v=012")));
        // The explicit default port 443 still matches. An extra query parameter, a fragment, a
        // blob from another host, and the catalog request under the flags true, false are all
        // refused.
        assertTrue(WebPolicy.isCatalogTemplateRequest(AppOrigin.LEGACY, LEGACY + ":443/app?native=catalog-template"));
        assertFalse(WebPolicy.isCatalogTemplateRequest(AppOrigin.LEGACY, LEGACY + "/app?native=catalog-template&x=1"));
        assertFalse(WebPolicy.catalogTemplateRequestAllowed(AppOrigin.LEGACY, LEGACY + "/app?native=catalog-template", true, false, LEGACY + "/app"));
        assertFalse(WebPolicy.isUpdateSettingsRequest(AppOrigin.LEGACY, LEGACY + "/app?native=updates#x"));
        assertFalse(WebPolicy.isTrustedBlob(AppOrigin.LEGACY, "blob:https://evil.example/x"));
        assertArrayEquals(new String[] {"image/jpeg", "image/png"}, WebPolicy.acceptedMimeTypes(new String[] {".JPG, image/jpeg", ".png"}));
        assertArrayEquals(new String[] {"application/json", "image/*"}, WebPolicy.acceptedMimeTypes(new String[] {"video/mp4"}));
    }

    @Test
    public void backPolicyAndGate() {
        // On the app page the result depends only on the two flags: false, false and true, true
        // both give STAY, and only true, false dispatches to the app. On /register with the origin
        // as the previous entry the result is GO_BACK; on /settings with /login as the previous
        // entry it is STAY.
        assertEquals(BackPolicy.Action.STAY, BackPolicy.decide(AppOrigin.LEGACY, LEGACY + "/app", null, false, false));
        assertEquals(BackPolicy.Action.STAY, BackPolicy.decide(AppOrigin.LEGACY, LEGACY + "/app", null, true, true));
        assertEquals(BackPolicy.Action.DISPATCH_APP, BackPolicy.decide(AppOrigin.LEGACY, LEGACY + "/app", null, true, false));
        assertEquals(BackPolicy.Action.GO_BACK, BackPolicy.decide(AppOrigin.LEGACY, LEGACY + "/register", LEGACY, true, false));
        assertEquals(BackPolicy.Action.STAY, BackPolicy.decide(AppOrigin.LEGACY, LEGACY + "/settings", LEGACY + "/login", true, false));
        // Traced: begin(500) returns 0 while the token from time 0 is open, and begin(100) returns
        // 0 even after that token completed. A token begun at 180 cannot complete once invalidate
        // is called, and after destroy begin returns 0 even at 10000.
        BackPolicy.Gate gate = new BackPolicy.Gate();
        long first = gate.begin(0);
        assertEquals(0, gate.begin(500));
        assertTrue(gate.complete(first));
        assertEquals(0, gate.begin(100));
        long second = gate.begin(180);
        gate.invalidate();
        assertFalse(gate.complete(second));
        gate.destroy();
        assertEquals(0, gate.begin(10_000));
    }

    @Test
    public void appOriginDefaultsAndAcceptedPages() {
        // A stored "canonical" wins regardless of the other arguments. With nothing stored, equal
        // sizes of 1200 and a false flag give CANONICAL, but 1200 against 1300, or a true flag,
        // give LEGACY.
        assertEquals(AppOrigin.CANONICAL, AppOrigin.defaultFor("canonical", 0, 0, true));
        assertEquals(AppOrigin.CANONICAL, AppOrigin.defaultFor(null, 1200, 1200, false));
        assertEquals(AppOrigin.LEGACY, AppOrigin.defaultFor(null, 1200, 1300, false));
        assertEquals(AppOrigin.LEGACY, AppOrigin.defaultFor(null, 1200, 1200, true));
        // Scheme and host are compared case-insensitively and an explicit 443 is accepted; port
        // 8443 and user info are refused.
        assertTrue(AppOrigin.LEGACY.acceptsPage("HTTPS://Legacy.App.Example:443/x"));
        assertFalse(AppOrigin.LEGACY.acceptsPage("https://legacy.app.example:8443/app"));
        assertFalse(AppOrigin.LEGACY.acceptsPage("https://user@legacy.app.example/app"));
        // Message origins follow the same port rule, and another host is refused.
        assertTrue(AppOrigin.CANONICAL.acceptsMessageOrigin("https://app.example:443"));
        assertFalse(AppOrigin.CANONICAL.acceptsMessageOrigin("https://legacy.app.example"));
    }

    static String biometric(String op, String payload) {
        // The biometric envelope: version 1, the shared id, the op and a raw JSON payload inserted
        // unquoted.
        return "{\"v\":1,\"id\":\"" + ID + "\",\"op\":\"" + op + "\",\"payload\":" + payload + "}";
    }

    @Test
    public void biometricPolicyChecksPagesSchemasCookiesAndGrants() throws Exception {
        // Only /login with next=%2Fapp counts as LOGIN; another next value, or a fragment on /app,
        // gives NONE.
        assertEquals(BiometricPolicy.Page.LOGIN, BiometricPolicy.page(LEGACY + "/login?next=%2Fapp"));
        assertEquals(BiometricPolicy.Page.NONE, BiometricPolicy.page(LEGACY + "/login?next=%2Fother"));
        assertEquals(BiometricPolicy.Page.NONE, BiometricPolicy.page(LEGACY + "/app#top"));
        // A well-formed disable request on the app page must pass without an exception.
        BiometricPolicy.request(biometric("disable", "{\"owner\":\"" + BridgesTest.OWNER + "\"}"), BiometricPolicy.Page.APP);
        // Each must throw IllegalArgumentException on the listed page: v given as a string, enroll
        // on the login page, login and complete on the app page, disable with an extra deviceId,
        // enroll with an altered credential, and text after the JSON object.
        for (String[] bad : new String[][] {
            {biometric("status", "{}").replace("\"v\":1", "\"v\":\"1\""), "APP"},
            {biometric("enroll", BridgesTest.ENROLL), "LOGIN"},
            {biometric("login", "{}"), "APP"},
            {biometric("complete", "{\"passwordFallback\":false}"), "APP"},
            {biometric("disable", "{\"owner\":\"" + BridgesTest.OWNER + "\",\"deviceId\":\"x\"}"), "APP"},
            {biometric("enroll", BridgesTest.ENROLL.replace(BridgesTest.CREDENTIAL, BridgesTest.CREDENTIAL.replace("8", "9"))), "APP"},
            {biometric("status", "{}") + "{}", "APP"},
        }) {
            assertThrows(bad[0], IllegalArgumentException.class,
                () -> BiometricPolicy.request(bad[0], BiometricPolicy.Page.valueOf(bad[1])));
        }
        // A session cookie with a 64-character value and the listed attributes is accepted.
        // Changing Max-Age from 3600 to 86400, or giving Secure a value, makes it refused.
        String cookie = "__Host-CompassSession=" + "a".repeat(64) + "; Path=/; Secure; HttpOnly; SameSite=Strict; Max-Age=3600";
        assertTrue(BiometricPolicy.sessionCookie(cookie));
        assertFalse(BiometricPolicy.sessionCookie(cookie.replace("3600", "86400")));
        assertFalse(BiometricPolicy.sessionCookie(cookie.replace("Secure", "Secure=1")));

        BiometricPolicy.Grant grant = new BiometricPolicy.Grant();
        // A grant issued for 4 fails when consumed with 5. The next consume with the right 4 fails
        // as well, so a mismatched attempt uses up the grant. A fresh grant consumed exactly
        // HANDOFF_MS after issue is also refused.
        grant.issue(ID, 4, 0);
        assertFalse(grant.consume(ID, 5, 1));
        assertFalse(grant.consume(ID, 4, 1));
        grant.issue(ID, 4, 0);
        assertFalse(grant.consume(ID, 4, BiometricPolicy.HANDOFF_MS));
        // take returns null before navigate is called. After a navigation from /login to /app,
        // take with a different second value still returns null. The six-argument form with false
        // hands the bytes back without a navigation.
        BiometricPolicy.Handoff handoff = new BiometricPolicy.Handoff("o", "v", "s", new byte[] {7}, 0);
        assertNull(handoff.take("o", "v", "s", 1));
        handoff = new BiometricPolicy.Handoff("o", "v", "s", new byte[] {7}, 0);
        assertTrue(handoff.navigate(LEGACY + "/login", LEGACY + "/app", 1));
        assertNull(handoff.take("o", "other", "s", 2));
        handoff = new BiometricPolicy.Handoff("o", "v", "s", new byte[] {7}, 0, false);
        assertArrayEquals(new byte[] {7}, handoff.take("o", "v", "s", 1));
    }

    static String message(String action, String fields) {
        // The security and icon envelope: version 1, the shared id and the action, with fields
        // appended as raw text starting with a comma.
        return "{\"v\":1,\"id\":\"" + ID + "\",\"action\":\"" + action + "\"" + fields + "}";
    }

    @Test
    public void securityPolicyParsesWeighsAndGates() {
        assertEquals("30s", SecurityPolicy.parse(message("set", ",\"autoLock\":\"30s\",\"allowScreenshots\":false")).autoLock);
        // Rejected: an unknown autoLock value, allowScreenshots given as a string, a duplicate
        // action key, and the sensitive action with no fields.
        for (String bad : new String[] {
            message("set", ",\"autoLock\":\"1h\",\"allowScreenshots\":false"),
            message("set", ",\"autoLock\":\"30s\",\"allowScreenshots\":\"false\""),
            message("get", ",\"action\":\"get\""),
            message("sensitive", ""),
        }) {
            assertThrows(bad, IllegalArgumentException.class, () -> SecurityPolicy.parse(bad));
        }
        // From 5m to off, or from off with screenshots false to immediate with screenshots true,
        // counts as weakening; from 5m to 30s with screenshots true on both sides does not.
        assertTrue(SecurityPolicy.weakening("5m", false, "off", false));
        assertTrue(SecurityPolicy.weakening("off", false, "immediate", true));
        assertFalse(SecurityPolicy.weakening("5m", true, "30s", true));
        SecurityPolicy.BackgroundGate gate = new SecurityPolicy.BackgroundGate();
        // With delay("off") the remaining time is -1. With 30s and a pause at 100, the remaining
        // time at 200 is 30000 − 100 = 29900, and the gate has expired at 30100. A zero delay with
        // the last flag true is still not expired at 1000.
        gate.pause(100, SecurityPolicy.delay("off"), true, false);
        assertEquals(-1, gate.remaining(200));
        gate.pause(100, SecurityPolicy.delay("30s"), true, false);
        assertEquals(29_900, gate.remaining(200));
        assertTrue(gate.expired(30_100));
        gate.pause(100, 0, true, true);
        assertFalse(gate.expired(1_000));
        // The fifth argument alone switches the result here.
        assertFalse(SecurityPolicy.secure(true, true, true, false, false, false));
        assertTrue(SecurityPolicy.secure(true, true, true, false, true, false));
    }

    @Test
    public void appIconPolicyStatesAndMessages() throws Exception {
        // The states array starts all zero, which gives DEFAULT_ICON. Setting index 5 to 1 throws.
        // Adding 2 at the default makes 5 the effective icon. Setting 5 to 2 as well throws again.
        int[] states = new int[AppIconPolicy.COUNT];
        assertEquals(AppIconPolicy.DEFAULT_ICON, AppIconPolicy.effectiveIcon(states));
        states[5] = 1;
        assertThrows(IllegalStateException.class, () -> AppIconPolicy.effectiveIcon(states));
        states[AppIconPolicy.DEFAULT_ICON] = 2;
        assertEquals(5, AppIconPolicy.effectiveIcon(states));
        states[5] = 2;
        assertThrows(IllegalStateException.class, () -> AppIconPolicy.effectiveIcon(states));
        assertThrows(IllegalArgumentException.class, () -> AppIconPolicy.enabled(0, 5));
        // The alias is the package name plus AppIcon and the number.
        assertEquals("ru.talleza.finkompas.AppIcon10", AppIconPolicy.alias(10));
        // iconId must be a JSON integer and is refused as a string or with the get action.
        assertEquals(Integer.valueOf(7), AppIconPolicy.parse(message("set", ",\"iconId\":7")).iconId);
        assertThrows(IllegalArgumentException.class, () -> AppIconPolicy.parse(message("set", ",\"iconId\":\"7\"")));
        assertThrows(IllegalArgumentException.class, () -> AppIconPolicy.parse(message("get", ",\"iconId\":7")));
        // The source is refused when the page has a query or the flag is false.
        assertFalse(AppIconPolicy.source(AppOrigin.LEGACY, LEGACY, true, LEGACY + "/app?x=1"));
        assertFalse(AppIconPolicy.source(AppOrigin.LEGACY, LEGACY, false, LEGACY + "/app"));
    }

    @Test
    public void hapticPolicyAcceptsTapsAtMostEverySixtyMilliseconds() {
        HapticPolicy policy = new HapticPolicy();
        String page = LEGACY + "/app";
        // Refused: an unknown kind, a false flag, and a negative time. The tap at 0 is accepted
        // and the tap at 59 refused. The refused call from another origin at 100 does not reset
        // the timer, so a tap at 60, exactly 60 ms after the last accepted one, is accepted.
        assertFalse(policy.accept(LEGACY, true, page, "buzz", true, 0));
        assertFalse(policy.accept(LEGACY, true, page, "tap", false, 0));
        assertFalse(policy.accept(LEGACY, true, page, "tap", true, -1));
        assertTrue(policy.accept(LEGACY, true, page, "tap", true, 0));
        assertFalse(policy.accept(LEGACY, true, page, "tap", true, 59));
        assertFalse(policy.accept("https://evil.example", true, page, "tap", true, 100));
        assertTrue(policy.accept(LEGACY, true, page, "tap", true, 60));
    }
}
