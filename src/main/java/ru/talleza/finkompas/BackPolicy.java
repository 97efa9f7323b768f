/*
 * Decides what system Back does in the app host and limits asynchronous Back requests. decide
 * returns STAY while the activity is not interactive or a page is loading, and DISPATCH_APP on the
 * exact /app page. It returns GO_BACK only when both the current and previous URLs are navigation
 * pages of the origin. Gate issues numbered tokens so that only the current request can complete.
 */
package ru.talleza.finkompas;

import java.net.URI;
import java.net.URISyntaxException;

/** Pure, Android-free system-back policy for the app host. */
final class BackPolicy {
    /**
     * Minimum gap between two begin calls that succeed.
     */
    static final long MIN_REPEAT_MILLIS = 180L;

    /**
     * {@code cancelable} lets this event say whether an app view consumed its own Back behaviour.
     */
    static final String APP_BACK_SCRIPT =
            "(()=>{const e=new Event('compass:app-back',{cancelable:true});"
            + "window.dispatchEvent(e);return e.defaultPrevented;})()";

    private BackPolicy() {}

    static boolean isAppUrl(String url) {
        return isAppUrl(AppOrigin.LEGACY, url);
    }

    static boolean isAppUrl(AppOrigin appOrigin, String url) {
        return appOrigin.acceptsPage(url) && "/app".equals(rawPath(url));
    }

    private static String rawPath(String url) {
        if (url == null) return null;
        try {
            return new URI(url).getRawPath();
        } catch (URISyntaxException e) {
            return null;
        }
    }

    private static boolean isNavigationPage(AppOrigin appOrigin, String url) {
        if (!appOrigin.acceptsPage(url)) return false;
        String path = rawPath(url);
        return ""  .equals(path) || "/".equals(path) || "/app".equals(path)
                || "/login".equals(path) || "/register".equals(path)
                || "/legacy-login".equals(path);
    }

    static Action decide(String currentUrl, String previousUrl,
                         boolean interactive, boolean pageLoading) {
        return decide(AppOrigin.LEGACY, currentUrl, previousUrl,
                interactive, pageLoading);
    }

    static Action decide(AppOrigin appOrigin, String currentUrl, String previousUrl,
                         boolean interactive, boolean pageLoading) {
        // A paused activity or a page still loading wins before any URL check.
        if (!interactive || pageLoading) return Action.STAY;
        // Checked first, so /app never yields GO_BACK, even though it is also a navigation page.
        if (isAppUrl(appOrigin, currentUrl)) return Action.DISPATCH_APP;
        // Current /login with previous / gives GO_BACK; current /login with a null previous URL
        // gives STAY.
        if (isNavigationPage(appOrigin, currentUrl)
                && isNavigationPage(appOrigin, previousUrl)) {
            return Action.GO_BACK;
        }
        return Action.STAY;
    }

    enum Action {
        STAY,
        DISPATCH_APP,
        GO_BACK
    }

    /** Accepts at most one asynchronous back request every short, controlled interval. */
    static final class Gate {
        private long sequence;
        private long active;
        /**
         * Starting at -180 lets a first begin at time 0 pass, since 0 - (-180) = 180 is not below
         * 180.
         */
        private long lastStarted = -MIN_REPEAT_MILLIS;
        private boolean destroyed;

        long begin(long nowMillis) {
            // Returns 0, which is never a real token, when destroyed, busy or too soon. After a
            // start at 1000, the next start is allowed from 1180, once the first has completed.
            if (destroyed || active != 0 || nowMillis - lastStarted < MIN_REPEAT_MILLIS) {
                return 0;
            }
            sequence++;
            active = sequence;
            lastStarted = nowMillis;
            return sequence;
        }

        boolean complete(long token) {
            // Only the active token completes; tokens from before invalidate fail.
            if (destroyed || token == 0 || token != active) return false;
            active = 0;
            return true;
        }

        void invalidate() {
            // lastStarted is kept, so the repeat interval still applies after invalidation.
            active = 0;
            sequence++;
        }

        void destroy() {
            invalidate();
            // After this, begin always returns 0 and complete always returns false.
            destroyed = true;
        }
    }
}
