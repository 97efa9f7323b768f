// Stand-in: the fingerprint sensor behind BiometricPrompt.
package ru.talleza.finkompas.stubs;

import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the fingerprint sensor behind BiometricPrompt. It keeps the prompt's CryptoObject,
 * so a successful authentication hands the app back its own cipher. Whatever plays the user
 * drives the open prompt with succeed(), fail() and cancel().
 */
@Implements(BiometricPrompt.class)
public class ShadowBiometricPrompt {
    private static BiometricPrompt.CryptoObject crypto;
    private static Executor executor;
    private static BiometricPrompt.AuthenticationCallback callback;

    @Implementation
    protected void authenticate(BiometricPrompt.CryptoObject crypto, CancellationSignal signal,
            Executor executor, BiometricPrompt.AuthenticationCallback callback) {
        ShadowBiometricPrompt.crypto = crypto;
        ShadowBiometricPrompt.executor = executor;
        ShadowBiometricPrompt.callback = callback;
        signal.setOnCancelListener(() -> {
            if (ShadowBiometricPrompt.callback == callback) {
                ShadowBiometricPrompt.callback = null;
                executor.execute(() -> callback.onAuthenticationError(
                    BiometricPrompt.BIOMETRIC_ERROR_CANCELED, "Cancelled"));
            }
        });
    }

    public static boolean showing() {
        return callback != null;
    }

    /** An accepted fingerprint: the prompt closes with the app's own crypto object. */
    public static void succeed() {
        BiometricPrompt.AuthenticationCallback open = take();
        BiometricPrompt.AuthenticationResult result = new BiometricPrompt.AuthenticationResult(
            crypto, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC);
        executor.execute(() -> open.onAuthenticationSucceeded(result));
    }

    /** A fingerprint that is not recognised: the prompt stays open. */
    public static void fail() {
        BiometricPrompt.AuthenticationCallback open = callback;
        executor.execute(open::onAuthenticationFailed);
    }

    /** The user closes the prompt. */
    public static void cancel() {
        BiometricPrompt.AuthenticationCallback open = take();
        executor.execute(() -> open.onAuthenticationError(
            BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled"));
    }

    private static BiometricPrompt.AuthenticationCallback take() {
        if (callback == null) throw new IllegalStateException("No prompt is showing");
        BiometricPrompt.AuthenticationCallback open = callback;
        callback = null;
        return open;
    }

    @Resetter
    public static void reset() {
        crypto = null;
        executor = null;
        callback = null;
    }
}
