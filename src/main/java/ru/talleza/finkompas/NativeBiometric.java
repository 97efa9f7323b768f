/*
 * Keeps a WebView-hosted app behind an opaque native cover whenever an enrollment record exists,
 * and unlocks it with a hardware-backed AES-GCM Keystore key that needs a biometric prompt for
 * every use. Pages on the app origin reach this class through a web message listener: receive
 * answers bookkeeping ops directly and turns each biometric op into one Pending, which start
 * prepares and authenticated completes. Enrollment encrypts the page's lineage, credential and
 * material into a record in no-backup storage. Unlock returns the decrypted material with a
 * single-use grant, while login posts the credential to the device-login endpoint and installs the
 * returned session cookie before handing the material over. The navigation, pause, resume and
 * destroy hooks bump an epoch counter and cancel the pending op, so results begun under an earlier
 * page or foreground period are discarded. The network request runs on one worker thread and posts
 * its outcome back to the main looper.
 */
package ru.talleza.finkompas;

import android.app.Activity;
import android.app.KeyguardManager;
import android.graphics.Color;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.LongSupplier;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/** Device biometrics: the OS key is AAD-bound and requires authentication for every use. */
final class NativeBiometric {
  /**
   * Every Keystore alias this class creates starts with this prefix followed by a random UUID;
   * Record.parse and deleteAlias accept only aliases of that shape.
   */
  private static final String ALIAS_PREFIX = "finkompas.biometric.v1.";
  private final AppOrigin appOrigin;
  /**
   * Remembers the pause time and grace period, so onPause and onResume can tell whether the
   * auto-lock delay has run out while the app was away.
   */
  private final SecurityPolicy.BackgroundGate backgroundGate = new SecurityPolicy.BackgroundGate();
  private final Activity activity;
  private final WebView web;
  private final Guard guard;
  private final LongSupplier autoLockDelay;
  private final Runnable privacyChanged;
  private final Handler ui = new Handler(Looper.getMainLooper());
  /**
   * Prompt callbacks and the cancel button run through this executor on the main looper, so they
   * read and change fields on the same thread as the lifecycle hooks.
   */
  private final Executor callbackExecutor = r -> ui.post(r);
  /**
   * A single worker runs the device-login request; destroy stops it with shutdownNow.
   */
  private final ExecutorService network = Executors.newSingleThreadExecutor();
  /**
   * Holds the encrypted enrollment record. AtomicFile may leave a .bak file during a write, and
   * hasRecord counts that file too.
   */
  private final AtomicFile file;
  private final LinearLayout cover;
  private final TextView notice;
  private final Button retry;
  /**
   * Holds the grant issued by keyResult until a complete request consumes it or clearGrant drops
   * it.
   */
  private final BiometricPolicy.Grant confirmation = new BiometricPolicy.Grant();
  /**
   * These values are captured once in the constructor, so showCover(false) restores the WebView's
   * own settings rather than forcing defaults.
   */
  private final boolean channelAvailable;
  private final int webAccessibility;
  private final boolean webEnabled, webFocusable, webFocusableInTouchMode;
  /**
   * Decrypted material kept after an automatic unlock or native login until the page claims it
   * with resume, or until the HANDOFF_MS timer clears it.
   */
  private BiometricPolicy.Handoff handoff;
  /**
   * The single in-flight biometric operation; while it is set, new enroll, unlock, login, resume
   * and disable requests get BUSY.
   */
  private Pending pending;
  /**
   * locked means the app needs confirmation; fallbackReady lets the page show its password form
   * while locked; autoAttempted limits the automatic prompt to once per page.
   */
  private boolean locked, destroyed, passwordFallback, fallbackReady, autoAttempted;
  private long epoch; // invalidates requests started before the last navigation or pause
  private Runnable backgroundLock;
  private String currentUrl;

  NativeBiometric(Activity activity, WebView web, FrameLayout root, AppOrigin appOrigin,
      Guard guard, LongSupplier autoLockDelay, Runnable privacyChanged) {
    this.appOrigin = appOrigin;
    this.activity = activity;
    this.web = web;
    this.guard = guard;
    this.autoLockDelay = autoLockDelay;
    this.privacyChanged = privacyChanged;
    webAccessibility = web.getImportantForAccessibility();
    webEnabled = web.isEnabled();
    webFocusable = web.isFocusable();
    webFocusableInTouchMode = web.isFocusableInTouchMode();
    // The record lives under getNoBackupFilesDir, so it is excluded from automatic backup.
    file = new AtomicFile(new File(activity.getNoBackupFilesDir(), appOrigin.biometricFile));
    cover = new LinearLayout(activity);
    cover.setOrientation(LinearLayout.VERTICAL);
    cover.setGravity(Gravity.CENTER);
    cover.setPadding(32, 32, 32, 32);
    cover.setBackgroundColor(Color.rgb(0xEA, 0xF8, 0xF2));
    // A clickable, focusable cover takes the touches and focus that would otherwise reach the
    // WebView underneath.
    cover.setClickable(true);
    cover.setFocusable(true);
    cover.setFocusableInTouchMode(true);
    cover.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    notice = new TextView(activity);
    notice.setTextSize(18);
    notice.setTextColor(Color.rgb(0x12, 0x44, 0x34));
    notice.setText("Подтвердите вход в Финансовый компас");
    notice.setGravity(Gravity.CENTER);
    cover.addView(notice);
    retry = new Button(activity);
    retry.setText("Разблокировать отпечатком");
    retry.setMinHeight(48);
    cover.addView(retry);
    Button fallback = new Button(activity);
    fallback.setText("Использовать пароль");
    fallback.setMinHeight(48);
    cover.addView(fallback);
    // The retry button forces a new prompt even after the automatic attempt for this page has been
    // used.
    retry.setOnClickListener(v -> beginAutomatic(true));
    fallback.setOnClickListener(v -> requestPasswordFallback());
    // -1 is MATCH_PARENT, so the cover fills the root in both directions.
    root.addView(cover, new FrameLayout.LayoutParams(-1, -1));
    // Any record file, even an unreadable one, starts the app locked and covered.
    locked = hasRecord();
    showCover(locked);
    // Without the web message listener no page can reach this class, and available() then reports
    // false.
    channelAvailable = WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER);
    if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
      // The listener is registered only for the app origin. Each message is checked again against
      // the source, main-frame flag, current URL, guard and destroyed state, and must be a string.
      // A message that fails any check is dropped without a reply.
      WebViewCompat.addWebMessageListener(web, BiometricPolicy.BRIDGE,
          Collections.singleton(appOrigin.origin), (view, message, sourceOrigin, isMainFrame, replyProxy) -> {
            // This local shadows the field of the same name and holds the URL the WebView reports
            // now.
            String currentUrl = view.getUrl();
            if (BiometricPolicy.source(appOrigin, sourceOrigin.toString(), isMainFrame, currentUrl)
                && guard.active() && !destroyed && message.getType() == WebMessageCompat.TYPE_STRING) {
              receive(message.getData(), replyProxy);
            }
          });
    }
  }

  /**
   * Showing the cover takes focus, input, enablement and accessibility away from the WebView.
   * Hiding it restores the values captured in the constructor.
   */
  private void showCover(boolean show) {
    cover.setVisibility(show ? View.VISIBLE : View.GONE);
    if (show) {
      // Keep focus, input and accessibility away from the WebView behind the cover.
      web.clearFocus();
      web.setFocusable(false);
      web.setFocusableInTouchMode(false);
      web.setEnabled(false);
      web.setImportantForAccessibility(WebView.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
      cover.bringToFront();
      cover.requestFocus();
      InputMethodManager input = activity.getSystemService(InputMethodManager.class);
      // Hides any open keyboard so typing cannot reach a page that is now covered.
      if (input != null) input.hideSoftInputFromWindow(web.getWindowToken(), 0);
    } else {
      web.setEnabled(webEnabled);
      web.setFocusable(webFocusable);
      web.setFocusableInTouchMode(webFocusableInTouchMode);
      web.setImportantForAccessibility(webAccessibility);
      web.requestFocus();
    }
    // Runs on every show and hide, so the host sees each change of cover state.
    if (privacyChanged != null) privacyChanged.run();
  }

  /**
   * Stays true while locked even after fallbackReady has hidden the cover for the password form.
   */
  boolean privacyCovered() {
    return locked || cover.getVisibility() == View.VISIBLE;
  }

  /**
   * Needs a parseable record, whereas hasRecord checks only that a file exists; a corrupt file
   * counts as a record but not as an enrollment.
   */
  boolean hasEnrollment() { return readRecord() != null; }
  private boolean hasRecord() {
    // The .bak name is the backup AtomicFile keeps next to the base file, so an interrupted write
    // still counts as enrolled.
    return file.getBaseFile().exists()
        || new File(file.getBaseFile() + ".bak").exists();
  }

  /**
   * A Pending stays valid only while it is still the pending op, the epoch is unchanged, the guard
   * is active, and both the WebView URL and the last committed URL equal the URL captured at
   * start. Any navigation or pause bumps epoch and invalidates it.
   */
  private boolean active(Pending p) {
    return !destroyed && pending == p && p.epoch == epoch && guard.active()
        && p.url.equals(web.getUrl()) && p.url.equals(currentUrl);
  }

  /**
   * After this runs, makeHandoff's delayed check sees a different object, so the old timer does
   * nothing.
   */
  private void clearHandoff() {
    if (handoff != null) handoff.clear();
    handoff = null;
  }

  private void clearGrant() { confirmation.clear(); }

  /**
   * Fires a window CustomEvent only on the APP page. The name is JSON-quoted into a JavaScript
   * string literal, and detail carries passwordFallback and pendingUnlock. Evaluation errors are
   * ignored.
   */
  private void emit(String name) {
    if (BiometricPolicy.page(appOrigin, web.getUrl()) != BiometricPolicy.Page.APP || destroyed) return;
    try {
      JSONObject detail = new JSONObject()
          .put("passwordFallback", passwordFallback)
          .put("pendingUnlock", handoff != null);
      web.evaluateJavascript("window.dispatchEvent(new CustomEvent("
          + JSONObject.quote(name) + ",{detail:" + detail + "}));", null);
    } catch (Exception ignored) {}
  }

  void onNavigation(String url) {
    clearBackground();
    // The handoff and fallback decisions need the previous URL, so both are computed before
    // currentUrl is overwritten below.
    boolean keepHandoff = handoff != null
        && handoff.navigate(currentUrl, url, SystemClock.elapsedRealtime());
    boolean keepPasswordFallback =
        BiometricPolicy.preservePasswordFallback(appOrigin, passwordFallback, currentUrl, url);
    // Any in-flight operation belongs to the previous navigation epoch.
    cancelPending("CANCELLED");
    // After this bump, every Pending, scheduled prompt and grant tied to the old epoch fails its
    // epoch check.
    epoch++;
    clearGrant();
    if (!keepHandoff) clearHandoff();
    currentUrl = url;
    passwordFallback = keepPasswordFallback;
    fallbackReady = false;
    autoAttempted = false;
    // Cover every committed page while an enrollment record exists.
    locked = hasRecord();
    showCover(locked);
  }

  /**
   * A waiting handoff tells the page to resume and skips the automatic prompt; otherwise a prompt
   * is scheduled for a locked page.
   */
  void onPageFinished() {
    if (locked) emit("compass-biometric-lock");
    if (handoff != null) emit("compass-biometric-unlock");
    else scheduleAutomatic();
  }

  /**
   * Pausing drops every in-flight op, handoff and grant. With a record present, the cover goes up
   * at once so the app switcher does not show the page.
   */
  void onPause() {
    clearBackground();
    epoch++;        // A cipher minted in the foreground must not enroll/decrypt in the background.
    cancelPending("CANCELLED");
    clearHandoff();
    clearGrant();
    passwordFallback = false;
    fallbackReady = false;
    autoAttempted = false;
    if (!hasRecord()) return;
    // Passes the current time, the host's auto-lock delay and the current locked flag to the gate.
    backgroundGate.pause(SystemClock.elapsedRealtime(), autoLockDelay.getAsLong(), true, locked);
    showCover(true);
    // Lock now if already locked or the grace period is over; otherwise lock when it runs out.
    if (locked || backgroundGate.expired(SystemClock.elapsedRealtime())) lockForBackground();
    else {
      long remaining = backgroundGate.remaining(SystemClock.elapsedRealtime());
      // A negative remaining time posts no timer; onResume still checks expiry itself.
      if (remaining >= 0) {
        backgroundLock = () -> {
          // Checks expiry again when the timer fires, because the post time only approximates the
          // deadline.
          if (!destroyed && backgroundGate.expired(SystemClock.elapsedRealtime())) lockForBackground();
        };
        ui.postDelayed(backgroundLock, remaining);
      }
    }
  }

  void onResume() {
    // Expiry is read before clearBackground calls backgroundGate.clear().
    boolean expired = backgroundGate.expired(SystemClock.elapsedRealtime());
    clearBackground();
    if (!hasRecord()) return;
    if (locked || expired) {
      lockForBackground();
      scheduleAutomatic();
    } else {
      // The grace period has not run out, so the cover shown at pause is removed without a prompt.
      showCover(false);
    }
  }

  /**
   * Marks the app locked, shows the cover and tells an APP page to lock itself.
   */
  private void lockForBackground() {
    locked = true;
    showCover(true);
    emit("compass-biometric-lock");
  }

  /**
   * Removes the pending auto-lock timer and resets the gate; the navigation, pause, resume and
   * destroy hooks all call it first.
   */
  private void clearBackground() {
    if (backgroundLock != null) ui.removeCallbacks(backgroundLock);
    backgroundLock = null;
    backgroundGate.clear();
  }

  void destroy() {
    // Setting destroyed first makes send, emit, active and the scheduled callbacks do nothing
    // afterwards.
    destroyed = true;
    clearBackground();
    cancelPending("CANCELLED");
    clearHandoff();
    clearGrant();
    network.shutdownNow();
  }

  /**
   * Prompts 250 ms later only if the epoch is unchanged and the app is still locked, with no
   * fallback, no handoff and no automatic attempt on this page yet.
   */
  private void scheduleAutomatic() {
    long scheduled = epoch;
    ui.postDelayed(() -> {
      if (scheduled == epoch && !destroyed && guard.active() && locked && !passwordFallback
          && handoff == null && !autoAttempted) beginAutomatic(false);
    }, 250);
  }

  /**
   * Cancels any prompt and stops the automatic one for this page. A LOGIN page is uncovered for
   * typing, an APP page is asked to lock, and any other page keeps the cover with a waiting
   * notice.
   */
  private void requestPasswordFallback() {
    cancelPending("CANCELLED");
    clearHandoff();
    clearGrant();
    autoAttempted = true;
    passwordFallback = true;
    fallbackReady = false;
    BiometricPolicy.Page page = BiometricPolicy.page(appOrigin, web.getUrl());
    if (page == BiometricPolicy.Page.LOGIN) showCover(false);
    else if (page == BiometricPolicy.Page.APP) emit("compass-biometric-lock");
    else notice.setText("Дождитесь защищённой страницы входа.");
  }

  /**
   * enabled is true only for a readable record. The reply exposes lineage and deviceId, but never
   * the alias, IV or ciphertext.
   */
  private JSONObject status() throws Exception {
    JSONObject r = new JSONObject()
        .put("available", available())
        .put("enabled", false)
        .put("locked", locked)
        .put("passwordFallback", passwordFallback)
        .put("pendingUnlock", handoff != null);
    Record record = readRecord();
    if (record != null) r.put("enabled", true).put("owner", record.owner)
        .put("vaultId", record.vaultId).put("salt", record.salt).put("deviceId", record.deviceId);
    return r;
  }

  /**
   * Requires the message channel, API 28 or later and a secure lock screen. From API 30 it asks
   * BiometricManager for strong biometrics; on 28 and 29 it needs fingerprint hardware with
   * enrolled prints. Any exception means false.
   */
  private boolean available() {
    if (!channelAvailable || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return false;
    try {
      KeyguardManager km = activity.getSystemService(KeyguardManager.class);
      if (km == null || !km.isDeviceSecure()) return false;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) return Api30.canAuthenticate(activity);
      FingerprintManager fm = activity.getSystemService(FingerprintManager.class);
      return fm != null && fm.isHardwareDetected() && fm.hasEnrolledFingerprints();
    } catch (Exception e) { return false; }
  }

  private void receive(String raw, JavaScriptReplyProxy reply) {
    JSONObject request;
    try {
      // A message that fails validation gets no reply at all, because no request id can be trusted
      // from it.
      request = BiometricPolicy.request(raw, BiometricPolicy.page(appOrigin, web.getUrl()));
    } catch (Exception e) {
      return; // Never echo unverified input or create a response target from it.
    }
    String id = request.optString("id"), op = request.optString("op");
    JSONObject payload = request.optJSONObject("payload");
    try {
      if ("status".equals(op)) { send(reply, id, status(), null); return; }
      // Only a requestId matching the pending op cancels it; the request is acknowledged either
      // way.
      if ("cancel".equals(op)) {
        if (pending != null && pending.id.equals(payload.getString("requestId")))
          cancelPending("CANCELLED");
        send(reply, id, new JSONObject(), null);
        return;
      }
      if ("complete".equals(op)) {
        // completionAllowed decides; a refusal is answered with LOCKED.
        if (!completionAllowed(payload)) throw new Failure("LOCKED");
        // After a password login, a record file that exists but cannot be parsed is deleted so it
        // no longer forces a lock.
        if (payload.optBoolean("passwordFallback", false) && hasRecord() && readRecord() == null)
          file.delete(); // Drop an unreadable record after a password login.
        clearGrant();
        passwordFallback = false; fallbackReady = false; locked = false; showCover(false);
        send(reply, id, new JSONObject(), null); return;
      }
      if ("fallbackReady".equals(op)) {
        // Accepted only after requestPasswordFallback while still locked and idle. It uncovers the
        // page for its password form, but locked stays true.
        if (!passwordFallback || !locked || pending != null) throw new Failure("LOCKED");
        fallbackReady = true; showCover(false);
        send(reply, id, new JSONObject(), null); return;
      }
      if ("resume".equals(op)) {
        byte[] key = takeHandoff(payload);
        // The returned key is zeroed in finally after it has been encoded into the reply.
        if (key != null) { try { send(reply, id, keyResult(payload, key), null); } finally { Arrays.fill(key, (byte) 0); } }
        else send(reply, id, new JSONObject().put("material", JSONObject.NULL), null);
        return;
      }
      // Refused while busy or locked; the owner must match the record. With no record it still
      // succeeds, and the result then has no deviceId.
      if ("disable".equals(op)) {
        if (pending != null) throw new Failure("BUSY");
        if (locked) throw new Failure("LOCKED");
        Record record = readRecord();
        if (record != null && !record.owner.equals(payload.getString("owner")))
          throw new Failure("WRONG_ACCOUNT");
        // A given deviceId must match the local enrollment record.
        if (payload.has("deviceId") && (record == null
            || !record.deviceId.equals(payload.getString("deviceId"))))
          throw new Failure("LINEAGE_MISMATCH");
        removeRecord(record); clearHandoff(); clearGrant(); locked = false;
        passwordFallback = false; fallbackReady = false; showCover(false);
        JSONObject result = new JSONObject();
        if (record != null) result.put("deviceId", record.deviceId);
        send(reply, id, result, null); return;
      }
      // The remaining ops (enroll, unlock, login or any other name) need a prompt, so they are
      // refused while another op is pending or biometrics are unavailable.
      if (pending != null) throw new Failure("BUSY");
      if ("enroll".equals(op) && locked) throw new Failure("LOCKED");
      if (!available()) throw new Failure("UNAVAILABLE");
      // The Pending captures epoch and currentUrl now, so active() can reject it if either changes
      // before the prompt returns.
      start(new Pending(id, op, payload, reply, epoch, currentUrl));
    } catch (Failure e) {
      send(reply, id, null, e.code);
    } catch (KeyPermanentlyInvalidatedException e) {
      send(reply, id, null, "INVALIDATED");
    } catch (Exception e) {
      send(reply, id, null, "UNAVAILABLE");
    }
  }

  /**
   * A password completion needs both passwordFallback and fallbackReady. Otherwise the page's
   * grant, the current epoch and the time go to confirmation.consume, which decides.
   */
  private boolean completionAllowed(JSONObject payload) {
    if (pending != null) return false;
    if (payload.optBoolean("passwordFallback", false)) return passwordFallback && fallbackReady;
    return confirmation.consume(payload.optString("grant"), epoch, SystemClock.elapsedRealtime());
  }

  private byte[] takeHandoff(JSONObject payload) throws Exception {
    if (pending != null) throw new Failure("BUSY");
    clearGrant(); // Starting a new key handoff invalidates any prior unlock confirmation.
    BiometricPolicy.Handoff current = handoff;
    // A missing owner, vaultId or salt throws here and leaves the handoff in place; once take
    // runs, the handoff is dropped even if it returned null.
    byte[] key = current == null ? null : current.take(payload.getString("owner"),
        payload.getString("vaultId"), payload.getString("salt"), SystemClock.elapsedRealtime());
    handoff = null; // The handoff is single-use.
    return key;
  }

  private void beginChallenge(Pending request) {
    // Any new verified request cancels an older handoff immediately; its delayed zeroizer checks
    // identity and therefore cannot clear this newer material by the old 30-second timer.
    clearHandoff();
    clearGrant();
    passwordFallback = false;
    fallbackReady = false;
    // From here on, receive answers BUSY until finish clears pending.
    pending = request;
  }

  /**
   * force comes from the retry button; false is the scheduled attempt, which runs once per page.
   * The record's own lineage becomes the payload, a LOGIN page gets the login op and any other
   * page gets unlock. reply is null, so results reach the page through handoff and events.
   */
  private void beginAutomatic(boolean force) {
    if (pending != null || !guard.active() || destroyed || !hasRecord()) return;
    BiometricPolicy.Page page = BiometricPolicy.page(appOrigin, web.getUrl());
    // With no recognised page or no usable biometrics, the user is pointed to the password
    // instead.
    if (page == BiometricPolicy.Page.NONE || !available()) { notice.setText("Используйте пароль для входа."); return; }
    if (!force && autoAttempted) return;
    autoAttempted = true;
    passwordFallback = false; fallbackReady = false; locked = true; showCover(true);
    try {
      Record record = readRecord();
      if (record == null) throw new Failure("NOT_ENROLLED");
      JSONObject payload = record.lineage();
      start(new Pending(UUID.randomUUID().toString(),
          page == BiometricPolicy.Page.LOGIN ? "login" : "unlock", payload, null, epoch, currentUrl));
    } catch (Exception e) {
      notice.setText("Используйте пароль и включите отпечаток заново.");
    }
  }

  /**
   * Prepares the Keystore cipher before the prompt, because the prompt's CryptoObject authorises
   * exactly that cipher instance. On any setup failure the Pending is unregistered and wiped, and
   * the exception goes back to the caller.
   */
  private void start(Pending p) throws Exception {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) throw new Failure("UNAVAILABLE");
    beginChallenge(p);
    try {
      if ("enroll".equals(p.op)) {
        // Each enrollment uses a fresh alias, so the old key stays usable until writeRecord has
        // committed the new record.
        p.alias = ALIAS_PREFIX + UUID.randomUUID();
        KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(p.alias,
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setKeySize(256).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setUserAuthenticationRequired(true).setInvalidatedByBiometricEnrollment(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) Api30.authentication(builder);
        else builder.setUserAuthenticationValidityDurationSeconds(-1);
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(builder.build());
        SecretKey key = generator.generateKey();
        // Keys not kept inside secure hardware are rejected as UNAVAILABLE.
        requireHardware(key);
        p.record = new Record(p.payload, p.alias);
        // The plaintext is the page payload plus v=1, built from a copy so the original payload
        // object is not changed.
        JSONObject plaintextPayload = new JSONObject(p.payload.toString()).put("v", 1);
        p.plain = plaintextPayload.toString().getBytes(StandardCharsets.UTF_8);
        // Clear the secret fields from the plaintext copy once it has been serialized.
        plaintextPayload.remove("material");
        plaintextPayload.remove("credential");
        p.cipher = Cipher.getInstance("AES/GCM/NoPadding");
        p.cipher.init(Cipher.ENCRYPT_MODE, key);
        p.cipher.updateAAD(p.record.aad(appOrigin));
      } else {
        Record record = readRecord();
        if (record == null) throw new Failure("NOT_ENROLLED");
        // Login carries the record's own lineage, so only other ops are checked against the
        // record's owner, vaultId and salt.
        if (!"login".equals(p.op) && !record.owner.equals(p.payload.getString("owner")))
          throw new Failure("WRONG_ACCOUNT");
        if (!"login".equals(p.op) && (!record.vaultId.equals(p.payload.getString("vaultId"))
            || !record.salt.equals(p.payload.getString("salt"))))
          throw new Failure("LINEAGE_MISMATCH");
        p.record = record;
        // A missing key entry for the stored alias is reported as INVALIDATED.
        SecretKey key = (SecretKey) keyStore().getKey(record.alias, null);
        if (key == null) throw new Failure("INVALIDATED");
        requireHardware(key);
        p.cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // Decryption uses a 128-bit tag and the IV stored with the record.
        p.cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, record.iv));
        p.cipher.updateAAD(record.aad(appOrigin));
      }
      showCover(locked); // Re-apply the cover for the current lock state.
      // The op is cancelled with TIMEOUT after 120000 ms (two minutes), but only if it is still
      // the pending one.
      p.timeout = () -> { if (pending == p) cancelPending("TIMEOUT"); };
      ui.postDelayed(p.timeout, 120000);
      Api28.authenticate(activity, p.cipher, p.cancel, callbackExecutor, new PromptCallbacks() {
        public void succeeded(Cipher c) { authenticated(p, c); }
        // A rejected finger keeps the prompt open and only updates the notice.
        public void failed() { if (active(p)) notice.setText("Отпечаток не распознан. Попробуйте ещё раз."); }
        public void error(int code) { if (pending == p) finish(p, null, "CANCELLED"); }
      });
    } catch (Exception e) {
      // The Pending is unregistered and its timer removed before wipe deletes any alias that was
      // never committed.
      if (pending == p) pending = null;
      if (p.timeout != null) ui.removeCallbacks(p.timeout);
      p.wipe(); throw e;
    }
  }

  private void authenticated(Pending p, Cipher c) {
    // A stale result is wiped and dropped without a reply.
    if (!active(p)) { p.wipe(); return; }
    // Only the exact cipher this Pending prepared is accepted.
    if (c == null || c != p.cipher) { cancelPending("CANCELLED"); return; }
    byte[] key = null;
    try {
      if ("enroll".equals(p.op)) {
        byte[] ciphertext = c.doFinal(p.plain); // zeroized in finally; the record keeps a copy
        try {
          // The IV generated at encrypt init is read back and stored with the ciphertext for later
          // decryption.
          p.record.iv = c.getIV();
          p.record.ciphertext = ciphertext.clone();
          writeRecord(p);
        } finally {
          Arrays.fill(ciphertext, (byte) 0);
        }
        finish(p, new JSONObject(), null);
        return;
      }
      // GCM checks the tag over the AAD, so a change to any bound record field makes doFinal throw
      // and end as INVALIDATED.
      key = c.doFinal(p.record.ciphertext);
      JSONObject secret = BiometricPolicy.object(new String(key, StandardCharsets.UTF_8));
      // The secret must have exactly the expected keys and v=1, match the record's lineage and
      // deviceId, hold a valid credential, and hold material accepted by BiometricPolicy.base64
      // with length 32.
      BiometricPolicy.keys(secret, "v", "owner", "vaultId", "salt", "deviceId", "credential", "material");
      if (secret.getInt("v") != 1 || !p.record.same(secret)
          || !BiometricPolicy.credential(BiometricPolicy.string(secret, "credential"))
          || !BiometricPolicy.base64(BiometricPolicy.string(secret, "material"), 32))
        throw new Failure("INVALIDATED");
      byte[] material = Base64.getDecoder().decode(secret.getString("material"));
      secret.remove("material");
      if ("login".equals(p.op)) {
        p.material = material; p.credential = secret.getString("credential");
        // For login, the material and credential move into the Pending for the network step; the
        // material is not zeroed here because the handoff uses it later.
        secret.remove("credential"); login(p); return;
      }
      try {
        if (p.reply == null) {
          // With no page caller, this was an automatic unlock, so the material waits in a handoff
          // and the page is told to resume.
          makeHandoff(p.record, material, false);
          finish(p, new JSONObject(), null);
          emit("compass-biometric-unlock");
        } else finish(p, keyResult(p.record.lineage(), material), null);
      } finally {
        Arrays.fill(material, (byte) 0); secret.remove("credential");
      }
    } catch (KeyPermanentlyInvalidatedException e) {
      finish(p, null, "INVALIDATED");
    } catch (Exception e) {
      finish(p, null, "INVALIDATED");
    } finally {
      // Runs on every path, including the early login return: the decrypted buffer is zeroed and
      // the plaintext is wiped.
      if (key != null) Arrays.fill(key, (byte) 0);
      p.wipePlain();
    }
  }

  /**
   * Replaces any older handoff. The timer clears it after HANDOFF_MS only if it is still the same
   * object, so a newer handoff survives an older timer.
   */
  private void makeHandoff(Record record, byte[] material, boolean clearEnteredPassword) {
    clearHandoff();
    BiometricPolicy.Handoff created = handoff = new BiometricPolicy.Handoff(appOrigin, record.owner,
        record.vaultId, record.salt, material, SystemClock.elapsedRealtime(), clearEnteredPassword);
    ui.postDelayed(() -> {
      if (handoff == created) {
        clearHandoff();
        notice.setText("Подтвердите вход ещё раз.");
      }
    }, BiometricPolicy.HANDOFF_MS);
  }

  private JSONObject keyResult(JSONObject payload, byte[] material) throws Exception {
    // Each key result issues one new grant bound to the current epoch and replaces any earlier
    // one.
    clearGrant(); // one authentication authorizes one verified/completed unlock, not a reusable session
    String grant = UUID.randomUUID().toString();
    confirmation.issue(grant, epoch, SystemClock.elapsedRealtime());
    return new JSONObject()
        .put("owner", payload.getString("owner")).put("vaultId", payload.getString("vaultId"))
        .put("salt", payload.getString("salt"))
        .put("material", Base64.getEncoder().encodeToString(material))
        .put("grant", grant);
  }

  private void login(Pending p) {
    network.execute(() -> {
      HttpsURLConnection c = null; byte[] body = null;
      try {
        // Cancellation is checked before and after opening the connection; cancelPending can also
        // disconnect through p.connection.
        if (p.cancel.isCanceled()) throw new Failure("CANCELLED");
        // The body holds the credential; it is zeroized in finally.
        body = new JSONObject().put("deviceId", p.record.deviceId)
            .put("credential", p.credential).toString().getBytes(StandardCharsets.UTF_8);
        c = (HttpsURLConnection) new URL(appOrigin.origin + "/api/auth/device-login").openConnection();
        p.connection = c;
        if (p.cancel.isCanceled()) throw new Failure("CANCELLED");
        // No redirects, 10-second connect and read timeouts, an explicit Origin header and a
        // fixed-length body.
        c.setInstanceFollowRedirects(false); c.setConnectTimeout(10000); c.setReadTimeout(10000);
        c.setRequestMethod("POST"); c.setRequestProperty("Origin", appOrigin.origin);
        c.setRequestProperty("Content-Type", "application/json"); c.setRequestProperty("Accept", "application/json");
        c.setUseCaches(false); c.setDoOutput(true); c.setFixedLengthStreamingMode(body.length);
        try (java.io.OutputStream out = c.getOutputStream()) { out.write(body); }
        // 401 and 403 mean AUTH_FAILED; any other non-200 status means NETWORK.
        if (c.getResponseCode() != 200) throw new Failure(c.getResponseCode() == 401 || c.getResponseCode() == 403 ? "AUTH_FAILED" : "NETWORK");
        // The response is capped at 4096 bytes by bounded.
        byte[] response; try (InputStream in = c.getInputStream()) { response = bounded(in, 4096); }
        JSONObject json = BiometricPolicy.object(new String(response, StandardCharsets.UTF_8));
        BiometricPolicy.keys(json, "ok", "owner");
        // The response must confirm success for the enrolled owner.
        if (!Boolean.TRUE.equals(json.get("ok")) || !p.record.owner.equals(json.get("owner")))
          throw new Failure("AUTH_FAILED");
        String cookie = null;
        // Every Set-Cookie value must be a session cookie, and a second one fails, so exactly one
        // is accepted.
        for (Map.Entry<String, List<String>> header : c.getHeaderFields().entrySet()) {
          if (!"Set-Cookie".equalsIgnoreCase(header.getKey())) continue;
          // Exactly one Set-Cookie value is accepted, and it must be the session cookie.
          for (String value : header.getValue()) {
            if (!BiometricPolicy.sessionCookie(value) || cookie != null)
              throw new Failure("AUTH_FAILED");
            cookie = value;
          }
        }
        if (cookie == null) throw new Failure("AUTH_FAILED");
        final String sessionCookie = cookie;
        // Back on the main thread, the op is checked again, because a pause or navigation during
        // the request makes it stale.
        ui.post(() -> {
          if (!active(p)) { p.wipeMaterial(); return; }
          CookieManager.getInstance().setCookie(appOrigin.origin, sessionCookie, accepted -> {
            // A cookie that CookieManager did not accept ends the op as CANCELLED.
            if (!active(p) || !Boolean.TRUE.equals(accepted)) {
              finish(p, null, "CANCELLED"); return;
            }
            try {
              // The cookie is flushed to storage first; the handoff is then made with
              // clearEnteredPassword set for the login case.
              CookieManager.getInstance().flush(); makeHandoff(p.record, p.material, true);
              boolean willReload = p.reply == null;
              finish(p, new JSONObject().put("owner", p.record.owner), null);
              // Without a page caller, open the app page after the native login.
              if (willReload) web.loadUrl(appOrigin.appUrl);
            } catch (Exception e) { finish(p, null, "NETWORK"); }
          });
        });
      } catch (Exception e) {
        // Failure codes are kept; any other exception becomes NETWORK. A stale op only has its
        // material wiped.
        String code = e instanceof Failure ? ((Failure) e).code : "NETWORK";
        ui.post(() -> { if (pending == p) finish(p, null, code); else p.wipeMaterial(); });
      } finally {
        // Runs on every path: the request body is zeroed and the credential and connection
        // references are dropped.
        if (body != null) Arrays.fill(body, (byte) 0);
        p.credential = null; p.connection = null; if (c != null) c.disconnect();
      }
    });
  }

  /**
   * Settles a Pending exactly once. An error, or a result that is no longer current, drops the
   * handoff and grant and points the user to the password. A stale op's caller gets CANCELLED
   * instead of its result.
   */
  private void finish(Pending p, JSONObject result, String error) {
    if (pending != p) { p.wipe(); return; }
    boolean current = active(p);
    pending = null;
    if (p.timeout != null) ui.removeCallbacks(p.timeout);
    if (error != null || !current) {
      clearHandoff(); clearGrant();
      // A failed, cancelled, timed-out or stale biometric operation must leave the password path
      // available without requiring the user to kill and reopen the application.
      notice.setText("Используйте пароль или повторите подтверждение отпечатком.");
    }
    if (p.reply != null) send(p.reply, p.id, current ? result : null, current ? error : "CANCELLED");
    p.wipe();
  }

  /**
   * Signals the prompt and the worker through the CancellationSignal, disconnects any open
   * request, then settles the op with the given code.
   */
  private void cancelPending(String error) {
    Pending old = pending;
    if (old == null) return;
    old.cancel.cancel();
    HttpsURLConnection c = old.connection;
    if (c != null) c.disconnect();
    finish(old, null, error);
  }

  /**
   * Nothing is sent without a reply target, after destroy, or without the listener feature.
   * Success replies always carry a result object, empty if none is given.
   */
  private void send(JavaScriptReplyProxy reply, String id, JSONObject result, String error) {
    // Replies carry the request id so the page can match them to its requests.
    if (reply == null || destroyed || !WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return;
    try {
      JSONObject response = new JSONObject().put("v", 1).put("id", id).put("ok", error == null);
      if (error == null) response.put("result", result == null ? new JSONObject() : result);
      else response.put("error", error);
      reply.postMessage(response.toString());
    } catch (Exception ignored) {}
  }

  private static KeyStore keyStore() throws Exception {
    // The AndroidKeyStore must be loaded, with a null parameter, before getKey or deleteEntry.
    KeyStore s = KeyStore.getInstance("AndroidKeyStore"); s.load(null); return s;
  }

  /**
   * Reads the key's KeyInfo through a Keystore SecretKeyFactory and rejects keys held outside
   * secure hardware.
   */
  private static void requireHardware(SecretKey key) throws Exception {
    SecretKeyFactory f = SecretKeyFactory.getInstance(key.getAlgorithm(), "AndroidKeyStore");
    KeyInfo info = (KeyInfo) f.getKeySpec(key, KeyInfo.class);
    if (!info.isInsideSecureHardware()) throw new Failure("UNAVAILABLE");
  }

  /**
   * Reads at most 8192 bytes and zeroes the raw buffer; any read or parse failure returns null.
   */
  private Record readRecord() {
    try (InputStream in = file.openRead()) {
      byte[] bytes = bounded(in, 8192);
      try { return Record.parse(BiometricPolicy.object(new String(bytes, StandardCharsets.UTF_8))); }
      finally { Arrays.fill(bytes, (byte) 0); }
    } catch (Exception e) { return null; }
  }

  /**
   * The old record is read first to find the alias to retire. The write is synced and committed
   * before committed is set, so wipe keeps the new alias. The file is then limited to owner access
   * (0600) and read back for comparison. The old alias is deleted only when it differs.
   */
  private void writeRecord(Pending p) throws Exception {
    Record record = p.record;
    Record old = readRecord();
    byte[] bytes = record.json().toString().getBytes(StandardCharsets.UTF_8);
    FileOutputStream output = null;
    try {
      output = file.startWrite();
      output.write(bytes); output.getFD().sync(); file.finishWrite(output); output = null;
      p.committed = true;
      android.system.Os.chmod(file.getBaseFile().getPath(), 0600);
      Record committed = readRecord();
      if (committed == null || !committed.json().toString().equals(record.json().toString()))
        throw new Failure("UNAVAILABLE");
      // Delete the replaced Keystore alias only after its ciphertext is no longer reachable.
      if (old != null && !old.alias.equals(record.alias)) deleteAlias(old.alias);
    } catch (Exception e) {
      // output is null once finishWrite has run, so failWrite only undoes a write that has not
      // been committed.
      if (output != null) file.failWrite(output);
      throw e;
    } finally { Arrays.fill(bytes, (byte) 0); }
  }

  private void removeRecord(Record record) throws Exception { file.delete(); if (record != null) deleteAlias(record.alias); }

  private static void deleteAlias(String alias) {
    // Only aliases made of the prefix plus 36 hex or hyphen characters are deleted; Keystore
    // errors are ignored.
    if (alias != null && alias.matches("finkompas\\.biometric\\.v1\\.[a-f0-9-]{36}")) {
      try { keyStore().deleteEntry(alias); } catch (Exception ignored) {}
    }
  }

  /**
   * Reads in 1024-byte chunks and fails once the total would pass max. For example, with max 4096,
   * four full chunks reach 4096 and any further byte throws BAD_REQUEST.
   */
  private static byte[] bounded(InputStream in, int max) throws Exception {
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    byte[] chunk = new byte[1024];
    for (int n; (n = in.read(chunk)) != -1;) { if (out.size() + n > max) throw new Failure("BAD_REQUEST"); out.write(chunk, 0, n); }
    Arrays.fill(chunk, (byte) 0);
    return out.toByteArray();
  }

  @FunctionalInterface interface Guard { boolean active(); }

  private static final class Failure extends Exception {
    /**
     * code is the error string the page receives in a reply.
     */
    final String code; Failure(String code) { this.code = code; }
  }

  /**
   * Per-op state shared between start, the prompt callbacks, the network worker and finish.
   */
  private static final class Pending {
    final CancellationSignal cancel = new CancellationSignal();
    final String id, op; final JSONObject payload; final JavaScriptReplyProxy reply;
    final long epoch; final String url;
    /**
     * connection is volatile because the worker sets it while cancelPending reads it on the main
     * thread.
     */
    volatile HttpsURLConnection connection; Cipher cipher; Record record; String alias;
    byte[] plain, material; String credential; Runnable timeout; boolean committed;
    Pending(String id, String op, JSONObject payload, JavaScriptReplyProxy reply,
        long epoch, String url) {
      this.id = id; this.op = op; this.payload = payload; this.reply = reply;
      this.epoch = epoch; this.url = url;
    }
    void wipePlain() { if (plain != null) Arrays.fill(plain, (byte) 0); plain = null;
      // Also removes the secret fields from the request payload object.
      payload.remove("material"); payload.remove("credential"); }
    void wipeMaterial() { if (material != null) Arrays.fill(material, (byte) 0);
      material = null; credential = null; }
    /**
     * An alias generated for an enrollment that never committed is deleted along with the secrets.
     */
    void wipe() { wipePlain(); wipeMaterial(); if (alias != null && !committed) deleteAlias(alias); }
  }

  private static final class Record {
    final String owner, vaultId, salt, deviceId, alias; byte[] iv, ciphertext;
    Record(JSONObject json, String alias) throws Exception {
      owner = json.getString("owner"); vaultId = json.getString("vaultId");
      salt = json.getString("salt"); deviceId = json.getString("deviceId"); this.alias = alias;
    }
    /**
     * Requires exactly the record keys and a valid lineage. It also requires v=1, an alias of the
     * prefix plus a UUID, a UUID deviceId, an IV accepted by BiometricPolicy.base64 with length
     * 12, and a ciphertext of 24 to 6000 characters.
     */
    static Record parse(JSONObject json) throws Exception {
      BiometricPolicy.keys(json, "v", "alias", "owner", "vaultId", "salt", "deviceId", "iv", "ciphertext");
      BiometricPolicy.lineage(json);
      String alias = BiometricPolicy.string(json, "alias"), iv = BiometricPolicy.string(json, "iv");
      String ciphertext = BiometricPolicy.string(json, "ciphertext");
      if (json.getInt("v") != 1 || !alias.startsWith(ALIAS_PREFIX)
          || !BiometricPolicy.uuid(alias.substring(ALIAS_PREFIX.length()))
          || !BiometricPolicy.uuid(BiometricPolicy.string(json, "deviceId"))
          || !BiometricPolicy.base64(iv, 12) || ciphertext.length() > 6000 || ciphertext.length() < 24)
        throw new IllegalArgumentException();
      Record r = new Record(json, alias); r.iv = Base64.getDecoder().decode(iv);
      r.ciphertext = Base64.getDecoder().decode(ciphertext);
      // Re-encoding must give back the stored text, which rejects forms the decoder accepts but
      // encodeToString never writes, such as a string missing its '=' padding.
      if (!Base64.getEncoder().encodeToString(r.ciphertext).equals(ciphertext))
        throw new IllegalArgumentException();
      return r;
    }
    JSONObject lineage() throws Exception { return new JSONObject().put("owner", owner).put("vaultId", vaultId).put("salt", salt); }
    boolean same(JSONObject other) throws Exception {
      // Compares this record's lineage and deviceId against the decrypted secret.
      return owner.equals(other.get("owner")) && vaultId.equals(other.get("vaultId"))
          && salt.equals(other.get("salt")) && deviceId.equals(other.get("deviceId"));
    }
    /**
     * The AAD is the JSON array [1, origin, owner, vaultId, salt, deviceId, alias] in UTF-8, so
     * the ciphertext only decrypts under the same origin, lineage, device and alias.
     */
    byte[] aad(AppOrigin o) { return new JSONArray().put(1).put(o.origin).put(owner).put(vaultId).put(salt).put(deviceId).put(alias).toString().getBytes(StandardCharsets.UTF_8); }
    /**
     * Produces exactly the keys that parse accepts, with IV and ciphertext Base64-encoded.
     */
    JSONObject json() throws Exception { return lineage().put("v", 1).put("deviceId", deviceId).put("alias", alias).put("iv", Base64.getEncoder().encodeToString(iv)).put("ciphertext", Base64.getEncoder().encodeToString(ciphertext)); }
  }

  private interface PromptCallbacks {
    void succeeded(Cipher cipher); void failed(); void error(int code);
  }

  @RequiresApi(Build.VERSION_CODES.R)
  private static final class Api30 {
    static void authentication(KeyGenParameterSpec.Builder builder) {
      // A timeout of 0 with BIOMETRIC_STRONG requires a strong biometric prompt for every use of
      // the key.
      builder.setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG);
    }
    static boolean canAuthenticate(Activity activity) {
      BiometricManager manager = activity.getSystemService(BiometricManager.class);
      return manager != null && manager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)
          == BiometricManager.BIOMETRIC_SUCCESS;
    }
  }

  @RequiresApi(Build.VERSION_CODES.P)
  private static final class Api28 {
    static void authenticate(Activity activity, Cipher cipher, CancellationSignal signal,
        Executor executor, PromptCallbacks callbacks) {
      BiometricPrompt.Builder builder = new BiometricPrompt.Builder(activity)
          .setTitle("Вход в Финансовый компас")
          .setSubtitle("Подтвердите отпечаток для открытия приложения")
          .setNegativeButton("Отмена", executor,
              (dialog, which) -> callbacks.error(-1));
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) builder.setAllowedAuthenticators(
          BiometricManager.Authenticators.BIOMETRIC_STRONG);
      builder.build().authenticate(new BiometricPrompt.CryptoObject(cipher), signal, executor,
          new BiometricPrompt.AuthenticationCallback() {
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
              // Passes the cipher from the prompt's CryptoObject, or null, so authenticated can
              // check that it is the prepared instance.
              callbacks.succeeded(result.getCryptoObject() == null ? null : result.getCryptoObject().getCipher());
            }
            public void onAuthenticationFailed() { callbacks.failed(); }
            public void onAuthenticationError(int errorCode, CharSequence errString) { callbacks.error(errorCode); }
          });
    }
  }
}
