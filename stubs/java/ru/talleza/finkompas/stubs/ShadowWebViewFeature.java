// Stand-in: the system WebView's feature report (the message listener is supported).
package ru.talleza.finkompas.stubs;

import androidx.webkit.WebViewFeature;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the system WebView's feature report: the web message listener of
 * ShadowWebViewCompat is supported, nothing else is.
 */
@Implements(WebViewFeature.class)
public class ShadowWebViewFeature {
    @Implementation
    protected static boolean isFeatureSupported(String feature) {
        return WebViewFeature.WEB_MESSAGE_LISTENER.equals(feature);
    }
}
