package ru.talleza.finkompas;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;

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

    /** A device with a keystore, a secure lock screen and an enrolled strong biometric. */
    static void device() {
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

    /** Starts the app as the launcher does and lets the startup update check finish. */
    static App launch() throws Exception {
        device();
        App app = new App(Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup()
            .windowFocusChanged(true));
        for (int i = 0; i < 200 && shadowOf(app.web).getLastLoadedUrl() == null; i++) {
            Thread.sleep(25);
            idle();
        }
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

    /** Clicks the visible button with this text in the activity's window. */
    void click(String text) {
        Button button = button(activity.getWindow().getDecorView(), text);
        if (button == null) throw new AssertionError("No button " + text);
        button.performClick();
        idle();
    }

    static Button button(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) return (Button) view;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = button(((ViewGroup) view).getChildAt(i), text);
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
