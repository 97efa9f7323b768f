/*
 * Checks the JSON messages the page sends about advanced reminder settings and obligation batches,
 * and works out when daily and idle reminders fall due. parse runs the text through the strict
 * Json reader, which yields plain maps, lists, Long and Double values. It then requires the exact
 * key set of each action and packs the checked parts into an immutable Request. Every rejection is
 * an IllegalArgumentException, whatever stage throws it. next and dailyDue read a Config against
 * the wall clock, a zone and the last sent day, while batch and serialize turn stored batches to
 * and from JSON. The class keeps no state, so its methods can be called in any order.
 */
package ru.talleza.finkompas;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/** Pure schemas and schedule rules of the v2 "CompassReminders" messages and the obligation batch. */
final class ReminderSchedulePolicy {
    /**
     * Limit on the raw message length in chars, checked before the reader runs so an oversized
     * message is never parsed.
     */
    static final int MAX_MESSAGE = 262144;
    /**
     * Most dates a "dates" mode config may list; config throws for 65.
     */
    static final int MAX_DATES = 64;
    /**
     * Inclusive range for inactivityHours, from one hour up to 168 hours, which is seven days.
     */
    static final long MIN_HOURS = 1;
    static final long MAX_HOURS = 168;
    /**
     * Most items one batch may hold; batch throws for 513.
     */
    static final int MAX_ITEMS = 512;
    /**
     * Title limit counted by String.length, so in UTF-16 units, not code points.
     */
    static final int MAX_TITLE = 120;
    /**
     * A page batch's until may lie at most this many days after today, with that last day allowed.
     */
    static final int HORIZON_DAYS = 366;

    private ReminderSchedulePolicy() {}

    /**
     * One checked message. Only the fields of its action are set and the rest stay null: config
     * for setAdvanced, batch for syncObligations, owner and reason for clearObligations, none for
     * the two read actions.
     */
    static final class Request {
        final String id;
        final String action;
        final Config config;
        final Batch batch;
        final String owner;
        final String reason;

        Request(String id, String action, Config config, Batch batch, String owner, String reason) {
            this.id = id;
            this.action = action;
            this.config = config;
            this.batch = batch;
            this.owner = owner;
            this.reason = reason;
        }
    }

    /**
     * Reminder settings. When built by config, time is "HH:mm", dates are distinct ISO dates and
     * hours lies in MIN_HOURS..MAX_HOURS.
     */
    static final class Config {
        final boolean enabled;
        final boolean inactivity;
        final boolean obligations;
        final String mode;
        final String time;
        final List<String> dates;
        final long hours;

        Config(
            boolean enabled,
            boolean inactivity,
            boolean obligations,
            String mode,
            String time,
            List<String> dates,
            long hours
        ) {
            this.enabled = enabled;
            this.inactivity = inactivity;
            this.obligations = obligations;
            this.mode = mode;
            this.time = time;
            // The copy inside an unmodifiable wrapper keeps later changes to the caller's list out
            // of the config.
            this.dates = Collections.unmodifiableList(new ArrayList<>(dates));
            this.hours = hours;
        }

        /**
         * Daily mode at 19:00, no dates, obligations on and a 12 hour idle window; only the daily
         * and inactivity flags come from the caller.
         */
        static Config defaults(boolean daily, boolean inactivity) {
            return new Config(daily, inactivity, true, "daily", "19:00", Collections.emptyList(), 12);
        }
    }

    /**
     * Obligation reminders for one owner at one revision; items keep the order they arrived in.
     */
    static final class Batch {
        final String owner;
        final String revision;
        final String until;
        final List<Item> items;

        Batch(String owner, String revision, String until, List<Item> items) {
            this.owner = owner;
            this.revision = revision;
            this.until = until;
            this.items = Collections.unmodifiableList(new ArrayList<>(items));
        }
    }

    static final class Item {
        final String id;
        final String title;
        /** The local date and time of the payment, "yyyy-MM-ddTHH:mm". */
        final String at;

        Item(String id, String title, String at) {
            this.id = id;
            this.title = title;
            this.at = at;
        }

        /**
         * Epoch millis of the local time in the given zone. At a DST change, atZone moves a time
         * inside a gap forward by the gap and takes the earlier offset in an overlap.
         */
        long at(ZoneId zone) {
            return LocalDateTime.parse(at).atZone(zone).toInstant().toEpochMilli();
        }
    }

    /** Throws for anything that is not a well-formed v2 message, so v1 messages fall through. */
    static Request parse(String message, LocalDate today) {
        if (message == null || message.length() > MAX_MESSAGE) {
            throw new IllegalArgumentException("Bad message");
        }
        // The reader rejects malformed text, and object demands that the top-level value be an
        // object.
        Map<String, Object> root = object(Json.read(message));
        Object action = root.get("action");
        Object id = root.get("id");
        // "v" must be the whole number 2, which the reader gives as Long; 2.0 becomes a Double and
        // "2" a String, so both fail.
        if (!Long.valueOf(2).equals(root.get("v"))
            || !(id instanceof String) || !BiometricPolicy.uuid((String) id)
            || !(action instanceof String)) {
            throw new IllegalArgumentException("Bad protocol");
        }
        Config config = null;
        Batch batch = null;
        String owner = null;
        String reason = null;
        switch ((String) action) {
            case "getAdvanced":
            case "peekAdvancedNavigation":
                // keys throws on any missing or extra field, so each action accepts exactly its
                // own fields.
                keys(root, "v", "id", "action");
                break;
            case "setAdvanced":
                keys(root, "v", "id", "action", "settings");
                config = config(object(root.get("settings")));
                break;
            case "syncObligations":
                keys(root, "v", "id", "action", "batch");
                // false marks a page batch, so the horizon and until checks apply.
                batch = batch(object(root.get("batch")), today, false);
                break;
            case "clearObligations":
                keys(root, "v", "id", "action", "owner", "reason");
                owner = string(root.get("owner"));
                reason = string(root.get("reason"));
                // The owner must pass BiometricPolicy.owner and the reason must be one of the four
                // listed words.
                if (!BiometricPolicy.owner(owner)
                    || !Arrays.asList("empty", "switch", "overflow", "unavailable").contains(reason)) {
                    throw new IllegalArgumentException("Bad clear");
                }
                break;
            default:
                throw new IllegalArgumentException("Bad action");
        }
        return new Request((String) id, (String) action, config, batch, owner, reason);
    }

    static Config config(Map<String, Object> raw) {
        // All seven settings keys must be present and no others.
        keys(raw, "dailyEnabled", "inactivityEnabled", "obligationsEnabled", "mode", "time", "dates",
            "inactivityHours");
        String mode = string(raw.get("mode"));
        String time = string(raw.get("time"));
        if (!"daily".equals(mode) && !"dates".equals(mode)) throw new IllegalArgumentException("Bad mode");
        // Only 00:00 to 23:59 with two-digit hours pass; "24:00" and "7:30" throw.
        if (!time.matches("([01][0-9]|2[0-3]):[0-5][0-9]")) throw new IllegalArgumentException("Bad time");
        List<Object> values = array(raw.get("dates"));
        if (values.size() > MAX_DATES) throw new IllegalArgumentException("Bad dates");
        List<String> dates = new ArrayList<>();
        for (Object value : values) {
            // date checks the yyyy-MM-dd shape and LocalDate.parse rejects impossible days such as
            // the 30th of February. The linear duplicate scan stays cheap at MAX_DATES.
            String date = date(value).toString();
            if (dates.contains(date)) throw new IllegalArgumentException("Duplicate date");
            dates.add(date);
        }
        Object hours = raw.get("inactivityHours");
        // The reader gives whole numbers as Long, so 12.0 or "12" throw here, and so do 0 and 169.
        if (!(hours instanceof Long) || (Long) hours < MIN_HOURS || (Long) hours > MAX_HOURS) {
            throw new IllegalArgumentException("Bad hours");
        }
        return new Config(
            bool(raw.get("dailyEnabled")),
            bool(raw.get("inactivityEnabled")),
            bool(raw.get("obligationsEnabled")),
            mode,
            time,
            dates,
            (Long) hours
        );
    }

    /**
     * The next daily reminder at config.time, in "dates" mode only on a listed date. A slot already
     * passed today and not yet sent is due at once. Returns -1 when off or no date lies ahead.
     */
    static long next(Config config, long wallMillis, ZoneId zone, String sentDay) {
        if (!config.enabled) return -1;
        LocalDate today = Instant.ofEpochMilli(wallMillis).atZone(zone).toLocalDate();
        LocalDate sent = ReminderPolicy.sentDay(sentDay);
        // A slot is sent at most once a day. If the sent day is today, or later after a clock
        // change, the search starts tomorrow; otherwise it starts today.
        LocalDate from = sent != null && !today.isAfter(sent) ? sent.plusDays(1) : today;
        LocalDate day = from;
        if ("dates".equals(config.mode)) {
            day = null;
            for (String value : config.dates) {
                LocalDate date = LocalDate.parse(value);
                // Keeps the earliest listed date on or after from, so the order of config.dates
                // does not matter.
                if (!date.isBefore(from) && (day == null || date.isBefore(day))) day = date;
            }
            if (day == null) return -1;
        }
        long next = day.atTime(LocalTime.parse(config.time)).atZone(zone).toInstant().toEpochMilli();
        // A slot that has already passed comes back as one second from now, so it fires almost at
        // once. Example: time 19:00, now 20:00 and nothing sent today gives from = today; 19:00
        // today is not after now, so the result is now + 1000.
        return next <= wallMillis ? wallMillis + 1_000L : next;
    }

    /**
     * True once the local time reaches config.time on a day after the sent day, and in "dates"
     * mode only on a listed day. With time 19:00 it is false at 18:59 and true from 19:00 until a
     * send is recorded.
     */
    static boolean dailyDue(Config config, long wallMillis, ZoneId zone, String sentDay) {
        ZonedDateTime now = Instant.ofEpochMilli(wallMillis).atZone(zone);
        LocalDate sent = ReminderPolicy.sentDay(sentDay);
        return config.enabled
            && (sent == null || now.toLocalDate().isAfter(sent))
            && !now.toLocalTime().isBefore(LocalTime.parse(config.time))
            && (!"dates".equals(config.mode) || config.dates.contains(now.toLocalDate().toString()));
    }

    /** ReminderPolicy.idleRemaining with the configured hours in place of the fixed 12. */
    static long idleRemaining(ReminderPolicy.State state, long wallMillis, long elapsedMillis, int boot, long hours) {
        // Hours become millis for ReminderPolicy; 12 hours gives 43,200,000. This cannot overflow
        // for hours within MAX_HOURS.
        return ReminderPolicy.idleRemaining(state, wallMillis, elapsedMillis, boot, hours * 60L * 60L * 1000L);
    }

    /**
     * A batch from the page must reach from today to at most HORIZON_DAYS ahead, with no item
     * after until. A stored batch carries an extra "sent" key, checked by its reader, and skips
     * the checks against today: the callers treat an expired batch themselves.
     */
    static Batch batch(Map<String, Object> object, LocalDate today, boolean stored) {
        // A stored batch carries the extra "sent" key, so the exact key check only applies to page
        // batches.
        if (!stored) keys(object, "owner", "revision", "until", "items");
        String owner = string(object.get("owner"));
        String revision = string(object.get("revision"));
        LocalDate until = date(object.get("until"));
        // The revision must be 1 to 64 chars drawn from letters, digits, dot, underscore, colon
        // and hyphen.
        if (!BiometricPolicy.owner(owner) || !revision.matches("[A-Za-z0-9._:-]{1,64}")) {
            throw new IllegalArgumentException("Bad batch");
        }
        // until must fall between today and today plus HORIZON_DAYS, with both ends allowed.
        if (!stored && (until.isBefore(today) || until.isAfter(today.plusDays(HORIZON_DAYS)))) {
            throw new IllegalArgumentException("Bad horizon");
        }
        List<Object> values = array(object.get("items"));
        if (values.size() > MAX_ITEMS) throw new IllegalArgumentException("Too many items");
        List<Item> items = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        for (Object value : values) {
            Map<String, Object> raw = object(value);
            keys(raw, "id", "title", "at");
            String title = string(raw.get("title"));
            String at = string(raw.get("at"));
            // hash checks the id shape, and a failed ids.add marks a repeated id. A title must
            // have non-blank text, at most MAX_TITLE units and no ISO control chars.
            if (!ids.add(hash(raw.get("id")))
                || title.trim().isEmpty() || title.length() > MAX_TITLE
                || !title.codePoints().noneMatch(Character::isISOControl)
                || !at.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}")) {
                throw new IllegalArgumentException("Bad item");
            }
            // The regex fixes only the shape; parse still throws for a month 13 or an hour 25.
            LocalDateTime when = LocalDateTime.parse(at);
            // An item on the until day itself is allowed; only items on a later day throw.
            if (!stored && when.toLocalDate().isAfter(until)) {
                throw new IllegalArgumentException("Item after until");
            }
            // The time is stored re-rendered; with zero seconds toString keeps the
            // "yyyy-MM-ddTHH:mm" form that Item.at(ZoneId) parses back.
            items.add(new Item((String) raw.get("id"), title, when.toString()));
        }
        return new Batch(owner, revision, until.toString(), items);
    }

    /**
     * Writes the stored shape that batch(..., true) reads back, plus the sent ids. The TreeSet
     * sorts them so the same set always serializes to the same text.
     */
    static String serialize(Batch batch, Set<String> sent) {
        try {
            JSONArray items = new JSONArray();
            for (Item item : batch.items) {
                items.put(new JSONObject().put("id", item.id).put("title", item.title).put("at", item.at));
            }
            return new JSONObject()
                .put("owner", batch.owner)
                .put("revision", batch.revision)
                .put("until", batch.until)
                .put("items", items)
                .put("sent", new JSONArray(new TreeSet<>(sent)))
                .toString();
        } catch (org.json.JSONException error) {
            // JSONException is rethrown as IllegalArgumentException so callers handle a single
            // exception type.
            throw new IllegalArgumentException(error);
        }
    }

    /**
     * The cast is unchecked; Json.read gives objects as LinkedHashMap with String keys.
     */
    @SuppressWarnings("unchecked")
    static Map<String, Object> object(Object value) {
        if (!(value instanceof Map)) throw new IllegalArgumentException("Bad object");
        return (Map<String, Object>) value;
    }

    @SuppressWarnings("unchecked")
    static List<Object> array(Object value) {
        if (!(value instanceof List)) throw new IllegalArgumentException("Bad array");
        return (List<Object>) value;
    }

    /** The map's keys must equal the expected names exactly. */
    static void keys(Map<String, Object> object, String... expected) {
        // Set equality ignores key order; a name repeated in expected collapses into one.
        if (!object.keySet().equals(new HashSet<>(Arrays.asList(expected)))) {
            throw new IllegalArgumentException("Bad fields");
        }
    }

    /**
     * An item id must be exactly 64 lowercase hex chars.
     */
    static String hash(Object value) {
        if (!(value instanceof String) || !((String) value).matches("[a-f0-9]{64}")) {
            throw new IllegalArgumentException("Bad id");
        }
        return (String) value;
    }

    private static String string(Object value) {
        if (!(value instanceof String)) throw new IllegalArgumentException("Bad string");
        return (String) value;
    }

    private static boolean bool(Object value) {
        if (!(value instanceof Boolean)) throw new IllegalArgumentException("Bad flag");
        return (Boolean) value;
    }

    private static LocalDate date(Object value) {
        String text = string(value);
        // The regex limits years to four digits, because LocalDate.parse on its own also takes
        // signed years beyond 9999.
        if (!text.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) throw new IllegalArgumentException("Bad date");
        return LocalDate.parse(text);
    }

    /**
     * A strict JSON reader giving plain values: Map (in key order) for objects, List for arrays,
     * String, Long for whole numbers, Double for other numbers, Boolean and null.
     */
    static final class Json {
        /**
         * The text is read once, with index as the cursor that every private method advances.
         */
        private final String text;
        private int index;

        private Json(String text) {
            this.text = text;
        }

        static Object read(String text) {
            Json json = new Json(text);
            Object value = json.value();
            // After the value only whitespace may follow, so "{} x" throws.
            if (json.skip() != text.length()) throw new IllegalArgumentException("Trailing data");
            return value;
        }

        private int skip() {
            while (index < text.length() && " \t\r\n".indexOf(text.charAt(index)) >= 0) index++;
            return index;
        }

        /**
         * Peeks at the next char after whitespace without consuming it, and throws at the end of
         * the text.
         */
        private char next() {
            if (skip() >= text.length()) throw new IllegalArgumentException("Unexpected end");
            return text.charAt(index);
        }

        private void expect(char wanted) {
            if (next() != wanted) throw new IllegalArgumentException("Expected " + wanted);
            index++;
        }

        private Object value() {
            char first = next();
            if (first == '{') {
                index++;
                Map<String, Object> object = new LinkedHashMap<>();
                if (next() == '}') {
                    index++;
                    return object;
                }
                do {
                    if (next() != '"') throw new IllegalArgumentException("Bad key");
                    String key = string();
                    expect(':');
                    // A repeated key throws instead of overriding the earlier value.
                    if (object.containsKey(key)) throw new IllegalArgumentException("Duplicate key");
                    object.put(key, value());
                } while (separator('}'));
                return object;
            }
            if (first == '[') {
                index++;
                List<Object> array = new ArrayList<>();
                if (next() == ']') {
                    index++;
                    return array;
                }
                do array.add(value()); while (separator(']'));
                return array;
            }
            if (first == '"') return string();
            // Literals match by prefix. In "truex", "true" is consumed and the "x" then fails at
            // the separator or trailing-data check.
            for (String literal : new String[] {"true", "false", "null"}) {
                if (text.startsWith(literal, index)) {
                    index += literal.length();
                    return "null".equals(literal) ? null : Boolean.valueOf(literal);
                }
            }
            // JSON number grammar. A leading zero as in "01" matches only "0", and the "1" then
            // fails as a bad separator.
            java.util.regex.Matcher number = java.util.regex.Pattern
                .compile("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?")
                .matcher(text).region(index, text.length());
            if (!number.lookingAt()) throw new IllegalArgumentException("Bad value");
            index = number.end();
            // Group 2 is the fraction and group 3 the exponent. "2" becomes Long while "2.0" and
            // "2e0" become Double; a whole number beyond the long range throws.
            if (number.group(2) == null && number.group(3) == null) {
                try {
                    return Long.valueOf(number.group());
                } catch (NumberFormatException ignored) {
                    throw new IllegalArgumentException("Bad number");
                }
            }
            return Double.valueOf(number.group());
        }

        private boolean separator(char end) {
            char separator = next();
            // The separator char is consumed before it is checked, so the closing bracket is
            // consumed as well.
            index++;
            if (separator == end) return false;
            if (separator != ',') throw new IllegalArgumentException("Bad separator");
            return true;
        }

        /** Reads a quoted string at index; control characters must be escaped. */
        private String string() {
            StringBuilder out = new StringBuilder();
            index++;
            while (true) {
                if (index >= text.length()) throw new IllegalArgumentException("Unterminated string");
                char c = text.charAt(index++);
                if (c == '"') return out.toString();
                // Raw chars below 0x20 must arrive escaped; a literal newline inside a string
                // throws.
                if (c < 0x20) throw new IllegalArgumentException("Control character");
                if (c != '\\') {
                    out.append(c);
                    continue;
                }
                if (index >= text.length()) throw new IllegalArgumentException("Bad escape");
                char escape = text.charAt(index++);
                int at = "\"\\/bfnrt".indexOf(escape);
                if (at >= 0) {
                    // The two strings run in parallel, so the escape letter at position at maps to
                    // the char at the same position; "n" gives a line feed.
                    out.append("\"\\/\b\f\n\r\t".charAt(at));
                } else if (escape == 'u' && index + 4 <= text.length()
                    && text.substring(index, index + 4).matches("[0-9A-Fa-f]{4}")) {
                    out.append((char) Integer.parseInt(text.substring(index, index + 4), 16));
                    index += 4;
                } else {
                    throw new IllegalArgumentException("Bad escape");
                }
            }
        }
    }
}
