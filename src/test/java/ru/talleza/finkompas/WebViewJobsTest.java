/*
 * Exercises MainActivity's WebView handling under Robolectric by calling its WebViewClient,
 * WebChromeClient and DownloadListener directly, the way the WebView would. The tests cover the
 * navigation guard, the offline and retry screen, the trial of a new app address across activity
 * recreation, saving an export or the bundled catalog through the system's create-document flow,
 * sharing a PNG through the FileProvider, the photo picker and system back. The page's side is
 * played by app.answer, which replies to the app's script reads, and by saveTo, which accepts the
 * document request and captures the bytes written.
 */
package ru.talleza.finkompas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebViewClient;
import android.widget.CheckBox;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebViewJobsTest {
    /**
     * A blob URL on the app's own origin, used as the source of both downloads.
     */
    static final String BLOB = "blob:" + App.ORIGIN + "/0f8fad5b-d9cb-469f-a165-70867728950e";

    /**
     * Base64 of count zero bytes; for example, 16 bytes gives a 24-character string.
     */
    static String bytes64(int count) {
        return Base64.getEncoder().encodeToString(new byte[count]);
    }

    /**
     * A complete encrypted-export envelope whose salt, iv and ciphertext are 16, 12 and 40 zero
     * bytes. The test expects these exact bytes in the saved file.
     */
    static final String EXPORT = "{\"format\":\"financial-compass-encrypted\",\"version\":1,\"vaultId\":\""
        + "7c9e6679-7425-40de-944b-e07fc1f90ae7\",\"cipher\":\"AES-256-GCM\",\"kdf\":\"PBKDF2-SHA256\","
        + "\"iterations\":600000,\"salt\":\"" + bytes64(16) + "\",\"iv\":\"" + bytes64(12)
        + "\",\"ciphertext\":\"" + bytes64(40) + "\"}";

    /** The page's answer to a JSON.stringify(window[slot]) read: a JSON string literal. */
    static String slot(JSONObject value) {
        // quote escapes the JSON text into a string literal, for example {"a":1} becomes
        // "{\"a\":1}", which is what JSON.stringify of a string slot returns.
        return JSONObject.quote(value.toString());
    }

    /**
     * A connection failure, which the tests report for the main frame to bring up the retry
     * screen.
     */
    static WebResourceError offline() {
        return new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
            public CharSequence getDescription() { return "offline"; }
        };
    }

    /** The system's "create document" returns a content URI that the test can read back. */
    static ByteArrayOutputStream saveTo(App app) {
        // Takes the create-document request that the app started for a result, and fails if the
        // next started intent is anything else.
        Intent save = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.getAction());
        Uri document = Uri.parse("content://documents/saved.json");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // The stream is registered before the result is delivered, so that whatever the app writes
        // to this URI is captured in written.
        shadowOf(app.activity.getContentResolver()).registerOutputStream(document, written);
        shadowOf(app.activity).receiveResult(save, Activity.RESULT_OK, new Intent().setData(document));
        return written;
    }

    @Test
    public void navigationGuardBlocksForeignPagesErrorsCertificatesAndForeignAuth() throws Exception {
        App app = App.at(App.ORIGIN + "/login");
        // A foreign host is blocked even with a user gesture, and the block is announced by a
        // toast.
        assertTrue(app.client().shouldOverrideUrlLoading(app.web, App.request("https://evil.example/", true, true)));
        assertEquals("Переход на посторонний адрес заблокирован.", ShadowToast.getTextOfLatestToast());
        assertFalse(app.client().shouldOverrideUrlLoading(app.web, App.request(App.APP_URL, true, true)));

        // A page that starts on a foreign address also brings up the retry screen.
        app.client().onPageStarted(app.web, "https://evil.example/", null);
        assertTrue(app.shown("Повторить подключение") != null);

        app.open(App.ORIGIN + "/login");
        // A main-frame error on /login brings up the retry screen, and retry loads APP_URL rather
        // than the failed /login.
        app.client().onReceivedError(app.web, App.request(App.ORIGIN + "/login", true, false), offline());
        app.click("Повторить подключение");
        assertEquals(App.APP_URL, shadowOf(app.web).getLastLoadedUrl());

        app.open(App.APP_URL);
        // Each slot is set by the matching handler's cancel, so the test can see which request was
        // refused.
        boolean[] cancelled = new boolean[2];
        app.client().onReceivedHttpAuthRequest(app.web, new HttpAuthHandler() {
            @Override public void cancel() { cancelled[0] = true; }
        }, "evil.example", "realm");
        assertTrue(cancelled[0]);
        // A plain handler for this host opens a sign-in dialog instead of being cancelled.
        app.client().onReceivedHttpAuthRequest(app.web, new HttpAuthHandler(), "legacy.app.example", "realm");
        assertEquals("Вход с прежней учётной записью", shadowOf(App.dialog()).getTitle().toString());
        app.client().onReceivedSslError(app.web, new SslErrorHandler() {
            @Override public void cancel() { cancelled[1] = true; }
        }, null);
        assertTrue(cancelled[1]);
        // A certificate error is cancelled and also leaves the retry screen on show.
        assertTrue(app.shown("Повторить подключение") != null);
    }

    @Test
    public void appAddressTrialRecreatesOnTheNewOriginAndGoesBack() throws Exception {
        App app = App.at(App.APP_URL);
        app.client().onReceivedError(app.web, App.request(App.APP_URL, true, false), offline());
        app.click("Адрес приложения");
        // The first positive click moves the dialog to a confirming step, where the positive
        // button stays disabled until the checkbox is ticked and then reads "Открыть новый адрес".
        App.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.idle();
        assertFalse(App.dialog().getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        App.find(App.dialog().getWindow().getDecorView(), CheckBox.class).setChecked(true);
        assertEquals("Открыть новый адрес", App.dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        App.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.idle();
        // Confirming recreates the activity, so App.of binds to the controller's new activity and
        // WebView; the old app.activity is no longer the one in use.
        MainActivity recreated = app.controller.get();
        App trial = App.of(app.controller);
        assertEquals("https://app.example/app", shadowOf(trial.web).getLastLoadedUrl());

        trial.open("https://app.example/app");
        trial.client().onReceivedError(trial.web, App.request("https://app.example/app", true, false), offline());
        trial.click("Адрес приложения");
        // The neutral button of the same dialog goes back: the activity shown again loads APP_URL.
        App.dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        App.idle();
        assertEquals(App.APP_URL, shadowOf(App.of(app.controller).web).getLastLoadedUrl());
        assertTrue(recreated != app.activity);
    }

    @Test
    public void encryptedExportIsValidatedAndWrittenToTheChosenDocument() throws Exception {
        App app = App.at(App.APP_URL);
        // A JSON download from a blob URL, with no Content-Disposition and a declared length of
        // 500 bytes, asks for confirmation before anything is read.
        shadowOf(app.web).getDownloadListener().onDownloadStart(BLOB, "ua", "", "application/json", 500);
        App.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.idle();
        // The two answers are given in this order: "true", then the slot holding the export text.
        app.answer("true");
        app.answer(slot(new JSONObject().put("text", EXPORT)));
        ByteArrayOutputStream written = saveTo(app);
        // Polls until the stream has received bytes, since the write has not finished when saveTo
        // returns.
        App.await(() -> written.size() > 0);
        assertEquals(EXPORT, written.toString());
    }

    @Test
    public void catalogTemplateWritesTheBundledAsset() throws Exception {
        App app = App.at(App.APP_URL);
        // A same-origin link with native=catalog-template is consumed and leads to a save of the
        // bundled asset.
        assertTrue(app.client().shouldOverrideUrlLoading(app.web,
            App.request(App.ORIGIN + "/app?native=catalog-template", true, true)));
        ByteArrayOutputStream written = saveTo(app);
        App.await(() -> written.size() > 0);
        // The path is relative, so the test must run with the module root as its working
        // directory.
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/catalog-template.json")), written.toByteArray());
    }

    @Test
    public void achievementPngIsSharedThroughTheFileProvider() throws Exception {
        App app = App.at(App.APP_URL);
        byte[] png = PoliciesTest.png(2, 2);
        shadowOf(app.web).getDownloadListener().onDownloadStart(BLOB, "ua",
            "attachment; filename=\"finkompas-reserve-2030.png\"", "image/png", png.length);
        App.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.idle();
        app.answer("true");
        app.answer(slot(new JSONObject().put("base64", Base64.getEncoder().encodeToString(png))));
        // Waits until the share intent has started, then takes it; it is a chooser that wraps the
        // ACTION_SEND intent.
        App.await(() -> shadowOf(app.activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals(app.activity.getPackageName() + ".fileprovider", shared.getAuthority());
        // The shared URI's last segment names a file under the cache's achievement folder, and
        // that file must hold the PNG bytes unchanged.
        File file = new File(new File(app.activity.getCacheDir(), "achievement"), shared.getLastPathSegment());
        assertArrayEquals(png, Files.readAllBytes(file.toPath()));
    }

    /**
     * File-chooser parameters for PNG and JPEG in the given mode. createIntent returns null, so
     * the app builds its own picker intent.
     */
    static WebChromeClient.FileChooserParams images(int mode) {
        return new WebChromeClient.FileChooserParams() {
            public Intent createIntent() { return null; }
            public int getMode() { return mode; }
            public String[] getAcceptTypes() { return new String[] {"image/png", "image/jpeg"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
        };
    }

    @Test
    public void fileChooserOpensThePhotoPickerAndReturnsItsSelection() throws Exception {
        App app = App.at(App.APP_URL);
        AtomicReference<Uri[]> chosen = new AtomicReference<>();
        ValueCallback<Uri[]> callback = chosen::set;
        assertTrue(shadowOf(app.web).getWebChromeClient().onShowFileChooser(app.web, callback,
            images(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE)));
        Intent pick = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_PICK_IMAGES, pick.getAction());
        Uri photo = Uri.parse("content://media/picker/1");
        shadowOf(app.activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        assertArrayEquals(new Uri[] {photo}, chosen.get());

        shadowOf(app.web).getWebChromeClient().onShowFileChooser(app.web, callback,
            images(WebChromeClient.FileChooserParams.MODE_OPEN));
        pick = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        // Two URIs as clip data, returned for a single-choice request.
        ClipData two = ClipData.newRawUri("", photo);
        two.addItem(new ClipData.Item(Uri.parse("content://media/picker/2")));
        Intent result = new Intent();
        result.setClipData(two);
        shadowOf(app.activity).receiveResult(pick, Activity.RESULT_OK, result);
        // chosen still held the earlier array, so null here shows that the callback ran and was
        // given null for a single-choice request that came back with two items.
        assertNull(chosen.get());
    }

    @Test
    public void reserveCardLinkOpensTheBrowserOnlyWithAGesture() throws Exception {
        App app = App.at(App.APP_URL);
        // A card link on another host is consumed both times, but only the call whose last request
        // flag is true opens it in the browser, as ACTION_VIEW with the same URL.
        String card = "https://production.example/card/0123456789abcdef0123456789abcdef?v=3";
        assertTrue(app.client().shouldOverrideUrlLoading(app.web, App.request(card, true, false)));
        assertNull(shadowOf(app.activity).getNextStartedActivity());
        assertTrue(app.client().shouldOverrideUrlLoading(app.web, App.request(card, true, true)));
        Intent view = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(card, view.getDataString());
    }

    @Test
    public void systemBackDispatchesToTheAppPageAndGoesBackBetweenPages() throws Exception {
        App app = App.at(App.APP_URL);
        // On APP_URL, back is handed to the page by evaluating BackPolicy.APP_BACK_SCRIPT instead
        // of moving through the WebView history.
        app.activity.onBackPressed();
        assertEquals(BackPolicy.APP_BACK_SCRIPT, shadowOf(app.web).getLastEvaluatedJavascript());

        app.open(App.ORIGIN + "/login");
        // Two pages in history, so back from /register returns the WebView to /login.
        app.open(App.ORIGIN + "/register");
        app.activity.onBackPressed();
        assertEquals(App.ORIGIN + "/login", app.web.getUrl());
    }
}
