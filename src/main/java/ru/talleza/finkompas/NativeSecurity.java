/*
 * Controls FLAG_SECURE on the activity window and two saved settings, the auto-lock value and
 * allowScreenshots, for the page at the app origin through a web message bridge. "get" returns the
 * current state, and "sensitive" sets a flag that feeds the secure-window decision. A change
 * request is either applied at once or, when SecurityPolicy.weakening says so, held as the single
 * pending request behind a confirmation dialog. Each Pending records the page URL and an epoch
 * that onPause and onNavigation advance, so it survives neither. Changes can only be applied after
 * onResume, because foreground starts false.
 */
package ru.talleza.finkompas;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;

final class NativeSecurity {
    interface State {
        boolean active();
        boolean covered();
        boolean enrolled();
    }

    private static final class Pending {
        final SecurityPolicy.Request request;
        final JavaScriptReplyProxy reply;
        final String url;
        final long epoch;
        AlertDialog dialog;
        Runnable timeout;
        boolean finished;
        Pending(SecurityPolicy.Request request, JavaScriptReplyProxy reply, String url, long epoch) {
            this.request = request;
            this.reply = reply;
            this.url = url;
            this.epoch = epoch;
        }
    }

    private final Activity activity;
    private final WebView web;
    private final AppOrigin appOrigin;
    private final State state;
    private final SharedPreferences preferences;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private String autoLock;
    private boolean allowScreenshots;
    private boolean sensitive = true;
    private boolean foreground;
    private boolean destroyed;
    private long epoch;
    private Pending pending;

    NativeSecurity(Activity activity, WebView web, AppOrigin origin, State state) {
        appOrigin = origin;
        this.activity = activity;
        this.web = web;
        this.state = state;
        preferences = activity.getSharedPreferences("security-preferences-v1", Activity.MODE_PRIVATE);
        autoLock = SecurityPolicy.DEFAULT_AUTO_LOCK;
        try {
            String value = preferences.getString("autoLock", SecurityPolicy.DEFAULT_AUTO_LOCK);
            // delay is called here only to validate the value; when it throws, or when getString
            // meets another type, autoLock keeps the default.
            SecurityPolicy.delay(value);
            autoLock = value;
        } catch (RuntimeException ignored) {}
        try { allowScreenshots = preferences.getBoolean("allowScreenshots", false); }
        catch (RuntimeException ignored) { allowScreenshots = false; }
        refreshSecureWindow();
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return;
        WebViewCompat.addWebMessageListener(web, SecurityPolicy.BRIDGE, Collections.singleton(origin.origin),
                (view, message, source, mainFrame, reply) -> {
                    if (destroyed || !state.active() || !SecurityPolicy.source(origin, source.toString(), mainFrame, view.getUrl())) return;
                    if (message.getType() != WebMessageCompat.TYPE_STRING) return;
                    SecurityPolicy.Request request;
                    try { request = SecurityPolicy.parse(message.getData()); }
                    catch (Exception ignored) { return; }
                    if ("get".equals(request.action)) { reply(reply, request.id, null); return; }
                    if ("sensitive".equals(request.action)) {
                        sensitive = request.sensitive;
                        refreshSecureWindow();
                        reply(reply, request.id, null);
                        return;
                    }
                    // Change requests are refused with LOCKED while the screen is covered, and
                    // with BUSY while a dialog awaits an answer, so only one dialog is open at a
                    // time.
                    if (state.covered()) { reply(reply, request.id, "LOCKED"); return; }
                    if (pending != null) { reply(reply, request.id, "BUSY"); return; }
                    // A request for the values already in effect replies ok with the current state
                    // and writes nothing.
                    if (autoLock.equals(request.autoLock) && allowScreenshots == request.allowScreenshots.booleanValue()) {
                        reply(reply, request.id, null);
                        return;
                    }
                    // Captures the current URL and epoch; valid later requires both to be
                    // unchanged, so a navigation or pause in between cancels the change.
                    Pending next = new Pending(request, reply, web.getUrl(), epoch);
                    if (SecurityPolicy.weakening(autoLock, allowScreenshots, request.autoLock, request.allowScreenshots))
                        confirm(next);
                    else apply(next);
                });
    }

    long autoLockDelayMillis() { return SecurityPolicy.delay(autoLock); }

    private boolean valid(Pending next) {
        // This is checked both before applying and at confirmation, since the activity may pause,
        // navigate, be covered or be destroyed while a dialog is open.
        return !destroyed && !next.finished && foreground && state.active() && !state.covered()
                && next.epoch == epoch && next.url != null && next.url.equals(web.getUrl())
                && SecurityPolicy.source(appOrigin, appOrigin.origin, true, web.getUrl());
    }

    private void confirm(Pending next) {
        // pending is set before refreshSecureWindow so the window decision sees an open request,
        // and so that later change requests get BUSY.
        pending = next;
        // The longer first text is used only when the request turns screenshots on; the second
        // sentence is appended only when the new delay exceeds the current one.
        final String body = next.request.allowScreenshots && !allowScreenshots
                ? "Изменение действует только на этом телефоне. Снимки и запись открытых финансовых экранов станут доступны. Пароли и заблокированный экран останутся защищены."
                : "Изменение действует только на этом телефоне.";
        String message = SecurityPolicy.delay(next.request.autoLock) > SecurityPolicy.delay(autoLock)
                ? body + " После сворачивания уже открытый сеанс будет доступен дольше без повторной биометрии. Новый запуск по-прежнему требует входа."
                : body;
        next.dialog = new AlertDialog.Builder(activity)
                .setTitle("Изменить защиту приложения?")
                .setMessage(message)
                .setNegativeButton("Отмена", (dialog, which) -> finish(next, "CANCELLED"))
                .setPositiveButton("Применить", (dialog, which) -> {
                    // Re-checks at the button press that this is still the pending request and is
                    // still valid, because the dialog may outlive the state it was opened in.
                    if (pending == next && valid(next)) apply(next); else finish(next, "CANCELLED");
                })
                .setOnCancelListener(dialog -> finish(next, "CANCELLED"))
                .create();
        refreshSecureWindow();
        next.dialog.show();
        // The dialog has its own window, so it is marked secure separately from the activity
        // window.
        if (next.dialog.getWindow() != null) next.dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        next.timeout = () -> finish(next, "CANCELLED");
        ui.postDelayed(next.timeout, 120_000L);
    }

    private void apply(Pending next) {
        if (!valid(next)) { finish(next, "CANCELLED"); return; }
        String oldLock = autoLock;
        boolean oldScreenshots = allowScreenshots;
        Map<String, ?> snapshot = preferences.getAll();
        try {
            // writePreferences has already restored the old values when it returns false, so only
            // the reply remains to be sent.
            if (!writePreferences(preferences, next.request.autoLock, next.request.allowScreenshots)) {
                finish(next, "WRITE_FAILED");
                return;
            }
            autoLock = next.request.autoLock;
            allowScreenshots = next.request.allowScreenshots;
            refreshSecureWindow();
            finish(next, null);
        } catch (RuntimeException ignored) {
            // A RuntimeException, for example from delay rejecting the requested value, resets
            // both fields and the stored keys to the snapshot before the WRITE_FAILED reply.
            autoLock = oldLock;
            allowScreenshots = oldScreenshots;
            restorePreferences(preferences, snapshot);
            refreshSecureWindow();
            finish(next, "WRITE_FAILED");
        }
    }

    static boolean writePreferences(SharedPreferences preferences, String autoLock, boolean screenshots) {
        // An unknown value throws out of this method before the snapshot is taken or anything is
        // written.
        SecurityPolicy.delay(autoLock);
        Map<String, ?> snapshot = preferences.getAll();
        try {
            // Both keys go into one commit; a false result or an exception restores the snapshot
            // and returns false.
            if (preferences.edit()
                    .putString("autoLock", autoLock)
                    .putBoolean("allowScreenshots", screenshots)
                    .commit()) return true;
        } catch (RuntimeException ignored) { }
        restorePreferences(preferences, snapshot);
        return false;
    }

    private static void restorePreferences(SharedPreferences preferences, Map<String, ?> snapshot) {
        try {
            SharedPreferences.Editor editor = preferences.edit();
            // Each key is put back only if it held the expected type before, and is otherwise
            // removed; errors are swallowed.
            if (snapshot.get("autoLock") instanceof String)
                editor.putString("autoLock", (String) snapshot.get("autoLock"));
            else editor.remove("autoLock");
            if (snapshot.get("allowScreenshots") instanceof Boolean)
                editor.putBoolean("allowScreenshots",
                        (Boolean) snapshot.get("allowScreenshots"));
            else editor.remove("allowScreenshots");
            editor.commit();
        } catch (RuntimeException ignored) { }
    }

    private void finish(Pending next, String error) {
        // The finished flag makes repeat calls harmless, since the buttons, the cancel listener,
        // the timeout and the lifecycle methods can each reach this for the same request.
        if (next.finished) return;
        next.finished = true;
        // pending is cleared before the refresh so the flag is recomputed without this request,
        // and the reply comes after it so effectiveSecure shows the updated window.
        if (pending == next) pending = null;
        if (next.timeout != null) ui.removeCallbacks(next.timeout);
        if (next.dialog != null) next.dialog.dismiss();
        refreshSecureWindow();
        reply(next.reply, next.request.id, error);
    }

    void refreshSecureWindow() {
        // Recomputed from the saved setting, foreground, whether the current URL passes the source
        // check, cover, the sensitive flag and whether a dialog is pending.
        boolean required = SecurityPolicy.secure(allowScreenshots, foreground,
                SecurityPolicy.source(appOrigin, appOrigin.origin, true, web.getUrl()), state.covered(),
                sensitive, pending != null);
        if (required) activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        else activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    private void reply(JavaScriptReplyProxy reply, String id, String error) {
        // After destroy, no reply is posted at all.
        if (destroyed) return;
        try {
            JSONObject response = new JSONObject().put("v", 1).put("id", id).put("ok", error == null)
                    .put("capability", SecurityPolicy.CAPABILITY);
            // effectiveSecure is read back from the actual window flags, and autoLockAvailable
            // comes from state.enrolled().
            if (error == null) response.put("autoLock", autoLock)
                    .put("allowScreenshots", allowScreenshots)
                    .put("effectiveSecure",
                            (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0)
                    .put("autoLockAvailable", state.enrolled());
            else response.put("error", error);
            reply.postMessage(response.toString());
        } catch (Exception ignored) { }
    }

    void onResume() { foreground = true; refreshSecureWindow(); }

    void onPause() {
        foreground = false;
        // Advancing epoch makes valid reject any Pending created before the pause; pending is
        // copied to a local because finish clears the field.
        epoch++;
        Pending tracked = pending;
        if (tracked != null) finish(tracked, "CANCELLED");
        refreshSecureWindow();
    }

    void onNavigation() {
        epoch++;
        // Each new page starts as sensitive until it reports otherwise.
        sensitive = true;
        Pending tracked = pending;
        if (tracked != null) finish(tracked, "CANCELLED");
        refreshSecureWindow();
    }

    void destroy() {
        // onPause runs first so that any open dialog is cancelled with a reply before destroyed
        // suppresses replies.
        onPause();
        destroyed = true;
    }
}
