/*
 * Parses and checks the small JSON requests a web page sends over the "CompassSecurity" bridge,
 * turning each into a Request, and holds the auto-lock and screenshot rules. parse accepts only a
 * flat object of letter-named fields with plain string, whole-number or boolean values, then
 * demands exactly the fields its action needs. delay maps auto-lock modes to milliseconds and is
 * shared by parse and weakening, and its values suit the delay that BackgroundGate.pause takes.
 */
package ru.talleza.finkompas;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SecurityPolicy {
    static final String ORIGIN = AppIconPolicy.ORIGIN;
    static final String BRIDGE = "CompassSecurity";
    static final String CAPABILITY = "security-preferences-v1";
    static final String DEFAULT_AUTO_LOCK = "immediate";
    static final int MAX_MESSAGE = 512;

    /**
     * One "name": value pair. String values allow only letters, digits and hyphens with no
     * escapes, and numbers are non-negative with no leading zeros, so nested objects, arrays,
     * null, negative and fractional numbers never match.
     */
    private static final Pattern FIELD = Pattern.compile(
            "\"([A-Za-z]+)\"[ \\t\\r\\n]*:[ \\t\\r\\n]*" +
                "(?:\"([A-Za-z0-9-]*)\"|(0|[1-9][0-9]*)|(true|false))");

    /**
     * Fields the action does not use stay null: autoLock and allowScreenshots are set only for
     * "set", sensitive only for "sensitive".
     */
    static final class Request {
        final String id;
        final String action;
        final String autoLock;
        final Boolean allowScreenshots;
        final Boolean sensitive;

        Request(String id, String action, String autoLock,
                Boolean allowScreenshots, Boolean sensitive) {
            this.id = id;
            this.action = action;
            this.autoLock = autoLock;
            this.allowScreenshots = allowScreenshots;
            this.sensitive = sensitive;
        }
    }

    /**
     * Holds one pending lock deadline on whatever clock callers pass as now, with -1 meaning none
     * is armed. Example: pause(1000, 30000, true, false) sets 31000, remaining(21000) is 10000 and
     * expired(31000) is true.
     */
    static final class BackgroundGate {
        private long deadline = -1;

        void pause(long now, long delayMillis, boolean enabled, boolean locked) {
            // No deadline is set when locking is disabled, the app is already locked or the mode
            // is "off". For "off" this also keeps now + Long.MAX_VALUE from overflowing.
            deadline = enabled && !locked && delayMillis != Long.MAX_VALUE
                ? now + delayMillis
                : -1;
        }

        /**
         * With a zero delay ("immediate") the deadline equals the pause time, so the gate is
         * already expired at that same instant.
         */
        boolean expired(long now) {
            return deadline >= 0 && now >= deadline;
        }

        long remaining(long now) {
            return deadline < 0 ? -1 : Math.max(0, deadline - now);
        }

        void clear() {
            deadline = -1;
        }
    }

    private SecurityPolicy() {}

    /**
     * Both overloads pass the origin and frame check straight to AppIconPolicy with the same
     * arguments.
     */
    static boolean source(String messageOrigin, boolean mainFrame, String pageUrl) {
        return AppIconPolicy.source(messageOrigin, mainFrame, pageUrl);
    }

    static boolean source(AppOrigin origin, String messageOrigin,
            boolean mainFrame, String pageUrl) {
        return AppIconPolicy.source(origin, messageOrigin, mainFrame, pageUrl);
    }

    /** Auto-lock delay in milliseconds; "off" never locks. */
    static long delay(String value) {
        if ("immediate".equals(value)) return 0L;
        if ("30s".equals(value)) return 30000L;
        if ("1m".equals(value)) return 60000L;
        if ("5m".equals(value)) return 300000L;
        // Any other value, including null, throws here, which is how parse validates autoLock.
        if (!"off".equals(value)) throw new IllegalArgumentException("Unknown auto-lock mode");
        return Long.MAX_VALUE;
    }

    /** A change weakens security when the flag turns on or the auto-lock delay grows. */
    static boolean weakening(String oldAutoLock, boolean oldScreenshots, String newAutoLock, boolean newScreenshots) {
        // Example: "30s" to "off" compares Long.MAX_VALUE with 30000, so this returns true; "5m"
        // to "immediate" with the flag unchanged returns false. Unknown modes throw from delay.
        return (newScreenshots && !oldScreenshots) || delay(newAutoLock) > delay(oldAutoLock);
    }

    static Request parse(String raw) {
        if (raw == null || raw.length() > MAX_MESSAGE || raw.indexOf('\0') >= 0) {
            throw new IllegalArgumentException("Bad message");
        }
        Map<String, String> strings = new HashMap<>();
        Map<String, String> numbers = new HashMap<>();
        Map<String, String> booleans = new HashMap<>();
        Set<String> names = new HashSet<>();
        int i = skip(raw, 0);
        if (i >= raw.length() || raw.charAt(i++) != '{') throw new IllegalArgumentException("Bad object");
        i = skip(raw, i);
        boolean first = true;
        if (i >= raw.length() || raw.charAt(i) != '}') {
            // Each pass starts with i past whitespace and, when the loop breaks, i rests on the
            // closing brace; every pass after the first must begin at a comma.
            while (true) {
                if (!first) {
                    if (raw.charAt(i) != ',') throw new IllegalArgumentException("Bad separator");
                    i = skip(raw, i + 1);
                }
                first = false;
                Matcher field = FIELD.matcher(raw).region(i, raw.length());
                // A field that fails the pattern or repeats an earlier name rejects the whole
                // message.
                if (!field.lookingAt() || !names.add(field.group(1))) {
                    throw new IllegalArgumentException("Bad field");
                }
                // Each name lands in exactly one map by value type, so "v":"1" sent as a string
                // does not meet the numeric v check below.
                if (field.group(2) != null) strings.put(field.group(1), field.group(2));
                else if (field.group(3) != null) numbers.put(field.group(1), field.group(3));
                else booleans.put(field.group(1), field.group(4));
                i = skip(raw, field.end());
                if (i >= raw.length()) throw new IllegalArgumentException("Bad object end");
                if (raw.charAt(i) == '}') break;
            }
        }
        // i sits on the closing brace, and only whitespace may follow it.
        if (skip(raw, i + 1) != raw.length()) throw new IllegalArgumentException("Trailing data");
        String id = strings.get("id");
        String action = strings.get("action");
        if (!"1".equals(numbers.get("v")) || id == null
                || !BiometricPolicy.uuid(id) || action == null) {
            throw new IllegalArgumentException("Bad protocol");
        }
        String autoLock = null;
        Boolean allowScreenshots = null;
        Boolean sensitive = null;
        Set<String> expected = new HashSet<>(Arrays.asList("v", "id", "action"));
        if ("set".equals(action)) {
            expected.add("autoLock");
            expected.add("allowScreenshots");
            autoLock = strings.get("autoLock");
            // Called only to reject a missing or unknown mode; the returned delay is discarded.
            delay(autoLock);
            if (!booleans.containsKey("allowScreenshots")) {
                throw new IllegalArgumentException("Bad screenshots flag");
            }
            allowScreenshots = Boolean.valueOf(booleans.get("allowScreenshots"));
        } else if ("sensitive".equals(action)) {
            expected.add("active");
            if (!booleans.containsKey("active")) {
                throw new IllegalArgumentException("Bad sensitive flag");
            }
            sensitive = Boolean.valueOf(booleans.get("active"));
        } else if (!"get".equals(action)) {
            throw new IllegalArgumentException("Bad action");
        }
        // The names must equal the action's set exactly, so a "get" carrying an extra flag, or a
        // "sensitive" message that also sends autoLock, fails. Accepted example:
        // {"v":1,"id":"<uuid>","action":"sensitive","active":true}.
        if (!names.equals(expected)) throw new IllegalArgumentException("Bad fields");
        return new Request(id, action, autoLock, allowScreenshots, sensitive);
    }

    /**
     * Skips only space, tab, carriage return and newline, returning text.length() when nothing
     * else remains.
     */
    private static int skip(String text, int offset) {
        int i = offset;
        while (i < text.length() && " \t\r\n".indexOf(text.charAt(i)) >= 0) i++;
        return i;
    }

    static boolean secure(
        boolean allowScreenshots,
        boolean foreground,
        boolean appPage,
        boolean covered,
        boolean sensitive,
        boolean confirming
    ) {
        // Returns false only when allowScreenshots, foreground and appPage are all true and none
        // of covered, sensitive or confirming is set.
        return !allowScreenshots || !foreground || !appPage || covered
            || sensitive || confirming;
    }
}
