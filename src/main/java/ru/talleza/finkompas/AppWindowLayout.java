/*
 * Lays the app out edge to edge and keeps the web page informed of the usable area.
 * configureWindow makes the system bars transparent and lets content draw under them and the
 * cutout. applyRootInsets builds a Controller that listens to window insets on the root and to
 * width changes of the WebView. Each inset pass pads the root above a visible keyboard, computes
 * safe insets, pads the overlay children and sends the values to the page by script, but only
 * while the WebView shows a page the origin accepts. destroy detaches both listeners.
 */
package ru.talleza.finkompas;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.WeakHashMap;

/** Edge-to-edge window adapter. */
public final class AppWindowLayout {
    public static final class Controller {
        /**
         * Holds each overlay child's padding as first seen, so repeated passes add the insets to
         * the original values instead of stacking. Weak keys let removed views be collected.
         */
        private final WeakHashMap<View, int[]> basePadding = new WeakHashMap<>();
        private final View.OnLayoutChangeListener layout;
        private final AppOrigin appOrigin;
        private final View root;
        private final WebView web;
        private final ViewGroup overlays;
        /**
         * Stays NONE until the first inset pass.
         */
        private Insets safe = Insets.NONE;
        private boolean keyboardVisible;
        private boolean destroyed;

        Controller(View root, WebView web, ViewGroup overlays, AppOrigin appOrigin) {
            this.appOrigin = appOrigin;
            this.root = root;
            this.web = web;
            this.overlays = overlays;
            this.layout = (view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                // Only a width change republishes; a change in height alone does not.
                if ((right - left) != (oldRight - oldLeft)) publish();
            };
            web.addOnLayoutChangeListener(layout);
            ViewCompat.setOnApplyWindowInsetsListener(root, (view, rawInsets) -> {
                Insets system = rawInsets.getInsets(
                        WindowInsetsCompat.Type.systemBars()
                                | WindowInsetsCompat.Type.displayCutout());
                Insets keyboard = rawInsets.getInsets(WindowInsetsCompat.Type.ime());
                // The keyboard counts as visible only when the IME is shown and its bottom inset
                // is positive.
                keyboardVisible = rawInsets.isVisible(WindowInsetsCompat.Type.ime())
                        && keyboard.bottom > 0;
                // Pad the root by the keyboard inset; children then see the IME inset as hidden.
                view.setPadding(0, 0, 0,
                        SystemInsetsPolicy.rootBottom(keyboard.bottom, keyboardVisible));
                // Left, top and right come straight from the system bars and cutout combined; only
                // the bottom depends on the keyboard.
                safe = Insets.of(
                        system.left,
                        system.top,
                        system.right,
                        SystemInsetsPolicy.safeBottom(system.bottom, keyboardVisible));
                // Both calls read the safe and keyboardVisible values set just above.
                padOverlays();
                publish();
                // Other inset types pass through to children unchanged.
                return new WindowInsetsCompat.Builder(rawInsets)
                        .setInsets(WindowInsetsCompat.Type.ime(), Insets.NONE)
                        .setVisible(WindowInsetsCompat.Type.ime(), false)
                        .build();
            });
        }

        private void padOverlays() {
            for (int i = 0; i < overlays.getChildCount(); i++) {
                View child = overlays.getChildAt(i);
                // The WebView gets no padding; it receives the safe insets through the script
                // instead.
                if (child == web) continue;
                int[] base = basePadding.get(child);
                if (base == null) {
                    base = new int[]{
                            child.getPaddingLeft(), child.getPaddingTop(),
                            child.getPaddingRight(), child.getPaddingBottom()
                    };
                    basePadding.put(child, base);
                }
                int[] expected = SystemInsetsPolicy.overlayPadding(base,
                        safe.left, safe.top, safe.right, safe.bottom);
                child.setPadding(
                        expected[0],
                        expected[1],
                        expected[2],
                        expected[3]);
            }
        }

        private void publish() {
            // web.getUrl() is read on every call, so after navigating to a page the origin
            // refuses, nothing more is sent.
            if (destroyed || !appOrigin.acceptsPage(web.getUrl())) return;
            // The width is in pixels, with the display density passed alongside; the script's
            // result is ignored.
            web.evaluateJavascript(SystemInsetsPolicy.script(
                    safe.left,
                    safe.top,
                    safe.right,
                    safe.bottom,
                    web.getWidth(),
                    web.getResources().getDisplayMetrics().density,
                    keyboardVisible), null);
        }

        public void pageFinished(String pageUrl) {
            // A finished URL that is not the one now shown, such as a late callback for an earlier
            // page, is ignored.
            if (destroyed || pageUrl == null || !pageUrl.equals(web.getUrl())
                    || !appOrigin.acceptsPage(pageUrl)) {
                return;
            }
            padOverlays();
            publish();
            // Requests a fresh inset pass, which pads and publishes again with current values.
            ViewCompat.requestApplyInsets(root);
        }

        public void destroy() {
            // Set first, so any callback still queued returns without publishing.
            destroyed = true;
            web.removeOnLayoutChangeListener(layout);
            ViewCompat.setOnApplyWindowInsetsListener(root, null);
            // Only the remembered values are dropped; padding already set on children stays.
            basePadding.clear();
        }
    }

    private AppWindowLayout() {}

    public static void configureWindow(Activity activity) {
        Window window = activity.getWindow();

        // Draw behind transparent system bars.
        WindowCompat.setDecorFitsSystemWindows(window, false);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        WindowCompat.getInsetsController(window, window.getDecorView())
                .setAppearanceLightStatusBars(true);
        WindowCompat.getInsetsController(window, window.getDecorView())
                .setAppearanceLightNavigationBars(true);
        // With decor fitting turned off, the keyboard area reaches the Controller's inset
        // listener.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // The cutout mode field exists from API 28 onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(attributes);
        }
    }

    /**
     * The caller keeps the returned Controller and must call destroy to detach its listeners.
     */
    static Controller applyRootInsets(View root, WebView web, ViewGroup overlays,
                                      AppOrigin appOrigin) {
        return new Controller(root, web, overlays, appOrigin);
    }
}
