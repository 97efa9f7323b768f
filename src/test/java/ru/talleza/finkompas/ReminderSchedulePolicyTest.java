/*
 * Tests ReminderSchedulePolicy's version-2 message parsing, its configuration checks, the next
 * reminder time, the idle countdown, and the bounds and round trip of obligation batches.
 * Everything runs in UTC with today fixed at 2030-01-10, so results do not depend on the machine's
 * clock or zone. at turns a local date-time into epoch milliseconds. config builds a Config with
 * its three leading switches on. batch reads a one-item batch JSON into a map, as a stored or
 * received message would arrive.
 */
package ru.talleza.finkompas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

/** The v2 reminder rules that jobs 16 and 17 rest on. */
public class ReminderSchedulePolicyTest {
    static final ZoneId UTC = ZoneOffset.UTC;
    static final LocalDate TODAY = LocalDate.of(2030, 1, 10);
    /**
     * The id field as a ready JSON fragment to splice into messages.
     */
    static final String ID = "\"id\":\"" + App.id() + "\"";
    /**
     * A 64-character hex item id, reused as the sent marker in the round trip.
     */
    static final String HASH = "cd".repeat(32);

    static long at(String dateTime) {
        return java.time.LocalDateTime.parse(dateTime).toInstant(ZoneOffset.UTC).toEpochMilli();
    }

    static ReminderSchedulePolicy.Config config(String mode, String time, String... dates) {
        // The trailing 12 is passed as given.
        return new ReminderSchedulePolicy.Config(true, true, true, mode, time, Arrays.asList(dates), 12);
    }

    static Map<String, Object> batch(String until, String itemAt, String title) {
        // owner, revision "7", until, and one item with the HASH id. title is spliced in as raw
        // JSON, so callers pass it already quoted and escaped.
        return ReminderSchedulePolicy.object(ReminderSchedulePolicy.Json.read("{\"owner\":\"" + BridgesTest.OWNER
            + "\",\"revision\":\"7\",\"until\":\"" + until + "\",\"items\":[{\"id\":\"" + HASH
            + "\",\"title\":" + title + ",\"at\":\"" + itemAt + "\"}]}"));
    }

    @Test
    public void parseRejectsWhatIsNotAWellFormedVersionTwoMessage() {
        // Rejected: version 1, an extra key, text after the object, an unknown clear reason, and
        // an unknown action. The same clear message with reason "switch" parses.
        for (String message : new String[] {
            "{\"v\":1," + ID + ",\"action\":\"getAdvanced\"}",
            "{\"v\":2," + ID + ",\"action\":\"getAdvanced\",\"extra\":1}",
            "{\"v\":2," + ID + ",\"action\":\"getAdvanced\"} x",
            "{\"v\":2," + ID + ",\"action\":\"clearObligations\",\"owner\":\"" + BridgesTest.OWNER + "\",\"reason\":\"other\"}",
            "{\"v\":2," + ID + ",\"action\":\"unknown\"}",
        }) {
            // The assertion message is cut to at most 80 characters of the message.
            assertThrows(message.substring(0, Math.min(80, message.length())), RuntimeException.class,
                () -> ReminderSchedulePolicy.parse(message, TODAY));
        }
        ReminderSchedulePolicy.Request clear = ReminderSchedulePolicy.parse("{\"v\":2," + ID
            + ",\"action\":\"clearObligations\",\"owner\":\"" + BridgesTest.OWNER + "\",\"reason\":\"switch\"}", TODAY);
        assertEquals("switch", clear.reason);
    }

    @Test
    public void configRejectsBadValues() {
        String good = "{\"dailyEnabled\":true,\"inactivityEnabled\":true,\"obligationsEnabled\":false,"
            + "\"mode\":\"dates\",\"time\":\"23:59\",\"dates\":[\"2030-01-11\"],\"inactivityHours\":1}";
        assertEquals("23:59", ReminderSchedulePolicy.config(ReminderSchedulePolicy.object(
            ReminderSchedulePolicy.Json.read(good))).time);
        // Rejected variants: 24:00, mode weekly, a duplicate date, 2030-02-30, inactivityHours 0
        // or 1.5, and a boolean given as a string.
        for (String[] change : new String[][] {
            {"\"23:59\"", "\"24:00\""}, {"\"dates\",", "\"weekly\","}, {"[\"2030-01-11\"]", "[\"2030-01-11\",\"2030-01-11\"]"},
            {"[\"2030-01-11\"]", "[\"2030-02-30\"]"}, {":1}", ":0}"}, {":1}", ":1.5}"}, {"false", "\"false\""},
        }) {
            Map<String, Object> raw = ReminderSchedulePolicy.object(
                ReminderSchedulePolicy.Json.read(good.replace(change[0], change[1])));
            assertThrows(change[1], RuntimeException.class, () -> ReminderSchedulePolicy.config(raw));
        }
    }

    @Test
    public void nextAndDueFollowTheTimeAndTheDatesMode() {
        ReminderSchedulePolicy.Config daily = config("daily", "08:30");
        // At 07:00 with nothing recorded, the next time is today's 08:30. With today recorded as
        // the last argument, it is tomorrow's. With only yesterday recorded, the missed reminder
        // is set one second after now, 09:00 + 1000 ms.
        assertEquals(at("2030-01-10T08:30"), ReminderSchedulePolicy.next(daily, at("2030-01-10T07:00"), UTC, ""));
        assertEquals(at("2030-01-11T08:30"), ReminderSchedulePolicy.next(daily, at("2030-01-10T09:00"), UTC, "2030-01-10"));
        assertEquals(at("2030-01-10T09:00") + 1000, ReminderSchedulePolicy.next(daily, at("2030-01-10T09:00"), UTC, "2030-01-09"));
        // dailyDue turns true at exactly 08:30, and is false again later the same day once today
        // is recorded.
        assertFalse(ReminderSchedulePolicy.dailyDue(daily, at("2030-01-10T08:29"), UTC, ""));
        assertTrue(ReminderSchedulePolicy.dailyDue(daily, at("2030-01-10T08:30"), UTC, ""));
        assertFalse(ReminderSchedulePolicy.dailyDue(daily, at("2030-01-10T20:00"), UTC, "2030-01-10"));

        ReminderSchedulePolicy.Config dates = config("dates", "19:00", "2030-01-15", "2030-01-12", "2030-01-01");
        // The dates are unsorted. From 01-10 20:00, 01-01 is past and 01-12 is the earliest later
        // date, giving 01-12 19:00. After the last date the result is -1. Due is false on 01-10,
        // which is not listed, and true on 01-12 after 19:00.
        assertEquals(at("2030-01-12T19:00"), ReminderSchedulePolicy.next(dates, at("2030-01-10T20:00"), UTC, ""));
        assertEquals(-1, ReminderSchedulePolicy.next(dates, at("2030-01-16T07:00"), UTC, ""));
        assertFalse(ReminderSchedulePolicy.dailyDue(dates, at("2030-01-10T20:00"), UTC, ""));
        assertTrue(ReminderSchedulePolicy.dailyDue(dates, at("2030-01-12T20:00"), UTC, ""));

        ReminderSchedulePolicy.Config off = new ReminderSchedulePolicy.Config(false, true, true, "daily", "19:00",
            Collections.emptyList(), 12);
        // With the first switch false, no next time is given and the result is -1.
        assertEquals(-1, ReminderSchedulePolicy.next(off, at("2030-01-10T07:00"), UTC, ""));
    }

    @Test
    public void idleRemainingCountsTheConfiguredHours() {
        ReminderPolicy.State used = new ReminderPolicy.State(1_000, 5_000, 3, 4, -1, "", 0, -1, -1);
        // Traced: with last argument 1 the result is 3600000 minus 2000, the gap from the state's
        // 5000 to 7000. With 2 and 7201000 against the state's 1000, the whole 7200000 has passed
        // and the result is 0. Changing the fifth state value from -1 to 4 gives -1.
        assertEquals(3_600_000 - 2_000, ReminderSchedulePolicy.idleRemaining(used, 0, 7_000, 3, 1));
        assertEquals(0, ReminderSchedulePolicy.idleRemaining(used, 1_000 + 7_200_000, 0, 4, 2));
        ReminderPolicy.State sent = new ReminderPolicy.State(1_000, 5_000, 3, 4, 4, "", 0, -1, -1);
        assertEquals(-1, ReminderSchedulePolicy.idleRemaining(sent, 0, 7_000, 3, 1));
    }

    @Test
    public void batchBoundsAndSerializeRoundTrip() {
        // Rejected, with today 2030-01-10: until before today, until more than a year ahead, an
        // item after until, and a title containing a newline.
        assertThrows(RuntimeException.class, () -> ReminderSchedulePolicy.batch(
            batch("2030-01-09", "2030-01-09T10:00", "\"Аренда\""), TODAY, false));
        assertThrows(RuntimeException.class, () -> ReminderSchedulePolicy.batch(
            batch("2031-01-12", "2030-01-12T10:00", "\"Аренда\""), TODAY, false));
        assertThrows(RuntimeException.class, () -> ReminderSchedulePolicy.batch(
            batch("2030-01-12", "2030-01-13T10:00", "\"Аренда\""), TODAY, false));
        assertThrows(RuntimeException.class, () -> ReminderSchedulePolicy.batch(
            batch("2030-01-12", "2030-01-12T10:00", "\"a\\nb\""), TODAY, false));

        // The title holds escaped quotes to check that serialization escapes them again.
        ReminderSchedulePolicy.Batch batch = ReminderSchedulePolicy.batch(
            batch("2030-01-12", "2030-01-12T10:00", "\"Аренда \\\"дом\\\"\""), TODAY, false);
        Set<String> sent = new HashSet<>(Collections.singleton(HASH));
        Map<String, Object> stored = ReminderSchedulePolicy.object(
            ReminderSchedulePolicy.Json.read(ReminderSchedulePolicy.serialize(batch, sent)));
        // The stored form is accepted with a today five years later when the last argument is
        // true. Serializing it again gives the same text, the title and time decode unchanged, and
        // the sent set is stored as a JSON list under "sent".
        ReminderSchedulePolicy.Batch back = ReminderSchedulePolicy.batch(stored, TODAY.plusYears(5), true);
        assertEquals(ReminderSchedulePolicy.serialize(batch, sent), ReminderSchedulePolicy.serialize(back, sent));
        assertEquals("Аренда \"дом\"", back.items.get(0).title);
        assertEquals(at("2030-01-12T10:00"), back.items.get(0).at(UTC));
        assertEquals(Collections.singletonList(HASH), stored.get("sent"));
    }
}
