/*
 * Runs the update and device-login jobs against a local origin server started as an OriginProcess.
 * serving builds the server's command line for release 1.1.2 with a chosen APK. checkNow drives
 * the update settings dialog. register and loginWithFingerprint act out the web app's and the
 * user's parts of a device login. Each test opens the server in try-with-resources, so it is
 * closed even when an assertion fails.
 */
package ru.talleza.finkompas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.CookieManager;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import ru.talleza.finkompas.stubs.OriginProcess;
import ru.talleza.finkompas.stubs.ShadowBiometricPrompt;

/** Jobs that reach the app origin's servers: program updates (4) and the device login (11). */
@RunWith(RobolectricTestRunner.class)
public class OriginTest {
    /**
     * The last option, --apk, has no value here; serving appends the file path as its argument.
     */
    static final String[] RELEASE = {"--version", "1.1.2", "--version-code", "219", "--apk"};
    static final String UPDATES = App.ORIGIN + "/app?native=updates";

    static OriginProcess serving(String apk) throws Exception {
        // The copy is one slot longer and only that slot is filled, e.g. serving("app-signed.apk")
        // passes ... --apk target/update/app-signed.apk, and the shared RELEASE array stays
        // unchanged.
        String[] options = java.util.Arrays.copyOf(RELEASE, RELEASE.length + 1);
        options[RELEASE.length] = "target/update/" + apk;
        return OriginProcess.start(options);
    }

    static String title(AlertDialog dialog) {
        // Returns null while no dialog is showing, so await conditions can call it before the
        // dialog appears.
        return dialog == null ? null : shadowOf(dialog).getTitle().toString();
    }

    static void checkNow(App app) {
        // Simulates the page navigating to the updates URL. The client must intercept it by
        // returning true and show the settings dialog; its positive button starts the check, and
        // idle runs the queued main-thread work.
        assertTrue(app.client().shouldOverrideUrlLoading(app.web, App.request(UPDATES, true, true)));
        assertEquals("Обновления программы", title(App.dialog()));
        App.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.idle();
    }

    @Test
    public void checkNowOffersAndInstallsAReleaseSignedLikeTheApp() throws Exception {
        try (OriginProcess origin = serving("app-signed.apk")) {
            // commit writes synchronously, so automatic=false is stored in the package-updates
            // preferences before the app is created.
            RuntimeEnvironment.getApplication().getSharedPreferences("package-updates", 0).edit()
                .putBoolean("automatic", false).commit();
            // Makes the shadow package manager report that this app may request package installs.
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
            App app = App.at(App.APP_URL);
            checkNow(app);
            // The check finishes in the background, so the test polls until the offer dialog for
            // 1.1.2 is the current dialog.
            App.await(() -> "Новая версия 1.1.2".equals(title(App.dialog())));
            App.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            App.idle();
            // Confirming the offer starts an install activity for a result. Its data must be the
            // FileProvider URI of the copy in cache/updates, and that copy must match the served
            // APK byte for byte.
            Intent install = shadowOf(app.activity).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
            File verified = new File(new File(app.activity.getCacheDir(), "updates"),
                "financial-compass-android-next-1.1.2.apk");
            assertEquals(FileProvider.getUriForFile(app.activity, app.activity.getPackageName() + ".fileprovider",
                verified), install.getData());
            assertArrayEquals(Files.readAllBytes(Paths.get("target/update/app-signed.apk")), Files.readAllBytes(verified.toPath()));
        }
    }

    @Test
    public void firstStartWaitsForTheCheckAndAReleaseSignedByAnotherKeyIsRefused() throws Exception {
        try (OriginProcess origin = serving("other-signed.apk")) {
            App app = App.start();
            assertTrue(App.wasShown("Проверяем обновления"));
            App.await(() -> shadowOf(app.web).getLastLoadedUrl() != null);
            assertEquals(App.APP_URL, shadowOf(app.web).getLastLoadedUrl());

            app.open(App.APP_URL);
            checkNow(app);
            // Polling on the toast text avoids racing the background check; afterwards no offer
            // dialog for 1.1.2 may be showing.
            String failure = "Проверка обновления не удалась. Данные не изменены; неподтверждённый пакет не установлен.";
            App.await(() -> failure.equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(failure, ShadowToast.getTextOfLatestToast());
            assertNotEquals("Новая версия 1.1.2", title(App.dialog()));
        }
    }

    /** The web app's part at enrollment: it registers the device with the origin. */
    static void register(String credential) throws Exception {
        // The body is built by concatenation from BridgesTest constants, and 201 is the only
        // status accepted as a successful registration.
        HttpURLConnection connection = (HttpURLConnection) new URL(App.ORIGIN + "/api/auth/devices").openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("{\"owner\":\"" + BridgesTest.OWNER + "\",\"deviceId\":\"" + BridgesTest.DEVICE
                + "\",\"credential\":\"" + credential + "\"}").getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(201, connection.getResponseCode());
    }

    /** Enrolls on /app, then opens /login, where the automatic prompt starts and succeeds. */
    static App loginWithFingerprint() throws Exception {
        App app = App.at(App.APP_URL);
        // Enrollment happens on the app page; the shadow prompt is made to succeed, and then the
        // login page is opened.
        app.send("CompassBiometric", BridgesTest.biometric("enroll", BridgesTest.ENROLL));
        ShadowBiometricPrompt.succeed();
        App.idle();
        app.open(App.ORIGIN + "/login");
        // Moves the clock 250 ms ahead so the login page's automatic prompt has started before it
        // is made to succeed.
        App.advance(250);
        ShadowBiometricPrompt.succeed();
        App.idle();
        return app;
    }

    @Test
    public void deviceLoginSetsTheSessionCookieAndOpensTheApp() throws Exception {
        try (OriginProcess origin = OriginProcess.start()) {
            // Registers the same credential that enrollment uses, so the origin can match the
            // login.
            register(BridgesTest.CREDENTIAL);
            App app = loginWithFingerprint();
            // A successful login ends on the app page, and the session cookie is recognised by its
            // __Host-CompassSession name.
            App.await(() -> App.APP_URL.equals(shadowOf(app.web).getLastLoadedUrl()));
            assertEquals(App.APP_URL, shadowOf(app.web).getLastLoadedUrl());
            assertTrue(CookieManager.getInstance().getCookie(App.ORIGIN).contains("__Host-CompassSession="));
        }
    }

    @Test
    public void deviceLoginWithAnUnknownCredentialEndsOnThePasswordNotice() throws Exception {
        try (OriginProcess origin = OriginProcess.start()) {
            // A registered credential that differs from BridgesTest.CREDENTIAL, so the login fails
            // and the page stays on /login showing the password notice.
            register("AAECAwQFBgcICQoLDA0ODxAREhMUFRYXGBkaGxwdHhA");
            App app = loginWithFingerprint();
            String notice = "Используйте пароль или повторите подтверждение отпечатком.";
            App.await(() -> app.shown(notice) != null);
            assertTrue(app.shown(notice) != null);
            assertEquals(App.ORIGIN + "/login", shadowOf(app.web).getLastLoadedUrl());
        }
    }
}
