// Stand-in: the system WebView's web message channel (Robolectric has none).
package ru.talleza.finkompas.stubs;

import android.net.Uri;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the system WebView's web message channel, which Robolectric does not have. It keeps
 * each listener the app registers by WebView and bridge name with its allowed-origin rules, so that
 * whatever plays the page can post a message from an origin the rules allow and read the replies.
 */
@Implements(WebViewCompat.class)
public class ShadowWebViewCompat {
    private static final Map<WebView, Map<String, Registration>> LISTENERS = new WeakHashMap<>();

    private static final class Registration {
        final Set<String> rules;
        final WebViewCompat.WebMessageListener listener;

        Registration(Set<String> rules, WebViewCompat.WebMessageListener listener) {
            this.rules = rules;
            this.listener = listener;
        }
    }

    /** The page's side of one message: every reply the app posted back to it. */
    public static final class Reply extends JavaScriptReplyProxy {
        public final List<String> messages = new ArrayList<>();

        @Override
        public void postMessage(String message) {
            messages.add(message);
        }

        @Override
        public void postMessage(byte[] message) {
            throw new UnsupportedOperationException("Array buffers are not sent by this app");
        }

        public String last() {
            return messages.isEmpty() ? null : messages.get(messages.size() - 1);
        }
    }

    @Implementation
    protected static void addWebMessageListener(WebView web, String name, Set<String> rules,
            WebViewCompat.WebMessageListener listener) {
        Map<String, Registration> bridges = LISTENERS.computeIfAbsent(web, key -> new HashMap<>());
        if (bridges.containsKey(name)) throw new IllegalArgumentException(name + " is already registered");
        bridges.put(name, new Registration(rules, listener));
    }

    /**
     * Posts a string message to the bridge, as a frame of the given origin would. A bridge that is
     * not registered, or whose rules do not allow the origin, never sees it, as in a real WebView.
     */
    public static Reply post(WebView web, String name, String origin, boolean mainFrame, String message) {
        Reply reply = new Reply();
        Map<String, Registration> bridges = LISTENERS.get(web);
        Registration registration = bridges == null ? null : bridges.get(name);
        if (registration != null && allowed(registration.rules, origin)) {
            registration.listener.onPostMessage(web, new WebMessageCompat(message), Uri.parse(origin),
                mainFrame, reply);
        }
        return reply;
    }

    /** A rule is "*" or a scheme, host and optional port; a missing port is the scheme's default. */
    private static boolean allowed(Set<String> rules, String origin) {
        for (String rule : rules) {
            if ("*".equals(rule) || normalized(rule).equals(normalized(origin))) return true;
        }
        return false;
    }

    private static String normalized(String origin) {
        Uri uri = Uri.parse(origin);
        int port = uri.getPort() != -1 ? uri.getPort() : "https".equals(uri.getScheme()) ? 443 : 80;
        return uri.getScheme() + "://" + uri.getHost() + ":" + port;
    }

    @Resetter
    public static void reset() {
        LISTENERS.clear();
    }
}
