/*
 * Drives the CompassReminders bridge of the app the way its page does, by sending JSON messages
 * and reading back the last reply, and then checks what lands in Android's notification, alarm and
 * preference shadows. Versions 1 and 2 of the message are both used: version 1 for plain settings,
 * test notices and pending navigation, and version 2 for advanced settings and obligation batches.
 * Alarms are fired by hand through fire(), which finds the scheduled PendingIntent by its action
 * and sends it.
 */
package ru.talleza.finkompas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.SystemClock;
import android.provider.Settings;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;

import ru.talleza.finkompas.stubs.ShadowWebViewCompat.Reply;

@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
    /**
     * A 64-character item id, shared by batch() and the check that the fired obligation is
     * recorded in the schedule store's sent set.
     */
    static final String ITEM = "ab".repeat(32);

    /**
     * Runs before each test, so that every notification a test expects can actually be posted.
     */
    @Before
    public void notificationsAllowed() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /**
     * Builds the bridge envelope. The fields must be empty or begin with a comma, because they are
     * pasted straight after the action: message(1, "get", "") gives
     * {"v":1,"id":"<App.id()>","action":"get"}.
     */
    static String message(int version, String action, String fields) {
        return "{\"v\":" + version + ",\"id\":\"" + App.id() + "\",\"action\":\"" + action + "\"" + fields + "}";
    }

    /**
     * reply.last() is the most recent text the bridge sent back, so each call reads the answer to
     * the message just sent.
     */
    static JSONObject json(Reply reply) throws Exception {
        return new JSONObject(reply.last());
    }

    static NotificationManager notifications() {
        return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    }

    @Test
    public void versionOneSetsGetsAndPostsATestNotice() throws Exception {
        App app = App.at(App.APP_URL);
        Reply set = app.send("CompassReminders",
            message(1, "set", ",\"dailyEnabled\":false,\"inactivityEnabled\":true"));
        assertTrue(json(set).getBoolean("ok"));
        JSONObject got = json(app.send("CompassReminders", message(1, "get", "")));
        assertFalse(got.getBoolean("dailyEnabled"));
        assertTrue(got.getBoolean("inactivityEnabled"));

        assertTrue(json(app.send("CompassReminders", message(1, "testNotification", ""))).getBoolean("ok"));
        // The test notice is looked up by its own id, which is separate from NOTIFICATION_ID used
        // by the inactivity notice.
        assertNotNull(shadowOf(notifications()).getNotification(NativeReminders.TEST_NOTIFICATION_ID));
        // The test notice leaves a token in the reminder preferences, and it must parse as a UUID;
        // an empty default would fail this check.
        assertTrue(BiometricPolicy.uuid(NativeReminders.preferences(app.activity)
            .getString("testNotificationToken", "")));
    }

    @Test
    public void versionTwoRoundTripsSettingsAndObligations() throws Exception {
        App app = App.at(App.APP_URL);
        String settings = "{\"dailyEnabled\":true,\"inactivityEnabled\":false,\"obligationsEnabled\":true,"
            + "\"mode\":\"dates\",\"time\":\"08:30\",\"dates\":[\"2030-01-02\"],\"inactivityHours\":24}";
        assertTrue(json(app.send("CompassReminders", message(2, "setAdvanced", ",\"settings\":" + settings)))
            .getBoolean("ok"));
        JSONObject got = json(app.send("CompassReminders", message(2, "getAdvanced", "")));
        // Both sides go through JSONObject.toString, so the spacing of the literal does not
        // matter, but every field must come back with the same value.
        assertEquals(new JSONObject(settings).toString(), got.getJSONObject("settings").toString());

        // The window runs 30 days ahead and the single item is due 3 days ahead at 10:00, so it
        // falls inside the window and the count is 1.
        String until = LocalDate.now().plusDays(30).toString();
        assertTrue(json(app.send("CompassReminders", message(2, "syncObligations", ",\"batch\":" + batch(until,
            LocalDate.now().plusDays(3) + "T10:00")))).getBoolean("ok"));
        JSONObject obligations = json(app.send("CompassReminders", message(2, "getAdvanced", "")))
            .getJSONObject("obligations");
        assertEquals("ready", obligations.getString("status"));
        assertEquals(1, obligations.getInt("count"));
        assertEquals(until, obligations.getString("until"));

        // The reason sent here is the status that getAdvanced reports afterwards, together with a
        // count of 0.
        assertTrue(json(app.send("CompassReminders", message(2, "clearObligations",
            ",\"owner\":\"" + BridgesTest.OWNER + "\",\"reason\":\"empty\""))).getBoolean("ok"));
        obligations = json(app.send("CompassReminders", message(2, "getAdvanced", ""))).getJSONObject("obligations");
        assertEquals("empty", obligations.getString("status"));
        assertEquals(0, obligations.getInt("count"));
    }

    /**
     * One batch from BridgesTest.OWNER at revision r1, holding one item; the at value is a local
     * date-time without seconds, such as 2030-01-02T10:00.
     */
    static String batch(String until, String at) {
        return "{\"owner\":\"" + BridgesTest.OWNER + "\",\"revision\":\"r1\",\"until\":\"" + until
            + "\",\"items\":[{\"id\":\"" + ITEM + "\",\"title\":\"Аренда\",\"at\":\"" + at + "\"}]}";
    }

    /**
     * Delivers the scheduled alarm as the system does. The app reads the JVM's wall clock, so only
     * an elapsed-realtime alarm has its clock moved to the trigger time.
     */
    static void fire(String action) throws Exception {
        AlarmManager manager = RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(manager).getScheduledAlarms()) {
            // The alarm is matched by the action of the intent saved in its PendingIntent, and
            // only the first match is sent.
            if (!action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) continue;
            if (alarm.type == AlarmManager.ELAPSED_REALTIME_WAKEUP) {
                // The difference is clamped at 0 so that an alarm already due never moves the
                // clock backwards. Alarms of any other type leave the clock alone.
                ShadowSystemClock.advanceBy(Duration.ofMillis(Math.max(0, alarm.triggerAtTime - SystemClock.elapsedRealtime())));
            }
            alarm.operation.send();
            // Runs the main looper so that the receiver's work, and any notification it posts, is
            // done before the caller asserts.
            App.idle();
            return;
        }
        throw new AssertionError("No alarm " + action);
    }

    @Test
    public void alarmsPostTheInactivityAndObligationNotices() throws Exception {
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.BOOT_COUNT, 1);
        App app = App.at(App.APP_URL);
        fire(NativeReminders.IDLE_ACTION);
        Notification idle = shadowOf(notifications()).getNotification(NativeReminders.NOTIFICATION_ID);
        assertEquals("Ты сегодня записал все доходы и расходы?", shadowOf(idle).getContentText().toString());

        // Due one minute ago, truncated to yyyy-MM-ddTHH:mm; for example 2030-01-02T09:59:41.123
        // becomes 2030-01-02T09:59. When seconds and nanos are zero, toString already gives those
        // 16 characters.
        String at = LocalDateTime.now().minusMinutes(1).toString().substring(0, 16);
        app.send("CompassReminders", message(2, "syncObligations",
            ",\"batch\":" + batch(LocalDate.now().plusDays(10).toString(), at)));
        fire(NativeReminders.OBLIGATION_ACTION);
        Notification due = shadowOf(notifications()).getNotification(NativeReminders.OBLIGATION_NOTIFICATION_ID);
        assertEquals("Вам нужно заплатить за Аренда", shadowOf(due).getContentText().toString());
        // After the notice is posted, the item id is kept in the stored schedule's sent set.
        assertTrue(ReminderScheduleStore.read(app.activity).sent.contains(ITEM));
    }

    @Test
    public void notificationTapLeavesANavigationForThePage() throws Exception {
        App app = App.at(App.APP_URL);
        app.send("CompassReminders", message(1, "testNotification", ""));
        Notification notice = shadowOf(notifications()).getNotification(NativeReminders.TEST_NOTIFICATION_ID);
        // Hands the notice's content intent to the running activity as newIntent, which is how a
        // tap arrives when the app is already open.
        app.controller.newIntent(shadowOf(notice.contentIntent).getSavedIntent());
        App.idle();
        JSONObject pending = json(app.send("CompassReminders", message(1, "peekNavigation", "")))
            .getJSONObject("pendingNavigation");
        assertEquals("operations", pending.getString("destination"));
        // Acknowledging with the peeked token clears the navigation, and the next peek returns a
        // JSON null.
        app.send("CompassReminders", message(1, "ackNavigation", ",\"token\":\"" + pending.getString("token") + "\""));
        assertTrue(json(app.send("CompassReminders", message(1, "peekNavigation", ""))).isNull("pendingNavigation"));
    }
}
