/*
 * Switches the launcher icon by enabling one of AppIconPolicy.COUNT activity aliases and disabling
 * the rest. It also lets the page at the app origin read or change the choice over a web message
 * bridge. The constructor first realigns the aliases with the saved preference, then registers a
 * listener that checks the destroyed flag, the guard and the frame source before parsing. A "set"
 * request goes through apply, which writes the alias states and the preference and rolls both back
 * if either step throws. Any other action reports the icon derived from live component states.
 */
package ru.talleza.finkompas;

import android.app.Activity;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.WebView;

import androidx.annotation.RequiresApi;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

final class NativeAppIcon {
    interface Guard { boolean active(); }
    private final Activity activity;
    private final AppOrigin appOrigin;
    private final SharedPreferences preferences;
    private boolean destroyed;

    NativeAppIcon(Activity activity, WebView web, AppOrigin origin, Guard guard) {
        appOrigin = origin;
        this.activity = activity;
        preferences = activity.getSharedPreferences("app-appearance-v1", Activity.MODE_PRIVATE);
        try {
            // Passing false re-applies the saved icon without rewriting the preference, so aliases
            // that are out of step with it are corrected at each start.
            apply(storedIcon(), false);
        } catch (RuntimeException ignored) {
            // Icon sync failures must not prevent the activity from opening.
        }
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return;
        WebViewCompat.addWebMessageListener(web, AppIconPolicy.BRIDGE, Collections.singleton(origin.origin),
                (view, message, source, mainFrame, reply) -> {
                    // Messages are dropped with no reply after destroy, while the guard is
                    // inactive, or when AppIconPolicy.source rejects the sender origin, the frame
                    // or the current page URL.
                    if (destroyed || !guard.active() || !AppIconPolicy.source(origin, source.toString(), mainFrame, view.getUrl()))
                        return;
                    if (message.getType() != WebMessageCompat.TYPE_STRING) return;
                    AppIconPolicy.Request request;
                    try { request = AppIconPolicy.parse(message.getData()); }
                    catch (Exception ignored) { return; }
                    try {
                        // Any action other than "set" reports current(), which reads component
                        // states from PackageManager rather than the stored preference.
                        int selected = "set".equals(request.action)
                                ? request.iconId
                                : current();
                        if ("set".equals(request.action)) apply(selected, true);
                        respond(reply, request.id, selected, null);
                    } catch (RuntimeException ignored) {
                        // An unknown icon id also lands here, because apply throws
                        // IllegalArgumentException, a RuntimeException; the page gets ok=false
                        // with CHANGE_FAILED and no iconId.
                        respond(reply, request.id, null, "CHANGE_FAILED");
                    }
                });
    }

    private ComponentName component(int id) {
        return new ComponentName(activity.getPackageName(), AppIconPolicy.alias(id));
    }

    private int storedIcon() {
        int stored;
        // getInt throws ClassCastException when the key holds another type; that case and any id
        // validIcon rejects both fall back to DEFAULT_ICON.
        try { stored = preferences.getInt("appIconId", AppIconPolicy.DEFAULT_ICON); }
        catch (ClassCastException ignored) { stored = AppIconPolicy.DEFAULT_ICON; }
        return AppIconPolicy.validIcon(stored) ? stored : AppIconPolicy.DEFAULT_ICON;
    }

    private int current() {
        // Every icon id is read.
        int[] states = new int[AppIconPolicy.COUNT];
        PackageManager manager = activity.getPackageManager();
        for (int i = 0; i < AppIconPolicy.COUNT; i++) {
            states[i] = manager.getComponentEnabledSetting(component(i));
        }
        return AppIconPolicy.effectiveIcon(states);
    }

    private void apply(int selected, boolean storePreference) {
        if (!AppIconPolicy.validIcon(selected)) throw new IllegalArgumentException("Unknown icon");
        PackageManager manager = activity.getPackageManager();
        int[] previous = new int[AppIconPolicy.COUNT];
        for (int i = 0; i < previous.length; i++) {
            previous[i] = manager.getComponentEnabledSetting(component(i));
        }
        // The raw value is read through getAll so that a rollback can tell an absent key from a
        // stored Integer and restore exactly that.
        Object oldPreference = preferences.getAll().get("appIconId");
        boolean changed = false;
        for (int i = 0; i < previous.length; i++) {
            // For selected 2, changed is true unless alias 2 reads as enabled and every other
            // alias reads as disabled.
            if (AppIconPolicy.enabled(i, previous[i]) != (i == selected)) changed = true;
        }
        // Returns early when the aliases already match and either storing is off or the saved id
        // already equals selected. With storePreference true, a saved 5 and aliases already on 2,
        // it skips the alias writes and writes only the preference.
        if (!changed && !(storePreference && storedIcon() != selected)) return;
        boolean mayNeedRollback = false;
        try {
            if (changed && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                Api33.set(manager, activity.getPackageName(), selected);
            } else if (changed) {
                // Transfer the launcher anchor only after the target alias is already enabled.
                manager.setComponentEnabledSetting(component(selected), PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                        PackageManager.DONT_KILL_APP);
                for (int i = 0; i < AppIconPolicy.COUNT; i++) {
                    if (i != selected) manager.setComponentEnabledSetting(component(i),
                            PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                }
            }
            // This is set only after the alias switch finishes, so a failure before this point
            // leaves the preference untouched; nothing has been written to it yet.
            mayNeedRollback = true;
            if (storePreference && !preferences.edit().putInt("appIconId", selected).commit())
                throw new IllegalStateException("Preference not saved");
        } catch (RuntimeException error) {
            // Rollback writes each alias back to its exact previous setting, which may be a
            // default state rather than plain enabled or disabled. Errors from single writes are
            // ignored so that the remaining writes still run.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                try { Api33.restore(manager, activity.getPackageName(), previous); }
                catch (RuntimeException ignored) { }
            } else {
                // Previously enabled aliases are restored first and disabled ones second, which
                // mirrors the forward order.
                for (int i = 0; i < previous.length; i++) {
                    if (AppIconPolicy.enabled(i, previous[i])) {
                        try { manager.setComponentEnabledSetting(component(i), previous[i],
                                PackageManager.DONT_KILL_APP); }
                        catch (RuntimeException ignored) { }
                    }
                }
                for (int i = 0; i < previous.length; i++) {
                    if (!AppIconPolicy.enabled(i, previous[i])) {
                        try { manager.setComponentEnabledSetting(component(i), previous[i],
                                PackageManager.DONT_KILL_APP); }
                        catch (RuntimeException ignored) { }
                    }
                }
            }
            // Puts back the earlier Integer, or removes the key when it was absent or of another
            // type, and then rethrows the original error.
            if (mayNeedRollback) try {
                SharedPreferences.Editor editor = preferences.edit();
                if (oldPreference instanceof Integer) editor.putInt("appIconId", (Integer) oldPreference);
                else editor.remove("appIconId");
                editor.commit();
            } catch (RuntimeException ignored) { }
            throw error;
        }
    }

    private static void respond(JavaScriptReplyProxy reply, String id, Integer icon, String error) {
        try {
            // A failure to build or post the reply is swallowed, so a reply can be lost but never
            // throws back into the listener.
            JSONObject value = new JSONObject().put("v", 1).put("id", id).put("ok", error == null)
                    .put("capability", AppIconPolicy.CAPABILITY);
            if (error == null) value.put("iconId", icon); else value.put("error", error);
            reply.postMessage(value.toString());
        } catch (Exception ignored) { }
    }

    void destroy() { destroyed = true; }

    @RequiresApi(Build.VERSION_CODES.TIRAMISU)
    private static final class Api33 {
        /**
         * Builds a state array with only selected enabled and passes it to restore, so the forward
         * switch and the rollback share one batch call.
         */
        static void set(PackageManager manager, String packageName, int selected) {
            int[] states = new int[AppIconPolicy.COUNT];
            for (int i = 0; i < states.length; i++) {
                states[i] = i == selected
                        ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
            }
            restore(manager, packageName, states);
        }
        /**
         * states[i] is applied to alias i, so the array needs at least COUNT entries.
         */
        static void restore(PackageManager manager, String packageName, int[] states) {
            List<PackageManager.ComponentEnabledSetting> settings = new ArrayList<>();
            for (int i = 0; i < AppIconPolicy.COUNT; i++) {
                settings.add(new PackageManager.ComponentEnabledSetting(
                        new ComponentName(packageName, AppIconPolicy.alias(i)), states[i],
                        PackageManager.DONT_KILL_APP));
            }
            manager.setComponentEnabledSettings(settings);
        }
    }
}
