package ru.talleza.finkompas;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ReminderPolicy {
    static final String CAPABILITY = "reminders-v1";
    static final String BRIDGE = "CompassReminders";
    static final String OPEN_JOURNAL = "ru.talleza.finkompas.OPEN_REMINDER_JOURNAL";
    static final int DAILY = 1;
    static final int IDLE = 2;
    static final long IDLE_MILLIS = 12L * 60L * 60L * 1000L;
    static final long COALESCE_MILLIS = 10L * 60L * 1000L;
    static final long ACTIVITY_WRITE_INTERVAL = 60L * 1000L;

    private static final Pattern FIELD = Pattern.compile(
        "\"([A-Za-z]+)\"[ \\t\\r\\n]*:[ \\t\\r\\n]*(?:\"([A-Za-z0-9-]*)\"|(0|[1-9][0-9]*)|(true|false))");
    private ReminderPolicy() {}
    static final class Request {
        final String id;
        final String action;
        final Boolean dailyEnabled;
        final Boolean inactivityEnabled;
        final String token;
        final boolean auto;

        Request(
            String id,
            String action,
            Boolean dailyEnabled,
            Boolean inactivityEnabled,
            String token,
            boolean auto
        ) {
            this.id = id;
            this.action = action;
            this.dailyEnabled = dailyEnabled;
            this.inactivityEnabled = inactivityEnabled;
            this.token = token;
            this.auto = auto;
        }
    }

    static boolean source(String messageOrigin, boolean mainFrame, String pageUrl) {
        return AppIconPolicy.source(messageOrigin, mainFrame, pageUrl);
    }

    static boolean source(AppOrigin origin, String messageOrigin, boolean mainFrame, String pageUrl) {
        return AppIconPolicy.source(origin, messageOrigin, mainFrame, pageUrl);
    }

    static Request parse(String message) {
        if (message == null || message.length() > 512 || message.indexOf('\u0000') >= 0) {
            throw new IllegalArgumentException("Bad message");
        }
        Map<String, String> strings = new HashMap<>();
        Map<String, String> numbers = new HashMap<>();
        Map<String, String> booleans = new HashMap<>();
        Set<String> fields = new HashSet<>();
        int index = whitespace(message, 0);
        if (index >= message.length() || message.charAt(index++) != '{') {
            throw new IllegalArgumentException("Bad object");
        }
        index = whitespace(message, index);
        if (index < message.length() && message.charAt(index) == '}') {
            index += 1;
        } else {
            while (true) {
                index = whitespace(message, index);
                Matcher field =
                    FIELD.matcher(message).region(index, message.length());
                if (!field.lookingAt() || !fields.add(field.group(1))) {
                    throw new IllegalArgumentException("Bad field");
                }
                if (field.group(2) != null) strings.put(field.group(1), field.group(2));
                else if (field.group(3) != null) numbers.put(field.group(1), field.group(3));
                else booleans.put(field.group(1), field.group(4));
                index = whitespace(message, field.end());
                if (index >= message.length()) {
                    throw new IllegalArgumentException("Bad object end");
                }
                char separator = message.charAt(index++);
                if (separator == '}') break;
                if (separator != ',') {
                    throw new IllegalArgumentException("Bad separator");
                }
            }
        }
        if (whitespace(message, index) != message.length()) {
            throw new IllegalArgumentException("Trailing data");
        }
        String id = strings.get("id");
        String action = strings.get("action");
        if (!"1".equals(numbers.get("v")) || !BiometricPolicy.uuid(id) || action == null) {
            throw new IllegalArgumentException("Bad protocol");
        }
        Set<String> allowed = new HashSet<>(Arrays.asList("v", "id", "action"));
        Boolean daily = null;
        Boolean idle = null;
        String token = null;
        boolean auto = false;
        if ("set".equals(action)) {
            allowed.add("dailyEnabled");
            allowed.add("inactivityEnabled");
            if (!booleans.containsKey("dailyEnabled")
                || !booleans.containsKey("inactivityEnabled")) {
                throw new IllegalArgumentException("Bad preference flags");
            }
            daily = Boolean.valueOf(booleans.get("dailyEnabled"));
            idle = Boolean.valueOf(booleans.get("inactivityEnabled"));
        } else if ("requestPermission".equals(action)) {
            if (fields.contains("auto")) {
                allowed.add("auto");
                if (!booleans.containsKey("auto")) {
                    throw new IllegalArgumentException("Bad automatic request flag");
                }
                auto = Boolean.parseBoolean(booleans.get("auto"));
            }
        } else if ("ackNavigation".equals(action)) {
            allowed.add("token");
            token = strings.get("token");
            if (!BiometricPolicy.uuid(token)) {
                throw new IllegalArgumentException("Bad navigation token");
            }
        } else if (!Arrays.asList(
            "get",
            "requestPermission",
            "openNotificationSettings",
            "requestExactAlarmPermission",
            "peekNavigation",
            "testNotification"
        ).contains(action)) {
            throw new IllegalArgumentException("Bad action");
        }
        if (!fields.equals(allowed)) {
            throw new IllegalArgumentException("Bad fields");
        }
        return new Request(id, action, daily, idle, token, auto);
    }

    private static int whitespace(String message, int index) {
        while (index < message.length() && " \t\r\n".indexOf(message.charAt(index)) >= 0) {
            index++;
        }
        return index;
    }

    static String day(long wallMillis, ZoneId zone) {
        return Instant.ofEpochMilli(wallMillis).atZone(zone).toLocalDate().toString();
    }

    static LocalDate sentDay(String value) {
        try {
            return value != null && value.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")
                ? LocalDate.parse(value) : null;
        } catch (RuntimeException error) {
            return null;
        }
    }

    static long nextDaily(long wallMillis, ZoneId zone, String sentDay) {
        LocalDate today = Instant.ofEpochMilli(wallMillis).atZone(zone).toLocalDate();
        long todaySlot = today.atTime(19, 0).atZone(zone).toInstant().toEpochMilli();
        LocalDate sent = sentDay(sentDay);
        long next = sent != null && !today.isAfter(sent)
            ? sent.plusDays(1).atTime(19, 0).atZone(zone).toInstant().toEpochMilli()
            : todaySlot;
        return next <= wallMillis ? wallMillis + 1_000L : next;
    }

    static final class State {
        final long lastUseWall;
        final long lastUseElapsed;
        final int boot;
        final long generation;
        final long idleSentGeneration;
        final String dailySentDay;
        final long lastPostedWall;
        final long lastPostedElapsed;
        final int postedBoot;

        State(
            long lastUseWall,
            long lastUseElapsed,
            int boot,
            long generation,
            long idleSentGeneration,
            String dailySentDay,
            long lastPostedWall,
            long lastPostedElapsed,
            int postedBoot
        ) {
            this.lastUseWall = lastUseWall;
            this.lastUseElapsed = lastUseElapsed;
            this.boot = boot;
            this.generation = generation;
            this.idleSentGeneration = idleSentGeneration;
            this.dailySentDay = dailySentDay;
            this.lastPostedWall = lastPostedWall;
            this.lastPostedElapsed = lastPostedElapsed;
            this.postedBoot = postedBoot;
        }

        static State empty() {
            return new State(0, -1, -1, 0, -1, "", 0, -1, -1);
        }
    }

    static long idleRemaining(State state, long wallMillis, long elapsedMillis, int boot) {
        return idleRemaining(state, wallMillis, elapsedMillis, boot, IDLE_MILLIS);
    }

    static long idleRemaining(State state, long wallMillis, long elapsedMillis, int boot, long limitMillis) {
        if (state.lastUseWall <= 0 || state.generation == state.idleSentGeneration) return -1;
        long elapsed = boot >= 0
            && state.boot == boot && state.lastUseElapsed >= 0 && elapsedMillis >= state.lastUseElapsed
            ? elapsedMillis - state.lastUseElapsed
            : wallMillis >= state.lastUseWall ? wallMillis - state.lastUseWall : 0;
        elapsed = Math.min(elapsed, limitMillis);
        return Math.max(0, limitMillis - elapsed);
    }

    static int due(
        State state,
        boolean dailyEnabled,
        boolean inactivityEnabled,
        long wallMillis,
        long elapsedMillis,
        int boot,
        ZoneId zone
    ) {
        LocalDate sent = sentDay(state.dailySentDay);
        LocalDate today = Instant.ofEpochMilli(wallMillis).atZone(zone).toLocalDate();
        int mask = 0;
        if (dailyEnabled && (sent == null || today.isAfter(sent)) && Instant.ofEpochMilli(wallMillis)
            .atZone(zone)
            .getHour() >= 19) {
            mask |= DAILY;
        }
        if (inactivityEnabled && idleRemaining(state, wallMillis, elapsedMillis, boot) == 0) {
            mask |= IDLE;
        }
        return mask;
    }

    static boolean coalesced(State state, long wallMillis, long elapsedMillis, int boot) {
        if (state.lastPostedWall <= 0) return false;
        long elapsed = boot >= 0 && state.postedBoot == boot && elapsedMillis >= state.lastPostedElapsed
            ? elapsedMillis - state.lastPostedElapsed
            : wallMillis - state.lastPostedWall;
        return elapsed >= 0 && elapsed < COALESCE_MILLIS;
    }

    static boolean shouldPost(State state, int mask, long wallMillis, long elapsedMillis, int boot) {
        return (mask & DAILY) != 0 || !coalesced(state, wallMillis, elapsedMillis, boot);
    }

    static State used(State state, long wallMillis, long elapsedMillis, int boot) {
        return new State(
            wallMillis,
            elapsedMillis,
            boot,
            state.generation == Long.MAX_VALUE ? 1 : state.generation + 1,
            -1,
            state.dailySentDay,
            state.lastPostedWall,
            state.lastPostedElapsed,
            state.postedBoot
        );
    }

    static State handled(
        State state,
        int mask,
        long wallMillis,
        long elapsedMillis,
        int boot,
        ZoneId zone,
        boolean posted
    ) {
        return new State(
            state.lastUseWall,
            state.lastUseElapsed,
            state.boot,
            state.generation,
            (mask & IDLE) != 0 ? state.generation : state.idleSentGeneration,
            (mask & DAILY) != 0 ? day(wallMillis, zone) : state.dailySentDay,
            posted ? wallMillis : state.lastPostedWall,
            posted ? elapsedMillis : state.lastPostedElapsed,
            posted ? boot : state.postedBoot
        );
    }

    static boolean notificationIntent(String action, String token, String storedToken) {
        return OPEN_JOURNAL.equals(action)
            && BiometricPolicy.uuid(token)
            && token.equals(storedToken);
    }

    static boolean acknowledge(String pending, String token) {
        return BiometricPolicy.uuid(pending) && pending.equals(token);
    }
}
