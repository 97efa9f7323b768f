/*
 * Checks a signed release manifest, downloads the newer APK into the cache, verifies it and hands
 * it to Android's package installer, optionally holding the app's first screen until this
 * finishes. Network and disk work runs on one background thread inside check, which verifies the
 * manifest, downloads and checks the file, then posts back to the main thread to store the result
 * and either offer or start the install. All other fields are read and written on the main thread;
 * only busy crosses threads. The host calls prepareLaunch before onStart, then onStart and onStop
 * with its lifecycle, forwards activity results to onActivityResult, and calls destroy last.
 */
package ru.talleza.finkompas;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class NativeUpdater {
    /**
     * Request codes let onActivityResult tell the settings-screen return apart from the installer
     * return.
     */
    private static final int UNKNOWN_SOURCE_REQUEST = 1080;
    private static final int INSTALL_REQUEST = 1081;

    private final Activity activity;
    private final SharedPreferences preferences;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * One thread, so a check's download and verification never overlap another check; the busy
     * flag drops extra requests instead of queueing them.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Posted by onStart for WAIT_MS; if the gate is still waiting when it fires, the app opens
     * without waiting for the check.
     */
    private final Runnable startupTimeout = () -> {
        if (this.startup != null && this.startup.waiting()) finishStartup();
    };
    /**
     * Runs on the main looper only between onStart and onStop, which add and remove it.
     */
    private final Runnable periodicCheck = new Runnable() {
        @Override public void run() {
            if (!started || destroyed) return;
            if (automaticEnabled()) check(false);
            // This reschedules every 6 h even while automatic checking is off, so turning it back
            // on takes effect at the next tick.
            ui.postDelayed(this, UpdateSchedule.INTERVAL_MS);
        }
    };

    private AlertDialog startupDialog;
    private StartupUpdateGate startup;
    private Runnable openApplication;
    /**
     * Set together with downloadedManifest on the main thread only after download and verification
     * succeed; offerInstall and the settings button need both to be non-null.
     */
    private File downloaded;
    /**
     * Remembers the package while Android's unknown-sources settings screen is open, so the
     * install can resume on return.
     */
    private File installAfterPermission;
    private UpdateManifest downloadedManifest;
    private boolean destroyed;
    private boolean started;
    /**
     * Set when an install offer arrives while the screen is stopped; the next onStart shows it.
     */
    private boolean deferredInstallOffer;
    /**
     * Volatile because the worker clears it in its finally block while the main thread reads it in
     * check.
     */
    private volatile boolean busy;

    NativeUpdater(Activity activity) {
        this.activity = activity;
        // Holds the keys "automatic", "last-check" and "highest-offered" used below.
        preferences = activity.getSharedPreferences("package-updates", Activity.MODE_PRIVATE);
    }

    /**
     * Must run before onStart, which reads startup without a null check. When the gate is not
     * waiting, the app opens at once.
     */
    void prepareLaunch(boolean freshLaunch, Runnable openApplication) {
        this.openApplication = openApplication;
        startup = new StartupUpdateGate(freshLaunch, automaticEnabled());
        if (!startup.waiting()) {
            finishStartup();
        }
    }

    /**
     * openApplication is cleared before it runs, so the several callers (timeout, dialog button or
     * cancel, check's finally, onStop, install results) open the app at most once.
     */
    private void finishStartup() {
        startup.open();
        ui.removeCallbacks(startupTimeout);
        dismissStartup();
        Runnable next = openApplication; openApplication = null;
        if (next != null && !destroyed && !activity.isFinishing()) next.run();
    }

    private void dismissStartup() {
        if (startupDialog != null) { startupDialog.dismiss(); startupDialog = null; }
    }

    /**
     * Removing periodicCheck first keeps a repeated onStart from scheduling two chains.
     */
    void onStart() {
        if (destroyed) return;
        started = true;
        ui.removeCallbacks(periodicCheck);
        if (startup.waiting()) {
            startupDialog = new AlertDialog.Builder(activity)
                    .setTitle("Проверяем обновления")
                    .setMessage("Новая версия загрузится автоматически. Android попросит подтвердить установку.")
                    .setNegativeButton("Открыть приложение", (dialog, which) -> finishStartup())
                    .setOnCancelListener(dialog -> finishStartup())
                    .create();
            startupDialog.show();
            // FLAG_SECURE keeps this dialog out of screenshots and the recent-apps thumbnail.
            startupDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            ui.postDelayed(startupTimeout, StartupUpdateGate.WAIT_MS);
            // If automatic checking is off or a check is already running, this returns at once and
            // the timeout or the button still opens the app.
            check(false);
        } else if (!startup.installing() && UpdateSchedule.checkOnStart(automaticEnabled(),
                preferences.getLong("last-check", 0), System.currentTimeMillis())) {
            check(false);
        }
        ui.postDelayed(periodicCheck, UpdateSchedule.INTERVAL_MS);
        if (deferredInstallOffer) { deferredInstallOffer = false; offerInstall(); }
    }

    /**
     * Leaving the screen while the gate waits opens the app, provided the activity is not
     * finishing.
     */
    void onStop() {
        started = false;
        ui.removeCallbacks(periodicCheck);
        if (startup != null && startup.waiting()) finishStartup();
    }

    private boolean automaticEnabled() { return preferences.getBoolean("automatic", UpdateSchedule.DEFAULT_AUTOMATIC); }

    /**
     * Each of the three buttons saves the checkbox; closing the dialog with Back leaves the stored
     * setting unchanged.
     */
    void showSettings(Runnable openInBrowser) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(40, 20, 40, 20);
        TextView details = new TextView(activity);
        details.setText("Версия " + BuildConfig.VERSION_NAME + "\nПри новом запуске проверяем и скачиваем обновление. Если оно готово до открытия приложения, сразу откроется установщик Android. Проверка задержит вход не более чем на 5 секунд: можно открыть приложение сразу. Более долгая загрузка продолжится, а установка подождёт следующего запуска. Во время работы проверяем каждые 6 часов. Финансы и синхронизация не затрагиваются. Уже начатая загрузка может завершиться после выключения автопроверки. Android может запросить разрешение на установку из этого источника.");
        layout.addView(details);
        CheckBox automatic = new CheckBox(activity);
        automatic.setText("Проверять и загружать автоматически");
        automatic.setChecked(automaticEnabled());
        layout.addView(automatic);
        ScrollView scroller = new ScrollView(activity);
        scroller.addView(layout);
        new AlertDialog.Builder(activity)
                .setTitle("Обновления программы")
                .setView(scroller)
                .setNegativeButton("Закрыть", (dialog, which) -> preferences.edit().putBoolean("automatic", automatic.isChecked()).apply())
                .setNeutralButton("Адрес приложения", (dialog, which) -> {
                    preferences.edit().putBoolean("automatic", automatic.isChecked()).apply();
                    openInBrowser.run();
                })
                .setPositiveButton("Проверить сейчас", (dialog, which) -> {
                    preferences.edit().putBoolean("automatic", automatic.isChecked()).apply();
                    // A package already downloaded and verified is offered again rather than
                    // fetched a second time.
                    if (downloaded != null && downloadedManifest != null) offerInstall();
                    else check(true);
                }).show();
    }

    /**
     * Manual checks ignore the automatic setting; a check already running makes this return
     * without doing anything.
     */
    private void check(boolean manual) {
        if (busy || destroyed || (!manual && !automaticEnabled())) return;
        busy = true;
        worker.execute(() -> {
            try {
                JSONObject publicKey;
                // The verification key ships in the app's assets and is capped at 32 KiB when
                // read.
                try (InputStream input = activity.getAssets().open("update-public-key.json")) {
                    publicKey = new JSONObject(new String(readBounded(input, 32_768), java.nio.charset.StandardCharsets.UTF_8));
                }
                HttpURLConnection connection = open(WebPolicy.UPDATE_ORIGIN + "/releases/android-next.json");
                byte[] manifestBytes;
                try (InputStream input = connection.getInputStream()) {
                    manifestBytes = readBounded(input, UpdateManifest.MAX_MANIFEST_BYTES);
                } finally {
                    connection.disconnect();
                }
                // Nothing in the manifest is used before it verifies against the key, and
                // last-check is written only after that succeeds.
                UpdateManifest manifest = UpdateManifest.verify(manifestBytes, publicKey);
                preferences.edit().putLong("last-check", System.currentTimeMillis()).apply();
                // A manifest at the installed versionCode or lower counts as up to date. It is not
                // an error and does not touch highest-offered.
                if (manifest.versionCode <= BuildConfig.VERSION_CODE) {
                    if (manual) post(() -> toast("Установлена актуальная версия программы."));
                    return;
                }
                // Guards against going back to an older offer: with highest-offered 42, installed
                // 40 and a manifest saying 41, the check throws; 42 itself passes, so retrying the
                // same release still works.
                if (manifest.versionCode < preferences.getInt("highest-offered", 0)) {
                    throw new SecurityException("Stale update manifest");
                }
                preferences.edit().putInt("highest-offered", manifest.versionCode).apply();
                File apk = download(manifest);
                verifyPackage(apk, manifest);
                // Manual checks show the install dialog. Automatic ones start the installer
                // directly only when the gate grants the install; otherwise the file is kept for a
                // later offer.
                post(() -> {
                    downloaded = apk;
                    downloadedManifest = manifest;
                    if (manual) offerInstall();
                    else if (startup.claimInstall(started, automaticEnabled())) {
                        ui.removeCallbacks(startupTimeout);
                        dismissStartup();
                        beginInstall();
                    }
                });
            } catch (Exception exception) {
                // Automatic checks fail silently; only manual ones report the failure.
                if (manual) post(() -> toast("Проверка обновления не удалась. Данные не изменены; неподтверждённый пакет не установлен."));
            } finally {
                busy = false;
                // Releases a waiting startup whether the check succeeded, found nothing newer, or
                // failed.
                post(() -> { if (startup.waiting()) finishStartup(); });
            }
        });
    }

    /**
     * Accepts only addresses the origin rule allows and only a plain 200 response. Redirects are
     * not followed, so a 3xx becomes an IOException. On failure the connection is closed here; on
     * success the caller must disconnect it.
     */
    private static HttpURLConnection open(String address) throws IOException {
        if (!AppOrigin.LEGACY.acceptsPage(address)) throw new IOException("Unexpected update origin");
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try {
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(30_000);
            // Asking for no compression keeps the declared content length equal to the APK byte
            // count checked in download.
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setRequestProperty("User-Agent", "FinKompasAndroid-Update/" + BuildConfig.VERSION_NAME);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Unexpected update response");
            }
            return connection;
        } catch (IOException | RuntimeException exception) {
            connection.disconnect();
            throw exception;
        }
    }

    /**
     * Reuses a cached file whose length and hash still match. Otherwise it streams into a ".part"
     * file while hashing and renames it only after the size and hash match. The finally block
     * removes a leftover part file after any failure.
     */
    private File download(UpdateManifest manifest) throws Exception {
        File directory = new File(activity.getCacheDir(), "updates");
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Update cache unavailable");
        File finalFile = new File(directory, manifest.fileName);
        if (finalFile.isFile()) try { verifyHash(finalFile, manifest); return finalFile; }
        catch (Exception stale) { /* A damaged cache is replaced below. */ }
        File partial = new File(directory, manifest.fileName + ".part");
        HttpURLConnection connection = open(manifest.url);
        try {
            long declared = connection.getContentLengthLong();
            // A length of -1 means the server sent none, so only a declared positive length is
            // compared.
            if (declared > 0 && declared != manifest.size) throw new IOException("APK length mismatch");
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long total = 0;
            try (InputStream input = connection.getInputStream(); FileOutputStream output = new FileOutputStream(partial)) {
                byte[] buffer = new byte[32_768];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    total += read;
                    // This is checked per chunk, before writing, so an oversized stream stops
                    // within one buffer.
                    if (total > manifest.size || total > UpdateManifest.MAX_APK_BYTES) throw new IOException("APK too large");
                    digest.update(buffer, 0, read);
                    output.write(buffer, 0, read);
                }
                // Syncing before the rename makes sure the verified bytes are on disk before the
                // file gets its final name.
                output.getFD().sync();
            }
            // Also catches short streams: a manifest size of 1000 with a stream ending at 900
            // fails here.
            if (total != manifest.size || !hex(digest.digest()).equals(manifest.sha256)) {
                throw new SecurityException("APK hash mismatch");
            }
            if (finalFile.exists() && !finalFile.delete()) throw new IOException("Cannot replace cached package");
            if (!partial.renameTo(finalFile)) throw new IOException("Cannot finalize verified package");
            return finalFile;
        } finally {
            connection.disconnect();
            if (partial.exists()) //noinspection ResultOfMethodCallIgnored
                partial.delete();
        }
    }

    /**
     * Checks before writing, so exactly maxBytes is allowed and one more byte fails; with 32768
     * that is eight full 4096-byte reads.
     */
    private static byte[] readBounded(InputStream input, int maxBytes) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = input.read(buffer)) != -1) {
            if (output.size() + read > maxBytes) throw new IOException("Response too large");
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    /**
     * Comparing the length first avoids hashing a file that cannot match.
     */
    private static void verifyHash(File file, UpdateManifest manifest) throws Exception {
        if (file.length() != manifest.size) throw new SecurityException("Package length mismatch");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[32_768];
            int read;
            while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        if (!hex(digest.digest()).equals(manifest.sha256)) throw new SecurityException("Package hash mismatch");
    }

    /**
     * Reads the downloaded archive and requires the app's own package name, the manifest's version
     * name and code, and a code above the installed one. Both packages must have exactly one
     * signer with byte-identical certificates, so a package with more than one signer is rejected.
     */
    private void verifyPackage(File apk, UpdateManifest manifest) throws Exception {
        PackageManager packageManager = activity.getPackageManager();
        // API 28 and later report signers through signingInfo; older releases use the signatures
        // array.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo currentPackage = packageManager.getPackageInfo(activity.getPackageName(), flags);
        PackageInfo updatePackage = packageManager.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
        if (updatePackage == null || !activity.getPackageName().equals(updatePackage.packageName)
                || !manifest.version.equals(updatePackage.versionName)
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? updatePackage.getLongVersionCode() : updatePackage.versionCode) != manifest.versionCode
                || manifest.versionCode <= BuildConfig.VERSION_CODE) {
            throw new SecurityException("Unexpected APK identity/version");
        }
        Signature[] current = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? currentPackage.signingInfo.getApkContentsSigners() : currentPackage.signatures;
        Signature[] candidate = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? updatePackage.signingInfo.getApkContentsSigners() : updatePackage.signatures;
        if (current == null || candidate == null || current.length != 1 || candidate.length != 1
                || !Arrays.equals(current[0].toByteArray(), candidate[0].toByteArray())) {
            throw new SecurityException("APK publisher changed");
        }
    }

    private void offerInstall() {
        if (downloaded == null || downloadedManifest == null) return;
        // The offer is kept for the next onStart unless the updater has been destroyed.
        if (!started || destroyed || activity.isFinishing()) { deferredInstallOffer = !destroyed; return; }
        new AlertDialog.Builder(activity)
                .setTitle("Новая версия " + downloadedManifest.version)
                .setMessage("Подписанный пакет проверен и загружен. Перед обновлением сохраните и заблокируйте хранилище. Установка не удаляет данные и требует подтверждения Android.")
                .setNegativeButton("Позже", null)
                .setPositiveButton("Хранилище заблокировано — установить", (dialog, which) -> beginInstall())
                .show();
    }

    /**
     * The file is checked again here because it sits in the cache between download and the user's
     * tap.
     */
    private void beginInstall() {
        try {
            verifyHash(downloaded, downloadedManifest);
            verifyPackage(downloaded, downloadedManifest);
            if (!activity.getPackageManager().canRequestPackageInstalls()) {
                installAfterPermission = downloaded;
                // Sends the user to grant install permission; onActivityResult resumes with the
                // remembered file.
                activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName())), UNKNOWN_SOURCE_REQUEST);
                return;
            }
            // The authority must match the file provider declared for this app, or getUriForFile
            // throws and the catch below runs.
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", downloaded);
            Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE)
                    .setData(uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    .putExtra(Intent.EXTRA_RETURN_RESULT, true);
            activity.startActivityForResult(intent, INSTALL_REQUEST);
        } catch (Exception exception) {
            toast("Установка не начата. Пакет или разрешение Android не прошли проверку.");
            // Any failure to start the install also releases a startup that was held for it.
            if (startup.installing()) finishStartup();
        }
    }

    /**
     * Returns true when the request code belongs to the updater. The installer result ends a held
     * startup whatever its outcome. The settings result retries the install only if permission is
     * now granted.
     */
    boolean onActivityResult(int requestCode) {
        if (requestCode == INSTALL_REQUEST) {
            if (startup.installing()) finishStartup();
            return true;
        }
        if (requestCode == UNKNOWN_SOURCE_REQUEST) {
            File pending = installAfterPermission; installAfterPermission = null;
            if (pending != null && activity.getPackageManager().canRequestPackageInstalls()) beginInstall();
            else if (startup.installing()) finishStartup();
            return true;
        }
        return false;
    }

    private static String hex(byte[] bytes) {
        StringBuilder value = new StringBuilder(bytes.length * 2);
        // Masking with 0xff avoids sign extension, so byte -1 becomes "ff". The output is
        // lowercase, and equals is case-sensitive, so manifest.sha256 must be lowercase hex to
        // match.
        for (byte item : bytes) value.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return value.toString();
    }

    /**
     * Work posted after destroy, or while the activity is finishing, is dropped.
     */
    private void post(Runnable action) { ui.post(() -> { if (!destroyed && !activity.isFinishing()) action.run(); }); }
    private void toast(String text) { Toast.makeText(activity, text, Toast.LENGTH_LONG).show(); }

    /**
     * Stops the periodic check and the startup gate, and interrupts any running worker task.
     */
    void destroy() {
        destroyed = true; onStop(); ui.removeCallbacks(startupTimeout); dismissStartup();
        openApplication = null; worker.shutdownNow();
    }
}
