/*
 * Robolectric tests that drive four bridges of MainActivity through App: biometric lock, security
 * preferences, launcher icon and haptic tap. Each test launches at App.APP_URL, posts JSON or text
 * with App.send and reads the last reply as JSON. The biometric test plays the system prompt with
 * ShadowBiometricPrompt and must idle the main looper after each outcome so the reply arrives. The
 * static constants share one owner and lineage so every step addresses the same record.
 */
package ru.talleza.finkompas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.WindowManager;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.talleza.finkompas.stubs.AndroidKeyStoreProvider;
import ru.talleza.finkompas.stubs.ShadowBiometricPrompt;
import ru.talleza.finkompas.stubs.ShadowWebViewCompat.Reply;

@RunWith(RobolectricTestRunner.class)
public class BridgesTest {
    /**
     * One owner used by enroll, unlock, status and disable, so all of them refer to one stored
     * record.
     */
    static final String OWNER = "u_0123456789abcdef01234567";
    /**
     * The shared lineage fragment, reused inside ENROLL and each unlock payload. Its vaultId is
     * random but fixed once the class is loaded.
     */
    static final String LINEAGE = "\"owner\":\"" + OWNER + "\",\"vaultId\":\"" + App.id()
        + "\",\"salt\":\"AAECAwQFBgcICQoLDA0ODw==\"";
    static final String CREDENTIAL = "AAOUQcKWAjlOICtPVF3QEyQEBmHSUZHGCWpkAhzeDp3";
    static final String MATERIAL = "AAOUQcKWAjlOICtPVF3QEyQEBmHSUZHGCWpkAhzeDp3=";
    static final String DEVICE = App.id();
    /**
     * Enroll payload; the test later expects the unlock result to hand back this same MATERIAL.
     */
    static final String ENROLL = "{" + LINEAGE + ",\"deviceId\":\"" + DEVICE
        + "\",\"credential\":\"" + CREDENTIAL + "\",\"material\":\"" + MATERIAL + "\"}";

    /**
     * Builds a v1 biometric envelope with a fresh request id each call.
     */
    static String biometric(String op, String payload) {
        return "{\"v\":1,\"id\":\"" + App.id() + "\",\"op\":\"" + op + "\",\"payload\":" + payload + "}";
    }

    /**
     * Reads the newest message the bridge posted back to the page.
     */
    static JSONObject json(Reply reply) throws Exception {
        return new JSONObject(reply.last());
    }

    @Test
    public void biometricLockEnrollsUnlocksCompletesAndDisables() throws Exception {
        App app = App.at(App.APP_URL);
        Reply enroll = app.send("CompassBiometric", biometric("enroll", ENROLL));
        assertTrue(ShadowBiometricPrompt.showing());
        // A second enroll while the prompt is still showing is answered BUSY instead of waiting.
        Reply busy = app.send("CompassBiometric", biometric("enroll", ENROLL));
        assertEquals("BUSY", json(busy).getString("error"));
        ShadowBiometricPrompt.succeed();
        App.idle();
        assertTrue(json(enroll).getBoolean("ok"));
        File record = new File(app.activity.getNoBackupFilesDir(), AppOrigin.LEGACY.biometricFile);
        assertTrue(record.exists());
        JSONObject status = json(app.send("CompassBiometric", biometric("status", "{}"))).getJSONObject("result");
        assertTrue(status.getBoolean("enabled"));
        assertEquals(OWNER, status.getString("owner"));

        // Reloading the app page brings the lock screen back, checked here through its password
        // button.
        app.open(App.APP_URL);
        assertTrue(app.shown("Использовать пароль") != null);
        Reply cancelled = app.send("CompassBiometric", biometric("unlock", "{" + LINEAGE + "}"));
        // A failed scan leaves the prompt open with a retry hint; only the cancel that follows
        // ends the request with CANCELLED.
        ShadowBiometricPrompt.fail();
        App.idle();
        assertTrue(app.shown("Отпечаток не распознан. Попробуйте ещё раз.") != null);
        ShadowBiometricPrompt.cancel();
        App.idle();
        assertEquals("CANCELLED", json(cancelled).getString("error"));
        Reply unlock = app.send("CompassBiometric", biometric("unlock", "{" + LINEAGE + "}"));
        ShadowBiometricPrompt.succeed();
        App.idle();
        JSONObject result = json(unlock).getJSONObject("result");
        assertEquals(MATERIAL, result.getString("material"));
        Reply complete = app.send("CompassBiometric",
            biometric("complete", "{\"grant\":\"" + result.getString("grant") + "\"}"));
        assertTrue(json(complete).getBoolean("ok"));
        assertEquals(null, app.shown("Использовать пароль"));
        // A newly enrolled fingerprint makes the next unlock fail with INVALIDATED.
        AndroidKeyStoreProvider.enrollNewFingerprint();
        Reply invalidated = app.send("CompassBiometric", biometric("unlock", "{" + LINEAGE + "}"));
        assertEquals("INVALIDATED", json(invalidated).getString("error"));

        Reply disable = app.send("CompassBiometric", biometric("disable", "{\"owner\":\"" + OWNER + "\"}"));
        assertTrue(json(disable).getBoolean("ok"));
        // disable removes the record file from no-backup storage.
        assertFalse(record.exists());
    }

    /**
     * fields must be empty or begin with a comma, since it is appended straight after the action.
     */
    static String security(String action, String fields) {
        return "{\"v\":1,\"id\":\"" + App.id() + "\",\"action\":\"" + action + "\"" + fields + "}";
    }

    @Test
    public void securityPreferencesAskBeforeWeakeningAndKeepTheWindowFlagInStep() throws Exception {
        App app = App.at(App.APP_URL);
        JSONObject got = json(app.send("CompassSecurity", security("get", "")));
        assertEquals("immediate", got.getString("autoLock"));
        assertFalse(got.getBoolean("allowScreenshots"));

        // Weakening protection opens a confirmation dialog, and no reply is sent until its
        // positive button is clicked.
        Reply set = app.send("CompassSecurity", security("set", ",\"autoLock\":\"5m\",\"allowScreenshots\":true"));
        assertEquals("Изменить защиту приложения?", shadowOf(App.dialog()).getTitle().toString());
        assertTrue(set.messages.isEmpty());
        App.dialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        App.idle();
        assertTrue(json(set).getBoolean("ok"));
        assertEquals("5m", app.activity.getSharedPreferences("security-preferences-v1", 0).getString("autoLock", null));

        int secure = WindowManager.LayoutParams.FLAG_SECURE;
        // FLAG_SECURE is still set right after screenshots were allowed; only the later sensitive
        // message with active false clears it.
        assertTrue((app.activity.getWindow().getAttributes().flags & secure) != 0);
        app.send("CompassSecurity", security("sensitive", ",\"active\":false"));
        assertEquals(0, app.activity.getWindow().getAttributes().flags & secure);
    }

    static String icon(String action, String fields) {
        return "{\"v\":1,\"id\":\"" + App.id() + "\",\"action\":\"" + action + "\"" + fields + "}";
    }

    @Test
    public void launcherIconBridgeSwitchesTheEnabledAlias() throws Exception {
        App app = App.at(App.APP_URL);
        assertTrue(json(app.send("FinancialCompassAppIcon", icon("set", ",\"iconId\":3"))).getBoolean("ok"));
        PackageManager manager = app.activity.getPackageManager();
        // Only alias 3 may end up enabled among all AppIconPolicy.COUNT aliases.
        for (int i = 0; i < AppIconPolicy.COUNT; i++) {
            int state = manager.getComponentEnabledSetting(
                new ComponentName(app.activity.getPackageName(), AppIconPolicy.alias(i)));
            assertEquals(i == 3, AppIconPolicy.enabled(i, state));
        }
        assertEquals(3, app.activity.getSharedPreferences("app-appearance-v1", 0).getInt("appIconId", 1));
        assertEquals(3, json(app.send("FinancialCompassAppIcon", icon("get", ""))).getInt("iconId"));
        // An out-of-range iconId gets no reply and leaves icon 3 in place.
        assertTrue(app.send("FinancialCompassAppIcon", icon("set", ",\"iconId\":11")).messages.isEmpty());
        assertEquals(3, json(app.send("FinancialCompassAppIcon", icon("get", ""))).getInt("iconId"));
    }

    @Test
    public void hapticTapIsFeltOnceWithinSixtyMilliseconds() throws Exception {
        App app = App.at(App.APP_URL);
        app.send("FinancialCompassHaptic", "tap");
        assertEquals(HapticFeedbackConstants.VIRTUAL_KEY, shadowOf((View) app.web).lastHapticFeedbackPerformed());
        // Marks the view with a different feedback, so a suppressed second tap shows up as
        // LONG_PRESS remaining the last one performed.
        app.web.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        App.advance(30);
        app.send("FinancialCompassHaptic", "tap");
        assertEquals(HapticFeedbackConstants.LONG_PRESS, shadowOf((View) app.web).lastHapticFeedbackPerformed());
    }
}
