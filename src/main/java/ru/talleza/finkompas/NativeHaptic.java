/*
 * Plays a virtual-key haptic tap when the page at the app origin posts a string message on the
 * "FinancialCompassHaptic" bridge. HapticPolicy decides whether to accept it from the sender,
 * frame, page URL, message text, an allowed flag and the uptime clock. No reply is sent.
 */
package ru.talleza.finkompas;

import android.os.SystemClock;
import android.view.HapticFeedbackConstants;
import android.webkit.WebView;

import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.Collections;

final class NativeHaptic {
    interface Guard { boolean active(); }

    private final HapticPolicy policy;
    private boolean destroyed;

    NativeHaptic(WebView web, AppOrigin origin, Guard guard) {
        policy = new HapticPolicy(origin);
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return;

        WebViewCompat.addWebMessageListener(
                web,
                "FinancialCompassHaptic",
                Collections.singleton(origin.origin),
                (view, message, source, mainFrame, reply) -> {
                    if (message.getType() != WebMessageCompat.TYPE_STRING) return;
                    // The allowed flag is false after destroy, while the guard is inactive, or
                    // when the WebView lacks window focus.
                    if (policy.accept(source.toString(), mainFrame, view.getUrl(), message.getData(),
                            !destroyed && guard.active() && view.hasWindowFocus(), SystemClock.uptimeMillis())) {
                        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    }
                });
    }

    void destroy() { destroyed = true; }
}
