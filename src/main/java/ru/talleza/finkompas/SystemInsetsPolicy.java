/*
 * Computes inset padding and builds a script that publishes system insets to the page as CSS
 * variables in CSS pixels. rootBottom and safeBottom split the bottom inset so only one of them
 * carries it at a time.
 */
package ru.talleza.finkompas;

/** Pure geometry decisions for per-edge system insets and keyboard ownership. */
final class SystemInsetsPolicy {
    private SystemInsetsPolicy() {}

    /** Only a visible IME owns the bottom edge. */
    static int rootBottom(int systemBottom, boolean imeVisible) {
        return imeVisible ? Math.max(0, systemBottom) : 0;
    }

    /**
     * Example: systemBottom 48 gives root 48 and safe 0 with the keyboard shown, root 0 and safe
     * 48 without it; negative input clamps to 0.
     */
    static int safeBottom(int systemBottom, boolean imeVisible) {
        return imeVisible ? 0 : Math.max(0, systemBottom);
    }

    /**
     * Ratio of CSS pixels to device pixels, falling back to the inverse of the density
     * when the CSS viewport height is not usable.
     */
    static double cssRatio(int devicePixelViewportHeight, double cssViewportHeight,
            double devicePixelRatio) {
        // Example: 2400 device pixels shown as 800 CSS pixels gives 0.333; an unusable height with
        // ratio 2.5 gives 0.4, and unusable values on both paths give 1.
        if (devicePixelViewportHeight > 0 && Double.isFinite(cssViewportHeight)
                && cssViewportHeight > 0) {
            return cssViewportHeight / devicePixelViewportHeight;
        }
        return Double.isFinite(devicePixelRatio) && devicePixelRatio > 0
            ? 1d / devicePixelRatio : 1d;
    }

    /**
     * base needs at least four entries ordered left, top, right, bottom; only the added insets are
     * clamped to zero.
     */
    static int[] overlayPadding(int[] base, int left, int top, int right, int bottom) {
        return new int[] {
            base[0] + Math.max(0, left), base[1] + Math.max(0, top),
            base[2] + Math.max(0, right), base[3] + Math.max(0, bottom)
        };
    }

    /**
     * The page scales each inset by innerWidth / viewportWidth, so 60 with 1080 and 360 becomes
     * "20.000px", falling back to 1/density when either width is unusable.
     */
    static String script(int left, int top, int right, int bottom,
            int viewportWidth, float density, boolean imeVisible) {
        float safeDensity = Float.isFinite(density) && density > 0 ? density : 1;
        return "(()=>{"
            + "const r=document.documentElement;if(!r)return;"
            + "const w=" + Math.max(0, viewportWidth) + ",d=" + Float.toString(safeDensity) + ";"
            + "const q=w>0&&Number.isFinite(innerWidth)&&innerWidth>0?innerWidth/w:1/d;"
            + "const a=[" + Math.max(0, left) + "," + Math.max(0, top) + ","
            + Math.max(0, right) + "," + Math.max(0, bottom) + "];"
            + "['left','top','right','bottom'].forEach((n,i)=>r.style.setProperty('--finance-native-safe-'+n,(a[i]*q).toFixed(3)+'px'));"
            + "r.dataset.financeNativeInsets='true';r.dataset.financeNativeIme='"
            + (imeVisible ? "true" : "false") + "';"
            + "window.dispatchEvent(new Event('compass-system-insets'));})()";
    }
}
