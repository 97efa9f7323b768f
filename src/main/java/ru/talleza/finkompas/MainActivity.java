/*
 * Hosts the app's web interface in a single, tightly configured WebView and connects it to native
 * features: screen security, biometric lock, haptics, app icons, reminders, updates, file picking,
 * and saving or sharing files. Every navigation passes through the WebViewClient, which loads only
 * pages the session's AppOrigin accepts and turns certain special URLs into native actions. Blob
 * downloads become either an encrypted JSON backup, saved through a document picker, or an
 * achievement PNG, shared through a chooser. Both file flows inject a script that stores its
 * result in a randomly named window property, then poll that property every 100 ms until it is no
 * longer pending. Shared flags such as activityInteractive, activityDestroyed, pageLoading and the
 * busy flags gate most actions, and a static override carries the session's origin across
 * recreate().
 */
package ru.talleza.finkompas;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import androidx.core.content.FileProvider;
import androidx.core.view.ViewCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;
import org.json.JSONTokener;

public final class MainActivity extends Activity {
    private static final String ORIGIN_PREFERENCES = "application-origin-v1";
    private static final String ORIGIN_KEY = "application-origin";
    /**
     * Static, so it outlives the activity instance that recreate() replaces. changeSessionOrigin
     * sets it to the target origin, or to null when the target equals preferredOrigin. onCreate
     * gives it priority over the stored preference, and savePreferredOrigin clears it once the
     * session origin becomes the saved default.
     */
    private static AppOrigin sessionOriginOverride;

    /**
     * Request codes that tell the three result flows apart in onActivityResult. The updater gets
     * the first chance to claim any result.
     */
    private static final int PICK_DOCUMENT = 1042;
    private static final int SAVE_DOCUMENT = 1043;
    private static final int SAVE_CATALOG_TEMPLATE = 1044;
    private static final int MINT_BACKGROUND = 0xffeaf8f2;
    private static final int GREEN_TEXT = 0xff124434;
    /**
     * Main-thread handler. Worker threads post their results through it, and it schedules poll
     * retries, back-gate timeouts and delayed camera-file deletion.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private WebView webView;
    private LinearLayout errorPanel;
    private TextView errorText;
    /**
     * Non-null while a WebView file chooser is waiting for an answer. Each path that clears it
     * (the pickDocument failure path, onActivityResult, onDestroy) first takes the callback and
     * then answers it with URIs or null.
     */
    private ValueCallback<Uri[]> fileCallback;
    private File cameraFile;
    private Uri cameraOutputUri;
    /**
     * Set to true only after the camera intent and its output URI are fully prepared. It lets a
     * picker result that carries no data be taken as the camera photo, and it is required before
     * the app's own provider URIs are accepted.
     */
    private boolean cameraResultAllowed;
    /**
     * Integer.MAX_VALUE means no limit. It is set from the picker plan and reset to that value
     * after each pick or failure.
     */
    private int fileSelectionLimit = Integer.MAX_VALUE;
    /**
     * Validated backup bytes, held from the moment polling finishes until the SAVE_DOCUMENT result
     * arrives.
     */
    private byte[] pendingExport;
    /**
     * Name of the window property that the export script is using. A poll whose slot no longer
     * matches this value stops.
     */
    private String exportSlot;
    private boolean exportBusy;
    private String achievementSlot;
    private boolean achievementBusy;
    private boolean templatePickerOpen;
    /**
     * Records a save failure that could not be reported yet. flushExportError retries on resume,
     * on page finish and from the biometric callback.
     */
    private boolean pendingExportError;
    /**
     * Set once recreate() has been requested for an origin change, so no further origin dialog or
     * change can start.
     */
    private boolean originChangePending;
    private boolean activityDestroyed;
    private boolean activityInteractive;
    /**
     * True from onPageStarted (or a history goBack) until onPageFinished for the current URL, or
     * until showError.
     */
    private boolean pageLoading;
    private NativeUpdater updater;
    private AppOrigin appOrigin;
    private AppOrigin preferredOrigin;
    private NativeBiometric biometrics;
    private NativeHaptic haptic;
    private NativeAppIcon appIcons;
    private NativeReminders reminders;
    private NativeSecurity security;
    private Object systemBackCallback;
    private final BackPolicy.Gate backGate = new BackPolicy.Gate();
    private AppWindowLayout.Controller windowLayout;

    @Override
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The stored preference is read first so that the dialogs can still compare against it,
        // and a session override, if present, then takes precedence for this session.
        preferredOrigin = readPreferredOrigin();
        appOrigin = sessionOriginOverride == null ? preferredOrigin : sessionOriginOverride;
        // The window is marked secure before any content exists, which keeps it out of screenshots
        // and non-secure displays from the first frame.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        AppWindowLayout.configureWindow(this);
        WebView.setWebContentsDebuggingEnabled(false);

        FrameLayout root = new FrameLayout(this);
        webView = new WebView(this);
        webView.setBackgroundColor(MINT_BACKGROUND);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // Autofill is excluded for the WebView and everything inside it.
        webView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        // -1 is MATCH_PARENT for both dimensions.
        root.addView(webView, new FrameLayout.LayoutParams(-1, -1));

        // The error panel sits in the same FrameLayout as the WebView. It is added later, so it is
        // drawn on top when visible, and it stays GONE until showError.
        errorPanel = new LinearLayout(this);
        errorPanel.setOrientation(LinearLayout.VERTICAL);
        errorPanel.setPadding(36, 90, 36, 36);
        errorPanel.setBackgroundColor(MINT_BACKGROUND);
        errorText = new TextView(this);
        errorText.setTextSize(18);
        errorText.setTextColor(GREEN_TEXT);
        errorPanel.addView(errorText);
        Button retry = new Button(this);
        retry.setText("Повторить подключение");
        // Retry loads the session's start URL, not the URL that failed.
        retry.setOnClickListener(v -> webView.loadUrl(appOrigin.appUrl));
        errorPanel.addView(retry);
        Button addressSettings = new Button(this);
        addressSettings.setText("Адрес приложения");
        addressSettings.setOnClickListener(v -> showOriginSettings());
        errorPanel.addView(addressSettings);
        errorPanel.setVisibility(View.GONE);
        root.addView(errorPanel, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout shell = new LinearLayout(this);
        shell.setOrientation(LinearLayout.VERTICAL);
        shell.setBackgroundColor(MINT_BACKGROUND);
        // The returned controller receives every onPageFinished and is destroyed in onDestroy.
        windowLayout = AppWindowLayout.applyRootInsets(shell, webView, root, appOrigin);
        updater = new NativeUpdater(this);
        // Zero height with weight 1 makes root take all space that the shell's other children
        // leave.
        shell.addView(root, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(shell);
        ViewCompat.requestApplyInsets(shell);

        WebSettings settings = webView.getSettings();
        // JavaScript and DOM storage are on for the web app. File URL access is off, content URIs
        // stay readable, mixed content is refused, and pages cannot open extra windows.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setSaveFormData(false);
        settings.setAllowFileAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setAllowContentAccess(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSafeBrowsingEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        // The suffix adds the app marker and build version to the WebView's default user agent.
        settings.setUserAgentString(settings.getUserAgentString() + " FinKompasAndroid/" + BuildConfig.VERSION_NAME);
        CookieManager.getInstance().setAcceptCookie(true);
        // Third-party cookies are off for this WebView, while first-party cookies are accepted.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, false);

        // The state callbacks read biometrics lazily, because it is assigned only after this
        // object is built. While biometrics is null, covered() reports true and enrolled() reports
        // false.
        security = new NativeSecurity(this, webView, appOrigin, new NativeSecurity.State() {
            @Override
            public boolean active() {
                return activityInteractive && !activityDestroyed;
            }

            @Override
            public boolean covered() {
                return biometrics == null || biometrics.privacyCovered();
            }

            @Override
            public boolean enrolled() {
                return biometrics != null && biometrics.hasEnrollment();
            }
        });
        // The last Runnable handed to NativeBiometric re-applies the secure window, tells
        // reminders the page is finished and retries a deferred export error.
        biometrics = new NativeBiometric(
                this, webView, root, appOrigin,
                () -> activityInteractive && !activityDestroyed,
                security::autoLockDelayMillis,
                () -> {
                    security.refreshSecureWindow();
                    if (reminders != null) reminders.pageFinished();
                    flushExportError();
                });
        security.refreshSecureWindow();
        appIcons = new NativeAppIcon(this, webView, appOrigin,
                () -> activityInteractive && !activityDestroyed);
        // Haptics are allowed only while interactive, not loading and not covered by the biometric
        // privacy screen.
        haptic = new NativeHaptic(webView, appOrigin, () ->
                activityInteractive && !activityDestroyed
                        && !pageLoading && biometrics != null && !biometrics.privacyCovered());
        reminders = new NativeReminders(this, webView, appOrigin, new NativeReminders.Guard() {
            @Override
            public boolean active() {
                return activityInteractive && !activityDestroyed && !pageLoading;
            }

            @Override
            public boolean covered() {
                return biometrics == null || biometrics.privacyCovered();
            }
        });
        // Handles a notification intent that started the activity. onNewIntent does the same for
        // intents that arrive later.
        reminders.notificationIntent(getIntent());

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String requestedUrl = request.getUrl().toString();
                if (WebPolicy.isReserveCardUrl(requestedUrl)) {
                    String currentUrl = view.getUrl();
                    // The external browser opens only when the policy check passes and the
                    // activity is interactive, idle and not behind the privacy cover. Otherwise
                    // the URL is silently consumed.
                    if (WebPolicy.reserveCardRequestAllowed(appOrigin, requestedUrl,
                            request.isForMainFrame(), request.hasGesture(),
                            currentUrl)
                            && activityInteractive && !activityDestroyed && !pageLoading
                            && biometrics != null && !biometrics.privacyCovered()) {
                        try {
                            // CATEGORY_BROWSABLE limits the target to activities that accept
                            // browser-style links.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(requestedUrl))
                                    .addCategory(Intent.CATEGORY_BROWSABLE));
                        } catch (ActivityNotFoundException | SecurityException failure) {
                            toast("Не удалось открыть браузер для проверки карты.");
                        }
                    }
                    return true;
                }
                if (WebPolicy.isCatalogTemplateRequest(appOrigin, request.getUrl().toString())) {
                    if (WebPolicy.catalogTemplateRequestAllowed(appOrigin,
                            request.getUrl().toString(), request.isForMainFrame(),
                            request.hasGesture(), view.getUrl())) {
                        saveCatalogTemplate();
                    }
                    return true;
                }
                // A matching URL without a gesture or outside the main frame is not consumed here,
                // so it falls through to the origin check below.
                if (request.isForMainFrame() && request.hasGesture()
                        && WebPolicy.isUpdateSettingsRequest(appOrigin,
                        request.getUrl().toString())) {
                    if (activityInteractive && !activityDestroyed && !pageLoading
                            && appOrigin.acceptsPage(view.getUrl())
                            && !biometrics.privacyCovered()) {
                        updater.showSettings(MainActivity.this::showOriginSettings);
                    }
                    return true;
                }
                if (!appOrigin.acceptsPage(request.getUrl().toString())) {
                    toast("Переход на посторонний адрес заблокирован.");
                    return true;
                }
                return false;
            }

            @Override
            @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return WebPolicy.isCatalogTemplateRequest(appOrigin, url)
                        || WebPolicy.isReserveCardUrl(url)
                        || !appOrigin.acceptsPage(url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap icon) {
                // Modules are told about the navigation before anything else, and any pending back
                // dispatch or achievement job is abandoned.
                security.onNavigation();
                reminders.onNavigation(url);
                biometrics.onNavigation(url);
                pageLoading = true;
                backGate.invalidate();
                cancelAchievement();
                // For a rejected URL, loading stops and the error panel is shown. The return skips
                // hiding the panel and skips cancelExport.
                if (!appOrigin.acceptsPage(url)) {
                    view.stopLoading();
                    showError("Недоверенный адрес заблокирован. Данные приложения не изменены.");
                    return;
                }
                errorPanel.setVisibility(View.GONE);
                cancelExport();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                windowLayout.pageFinished(url);
                // The WebView can report finished loads for a URL that is no longer current. Only
                // a match with the current URL ends the loading state, while windowLayout is
                // notified of every report.
                if (url == null || !url.equals(view.getUrl())) return;
                pageLoading = false;
                biometrics.onPageFinished();
                reminders.pageFinished();
                flushExportError();
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Certificate errors are cancelled, never proceeded with.
                handler.cancel();
                showError("Не удалось проверить сертификат сервера. Подключение отменено. Не отключайте проверку HTTPS.");
            }

            @Override
            public void onReceivedHttpAuthRequest(
                    WebView view, HttpAuthHandler handler, String host, String realm) {
                // HTTP authentication is answered only for the LEGACY origin, only for its own
                // host and only while the current page is accepted. Every other challenge is
                // cancelled.
                if (appOrigin != AppOrigin.LEGACY
                        || !appOrigin.host.equalsIgnoreCase(host)
                        || !appOrigin.acceptsPage(view.getUrl())) {
                    handler.cancel();
                    return;
                }
                LinearLayout fields = new LinearLayout(MainActivity.this);
                fields.setOrientation(LinearLayout.VERTICAL);
                fields.setPadding(40, 20, 40, 20);
                EditText login = new EditText(MainActivity.this);
                login.setHint("Логин прежней учётной записи");
                login.setSingleLine(true);
                login.setInputType(InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                login.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
                EditText password = new EditText(MainActivity.this);
                password.setHint("Пароль входа (не хранилища)");
                password.setSingleLine(true);
                password.setInputType(InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                password.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
                fields.addView(login);
                fields.addView(password);
                AlertDialog dialog = new AlertDialog.Builder(MainActivity.this)
                        .setTitle("Вход с прежней учётной записью")
                        .setView(fields)
                        .setNegativeButton("Отмена", (d, which) -> handler.cancel())
                        .setOnCancelListener(d -> handler.cancel())
                        .setPositiveButton("Войти", (d, which) -> {
                            // Both field buffers are cleared right after the credentials are
                            // handed to the handler.
                            handler.proceed(login.getText().toString(), password.getText().toString());
                            password.getText().clear();
                            login.getText().clear();
                        }).create();
                dialog.show();
                if (dialog.getWindow() != null) {
                    // The dialog has its own window, so it needs its own FLAG_SECURE.
                    dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                }
            }

            @Override
            public void onReceivedError(
                    WebView view, WebResourceRequest request, WebResourceError error) {
                // Only main-frame failures show the panel. Failed subresources are ignored.
                if (request.isForMainFrame()) showError("Не удалось открыть приложение. Для первого входа и загрузки нужен интернет. Уже сохранённые локальные данные не удалены: восстановите защищённое соединение и повторите.");
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Every web permission request, such as camera or microphone, is denied.
                request.deny();
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                    FileChooserParams params) {
                // Returning false tells the WebView that no chooser was shown. Otherwise
                // pickDocument takes ownership of the callback.
                if (!appOrigin.acceptsPage(view.getUrl())) return false;
                return pickDocument(callback, params);
            }
        });
        // Two kinds of download are handled. Achievement blobs are matched first: if the file name
        // the WebView guessed fails AchievementPng.allowed, the real name is asked from the page,
        // otherwise confirmation follows. Every other download must be a trusted blob on an
        // accepted page, be JSON or untyped, fit MAX_EXPORT_BYTES and start while no job is
        // running.
        webView.setDownloadListener((url, userAgent, disposition, mimeType, length) -> {
            String fileName = URLUtil.guessFileName(url, disposition, mimeType);
            if (AchievementPng.allowedContext(appOrigin, webView.getUrl(), url, mimeType, length)) {
                if (!exportBusy && !achievementBusy && activityInteractive
                        && !AchievementPng.allowed(appOrigin, webView.getUrl(), url, fileName,
                        mimeType, length)) {
                    resolveAchievementName(url);
                } else if (!exportBusy && !achievementBusy && activityInteractive) {
                    confirmAchievement(url, fileName);
                }
                return;
            }
            if (!appOrigin.acceptsPage(webView.getUrl())
                    || !WebPolicy.isTrustedBlob(appOrigin, url)
                    || (!"application/json".equalsIgnoreCase(mimeType) && !"".equals(mimeType))
                    || length > WebPolicy.MAX_EXPORT_BYTES || exportBusy || achievementBusy) {
                toast("Разрешены зашифрованные JSON-копии и PNG-картинки достижений.");
                return;
            }
            new AlertDialog.Builder(this)
                    .setTitle("Сохранить зашифрованную копию?")
                    .setMessage("Выберите файл для резервной копии. Пароль хранилища в неё не записывается. Финансы на сервер не отправляются.")
                    .setNegativeButton("Отмена", null)
                    .setPositiveButton("Сохранить", (dialog, which) -> readEncryptedBlob(url)).show();
        });
        // The Runnable runs once the updater is ready. It restores the saved WebView state only if
        // that state was saved under the same origin preference, restoreState succeeds and the
        // restored URL is accepted. Otherwise it loads the start URL, so state saved under another
        // origin before an origin-change recreate is discarded.
        updater.prepareLaunch(savedInstanceState == null, () -> {
            if (savedInstanceState != null
                    && appOrigin.preference.equals(savedInstanceState.getString(ORIGIN_KEY))
                    && webView.restoreState(savedInstanceState) != null
                    && appOrigin.acceptsPage(webView.getUrl())) return;
            webView.loadUrl(appOrigin.appUrl);
        });
    }

    /**
     * Collects the install and update times (0 when package info is unavailable) and whether any
     * of three legacy data paths exists, then lets AppOrigin.defaultFor choose. A first choice is
     * written with commit(), which is synchronous. If that write fails, LEGACY is used and nothing
     * is stored.
     */
    private AppOrigin readPreferredOrigin() {
        SharedPreferences preferences =
                getSharedPreferences(ORIGIN_PREFERENCES, MODE_PRIVATE);
        long firstInstall = 0;
        long lastUpdate = 0;
        try {
            android.content.pm.PackageInfo info =
                    getPackageManager().getPackageInfo(getPackageName(), 0);
            firstInstall = info.firstInstallTime;
            lastUpdate = info.lastUpdateTime;
        } catch (android.content.pm.PackageManager.NameNotFoundException ignored) {
        }
        boolean legacyData =
                new File(getDataDir(), "app_webview").exists()
                || new File(getNoBackupFilesDir(), AppOrigin.LEGACY.biometricFile).exists()
                || new File(getNoBackupFilesDir(), AppOrigin.LEGACY.biometricFile + ".bak").exists();
        String stored = preferences.getString(ORIGIN_KEY, null);
        AppOrigin origin =
                AppOrigin.defaultFor(stored, firstInstall, lastUpdate, legacyData);
        if (stored == null
                && !preferences.edit().putString(ORIGIN_KEY, origin.preference).commit()) {
            return AppOrigin.LEGACY;
        }
        return origin;
    }

    /**
     * In a LEGACY session the dialog offers a confirmed trial of CANONICAL and, when CANONICAL is
     * the saved default, a button that restores LEGACY as default. In any other session it offers
     * opening the legacy address and, while LEGACY is still the default and an uncovered app page
     * is loaded, pinning the current address.
     */
    private void showOriginSettings() {
        if (!activityInteractive || activityDestroyed || originChangePending || isFinishing()) return;
        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                .setTitle("Адрес приложения")
                .setNegativeButton("Закрыть", null);
        if (appOrigin == AppOrigin.LEGACY) {
            dialog.setMessage("Текущий адрес: " + appOrigin.host
                    + ". Перед переходом сохраните зашифрованную копию. На новом адресе войдите в тот же аккаунт и откройте копию. Прежнее хранилище сохранится.")
                    .setPositiveButton("Подготовить переход", (d, which) -> confirmOriginTrial());
            if (preferredOrigin == AppOrigin.CANONICAL) {
                // savePreferredOrigin acts only when the target equals the session origin, which
                // holds here because the session is LEGACY.
                dialog.setNeutralButton("Прежний по умолчанию",
                        (d, which) -> savePreferredOrigin(AppOrigin.LEGACY));
            }
        } else {
            dialog.setMessage("Текущий адрес: " + appOrigin.host
                    + ". Прежнее хранилище можно открыть отдельно.")
                    .setNeutralButton("Прежний адрес",
                            (d, which) -> changeSessionOrigin(AppOrigin.LEGACY));
            if (preferredOrigin == AppOrigin.LEGACY
                    && BackPolicy.isAppUrl(appOrigin, webView.getUrl())
                    && !pageLoading && !biometrics.privacyCovered()) {
                dialog.setPositiveButton("Закрепить новый адрес",
                        (d, which) -> confirmPreferredOrigin());
            }
        }
        dialog.show();
    }

    private void confirmOriginTrial() {
        // Confirmation switches this session to CANONICAL without changing the stored default.
        originConfirmation("Переход на app.example",
                "На новом адресе потребуется войти в прежний аккаунт. Откройте свою актуальную зашифрованную копию и проверьте данные. Настройте биометрию заново при необходимости.",
                "Я сохранил зашифрованную копию",
                "Открыть новый адрес",
                () -> changeSessionOrigin(AppOrigin.CANONICAL));
    }

    private void confirmPreferredOrigin() {
        originConfirmation("Использовать новый адрес",
                "Закрепите адрес после проверки, что нужные записи и остатки открылись. Прежнее хранилище можно открыть через «Обновления программы → Адрес приложения».",
                "Я проверил нужные данные",
                "Использовать по умолчанию",
                () -> {
                    // The conditions are checked again at confirmation time, because the page or
                    // the cover state can change while the dialog is open.
                    if (appOrigin == AppOrigin.CANONICAL
                            && BackPolicy.isAppUrl(appOrigin, webView.getUrl())
                            && !pageLoading && !biometrics.privacyCovered()) {
                        savePreferredOrigin(AppOrigin.CANONICAL);
                    }
                });
    }

    /**
     * The stored default can change only to the origin of the current session. After a successful
     * synchronous write the override is cleared, because the session origin now equals the
     * default.
     */
    private void savePreferredOrigin(AppOrigin origin) {
        if (!activityInteractive || activityDestroyed || originChangePending
                || isFinishing() || appOrigin != origin) return;
        if (!getSharedPreferences(ORIGIN_PREFERENCES, MODE_PRIVATE)
                .edit().putString(ORIGIN_KEY, origin.preference).commit()) {
            toast("Не удалось сохранить основной адрес.");
            return;
        }
        preferredOrigin = origin;
        sessionOriginOverride = null;
        toast("Основной адрес сохранён: " + origin.host);
    }

    /**
     * Shows a dialog whose positive button stays disabled until the checkbox is ticked. The tick
     * and the activity state are checked again when the button is pressed.
     */
    private void originConfirmation(String title, String message, String checkboxLabel,
            String action, Runnable confirmed) {
        if (!activityInteractive || activityDestroyed || originChangePending || isFinishing()) return;
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = Math.round(24 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, 0);
        TextView text = new TextView(this);
        text.setText(message);
        layout.addView(text);
        CheckBox checked = new CheckBox(this);
        checked.setText(checkboxLabel);
        layout.addView(checked);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setView(layout)
                .setNegativeButton("Отмена", null)
                .setPositiveButton(action, (d, which) -> {
                    if (checked.isChecked() && activityInteractive && !activityDestroyed
                            && !isFinishing()) confirmed.run();
                })
                .create();
        dialog.show();
        // AlertDialog.getButton returns a button only after the dialog is shown, so disabling
        // happens after show().
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        checked.setOnCheckedChangeListener((button, isChecked) ->
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(isChecked));
    }

    /**
     * Refuses while a file chooser, export, achievement or template picker is open. Otherwise it
     * stops interactive work, stores the override (null when going back to the default) and
     * recreates the activity. The new onCreate reads the override, and because onSaveInstanceState
     * stored the old origin preference, the saved WebView state is not restored.
     */
    private void changeSessionOrigin(AppOrigin target) {
        if (!activityInteractive || activityDestroyed || originChangePending
                || isFinishing() || target == appOrigin) return;
        if (fileCallback != null || exportBusy || achievementBusy || templatePickerOpen) {
            toast("Завершите работу с открытым файлом и повторите переход.");
            return;
        }
        originChangePending = true;
        activityInteractive = false;
        sessionOriginOverride = target == preferredOrigin ? null : target;
        reminders.onNavigation(null);
        recreate();
    }

    /**
     * A chooser request that arrives while another is open, or after destruction, is answered with
     * null at once. The MIME list comes from WebPolicy and the route from ImagePickerPolicy. On
     * API 33 and up the system photo picker is tried first, with a fallback plan if it cannot
     * start. Otherwise a gallery or document chooser opens, optionally with a camera entry. Each
     * path returns true, so the WebView never shows its own chooser.
     */
    private boolean pickDocument(
            ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams params) {
        if (activityDestroyed || fileCallback != null) {
            callback.onReceiveValue(null);
            return true;
        }
        // A camera file left from an earlier request is deleted before a new one can be made.
        clearCameraCapture(false);
        fileCallback = callback;
        String[] requestedTypes = params.getAcceptTypes();
        String[] mimeTypes = WebPolicy.acceptedMimeTypes(requestedTypes);
        String intentType = mimeTypes.length == 1 ? mimeTypes[0] : "*/*";
        boolean multiple = params.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE;
        boolean photoRouteAvailable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
        int photoSelectionLimit = 1;
        // The device maximum is asked for only for multi-select, image-only requests without
        // capture. If the query throws, the photo picker route is marked unavailable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ImagePickerPolicy.isImageOnly(requestedTypes)
                && !params.isCaptureEnabled()
                && multiple) {
            try {
                photoSelectionLimit = MediaStore.getPickImagesMaxLimit();
            } catch (RuntimeException unavailable) {
                photoRouteAvailable = false;
            }
        }
        ImagePickerPolicy.Plan plan = ImagePickerPolicy.choose(Build.VERSION.SDK_INT,
                requestedTypes, params.isCaptureEnabled(), multiple,
                photoRouteAvailable, photoSelectionLimit);
        fileSelectionLimit = plan.selectionLimit;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && plan.route == ImagePickerPolicy.Route.PHOTO_PICKER) {
            Intent pick = new Intent(MediaStore.ACTION_PICK_IMAGES);
            pick.setType(mimeTypes.length == 1 ? mimeTypes[0] : "image/*");
            if (plan.allowMultiple) {
                pick.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, plan.selectionLimit);
            }
            try {
                startActivityForResult(pick, PICK_DOCUMENT);
                return true;
            } catch (ActivityNotFoundException | SecurityException unavailable) {
                // If the photo picker cannot start, the plan is recomputed with capture off and
                // the photo route unavailable, so the code below builds an ordinary chooser.
                plan = ImagePickerPolicy.choose(Build.VERSION.SDK_INT, requestedTypes,
                        false, multiple, false, photoSelectionLimit);
                fileSelectionLimit = plan.selectionLimit;
            }
        }
        Intent picker;
        if (plan.route == ImagePickerPolicy.Route.GALLERY) {
            picker = new Intent(Intent.ACTION_GET_CONTENT);
            picker.addCategory(Intent.CATEGORY_OPENABLE);
            picker.setType(mimeTypes.length == 1 ? mimeTypes[0] : "image/*");
            if (mimeTypes.length > 1) {
                picker.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
            }
            picker.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, plan.allowMultiple);
            picker = Intent.createChooser(picker, "Выберите изображения из галереи");
        } else {
            picker = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            picker.addCategory(Intent.CATEGORY_OPENABLE);
            picker.setType(intentType);
            if (mimeTypes.length > 1) {
                picker.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
            }
            picker.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, plan.allowMultiple);
            boolean imageRequested = Arrays.stream(mimeTypes)
                    .anyMatch(type -> type.startsWith("image/"));
            // The chooser title follows the accepted types: a receipt PDF title when PDF is
            // allowed, a photo-or-document title when any image type is allowed, otherwise a
            // backup-file title.
            String chooserTitle = Arrays.asList(mimeTypes).contains("application/pdf")
                    ? "Выберите PDF чека"
                    : imageRequested ? "Выберите фото или документ" : "Выберите резервную копию";
            picker = Intent.createChooser(picker, chooserTitle);
        }
        // The camera entry writes to a new temp JPEG in cache/camera, exposed through the app's
        // FileProvider. ClipData and the grant flags let the camera app write to that URI. If
        // anything fails, the camera entry is dropped and the chooser still opens without it.
        if (plan.includeCamera) try {
            File cameraDirectory = new File(getCacheDir(), "camera");
            if (!cameraDirectory.isDirectory() && !cameraDirectory.mkdirs()) {
                throw new IOException();
            }
            cameraFile = File.createTempFile("capture_", ".jpg", cameraDirectory);
            cameraOutputUri = FileProvider.getUriForFile(this,
                    getPackageName() + ".fileprovider", cameraFile);
            Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            capture.putExtra(MediaStore.EXTRA_OUTPUT, cameraOutputUri);
            capture.setClipData(ClipData.newRawUri("photo", cameraOutputUri));
            capture.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            picker.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                    new Intent[] { capture });
            cameraResultAllowed = true;
        } catch (IOException | IllegalArgumentException createFailure) {
            clearCameraCapture(false);
        }
        try {
            startActivityForResult(picker, PICK_DOCUMENT);
            return true;
        } catch (ActivityNotFoundException | SecurityException unavailable) {
            // The callback is answered with null and all picker state is reset, so the page is not
            // left waiting.
            ValueCallback<Uri[]> pending = fileCallback;
            fileCallback = null;
            clearCameraCapture(false);
            fileSelectionLimit = Integer.MAX_VALUE;
            if (pending != null) {
                pending.onReceiveValue(null);
            }
            toast("Системное окно выбора файла недоступно.");
            return true;
        }
    }

    /**
     * The fields are cleared before the file is touched, so later results cannot match the old
     * URI. When delayRevocation is true, as onActivityResult passes when the camera photo was
     * returned to the page, deletion is posted 60 000 ms later instead of happening now.
     */
    private void clearCameraCapture(boolean delayRevocation) {
        File file = cameraFile;
        cameraFile = null;
        cameraOutputUri = null;
        cameraResultAllowed = false;
        if (file == null) return;
        if (delayRevocation) {
            ui.postDelayed(() -> file.delete(), 60_000);
        } else {
            file.delete();
        }
    }

    /**
     * Only content URIs qualify. URIs from other providers are accepted as they are. URIs from the
     * app's own provider pass only if ImagePickerPolicy accepts them, given whether camera results
     * are allowed, whether the URI equals the camera output and the camera file's size (0 when it
     * is missing).
     */
    private boolean usablePickerUri(Uri uri) {
        if (uri == null || !"content".equals(uri.getScheme())) return false;
        if (!ImagePickerPolicy.isOwnProviderAuthority(
                uri.getAuthority(), getPackageName() + ".fileprovider")) return true;
        long size = cameraFile != null && cameraFile.isFile() ? cameraFile.length() : 0;
        return ImagePickerPolicy.allowsOwnProviderResult(
                cameraResultAllowed, uri.equals(cameraOutputUri), size);
    }

    private void saveCatalogTemplate() {
        // Ignored while a template picker or an export is already open.
        if (templatePickerOpen || exportBusy) return;
        Intent save = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        save.addCategory(Intent.CATEGORY_OPENABLE);
        save.setType("application/json");
        save.putExtra(Intent.EXTRA_TITLE, CatalogTemplate.FILE_NAME);
        try {
            // The flag is set before the picker starts, so onActivityResult can tell a result it
            // expects from a stray one.
            templatePickerOpen = true;
            startActivityForResult(save, SAVE_CATALOG_TEMPLATE);
        } catch (ActivityNotFoundException | SecurityException unavailable) {
            templatePickerOpen = false;
            reportExportError();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void readEncryptedBlob(String blobUrl) {
        if (exportBusy || achievementBusy || !appOrigin.acceptsPage(webView.getUrl())
                || !WebPolicy.isTrustedBlob(appOrigin, blobUrl)) return;
        exportBusy = true;
        String slot = "__finkompasExport_" + UUID.randomUUID().toString().replace("-", "");
        exportSlot = slot;
        String script = "(()=>{const k=" + JSONObject.quote(slot) + ";window[k]={pending:true};"
                + "fetch(" + JSONObject.quote(blobUrl) + ").then(r=>r.blob()).then(async b=>{"
                + "if(b.size>" + WebPolicy.MAX_EXPORT_BYTES + ")throw Error();const t=await b.text();const j=JSON.parse(t);"
                + "if(j.format!=='financial-compass-encrypted'||j.version!==1)throw Error();"
                + "window[k]={text:t};}).catch(()=>{window[k]={error:true}});return true})()";
        webView.evaluateJavascript(script, ignored -> pollExport(slot, 0));
    }

    /**
     * Stops when the slot was replaced or cancelled, or when the page is no longer accepted. With
     * attempts 0 to 80 and 100 ms between reads, it gives up after 81 reads, about 8 seconds plus
     * evaluation time.
     */
    private void pollExport(String slot, int attempt) {
        if (!slot.equals(exportSlot) || !appOrigin.acceptsPage(webView.getUrl())) {
            cancelExport();
            return;
        }
        if (attempt > 80) {
            cancelExport();
            toast("Не удалось прочитать копию. Повторите сохранение.");
            return;
        }
        String read = "JSON.stringify(window[" + JSONObject.quote(slot) + "]||{error:true})";
        // evaluateJavascript returns its value JSON-encoded, so the output of JSON.stringify
        // arrives as a JSON string literal. It is decoded once to a String, then parsed as the
        // envelope object.
        webView.evaluateJavascript(read, result -> {
            if (!slot.equals(exportSlot)) return;
            try {
                Object decoded = new JSONTokener(result).nextValue();
                if (!(decoded instanceof String)) throw new IOException();
                JSONObject envelope = new JSONObject((String) decoded);
                if (envelope.optBoolean("pending")) {
                    ui.postDelayed(() -> pollExport(slot, attempt + 1), 100);
                    return;
                }
                if (envelope.optBoolean("error")) throw new IOException();
                // The validated bytes wait in pendingExport, and exportSlot is cleared while
                // exportBusy stays true until the SAVE_DOCUMENT result arrives.
                pendingExport = EncryptedExport.validate(envelope.getString("text"));
                webView.evaluateJavascript(
                        "delete window[" + JSONObject.quote(slot) + "]", null);
                exportSlot = null;
                Intent save = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                save.addCategory(Intent.CATEGORY_OPENABLE);
                save.setType("application/json");
                // The suggested name carries the current date in yyyy-MM-dd with Locale.ROOT, so
                // the digits do not depend on the device locale.
                save.putExtra(Intent.EXTRA_TITLE,
                        "financial-compass-encrypted-"
                                + new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT)
                                .format(new Date()) + ".json");
                startActivityForResult(save, SAVE_DOCUMENT);
            } catch (Exception failure) {
                cancelExport();
                toast("Копия не сохранена: нужен корректный зашифрованный JSON до 16 МБ.");
            }
        });
    }

    /**
     * Removes the page-side slot if one exists and resets all export state. It runs on every
     * failure, on each page start and in onDestroy.
     */
    private void cancelExport() {
        if (exportSlot != null && webView != null) {
            webView.evaluateJavascript(
                    "delete window[" + JSONObject.quote(exportSlot) + "]", null);
        }
        exportSlot = null;
        pendingExport = null;
        exportBusy = false;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void readAchievementBlob(String blobUrl, String fileName) {
        if (exportBusy || achievementBusy || !activityInteractive
                || !AchievementPng.allowed(appOrigin, webView.getUrl(), blobUrl,
                fileName, "image/png", -1)) return;
        achievementBusy = true;
        String slot = "__finkompasAchievement_"
                + UUID.randomUUID().toString().replace("-", "");
        achievementSlot = slot;
        String script = "(()=>{const k=" + JSONObject.quote(slot) + ";window[k]={pending:true};"
                + "fetch(" + JSONObject.quote(blobUrl) + ").then(r=>r.blob())"
                + ".then(b=>{if(b.type!=='image/png'||b.size>" + AchievementPng.MAX_BYTES + ")throw Error();"
                + "if(!window[k])return;const f=new FileReader();"
                + "f.onerror=()=>{if(window[k])window[k]={error:true}};"
                + "f.onload=()=>{if(!window[k])return;const s=String(f.result);"
                + "if(!s.startsWith('data:image/png;base64,'))window[k]={error:true};"
                + "else window[k]={base64:s.slice(22)}};"
                + "f.readAsDataURL(b);}).catch(()=>{if(window[k])window[k]={error:true}});"
                + "return true})()";
        webView.evaluateJavascript(script, ignored -> pollAchievement(slot, fileName, 0));
    }

    /**
     * Checks everything again before the dialog, and reading starts only when the user presses the
     * positive button.
     */
    private void confirmAchievement(String blobUrl, String fileName) {
        if (exportBusy || achievementBusy || !activityInteractive
                || !AchievementPng.allowed(appOrigin, webView.getUrl(), blobUrl,
                fileName, "image/png", -1)) return;
        new AlertDialog.Builder(this)
                .setTitle("Поделиться достижением?")
                .setMessage("Откроется выбор приложения для PNG-картинки. Публикацию подтверждаете вы в выбранном приложении.")
                .setNegativeButton("Отмена", null)
                .setPositiveButton("Выбрать приложение",
                        (dialog, which) -> readAchievementBlob(blobUrl, fileName)).show();
    }

    /**
     * Asks the page for the download attribute of the one achievement anchor whose href equals the
     * blob URL. More than 8 such anchors, or anything other than exactly one match, yields an
     * empty string. achievementBusy blocks other jobs while the query runs.
     */
    private void resolveAchievementName(String blobUrl) {
        if (exportBusy || achievementBusy || !activityInteractive
                || !AchievementPng.allowedContext(appOrigin, webView.getUrl(), blobUrl,
                        "image/png", -1)) return;
        achievementBusy = true;
        String slot = achievementSlot = "__finkompasAchievementName_"
                + UUID.randomUUID().toString().replace("-", "");
        String script = "(()=>{const a=document.querySelectorAll('a[data-finkompas-achievement]');"
                + "if(a.length>8)return '';const m=Array.from(a).filter(x=>x.href==="
                + JSONObject.quote(blobUrl) + ");return m.length===1?m[0].getAttribute('download')||'':''})()";
        webView.evaluateJavascript(script, value -> {
            if (!slot.equals(achievementSlot)) return;
            try {
                // A reply longer than 256 characters is rejected before parsing. The decoded name
                // must still pass AchievementPng.allowed.
                if (value == null || value.length() > 256) throw new IOException();
                Object decoded = new JSONTokener(value).nextValue();
                if (!(decoded instanceof String)
                        || !AchievementPng.allowed(appOrigin, webView.getUrl(), blobUrl,
                        (String) decoded, "image/png", -1)) {
                    throw new IOException();
                }
                // Busy state is cleared first because confirmAchievement refuses to run while
                // achievementBusy is true.
                cancelAchievement();
                confirmAchievement(blobUrl, (String) decoded);
            } catch (Exception unavailable) {
                cancelAchievement();
                toast("Картинка достижения не найдена. Повторите действие.");
            }
        });
    }

    /**
     * Uses the same polling scheme as pollExport: it gives up after attempt 80 and stops when the
     * slot changes, the activity is no longer interactive, or the page is no longer the trusted
     * app.
     */
    private void pollAchievement(String slot, String fileName, int attempt) {
        if (!slot.equals(achievementSlot) || !activityInteractive || activityDestroyed
                || !AchievementPng.trustedApp(appOrigin, webView.getUrl())) {
            cancelAchievement();
            return;
        }
        if (attempt > 80) {
            cancelAchievement();
            toast("Не удалось подготовить картинку. Повторите действие.");
            return;
        }
        String read = "JSON.stringify(window[" + JSONObject.quote(slot) + "]||{error:true})";
        webView.evaluateJavascript(read, result -> {
            if (!slot.equals(achievementSlot)) return;
            try {
                // The reply's length is capped before it is parsed.
                if (result == null || result.length() > 13_981_528) throw new IOException();
                Object decoded = new JSONTokener(result).nextValue();
                if (!(decoded instanceof String)) throw new IOException();
                JSONObject envelope = new JSONObject((String) decoded);
                if (envelope.optBoolean("pending")) {
                    ui.postDelayed(() -> pollAchievement(slot, fileName, attempt + 1), 100);
                    return;
                }
                if (envelope.optBoolean("error")) throw new IOException();
                byte[] png = AchievementPng.base64(envelope.getString("base64"));
                webView.evaluateJavascript(
                        "delete window[" + JSONObject.quote(slot) + "]", null);
                // File work runs off the main thread. The bytes go to a randomly named file in
                // cache/achievement, are read back, validated and compared with what was written,
                // and only then shared.
                new Thread(() -> {
                    try {
                        File directory = new File(getCacheDir(), "achievement");
                        if (!directory.isDirectory() && !directory.mkdirs()) {
                            throw new IOException();
                        }
                        File target = new File(directory,
                                "finkompas-reserve-" + UUID.randomUUID() + ".png");
                        // The canonical parent must be the canonical achievement directory, or the
                        // write is refused.
                        if (!target.getCanonicalFile().getParentFile()
                                .equals(directory.getCanonicalFile())) {
                            throw new IOException();
                        }
                        try (OutputStream output = new FileOutputStream(target)) {
                            output.write(png);
                            output.flush();
                        }
                        byte[] stored = Files.readAllBytes(target.toPath());
                        AchievementPng.validate(stored);
                        if (!Arrays.equals(png, stored)) throw new IOException();
                        ui.post(() -> {
                            // State is checked again on the main thread, because the page or the
                            // activity may have changed while the file was written.
                            if (!slot.equals(achievementSlot) || !activityInteractive
                                    || activityDestroyed
                                    || !AchievementPng.trustedApp(appOrigin, webView.getUrl())) {
                                cancelAchievement();
                                return;
                            }
                            try {
                                Uri shared = FileProvider.getUriForFile(this,
                                        getPackageName() + ".fileprovider", target);
                                Intent send = new Intent(Intent.ACTION_SEND)
                                        .setType("image/png");
                                send.putExtra(Intent.EXTRA_STREAM, shared);
                                send.setClipData(ClipData.newRawUri(
                                        "Достижение Финансового компаса", shared));
                                send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                // The slot and busy flag are released before the chooser starts.
                                // The file URI is read-only for the receiver through the grant
                                // flag.
                                cancelAchievement();
                                startActivity(Intent.createChooser(send, "Поделиться достижением"));
                            } catch (Exception failure) {
                                cancelAchievement();
                                toast("Не удалось открыть выбор приложения для PNG-картинки.");
                            }
                        });
                    } catch (Exception failure) {
                        ui.post(() -> {
                            cancelAchievement();
                            toast("Не удалось безопасно подготовить PNG-картинку.");
                        });
                    }
                }, "achievement-png-share").start();
            } catch (Exception failure) {
                cancelAchievement();
                toast("Нужна PNG-картинка достижения до 5 МБ.");
            }
        });
    }

    /**
     * Deletes the page-side slot if one exists and releases the busy flag. It runs on each page
     * start, on failures, before sharing and in onDestroy.
     */
    private void cancelAchievement() {
        if (achievementSlot != null && webView != null) {
            webView.evaluateJavascript(
                    "delete window[" + JSONObject.quote(achievementSlot) + "]", null);
        }
        achievementSlot = null;
        achievementBusy = false;
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Updater results are handled elsewhere. The three local flows follow: template save,
        // export save and file pick.
        if (updater.onActivityResult(request)) return;
        if (request == SAVE_CATALOG_TEMPLATE) {
            // The picker flag is read and cleared together, so a result that arrives without an
            // open picker is ignored.
            boolean chooserWasOpen = templatePickerOpen;
            templatePickerOpen = false;
            Uri document = data == null ? null : data.getData();
            if (!chooserWasOpen || result != RESULT_OK || document == null
                    || !"content".equals(document.getScheme())) return;
            new Thread(() -> {
                try {
                    byte[] template;
                    // The template comes from the bundled asset through CatalogTemplate.read and
                    // is written in "w" mode on a worker thread. Failures are routed to
                    // reportExportError on the main thread.
                    try (InputStream input = getAssets().open(CatalogTemplate.ASSET_NAME)) {
                        template = CatalogTemplate.read(input);
                    }
                    try (OutputStream output = getContentResolver()
                            .openOutputStream(document, "w")) {
                        if (output == null) throw new IOException();
                        output.write(template);
                        output.flush();
                    }
                    ui.post(() -> toast("Шаблон статей сохранён. В нём только вымышленные примеры."));
                } catch (IOException | RuntimeException failure) {
                    ui.post(this::reportExportError);
                }
            }, "catalog-template-save").start();
            return;
        }
        if (request == SAVE_DOCUMENT) {
            // The payload is taken and export state cleared before any check, so a cancelled or
            // failed picker still ends the export flow.
            byte[] payload = pendingExport;
            pendingExport = null;
            exportBusy = false;
            Uri document = data == null ? null : data.getData();
            if (result != RESULT_OK || payload == null || document == null
                    || !"content".equals(document.getScheme())) return;
            new Thread(() -> {
                try (OutputStream output = getContentResolver()
                        .openOutputStream(document, "w")) {
                    if (output == null) throw new IOException();
                    output.write(payload);
                    output.flush();
                    ui.post(() -> toast("Зашифрованная копия сохранена."));
                } catch (IOException | RuntimeException failure) {
                    ui.post(this::reportExportError);
                }
            }, "encrypted-export").start();
            return;
        }
        if (request != PICK_DOCUMENT || fileCallback == null) return;
        List<Uri> selected = new ArrayList<>();
        // A result that arrives after the page is no longer accepted is treated as cancelled.
        boolean canceled = result != RESULT_OK || !appOrigin.acceptsPage(webView.getUrl());
        if (!canceled) {
            if (data != null && data.getClipData() != null) {
                int selectedCount = data.getClipData().getItemCount();
                // Too many items leave the selection empty, so the page receives null after the
                // toast.
                if (!ImagePickerPolicy.isResultWithinSelectionLimit(
                        selectedCount, fileSelectionLimit)) {
                    toast("Выбрано изображений: " + selectedCount + ". Выберите не более "
                            + fileSelectionLimit + " и повторите выбор.");
                } else {
                    for (int index = 0; index < selectedCount; index++) {
                        Uri uri = data.getClipData().getItemAt(index).getUri();
                        if (usablePickerUri(uri)) selected.add(uri);
                    }
                }
            } else {
                Uri uri = data == null ? null : data.getData();
                // Camera apps may return no data. The prepared output URI then stands in, but only
                // while camera results are allowed.
                if (uri == null && cameraResultAllowed) uri = cameraOutputUri;
                if (usablePickerUri(uri)) selected.add(uri);
            }
        }
        ValueCallback<Uri[]> callback = fileCallback;
        fileCallback = null;
        // If the camera photo is among the returned URIs, deletion of its file is delayed rather
        // than immediate.
        boolean usedCamera = cameraResultAllowed
                && cameraOutputUri != null && selected.contains(cameraOutputUri);
        clearCameraCapture(usedCamera);
        fileSelectionLimit = Integer.MAX_VALUE;
        // An empty selection is delivered as null, which the WebView treats as a cancelled pick.
        callback.onReceiveValue(selected.isEmpty()
                ? null : selected.toArray(new Uri[0]));
    }

    /**
     * Marks a failure as pending and tries to report it now. Nothing is queued after destruction.
     */
    private void reportExportError() {
        if (activityDestroyed) return;
        pendingExportError = true;
        flushExportError();
    }

    /**
     * Reporting waits until the activity is interactive, idle and has a WebView. Outside the app
     * page it shows a toast, unless the privacy cover is up, in which case the failure stays
     * pending. On the app page it dispatches a cancelable compass:native-action-error event with
     * code EXPORT_UNAVAILABLE.
     */
    private void flushExportError() {
        if (!pendingExportError || activityDestroyed || !activityInteractive || pageLoading
                || webView == null) return;
        String current = webView.getUrl();
        if (BiometricPolicy.page(appOrigin, current) != BiometricPolicy.Page.APP) {
            if (biometrics == null || !biometrics.privacyCovered()) {
                pendingExportError = false;
                toast("Не удалось сохранить файл. Данные приложения не изменены.");
            }
            return;
        }
        pendingExportError = false;
        String event = "compass:native-action-error";
        String script = "(()=>{const e=new CustomEvent(" + JSONObject.quote(event) + ","
                + "{cancelable:true,detail:{version:1,code:"
                + JSONObject.quote("EXPORT_UNAVAILABLE") + "}});"
                + "window.dispatchEvent(e);return e.defaultPrevented;})()";
        try {
            webView.evaluateJavascript(script, result -> finishExportError(current, result));
        } catch (RuntimeException unavailable) {
            finishExportError(current, null);
        }
    }

    /**
     * The failure is kept pending if the page or the activity state changed before the script
     * replied. A reply of "true" means the page called preventDefault and showed its own message.
     * Otherwise a toast appears, unless the cover is up.
     */
    private void finishExportError(String expectedPage, String result) {
        if (activityDestroyed) return;
        if (!activityInteractive || pageLoading || !expectedPage.equals(webView.getUrl())) {
            pendingExportError = true;
            return;
        }
        if ("true".equals(result)) return;
        if (biometrics != null && biometrics.privacyCovered()) {
            pendingExportError = true;
            return;
        }
        toast("Не удалось сохранить файл. Данные приложения не изменены.");
    }

    private void showError(String message) {
        // Ends the loading state and drops any back dispatch in progress, since the panel now
        // blocks back handling.
        pageLoading = false;
        backGate.invalidate();
        errorText.setText(message);
        errorPanel.setVisibility(View.VISIBLE);
    }

    private void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (webView != null) webView.invalidate();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The origin preference is stored next to the WebView state, so onCreate can reject state
        // saved under a different origin.
        outState.putString(ORIGIN_KEY, appOrigin.preference);
        webView.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // On API 33 and up a back callback is registered while the activity is started and removed
        // in onStop. Older versions reach handleSystemBack through onBackPressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && systemBackCallback == null) {
            systemBackCallback = BackApi33.register(this);
        }
        updater.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The interactive flag is set before the modules resume, so their guards already pass, and
        // a deferred export error gets another chance.
        activityInteractive = true;
        if (security != null) security.onResume();
        if (biometrics != null) biometrics.onResume();
        if (reminders != null) reminders.onResume();
        flushExportError();
    }

    @Override
    protected void onPause() {
        // Reminders pause before the interactive flag drops. The other modules pause after it, and
        // any back dispatch in progress is dropped.
        if (reminders != null) reminders.onPause();
        activityInteractive = false;
        if (security != null) security.onPause();
        if (biometrics != null) biometrics.onPause();
        backGate.invalidate();
        super.onPause();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        if (reminders != null) reminders.onUserInteraction();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (reminders != null) reminders.notificationIntent(intent);
    }

    @Override
    public void onRequestPermissionsResult(
            int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        if (reminders != null) reminders.onPermissionResult(request);
    }

    @Override
    protected void onStop() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && systemBackCallback != null) {
            BackApi33.unregister(this, systemBackCallback);
            systemBackCallback = null;
        }
        updater.onStop();
        super.onStop();
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onBackPressed() {
        handleSystemBack();
    }

    /**
     * Ignored while the error panel is shown. BackPolicy.decide gets the current and previous
     * history URLs. DISPATCH_APP runs the page's back script under the gate. GO_BACK navigates the
     * history. STAY on the login page opens the address settings.
     */
    private void handleSystemBack() {
        if (activityDestroyed || webView == null || errorPanel.getVisibility() == View.VISIBLE) return;
        String currentUrl = webView.getUrl();
        String previousUrl = null;
        WebBackForwardList history = webView.copyBackForwardList();
        int previousIndex = history.getCurrentIndex() - 1;
        if (previousIndex >= 0) {
            WebHistoryItem previous = history.getItemAtIndex(previousIndex);
            if (previous != null) previousUrl = previous.getUrl();
        }
        BackPolicy.Action action = BackPolicy.decide(
                appOrigin, currentUrl, previousUrl, activityInteractive, pageLoading);
        if (action == BackPolicy.Action.DISPATCH_APP) {
            // An id of 0 means the gate refused a new dispatch. Otherwise the gate completes from
            // the script callback or after 750 ms, whichever comes first.
            long id = backGate.begin(android.os.SystemClock.elapsedRealtime());
            if (id == 0) return;
            webView.evaluateJavascript(BackPolicy.APP_BACK_SCRIPT, result -> backGate.complete(id));
            ui.postDelayed(() -> backGate.complete(id), 750);
        } else if (action == BackPolicy.Action.GO_BACK && webView.canGoBack()) {
            // Marked as loading at once, so repeated presses do not start another back step before
            // onPageStarted.
            pageLoading = true;
            backGate.invalidate();
            webView.goBack();
        } else if (action == BackPolicy.Action.STAY && activityInteractive && !pageLoading
                && BiometricPolicy.page(appOrigin, currentUrl) == BiometricPolicy.Page.LOGIN) {
            showOriginSettings();
        }
    }

    @Override
    protected void onDestroy() {
        // The destroyed flag is set first, so callbacks arriving during teardown return early. A
        // waiting file callback is answered with null, the camera file is deleted now, and the
        // WebView is destroyed last, before super.
        activityDestroyed = true;
        pendingExportError = false;
        if (windowLayout != null) windowLayout.destroy();
        activityInteractive = false;
        if (security != null) security.destroy();
        if (reminders != null) reminders.destroy();
        if (biometrics != null) biometrics.destroy();
        if (appIcons != null) appIcons.destroy();
        if (haptic != null) haptic.destroy();
        backGate.destroy();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && systemBackCallback != null) {
            BackApi33.unregister(this, systemBackCallback);
            systemBackCallback = null;
        }
        ValueCallback<Uri[]> callback = fileCallback;
        fileCallback = null;
        clearCameraCapture(false);
        if (callback != null) callback.onReceiveValue(null);
        cancelExport();
        cancelAchievement();
        updater.destroy();
        webView.destroy();
        super.onDestroy();
    }

    /**
     * Holds the API 33 back-callback calls. The callback is kept as Object in systemBackCallback,
     * so only this nested class names OnBackInvokedCallback.
     */
    private static final class BackApi33 {
        @android.annotation.TargetApi(Build.VERSION_CODES.TIRAMISU)
        static Object register(MainActivity activity) {
            OnBackInvokedCallback callback = activity::handleSystemBack;
            activity.getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
            return callback;
        }

        @android.annotation.TargetApi(Build.VERSION_CODES.TIRAMISU)
        static void unregister(MainActivity activity, Object callback) {
            activity.getOnBackInvokedDispatcher()
                    .unregisterOnBackInvokedCallback((OnBackInvokedCallback) callback);
        }
    }
}
