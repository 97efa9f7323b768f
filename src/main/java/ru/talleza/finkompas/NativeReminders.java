/*
 * Bridges a web page's reminder settings to Android notifications and alarms. A WebView message
 * listener accepts JSON requests only from the app origin, trying the v2 schedule format first and
 * falling back to the v1 format; replies go back through the reply proxy. Handlers write settings
 * to SharedPreferences and then call rescheduleLocked, which re-arms three AlarmManager alarms
 * (daily, inactivity, obligations). When those alarms fire, ReminderReceiver enters through alarm,
 * which posts a notification carrying a one-time token, and notificationIntent turns a tap into a
 * pending navigation for the page. Every state change holds the lock on NativeReminders.class,
 * through synchronized blocks or static synchronized methods.
 */
package ru.talleza.finkompas;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.webkit.WebView;

import androidx.core.app.NotificationManagerCompat;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.IOException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeReminders {
    /**
     * Request code passed to requestPermissions; onPermissionResult ignores results carrying any
     * other code.
     */
    static final int PERMISSION_REQUEST = 1601;
    /**
     * The daily/inactivity, test and obligation notifications each use a separate id, so one never
     * replaces or cancels another; the id is also the PendingIntent request code in
     * postNotification.
     */
    static final int NOTIFICATION_ID = 19012;
    static final int TEST_NOTIFICATION_ID = 19013;
    static final int OBLIGATION_NOTIFICATION_ID = 19014;
    static final String CHANNEL = "financial-compass-reminders-v1";
    static final String PREFERENCES = "reminders-v1";
    static final String DAILY_ACTION = "ru.talleza.finkompas.REMINDER_DAILY";
    static final String IDLE_ACTION = "ru.talleza.finkompas.REMINDER_IDLE";
    static final String OBLIGATION_ACTION = "ru.talleza.finkompas.REMINDER_OBLIGATIONS";
    static final String TOKEN_EXTRA = "reminderToken";
    /**
     * Preference keys holding the last issued token for each kind of notification;
     * notificationIntent accepts a tap only when the intent's token matches one of them.
     */
    private static final String NOTIFICATION_TOKEN = "notificationToken";
    private static final String TEST_NOTIFICATION_TOKEN = "testNotificationToken";
    private static final String OBLIGATION_TOKEN = "obligationNotificationToken";
    /**
     * Static, so it is shared by every instance and read under the class lock; onUserInteraction
     * records use only while it is true.
     */
    private static boolean foreground;
    private final Activity activity;
    private final AppOrigin appOrigin;
    private final WebView web;
    private final Guard guard;
    /**
     * At most one permission prompt is in flight; requestPermission answers BUSY while this is
     * set, and navigation or destroy drops it.
     */
    private PendingPermission permission;
    /**
     * Incremented on every navigation and on destroy; a pending permission reply is posted only if
     * its captured epoch still matches.
     */
    private long epoch;
    private boolean destroyed;

    /**
     * Creates the notification channel and, only when the WebView supports WEB_MESSAGE_LISTENER,
     * registers the bridge restricted to the app origin; without that feature the page gets no
     * replies at all.
     */
    NativeReminders(Activity activity, WebView web, AppOrigin appOrigin, Guard guard) {
        this.appOrigin = appOrigin;
        this.activity = activity;
        this.web = web;
        this.guard = guard;
        channel(activity);
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return;
        WebViewCompat.addWebMessageListener(
                web,
                ReminderPolicy.BRIDGE,
                Collections.singleton(appOrigin.origin),
                (view, message, source, main, reply) -> {
                    // Messages are dropped silently after destroy, while the guard is inactive,
                    // when ReminderPolicy.source rejects the frame or URL, or when the payload is
                    // not a string.
                    if (destroyed ||
                            !guard.active() ||
                            !ReminderPolicy.source(appOrigin, source.toString(), main, view.getUrl()) ||
                            message.getType() != WebMessageCompat.TYPE_STRING) return;
                    // A null result or an exception from the v2 parser both mean "not a v2
                    // request", so the same text is then tried as a v1 request.
                    ReminderSchedulePolicy.Request advanced = null;
                    try {
                        advanced = ReminderSchedulePolicy.parse(
                                message.getData(), LocalDate.now());
                    } catch (RuntimeException ignored) {
                    }
                    if (advanced != null) {
                        // While covered, every v2 action except clearObligations is refused with
                        // LOCKED; clearing is still allowed, so stale obligation data can be
                        // removed even then.
                        if (guard.covered() && !"clearObligations".equals(advanced.action)) {
                            respondAdvanced(reply, advanced, "LOCKED");
                            return;
                        }
                        receiveAdvanced(advanced, reply);
                        return;
                    }
                    final ReminderPolicy.Request request;
                    try {
                        request = ReminderPolicy.parse(message.getData());
                    } catch (RuntimeException ignored) {
                        return;
                    }
                    // A message that neither parser accepts gets no reply at all.
                    if (guard.covered()) respond(reply, request, "LOCKED");
                    else receive(request, reply);
                });
    }

    /**
     * Builds the schedule config from stored preferences, using defaults for absent keys (daily
     * mode, "19:00", 12 hours, no dates). If the stored dates JSON or the config itself fails to
     * parse, only the two enable flags are kept and everything else comes from Config.defaults.
     */
    static ReminderSchedulePolicy.Config configuration(SharedPreferences storage) {
        Map<String, Object> raw = new LinkedHashMap<>();
        raw.put("dailyEnabled", bool(storage, "dailyEnabled", true));
        raw.put("inactivityEnabled", bool(storage, "inactivityEnabled", true));
        raw.put("obligationsEnabled", bool(storage, "obligationsEnabled", true));
        raw.put("mode", string(storage, "scheduleMode", "daily"));
        raw.put("time", string(storage, "reminderTime", "19:00"));
        raw.put("inactivityHours", number(storage, "inactivityHours", 12));
        try {
            raw.put("dates", ReminderSchedulePolicy.Json.read(
                    string(storage, "reminderDates", "[]")));
            return ReminderSchedulePolicy.config(raw);
        } catch (RuntimeException ignored) {
            return ReminderSchedulePolicy.Config.defaults(
                    bool(storage, "dailyEnabled", true),
                    bool(storage, "inactivityEnabled", true));
        }
    }

    /**
     * Handles v2 actions under the class lock; getAdvanced and peekAdvancedNavigation match no
     * branch and go straight to the reply. Any exception inside the lock becomes
     * SCHEDULE_UNAVAILABLE.
     */
    private void receiveAdvanced(ReminderSchedulePolicy.Request request,
                                 JavaScriptReplyProxy reply) {
        String error = null;
        synchronized (NativeReminders.class) {
            try {
                SharedPreferences storage = preferences(activity);
                if ("setAdvanced".equals(request.action)) {
                    ReminderSchedulePolicy.Config config = request.config;
                    // Snapshot taken before editing so commit can roll every key back if the write
                    // fails.
                    Map<String, ?> previous = storage.getAll();
                    SharedPreferences.Editor editor = storage.edit()
                            .putBoolean("dailyEnabled", config.enabled)
                            .putBoolean("inactivityEnabled", config.inactivity)
                            .putBoolean("obligationsEnabled", config.obligations)
                            .putString("scheduleMode", config.mode)
                            .putString("reminderTime", config.time)
                            .putString("reminderDates",
                                    new JSONArray(config.dates).toString())
                            .putLong("inactivityHours", config.hours);
                    if (!commit(storage, editor, previous)) {
                        error = "WRITE_FAILED";
                    } else {
                        // Turning obligations off removes any posted obligation notice now;
                        // rescheduleLocked then leaves the obligation alarm cancelled because
                        // config.obligations is false.
                        if (!config.obligations) cancelObligationNotice(activity);
                        rescheduleLocked(activity, true);
                    }
                } else if ("syncObligations".equals(request.action)) {
                    // With obligations disabled a sync clears the stored batch and records status
                    // "disabled" instead of storing the new one.
                    if (!configuration(storage).obligations) {
                        clearProjection(activity, "disabled");
                    } else {
                        ReminderScheduleStore.State current = null;
                        try {
                            current = ReminderScheduleStore.read(activity);
                        } catch (Exception ignored) {
                        }
                        // The batch is replaced only when owner, revision or until differ.
                        // Resending an identical batch changes nothing, so the stored sent set
                        // survives and already-notified items are not announced again.
                        if (current == null ||
                                !current.batch.owner.equals(request.batch.owner) ||
                                !current.batch.revision.equals(request.batch.revision) ||
                                !current.batch.until.equals(request.batch.until)) {
                            cancelObligationNotice(activity);
                            ReminderScheduleStore.replace(activity, request.batch);
                            // The status write's result is ignored here; the batch itself was
                            // already replaced.
                            commit(storage, storage.edit()
                                    .putString("obligationStatus", "ready"), storage.getAll());
                            rescheduleLocked(activity, true);
                        }
                    }
                } else if ("clearObligations".equals(request.action)) {
                    ReminderScheduleStore.State current = null;
                    try {
                        current = ReminderScheduleStore.read(activity);
                    } catch (Exception ignored) {
                    }
                    // For reason "switch", clearing happens only when a stored batch belongs to a
                    // different owner. For any other reason, it happens when there is no batch or
                    // the batch belongs to the requesting owner. Example: stored owner A, request
                    // owner B, reason "overflow" → nothing is cleared.
                    boolean clear = "switch".equals(request.reason) ?
                            current != null && !current.batch.owner.equals(request.owner) :
                            current == null || current.batch.owner.equals(request.owner);
                    // Only "overflow" and "unavailable" are kept as the recorded status; any other
                    // reason is stored as "empty".
                    if (clear) clearProjection(activity,
                            "overflow".equals(request.reason) ? "overflow" :
                                    "unavailable".equals(request.reason) ? "unavailable" : "empty");
                }
            } catch (Exception ignored) {
                error = "SCHEDULE_UNAVAILABLE";
            }
        }
        // Replies after leaving the lock. setAdvanced raises reminders-changed; sync and clear
        // raise projection-changed, even when nothing was altered; read-only actions raise no
        // event.
        respondAdvanced(reply, request, error);
        if ("setAdvanced".equals(request.action)) changed();
        else if (!"getAdvanced".equals(request.action) &&
                !"peekAdvancedNavigation".equals(request.action)) {
            emit("compass:reminder-projection-changed");
        }
    }

    /**
     * Builds the v2 reply. Errors carry only the error code, clearObligations gets just the base
     * fields, and every other action gets the full settings, permission and obligation state.
     */
    private void respondAdvanced(JavaScriptReplyProxy reply,
                                 ReminderSchedulePolicy.Request request, String error) {
        if (destroyed) return;
        try {
            JSONObject out = new JSONObject()
                    .put("v", 2)
                    .put("id", request.id)
                    .put("ok", error == null)
                    .put("capability", "reminders-v2");
            if (error != null) {
                out.put("error", error);
            } else if (!"clearObligations".equals(request.action)) {
                SharedPreferences storage = preferences(activity);
                ReminderSchedulePolicy.Config config = configuration(storage);
                boolean enabled = notificationsEnabled(activity);
                // "granted" when notifications are usable; "prompt" only on API 33+ while the
                // permission was never asked for through this bridge and is not granted; otherwise
                // "denied".
                String permission = enabled ? "granted" :
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                                !bool(storage, "permissionAsked", false) &&
                                activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
                                        PackageManager.PERMISSION_GRANTED ?
                                "prompt" : "denied";
                JSONObject settings = new JSONObject()
                        .put("dailyEnabled", config.enabled)
                        .put("inactivityEnabled", config.inactivity)
                        .put("obligationsEnabled", config.obligations)
                        .put("mode", config.mode)
                        .put("time", config.time)
                        .put("dates", new JSONArray(config.dates))
                        .put("inactivityHours", config.hours);
                // Status precedence: the stored value is the default, an existing batch overrides
                // it with expired or ready, a read failure gives unavailable, and disabled
                // obligations override everything.
                String obligationStatus = string(storage, "obligationStatus", "empty");
                String until = "";
                int batchCount = 0;
                try {
                    ReminderScheduleStore.State current =
                            ReminderScheduleStore.read(activity);
                    if (current != null) {
                        until = current.batch.until;
                        // Remaining count is items minus already-sent ids; for example 5 items
                        // with 2 sent report 3. Math.max below keeps the reported value from going
                        // negative.
                        batchCount = current.batch.items.size() - current.sent.size();
                        // ISO yyyy-MM-dd strings compare in calendar order, so a string comparison
                        // against today's date tells whether the batch's last day has passed.
                        obligationStatus = until.compareTo(LocalDate.now().toString()) < 0 ?
                                "expired" : "ready";
                    }
                } catch (Exception ignored) {
                    obligationStatus = "unavailable";
                }
                if (!config.obligations) obligationStatus = "disabled";
                out.put("dailyEnabled", config.enabled)
                        .put("inactivityEnabled", config.inactivity)
                        .put("notificationsEnabled", enabled)
                        .put("permissionStatus", permission)
                        .put("exactAlarmAvailable", exactAvailable(activity))
                        .put("exactAlarmPermissionRequired", Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                        .put("settings", settings)
                        .put("obligations", new JSONObject()
                                .put("status", obligationStatus)
                                .put("until", until)
                                .put("count", Math.max(0, batchCount)));
                if ("peekAdvancedNavigation".equals(request.action)) {
                    String token = string(storage, "pendingNavigation", "");
                    // A pending navigation is reported only when the stored token passes
                    // BiometricPolicy.uuid; otherwise the field is JSON null.
                    out.put("pendingNavigation", BiometricPolicy.uuid(token) ?
                            new JSONObject()
                                    .put("destination",
                                            string(storage, "pendingDestination", "operations"))
                                    .put("token", token) : JSONObject.NULL);
                }
            }
            reply.postMessage(out.toString());
        } catch (Exception ignored) {
        }
    }

    /**
     * Removes the posted obligation notification and forgets its token, so a later tap on an older
     * copy no longer matches in notificationIntent.
     */
    private static void cancelObligationNotice(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager != null) manager.cancel(OBLIGATION_NOTIFICATION_ID);
        SharedPreferences storage = preferences(context);
        commit(storage, storage.edit().remove(OBLIGATION_TOKEN), storage.getAll());
    }

    /**
     * Drops the stored batch, the notice and the obligation alarm, and records status. A failed
     * status write throws, which the callers turn into SCHEDULE_UNAVAILABLE or swallow.
     */
    private static void clearProjection(Context context, String status) throws Exception {
        ReminderScheduleStore.clear(context);
        cancelObligationNotice(context);
        SharedPreferences storage = preferences(context);
        if (!commit(storage, storage.edit().putString("obligationStatus", status),
                storage.getAll())) throw new IOException("Reminder write");
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        if (alarms != null) alarms.cancel(alarmIntent(context, OBLIGATION_ACTION, 4));
    }

    /**
     * Handles v1 actions. Only "set" touches stored settings and needs the class lock; the others
     * read state or open system screens.
     */
    private void receive(ReminderPolicy.Request request, JavaScriptReplyProxy reply) {
        switch (request.action) {
            case "get":
            case "peekNavigation":
                respond(reply, request, null);
                break;
            case "set":
                boolean saved;
                synchronized (NativeReminders.class) {
                    SharedPreferences storage = preferences(activity);
                    Map<String, ?> previous = storage.getAll();
                    // v1 can change only the two enable flags; all v2 schedule fields stay as
                    // stored.
                    saved = commit(storage, storage.edit()
                            .putBoolean("dailyEnabled", request.dailyEnabled)
                            .putBoolean("inactivityEnabled", request.inactivityEnabled), previous);
                    if (saved) rescheduleLocked(activity, true);
                }
                respond(reply, request, saved ? null : "WRITE_FAILED");
                // The change event fires even when the write failed, so the page re-reads whatever
                // is actually stored.
                changed();
                break;
            case "requestPermission":
                requestPermission(request, reply);
                break;
            case "openNotificationSettings":
                // The reply is sent before the settings screen opens, because openSettings may
                // move the activity to the background.
                respond(reply, request, null);
                openSettings(false);
                break;
            case "testNotification":
                respond(reply, request, postTestNotification(activity));
                break;
            case "requestExactAlarmPermission":
                respond(reply, request, null);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !exactAvailable(activity)) openSettings(true);
                break;
            case "ackNavigation":
                respond(reply, request, acknowledge(activity, request.token) ? null : "WRITE_FAILED");
                break;
            default:
                respond(reply, request, "UNAVAILABLE");
        }
    }

    /**
     * Shows the system notification prompt at most once through this path. "permissionAsked" is
     * committed before prompting, and once it is set, later calls skip the prompt and may open the
     * settings screen instead.
     */
    private void requestPermission(ReminderPolicy.Request request, JavaScriptReplyProxy reply) {
        if (permission != null) {
            respond(reply, request, "BUSY");
            return;
        }
        SharedPreferences storage = preferences(activity);
        // An automatic request while both reminder kinds are disabled succeeds without prompting.
        if (request.auto && !bool(storage, "dailyEnabled", true) && !bool(storage, "inactivityEnabled", true)) {
            respond(reply, request, null);
            return;
        }
        boolean asked = bool(storage, "permissionAsked", false);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED || asked) {
            respond(reply, request, null);
            // Only an explicit request falls back to the settings screen, and only when
            // notifications are still unusable.
            if (!request.auto && !notificationsEnabled(activity)) openSettings(false);
            return;
        }
        if (!commit(storage, storage.edit().putBoolean("permissionAsked", true), storage.getAll())) {
            respond(reply, request, "WRITE_FAILED");
            return;
        }
        // Captures the current URL and epoch so the eventual result is delivered only to the same
        // page load.
        permission = new PendingPermission(request, reply, web.getUrl(), epoch);
        try {
            activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, PERMISSION_REQUEST);
        } catch (RuntimeException ignored) {
            // If the prompt cannot be shown, the slot is freed so a later request is not answered
            // BUSY.
            permission = null;
            respond(reply, request, "UNAVAILABLE");
        }
    }

    /**
     * Reschedules in every case, since a newly granted permission makes alarms possible. The reply
     * is posted only when the pending request is from the same page load (same epoch and URL) and
     * the bridge was not destroyed.
     */
    void onPermissionResult(int requestCode) {
        if (requestCode != PERMISSION_REQUEST) return;
        PendingPermission pending = permission;
        permission = null;
        reschedule(activity);
        if (pending != null && !destroyed && pending.epoch == epoch &&
                pending.url != null && pending.url.equals(web.getUrl())) {
            respond(pending.reply, pending.request, null);
        }
        changed();
    }

    /**
     * Opens the exact-alarm screen when asked on API 31+, otherwise the app's notification
     * settings. It does nothing unless the page is at the app origin and the guard is active and
     * not covered.
     */
    private void openSettings(boolean exact) {
        if (destroyed || !guard.active() || guard.covered() ||
                !ReminderPolicy.source(appOrigin, appOrigin.origin, true, web.getUrl())) return;
        Intent intent = exact && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                        Uri.parse("package:" + activity.getPackageName())) :
                new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
        try {
            activity.startActivity(intent);
        } catch (RuntimeException ignored) {
            // If no activity can handle the intent, a change event prompts the page to refresh its
            // state instead.
            changed();
        }
    }

    private void respond(JavaScriptReplyProxy reply, ReminderPolicy.Request request, String error) {
        if (destroyed) return;
        try {
            JSONObject out = new JSONObject()
                    .put("v", 1)
                    .put("id", request.id)
                    .put("ok", error == null)
                    .put("capability", ReminderPolicy.CAPABILITY);
            if (error != null) {
                out.put("error", error);
                reply.postMessage(out.toString());
                return;
            }
            SharedPreferences storage = preferences(activity);
            boolean enabled = notificationsEnabled(activity);
            String permission = enabled ? "granted" : Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    !bool(storage, "permissionAsked", false) &&
                    activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
                            PackageManager.PERMISSION_GRANTED ? "prompt" : "denied";
            out.put("dailyEnabled", bool(storage, "dailyEnabled", true))
                    .put("inactivityEnabled", bool(storage, "inactivityEnabled", true))
                    .put("notificationsEnabled", enabled)
                    .put("permissionStatus", permission)
                    .put("exactAlarmAvailable", exactAvailable(activity))
                    .put("exactAlarmPermissionRequired", Build.VERSION.SDK_INT >= Build.VERSION_CODES.S);
            if ("peekNavigation".equals(request.action)) {
                String token = string(storage, "pendingNavigation", "");
                out.put("pendingNavigation", BiometricPolicy.uuid(token) ?
                        new JSONObject().put("destination", "operations").put("token", token) :
                        JSONObject.NULL);
            }
            reply.postMessage(out.toString());
        } catch (Exception ignored) {
        }
    }

    private void changed() {
        emit("compass:reminders-changed");
    }

    /**
     * Events reach the page only when it is at the app origin and the guard is active and not
     * covered; JSONObject.quote makes the name a valid JavaScript string literal.
     */
    private void emit(String event) {
        if (destroyed || !guard.active() || guard.covered() ||
                !ReminderPolicy.source(appOrigin, appOrigin.origin, true, web.getUrl())) return;
        web.evaluateJavascript("window.dispatchEvent(new Event(" + JSONObject.quote(event) + "));", null);
    }

    void pageFinished() {
        emit("compass:reminders-navigation");
    }

    /**
     * Any navigation invalidates the pending permission reply. Leaving the app origin also clears
     * the obligation projection, so another page never sees the previous batch.
     */
    void onNavigation(String url) {
        epoch++;
        permission = null;
        if (!ReminderPolicy.source(appOrigin, appOrigin.origin, true, url)) {
            synchronized (NativeReminders.class) {
                try {
                    clearProjection(activity, "empty");
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Forces a usage record, which also reschedules, then tells the page to refresh settings and
     * check for pending navigation.
     */
    void onResume() {
        synchronized (NativeReminders.class) {
            foreground = true;
            usedLocked(activity, true);
        }
        changed();
        emit("compass:reminders-navigation");
    }

    /**
     * Records use before clearing foreground and then reschedules, so the inactivity timer starts
     * from the moment the app was left. usedLocked already reschedules once; the second call
     * repeats it.
     */
    void onPause() {
        synchronized (NativeReminders.class) {
            usedLocked(activity, true);
            foreground = false;
            rescheduleLocked(activity, true);
        }
    }

    /**
     * Uses the throttled path (force false), so frequent touches write state at most once per
     * ACTIVITY_WRITE_INTERVAL.
     */
    void onUserInteraction() {
        synchronized (NativeReminders.class) {
            if (foreground && !destroyed) usedLocked(activity, false);
        }
    }

    /**
     * Marks the bridge dead so replies and events stop; the epoch bump also stops any pending
     * permission reply from being delivered.
     */
    void destroy() {
        destroyed = true;
        epoch++;
        permission = null;
        ReminderScheduleStore.forgetMemory();
    }

    /**
     * Consumes a reminder-tap intent. Intents with data are ignored. The token is matched against
     * the daily, test, then obligation token. On a match, a fresh pendingNavigation UUID and
     * destination are stored and the matched token is removed, so each notification opens the app
     * at most once.
     */
    boolean notificationIntent(Intent intent) {
        if (intent == null || intent.getData() != null) return false;
        synchronized (NativeReminders.class) {
            SharedPreferences storage = preferences(activity);
            String field;
            String received;
            try {
                received = intent.getStringExtra(TOKEN_EXTRA);
            } catch (RuntimeException ignored) {
                return false;
            }
            // Daily and test taps are checked by ReminderPolicy.notificationIntent; the obligation
            // tap is checked inline by action, UUID shape and equality with the stored token.
            if (ReminderPolicy.notificationIntent(
                    intent.getAction(), received, string(storage, NOTIFICATION_TOKEN, ""))) {
                field = NOTIFICATION_TOKEN;
            } else if (ReminderPolicy.notificationIntent(intent.getAction(), received,
                    string(storage, TEST_NOTIFICATION_TOKEN, ""))) {
                field = TEST_NOTIFICATION_TOKEN;
            } else if ("ru.talleza.finkompas.OPEN_OBLIGATION_CALENDAR".equals(intent.getAction()) &&
                    BiometricPolicy.uuid(received) &&
                    received.equals(string(storage, OBLIGATION_TOKEN, ""))) {
                field = OBLIGATION_TOKEN;
            } else {
                return false;
            }
            if (!commit(storage, storage.edit()
                    .putString("pendingNavigation", UUID.randomUUID().toString())
                    .putString("pendingDestination",
                            OBLIGATION_TOKEN.equals(field) ? "payments" : "operations")
                    .remove(field), storage.getAll())) return false;
        }
        // Clearing the action and token from the intent stops a redelivery of the same intent, for
        // example on recreation, from being treated as a new tap.
        intent.setAction(null);
        intent.removeExtra(TOKEN_EXTRA);
        emit("compass:reminders-navigation");
        return true;
    }

    static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Returns true when the token does not match the pending navigation, treating that as nothing
     * to acknowledge; only a matching token clears both keys.
     */
    static synchronized boolean acknowledge(Context context, String token) {
        SharedPreferences storage = preferences(context);
        if (!ReminderPolicy.acknowledge(string(storage, "pendingNavigation", ""), token)) return true;
        return commit(storage, storage.edit()
                .remove("pendingNavigation").remove("pendingDestination"), storage.getAll());
    }

    /**
     * These readers return the fallback when a key holds a value of another type (getBoolean,
     * getString and getLong throw ClassCastException in that case).
     */
    static boolean bool(SharedPreferences storage, String key, boolean fallback) {
        try {
            return storage.getBoolean(key, fallback);
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    static String string(SharedPreferences storage, String key, String fallback) {
        try {
            return storage.getString(key, fallback);
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static long number(SharedPreferences storage, String key, long fallback) {
        try {
            return storage.getLong(key, fallback);
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * BOOT_COUNT lets later code tell whether elapsedRealtime values were recorded in the same
     * boot; -1 means unknown.
     */
    static int boot(Context context) {
        try {
            return Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT);
        } catch (Exception ignored) {
            return -1;
        }
    }

    /**
     * Reads the reminder state with defaults: wall times 0, elapsed times, boot markers and
     * idleSentGeneration -1, generation 0, empty dailySentDay.
     */
    static ReminderPolicy.State state(SharedPreferences storage) {
        return new ReminderPolicy.State(
                number(storage, "lastUseWall", 0), number(storage, "lastUseElapsed", -1),
                (int) number(storage, "boot", -1), number(storage, "generation", 0),
                number(storage, "idleSentGeneration", -1), string(storage, "dailySentDay", ""),
                number(storage, "lastPostedWall", 0), number(storage, "lastPostedElapsed", -1),
                (int) number(storage, "postedBoot", -1));
    }

    /**
     * Writes every field of the state back; the key names must match those read in state.
     */
    static SharedPreferences.Editor withState(SharedPreferences.Editor editor,
                                              ReminderPolicy.State state) {
        return editor.putLong("lastUseWall", state.lastUseWall)
                .putLong("lastUseElapsed", state.lastUseElapsed)
                .putLong("boot", state.boot)
                .putLong("generation", state.generation)
                .putLong("idleSentGeneration", state.idleSentGeneration)
                .putString("dailySentDay", state.dailySentDay)
                .putLong("lastPostedWall", state.lastPostedWall)
                .putLong("lastPostedElapsed", state.lastPostedElapsed)
                .putLong("postedBoot", state.postedBoot);
    }

    /**
     * Applies the edit synchronously. On failure or exception it rewrites the whole file from the
     * snapshot, so the caller sees either all updates or the prior contents.
     */
    static boolean commit(SharedPreferences storage, SharedPreferences.Editor updates,
                          Map<String, ?> previous) {
        try {
            if (updates.commit()) return true;
        } catch (RuntimeException ignored) {
        }
        restore(storage, previous);
        return false;
    }

    /**
     * Clears the file and rewrites only String, Boolean and Long entries from the snapshot; those
     * are the types this file stores.
     */
    private static void restore(SharedPreferences storage, Map<String, ?> previous) {
        SharedPreferences.Editor editor = storage.edit().clear();
        for (Map.Entry<String, ?> entry : previous.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof String) editor.putString(entry.getKey(), (String) value);
            else if (value instanceof Boolean) editor.putBoolean(entry.getKey(), (Boolean) value);
            else if (value instanceof Long) editor.putLong(entry.getKey(), (Long) value);
        }
        try {
            editor.commit();
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Records app use and reschedules. Unless forced, it skips the write when still in the same
     * boot, the clock has not gone backwards, and less than ACTIVITY_WRITE_INTERVAL has passed
     * since the last record.
     */
    private static void usedLocked(Context context, boolean force) {
        SharedPreferences storage = preferences(context);
        ReminderPolicy.State current = state(storage);
        long elapsed = SystemClock.elapsedRealtime();
        if (!force && current.boot == boot(context) && elapsed >= current.lastUseElapsed &&
                elapsed - current.lastUseElapsed < ReminderPolicy.ACTIVITY_WRITE_INTERVAL) return;
        ReminderPolicy.State next = ReminderPolicy.used(
                current, System.currentTimeMillis(), elapsed, boot(context));
        // apply writes asynchronously; the in-memory preferences already reflect the change, so
        // the rescheduleLocked call that follows reads the new state.
        withState(storage.edit(), next).apply();
        rescheduleLocked(context, true);
    }

    /**
     * Creating a channel that already exists does not reset the importance the user chose, so this
     * is called again before each alarm and reschedule.
     */
    static void channel(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        NotificationChannel reminders = new NotificationChannel(
                CHANNEL,
                "Напоминания об учёте",
                NotificationManager.IMPORTANCE_DEFAULT);
        reminders.setDescription(
                "Вечерняя проверка доходов и расходов и напоминание после перерыва.");
        reminders.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        manager.createNotificationChannel(reminders);
    }

    /**
     * Usable means the POST_NOTIFICATIONS permission is granted on API 33+, app notifications are
     * on, and the channel is not blocked; a channel that does not exist yet counts as usable.
     */
    static boolean notificationsEnabled(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return false;
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return false;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        NotificationChannel channel = manager == null ? null : manager.getNotificationChannel(CHANNEL);
        return channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    /**
     * Before API 31 exact alarms need no special access, so this is always true there.
     */
    static boolean exactAvailable(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
        AlarmManager manager = context.getSystemService(AlarmManager.class);
        return manager != null && manager.canScheduleExactAlarms();
    }

    static synchronized void reschedule(Context context) {
        channel(context);
        rescheduleLocked(context, true);
    }

    static synchronized void cancelScheduled(Context context) {
        AlarmManager manager = context.getSystemService(AlarmManager.class);
        if (manager == null) return;
        manager.cancel(alarmIntent(context, DAILY_ACTION, 1));
        manager.cancel(alarmIntent(context, IDLE_ACTION, 2));
        manager.cancel(alarmIntent(context, OBLIGATION_ACTION, 4));
    }

    /**
     * Cancels all three alarms first, so when notifications are unusable nothing stays armed. It
     * then re-arms each one that has a future time. allowIdle false leaves the inactivity alarm
     * unarmed.
     */
    private static void rescheduleLocked(Context context, boolean allowIdle) {
        AlarmManager manager = context.getSystemService(AlarmManager.class);
        if (manager == null) return;
        PendingIntent daily = alarmIntent(context, DAILY_ACTION, 1);
        PendingIntent idle = alarmIntent(context, IDLE_ACTION, 2);
        PendingIntent obligations = alarmIntent(context, OBLIGATION_ACTION, 4);
        manager.cancel(daily);
        manager.cancel(idle);
        manager.cancel(obligations);
        if (!notificationsEnabled(context)) return;
        SharedPreferences storage = preferences(context);
        ReminderPolicy.State current = state(storage);
        long wall = System.currentTimeMillis();
        long elapsed = SystemClock.elapsedRealtime();
        ReminderSchedulePolicy.Config config = configuration(storage);
        long nextDaily = ReminderSchedulePolicy.next(
                config, wall, ZoneId.systemDefault(), current.dailySentDay);
        // A negative result from ReminderSchedulePolicy.next means no daily reminder to schedule.
        if (nextDaily >= 0) schedule(manager, AlarmManager.RTC_WAKEUP,
                nextDaily, daily, context);
        long delay = ReminderSchedulePolicy.idleRemaining(
                current, wall, elapsed, boot(context), config.hours);
        if (allowIdle && config.inactivity && delay >= 0) {
            // The inactivity alarm fires a minute after the computed due time, and never sooner
            // than one second; delay 0 gives +60 s, a one-hour delay gives +3,660,000 ms. The
            // elapsed clock is unaffected by wall-clock changes.
            schedule(manager, AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    elapsed + Math.max(1000, delay + 60_000), idle, context);
        }
        if (config.obligations) {
            try {
                ReminderScheduleStore.State batch =
                        ReminderScheduleStore.read(context);
                // Expired batches get no alarm; a read failure leaves the obligation alarm
                // cancelled.
                if (batch != null && batch.batch.until.compareTo(
                        LocalDate.now().toString()) >= 0) {
                    long paymentAt = batch.next(wall, ZoneId.systemDefault());
                    if (paymentAt >= 0) schedule(manager, AlarmManager.RTC_WAKEUP,
                            paymentAt, obligations, context);
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Each action uses its own request code (1, 2, 4); cancel matches only a PendingIntent with
     * the same action and code, so these pairs must stay consistent everywhere.
     */
    private static PendingIntent alarmIntent(Context context, String action, int request) {
        Intent intent = new Intent(context, ReminderReceiver.class).setAction(action);
        return PendingIntent.getBroadcast(context, request, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Uses an exact alarm when exact alarms are allowed, otherwise an inexact one. If access is
     * revoked in between and a SecurityException is thrown, it falls back to inexact.
     */
    private static void schedule(AlarmManager manager, int type, long at,
                                 PendingIntent intent, Context context) {
        try {
            if (exactAvailable(context)) manager.setExactAndAllowWhileIdle(type, at, intent);
            else manager.setAndAllowWhileIdle(type, at, intent);
        } catch (SecurityException ignored) {
            manager.setAndAllowWhileIdle(type, at, intent);
        }
    }

    /**
     * Returns null on success or an error code for the page. If posting fails, the token write is
     * rolled back, and the code depends on whether notifications became unusable in the meantime.
     */
    static synchronized String postTestNotification(Context context) {
        if (!notificationsEnabled(context)) return "NOTIFICATIONS_DISABLED";
        SharedPreferences storage = preferences(context);
        Map<String, ?> previous = storage.getAll();
        String token = UUID.randomUUID().toString();
        // The token is stored first so a tap on the notification can be verified.
        if (!commit(storage, storage.edit()
                .putString(TEST_NOTIFICATION_TOKEN, token), previous)) return "WRITE_FAILED";
        try {
            postNotification(
                    context,
                    TEST_NOTIFICATION_ID,
                    token,
                    "Это проверочное уведомление. Нажми, чтобы открыть журнал операций.");
            return null;
        } catch (RuntimeException ignored) {
            restore(storage, previous);
            return notificationsEnabled(context) ? "NOTIFICATION_FAILED" : "NOTIFICATIONS_DISABLED";
        }
    }

    /**
     * Posts a notification whose tap opens MainActivity with OPEN_JOURNAL and the token;
     * notificationIntent later checks that token. Throws if the notification service is missing,
     * so callers roll back.
     */
    private static void postNotification(Context context, int id, String token, String text) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) throw new IllegalStateException("No notification service");
        Intent open = new Intent(context, MainActivity.class)
                .setAction(ReminderPolicy.OPEN_JOURNAL)
                .putExtra(TOKEN_EXTRA, token)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        boolean testNotification = id == TEST_NOTIFICATION_ID;
        // The token-specific category makes each test intent differ under Intent.filterEquals, so
        // every test notification gets its own PendingIntent.
        if (testNotification) open.addCategory("ru.talleza.finkompas.TEST_REMINDER." + token);
        PendingIntent pending = PendingIntent.getActivity(context, id, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_reminder_compass)
                .setContentTitle("Финансовый Компас")
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setContentIntent(pending)
                .setAutoCancel(true)
                .setLocalOnly(true)
                .setOnlyAlertOnce(testNotification)
                .setCategory(Notification.CATEGORY_REMINDER)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .build();
        manager.notify(id, notification);
    }

    /**
     * Alarm entry point. Obligation alarms take their own path; any other action except daily and
     * idle just reschedules. Daily and idle alarms are evaluated together, so one firing can cover
     * both reasons.
     */
    static synchronized void alarm(Context context, String action) {
        if (OBLIGATION_ACTION.equals(action)) {
            obligationAlarm(context);
            return;
        }
        if (!DAILY_ACTION.equals(action) && !IDLE_ACTION.equals(action)) {
            reschedule(context);
            return;
        }
        channel(context);
        if (!notificationsEnabled(context)) {
            rescheduleLocked(context, true);
            return;
        }
        SharedPreferences storage = preferences(context);
        ReminderPolicy.State current = state(storage);
        long wall = System.currentTimeMillis();
        long elapsed = SystemClock.elapsedRealtime();
        int boot = boot(context);
        ReminderSchedulePolicy.Config config = configuration(storage);
        boolean due = ReminderSchedulePolicy.dailyDue(
                config, wall, ZoneId.systemDefault(), current.dailySentDay);
        // The idle reminder is due only when the remaining inactivity time is exactly zero.
        boolean idle = config.inactivity && ReminderSchedulePolicy.idleRemaining(
                current, wall, elapsed, boot, config.hours) == 0;
        // Bit 1 marks the daily reminder, bit 2 the inactivity reminder.
        int reason = (due ? ReminderPolicy.DAILY : 0) | (idle ? ReminderPolicy.IDLE : 0);
        if (reason == 0) {
            rescheduleLocked(context, true);
            return;
        }
        // The state is marked handled even when shouldPost says not to post, so a suppressed
        // reminder is not retried on the next alarm.
        boolean emit = ReminderPolicy.shouldPost(current, reason, wall, elapsed, boot);
        Map<String, ?> previous = storage.getAll();
        SharedPreferences.Editor editor = withState(
                storage.edit(),
                ReminderPolicy.handled(current, reason, wall, elapsed, boot,
                        ZoneId.systemDefault(), emit));
        String token = UUID.randomUUID().toString();
        // The token is written in the same commit as the state; a tap arriving before notify finds
        // it already stored.
        if (emit) editor.putString(NOTIFICATION_TOKEN, token);
        if (!commit(storage, editor, previous)) {
            // On a failed write the inactivity alarm is not re-armed; the idle state was not
            // updated and would still be due.
            rescheduleLocked(context, false);
            return;
        }
        if (emit) {
            try {
                postNotification(
                        context,
                        NOTIFICATION_ID,
                        token,
                        "Ты сегодня записал все доходы и расходы?");
            } catch (RuntimeException ignored) {
                // If notify fails, the snapshot is restored, so the reminder stays unhandled and
                // the token is withdrawn.
                restore(storage, previous);
                rescheduleLocked(context, false);
                return;
            }
        }
        rescheduleLocked(context, true);
    }

    /**
     * Posts one notification covering every obligation item now due, marks those items sent in the
     * store, and reschedules. Nothing is posted when notifications are off, obligations are
     * disabled, the batch is missing or expired, or no item is due.
     */
    private static void obligationAlarm(Context context) {
        channel(context);
        SharedPreferences storage = preferences(context);
        if (!notificationsEnabled(context) ||
                !configuration(storage).obligations) {
            rescheduleLocked(context, true);
            return;
        }
        Map<String, ?> previous = storage.getAll();
        try {
            ReminderScheduleStore.State current = ReminderScheduleStore.read(context);
            if (current == null || current.batch.until.compareTo(
                    LocalDate.now().toString()) < 0) {
                rescheduleLocked(context, true);
                return;
            }
            List<ReminderSchedulePolicy.Item> due =
                    current.due(System.currentTimeMillis(), ZoneId.systemDefault());
            if (due.isEmpty()) {
                rescheduleLocked(context, true);
                return;
            }
            // Copies the sent set and adds the due ids; it is written back only after notify
            // succeeds.
            Set<String> sent = new HashSet<>(current.sent);
            for (ReminderSchedulePolicy.Item item : due) sent.add(item.id);
            String token = UUID.randomUUID().toString();
            if (!commit(storage, storage.edit()
                    .putString(OBLIGATION_TOKEN, token), storage.getAll())) {
                throw new IOException("Reminder write");
            }
            // The token category gives each obligation notice a distinct PendingIntent, like the
            // test notification path.
            PendingIntent open = PendingIntent.getActivity(
                    context, OBLIGATION_NOTIFICATION_ID,
                    new Intent(context, MainActivity.class)
                            .setAction("ru.talleza.finkompas.OPEN_OBLIGATION_CALENDAR")
                            .putExtra(TOKEN_EXTRA, token)
                            .addCategory("ru.talleza.finkompas.OBLIGATION." + token)
                            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                                    Intent.FLAG_ACTIVITY_CLEAR_TOP),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            String title = "Вам нужно заплатить за " + due.get(0).title;
            // With several items the title names the first and counts the rest; three due items
            // give the first title plus "2" more.
            if (due.size() != 1) title += " и ещё " + (due.size() - 1) + " обязательств";
            StringBuilder detail = new StringBuilder();
            for (ReminderSchedulePolicy.Item item : due) {
                if (detail.length() > 0) detail.append('\n');
                detail.append("Вам нужно заплатить за ").append(item.title);
            }
            // The lock screen shows this generic version, so item titles do not appear there.
            Notification publicVersion = new Notification.Builder(
                    context, CHANNEL)
                    .setSmallIcon(R.drawable.ic_reminder_compass)
                    .setContentTitle("Финансовый Компас")
                    .setContentText("Есть напоминание о платеже. Откройте приложение.")
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .build();
            Notification notification = new Notification.Builder(context, CHANNEL)
                    .setSmallIcon(R.drawable.ic_reminder_compass)
                    .setContentTitle("Финансовый Компас")
                    .setContentText(title)
                    .setStyle(new Notification.BigTextStyle().bigText(detail))
                    .setContentIntent(open)
                    .setAutoCancel(true)
                    .setLocalOnly(true)
                    .setOnlyAlertOnce(true)
                    .setCategory(Notification.CATEGORY_REMINDER)
                    .setVisibility(Notification.VISIBILITY_PRIVATE)
                    .setPublicVersion(publicVersion)
                    .build();
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            if (manager == null) throw new IllegalStateException("Notification service");
            manager.notify(OBLIGATION_NOTIFICATION_ID, notification);
            // If writing the sent set fails, the code falls through to the cleanup below without
            // restoring preferences, so the posted notice's token stays valid.
            try {
                ReminderScheduleStore.write(context,
                        new ReminderScheduleStore.State(current.batch, sent));
                rescheduleLocked(context, true);
                return;
            } catch (Exception ignored) {
            }
        } catch (Exception ignored) {
            // Any earlier failure restores the snapshot, which also drops a token already stored
            // for a notice that was never posted.
            restore(storage, previous);
        }
        // On any failure drop the cached batch and the pending obligation alarm.
        ReminderScheduleStore.forgetMemory();
        rescheduleLocked(context, false);
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        if (alarms != null) alarms.cancel(alarmIntent(context, OBLIGATION_ACTION, 4));
    }

    /**
     * When active() is false, bridge messages, events and settings screens are ignored. When
     * covered() is true, most requests are refused with LOCKED and no events or screens are shown.
     */
    interface Guard {
        boolean active();

        boolean covered();
    }

    /**
     * Holds the request and reply proxy for the prompt in flight, plus the URL and epoch used to
     * check that the page is still the same when the result arrives.
     */
    private static final class PendingPermission {
        final ReminderPolicy.Request request;
        final JavaScriptReplyProxy reply;
        final String url;
        final long epoch;

        PendingPermission(ReminderPolicy.Request request, JavaScriptReplyProxy reply, String url, long epoch) {
            this.request = request;
            this.reply = reply;
            this.url = url;
            this.epoch = epoch;
        }
    }
}
