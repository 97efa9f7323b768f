package ru.talleza.finkompas;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.hardware.biometrics.BiometricManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import androidx.core.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowDialog;

import ru.talleza.finkompas.stubs.AndroidKeyStoreProvider;
import ru.talleza.finkompas.stubs.ShadowWebViewCompat;

/** Plays the device, the launcher and the web page around MainActivity for the tests. */
final class App {
    static final String ORIGIN = AppOrigin.LEGACY.origin;
    static final String APP_URL = AppOrigin.LEGACY.appUrl;

    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final WebView web;

    private App(ActivityController<MainActivity> controller) {
        this.controller = controller;
        activity = controller.get();
        web = find(activity.getWindow().getDecorView(), WebView.class);
    }

    /** The app as it stands in this controller now, after a recreate too. */
    static App of(ActivityController<MainActivity> controller) {
        return new App(controller);
    }

    /**
     * A device with a keystore, a secure lock screen and an enrolled strong biometric, where the
     * app is installed signed with the test key "app".
     */
    static void device() throws Exception {
        KeyStore signers = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("src/test/keys/signers.p12")) {
            signers.load(in, "stand-in".toCharArray());
        }
        SigningInfo signing = new SigningInfo();
        shadowOf(signing).setSignatures(new Signature[] {new Signature(signers.getCertificate("app").getEncoded())});
        Application application = RuntimeEnvironment.getApplication();
        // Each test's app gets fresh data folders; FileProvider keeps the last test's in a static cache.
        java.lang.reflect.Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName())
            .signingInfo = signing;
        AndroidKeyStoreProvider.install();
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        BiometricManager biometrics = RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class);
        ShadowBiometricManager shadow = Shadow.extract(biometrics);
        shadow.setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG);
        shadow.setCanAuthenticate(true);
    }

    static Intent launcherIntent() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        return launch.setComponent(RuntimeEnvironment.getApplication().getPackageManager()
            .queryIntentActivities(launch, 0).get(0).getComponentInfo().getComponentName());
    }

    /** Starts the app as the launcher does. */
    static App start() throws Exception {
        device();
        return new App(Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup()
            .windowFocusChanged(true));
    }

    /** Starts the app and lets the startup update check finish. */
    static App launch() throws Exception {
        App app = start();
        await(() -> shadowOf(app.web).getLastLoadedUrl() != null);
        return app;
    }

    /** Launches and shows the given page as loaded. */
    static App at(String url) throws Exception {
        App app = launch();
        app.open(url);
        return app;
    }

    /** The page navigates to url and finishes loading it. */
    void open(String url) {
        WebViewClient client = shadowOf(web).getWebViewClient();
        web.loadUrl(url);
        shadowOf(web).pushEntryToHistory(url);
        client.onPageStarted(web, url, null);
        client.onPageFinished(web, url);
        idle();
    }

    /** The page posts a message to a bridge from the app origin's top frame. */
    ShadowWebViewCompat.Reply send(String bridge, String message) {
        ShadowWebViewCompat.Reply reply = ShadowWebViewCompat.post(web, bridge, ORIGIN, true, message);
        idle();
        return reply;
    }

    /** A navigation request as the WebView hands it to shouldOverrideUrlLoading. */
    static WebResourceRequest request(String url, boolean mainFrame, boolean gesture) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return gesture; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    WebViewClient client() {
        return shadowOf(web).getWebViewClient();
    }

    /** The page answers the last script the app evaluated. */
    void answer(String result) {
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(result);
        idle();
    }

    static String id() {
        return UUID.randomUUID().toString();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits for work on a background thread that reports back through the main looper. */
    static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Whether a dialog with this title has been shown. */
    static boolean wasShown(String title) {
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
                return true;
            }
        }
        return false;
    }

    /** Clicks the visible button with this text in the activity's window. */
    void click(String text) {
        TextView button = shown(text);
        if (!(button instanceof Button)) throw new AssertionError("No button " + text);
        button.performClick();
        idle();
    }

    /** The visible text or button with this text in the activity's window, or null. */
    TextView shown(String text) {
        return shown(activity.getWindow().getDecorView(), text);
    }

    private static TextView shown(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = shown(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }
}
