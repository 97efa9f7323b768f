/*
 * Pure rules for switching launcher icons from a web page. source checks that a message came from
 * the top frame of the exact app page. parse turns its small JSON text into a Request. enabled,
 * effectiveIcon and alias map between icon indices 0 to 10, component states and alias class
 * names. parse requires v equal to 1, a lowercase UUID id and an action of get or set, plus iconId
 * only with set.
 */
package ru.talleza.finkompas;

import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Pure, Android-free security and state policy for the launcher-icon bridge. */
final class AppIconPolicy {
    static final int COUNT = 11;
    static final int DEFAULT_ICON = 1;
    /**
     * Limit in characters, checked before any parsing.
     */
    static final int MAX_MESSAGE = 512;
    static final String BRIDGE = "FinancialCompassAppIcon";
    static final String CAPABILITY = "launcher-icons-v1";
    static final String ORIGIN = AppOrigin.LEGACY.origin;

    /**
     * Matches one member: a quoted ASCII-letter name, a colon, then either a quoted string of
     * letters, digits and hyphens (group 2) or a non-negative integer (group 3). Escapes,
     * negatives, decimals and nested values never match. In 01 the pattern takes only 0, and the
     * stray 1 then fails the separator check.
     */
    private static final Pattern FIELD = Pattern.compile(
            "\"([A-Za-z]+)\"[ \\t\\r\\n]*:[ \\t\\r\\n]*(?:\"([A-Za-z0-9-]*)\"|(0|[1-9][0-9]*))");
    /**
     * Lowercase hex only, so an id with uppercase letters is refused.
     */
    private static final String UUID = "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}";

    private AppIconPolicy() {}

    /** State 1 enables an icon; the default state enables only the default icon. */
    static boolean enabled(int icon, int state) {
        // States 2 to 4 are accepted but never enable an icon. enabled(1, 0) is true, enabled(3,
        // 0) is false.
        if (!validIcon(icon) || state < 0 || state > 4) {
            throw new IllegalArgumentException("Bad component state");
        }
        return state == 1 || (state == 0 && icon == DEFAULT_ICON);
    }

    /**
     * Requires exactly one enabled icon across all eleven states. All zeros give 1. All zeros plus
     * state 1 at index 4 throw, since icons 1 and 4 are then both enabled.
     */
    static int effectiveIcon(int[] states) {
        if (states == null || states.length != COUNT) throw new IllegalArgumentException("Bad components");
        int active = -1;
        for (int i = 0; i < states.length; i++) {
            if (!enabled(i, states[i])) continue;
            if (active != -1) throw new IllegalStateException("Several launcher icons enabled");
            active = i;
        }
        if (active == -1) throw new IllegalStateException("No launcher icon enabled");
        return active;
    }

    static String alias(int icon) {
        if (!validIcon(icon)) throw new IllegalArgumentException("Unknown icon");
        // Pads to two digits: icon 3 gives AppIcon03, icon 10 gives AppIcon10.
        return "ru.talleza.finkompas.AppIcon" + (icon < 10 ? "0" : "") + icon;
    }

    static boolean source(String messageOrigin, boolean topFrame, String pageUrl) {
        return source(AppOrigin.LEGACY, messageOrigin, topFrame, pageUrl);
    }

    /**
     * The sender must equal the origin, optionally with :443. Unlike acceptsPage, the scheme and
     * host here match case-sensitively, and a query or fragment is refused. A null or malformed
     * pageUrl ends in the catch and yields false.
     */
    static boolean source(AppOrigin appOrigin, String messageOrigin, boolean topFrame, String pageUrl) {
        if (!topFrame || !appOrigin.acceptsMessageOrigin(messageOrigin)) return false;
        try {
            URI uri = new URI(pageUrl);
            return "https".equals(uri.getScheme())
                    && appOrigin.host.equals(uri.getHost())
                    && (uri.getPort() == -1 || uri.getPort() == 443)
                    && uri.getRawUserInfo() == null
                    && "/app".equals(uri.getRawPath())
                    && uri.getRawQuery() == null
                    && uri.getRawFragment() == null;
        } catch (Exception e) {
            return false;
        }
    }

    /** Strictly validates the small browser JSON shape. */
    static Request parse(String message) throws Exception {
        // The size cap and NUL refusal come before any scanning.
        if (message == null || message.length() > MAX_MESSAGE || message.indexOf('\0') >= 0) {
            throw new IllegalArgumentException("Bad message");
        }
        Map<String, String> strings = new HashMap<>();
        Map<String, String> numbers = new HashMap<>();
        Set<String> names = new HashSet<>();
        int offset = skipWhitespace(message, 0);
        if (offset >= message.length() || message.charAt(offset++) != '{') {
            throw new IllegalArgumentException("Bad object");
        }
        offset = skipWhitespace(message, offset);
        // For {} the else branch steps past the brace, and the protocol check later fails because
        // v and id are missing.
        if (offset >= message.length() || message.charAt(offset) != '}') {
            while (true) {
                offset = skipWhitespace(message, offset);
                // The region starts at offset and lookingAt anchors there, so each member must
                // start exactly where the whitespace ended.
                Matcher matcher = FIELD.matcher(message).region(offset, message.length());
                // names.add is false for a repeated name, so duplicate keys are refused even when
                // one is a string and the other a number.
                if (!matcher.lookingAt() || !names.add(matcher.group(1))) {
                    throw new IllegalArgumentException("Bad field");
                }
                // Values are filed by kind, so "v":"1" lands in strings and then fails the numeric
                // v check.
                if (matcher.group(2) != null) strings.put(matcher.group(1), matcher.group(2));
                else numbers.put(matcher.group(1), matcher.group(3));
                offset = skipWhitespace(message, matcher.end());
                if (offset >= message.length()) throw new IllegalArgumentException("Bad object end");
                char separator = message.charAt(offset++);
                // After a comma the loop needs another member, so a trailing comma before the
                // closing brace fails the field pattern.
                if (separator == '}') break;
                if (separator != ',') throw new IllegalArgumentException("Bad separator");
            }
        } else offset++;
        // Only JSON whitespace may follow the closing brace.
        if (skipWhitespace(message, offset) != message.length()) throw new IllegalArgumentException("Trailing data");

        String id = strings.get("id");
        String action = strings.get("action");
        if (!"1".equals(numbers.get("v")) || id == null || !id.matches(UUID) || action == null) {
            throw new IllegalArgumentException("Bad protocol");
        }
        boolean set = "set".equals(action);
        if (!set && !"get".equals(action)) throw new IllegalArgumentException("Bad action");
        Set<String> expected = new HashSet<>(Arrays.asList("v", "id", "action"));
        if (set) expected.add("iconId");
        // The exact field set is required: get takes only v, id and action, set adds iconId. Any
        // extra or missing key fails.
        if (!names.equals(expected)) throw new IllegalArgumentException("Bad fields");
        Integer icon = null;
        if (set) {
            String value = numbers.get("iconId");
            // Capping at two digits keeps parseInt in range. 10 passes, 11 is refused by
            // validIcon, and 123 is refused before parsing. A quoted iconId is absent from numbers
            // and also fails.
            if (value == null || value.length() > 2) throw new IllegalArgumentException("Bad icon");
            icon = Integer.parseInt(value);
            if (!validIcon(icon)) throw new IllegalArgumentException("Bad icon");
        }
        return new Request(id, action, icon);
    }

    /**
     * Skips only space, tab, CR and LF, returning the first other index or the text length.
     */
    private static int skipWhitespace(String text, int offset) {
        while (offset < text.length()) {
            char c = text.charAt(offset);
            if (c == ' ' || c == '\t' || c == '\r' || c == '\n') offset++;
            else break;
        }
        return offset;
    }

    static boolean validIcon(int icon) {
        return icon >= 0 && icon < COUNT;
    }

    /**
     * Parsed message; iconId is null for get.
     */
    static final class Request {
        final String id;
        final String action;
        final Integer iconId;

        Request(String id, String action, Integer iconId) {
            this.id = id;
            this.action = action;
            this.iconId = iconId;
        }
    }
}
