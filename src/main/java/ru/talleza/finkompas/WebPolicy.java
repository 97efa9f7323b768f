/*
 * Static checks decide which URLs the Android WebView may treat as trusted pages, blob exports,
 * card lookups or native requests. Most of them hand the origin test to an AppOrigin, using LEGACY
 * when none is passed, through its acceptsPage check. Card and catalog lookups also need a
 * main-frame request with a user action while the current page's path is exactly /app.
 * acceptedMimeTypes turns file-picker accept tokens into a deduplicated list of supported MIME
 * types.
 */
package ru.talleza.finkompas;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Navigation policy for the Android WebView.
 */
final class WebPolicy {
    /**
     * 16 * 1024 * 1024 = 16,777,216 bytes.
     */
    static final int MAX_EXPORT_BYTES = 16 * 1024 * 1024;
    /**
     * UPDATE_ORIGIN and ORIGIN hold the same LEGACY origin string, so the two compare equal.
     */
    static final String UPDATE_ORIGIN = AppOrigin.LEGACY.origin;
    static final String ORIGIN = AppOrigin.LEGACY.origin;
    static final String APP_URL = AppOrigin.LEGACY.appUrl;

    private WebPolicy() {
    }

    static boolean isTrustedUrl(final String url) {
        return AppOrigin.LEGACY.acceptsPage(url);
    }

    /** Blob exports are accepted only while served from the trusted app origin. */
    static boolean isTrustedBlob(final String blobUrl) {
        return isTrustedBlob(AppOrigin.LEGACY, blobUrl);
    }

    /**
     * Strips the case-sensitive "blob:" prefix and checks the rest as a page URL, so "blob:"
     * followed by an accepted page URL passes, while "BLOB:" or a null input fails.
     */
    static boolean isTrustedBlob(final AppOrigin origin, final String blobUrl) {
        return blobUrl != null && blobUrl.startsWith("blob:")
            && origin.acceptsPage(blobUrl.substring("blob:".length()));
    }

    /** Public shareable cards are fetched only from production or staging. */
    static boolean isReserveCardUrl(final String url) {
        if (url == null) return false;
        try {
            final URI uri = new URI(url);
            return "https".equalsIgnoreCase(uri.getScheme())
                && ("production.example".equalsIgnoreCase(uri.getHost())
                    || "staging.example".equalsIgnoreCase(uri.getHost()))
                && uri.getRawUserInfo() == null && (uri.getPort() == -1 || uri.getPort() == 443)
                && uri.getRawFragment() == null
                && uri.getRawPath() != null
                && uri.getRawPath().matches("/card/[a-f0-9]{32}")
                && uri.getRawQuery() != null
                && uri.getRawQuery().matches("v=[1-9][0-9]{0,8}");
        } catch (URISyntaxException e) {
            // A URL that java.net.URI cannot parse is refused.
            return false;
        }
    }

    /**
     * A card lookup is allowed only for a main-frame request with a user action while the
     * WebView is on the trusted origin's /app page.
     */
    static boolean reserveCardRequestAllowed(final String requestUrl, final boolean mainFrame,
                                             final boolean hasUserAction, final String pageUrl) {
        return reserveCardRequestAllowed(AppOrigin.LEGACY, requestUrl, mainFrame, hasUserAction, pageUrl);
    }

    static boolean reserveCardRequestAllowed(final AppOrigin origin, final String requestUrl, final boolean mainFrame,
                                             final boolean hasUserAction, final String pageUrl) {
        // The cheap flag checks run before any parsing. The page must also pass the origin check,
        // so an off-origin page URL is never parsed.
        if (!mainFrame || !hasUserAction || !isReserveCardUrl(requestUrl) || !origin.acceptsPage(pageUrl)) {
            return false;
        }
        try {
            // Only the raw path is compared, so /app with any query passes, while /app/ or /app/x
            // fails.
            return "/app".equals(new URI(pageUrl).getRawPath());
        } catch (URISyntaxException e) {
            return false;
        }
    }

    /**
     * Only the exact /app?native=updates URL on the trusted origin, without a
     * fragment, counts as an update settings request.
     */
    static boolean isUpdateSettingsRequest(final String url) {
        return isUpdateSettingsRequest(AppOrigin.LEGACY, url);
    }

    static boolean isUpdateSettingsRequest(final AppOrigin origin, final String url) {
        // The origin check runs first, so only URLs on the origin are parsed.
        if (!origin.acceptsPage(url)) return false;
        try {
            final URI uri = new URI(url);
            // The raw query must equal native=updates exactly, so an extra parameter such as
            // native=updates&x=1 is refused.
            return "/app".equals(uri.getRawPath())
                && "native=updates".equals(uri.getRawQuery())
                && uri.getRawFragment() == null;
        } catch (URISyntaxException e) {
            return false;
        }
    }

    /**
     * The catalog template is served only through this exact same-origin route.
     */
    static boolean isCatalogTemplateRequest(final String url) {
        return isCatalogTemplateRequest(AppOrigin.LEGACY, url);
    }

    static boolean isCatalogTemplateRequest(final AppOrigin origin, final String url) {
        // Plain string equality with no parsing: only the form without a port and the form with an
        // explicit :443 match. A trailing fragment, an extra parameter or a change in case fails.
        return (origin.origin + "/app?native=catalog-template").equals(url)
            || (origin.origin + ":443/app?native=catalog-template").equals(url);
    }

    static boolean catalogTemplateRequestAllowed(final String url, final boolean mainFrame,
                                                 final boolean hasUserAction, final String pageUrl) {
        return catalogTemplateRequestAllowed(AppOrigin.LEGACY, url, mainFrame, hasUserAction, pageUrl);
    }

    static boolean catalogTemplateRequestAllowed(final AppOrigin origin, final String url, final boolean mainFrame,
                                                 final boolean hasUserAction, final String pageUrl) {
        // The same gates as card lookups apply: a main-frame request, a user action, an exact
        // route match and an accepted page URL.
        if (!mainFrame || !hasUserAction || !isCatalogTemplateRequest(origin, url)
            || !origin.acceptsPage(pageUrl)) return false;
        try {
            return "/app".equals(new URI(pageUrl).getRawPath());
        } catch (URISyntaxException e) {
            return false;
        }
    }

    /** Maps accept tokens to supported MIME types, falling back to JSON and images. */
    static String[] acceptedMimeTypes(final String[] accept) {
        final List<String> mapped = new ArrayList<>();
        if (accept != null) {
            for (String value : accept) {
                if (value == null) continue;
                // One entry may hold several comma-separated tokens, e.g. ".JPG, image/png" yields
                // image/jpeg and image/png.
                for (String token : value.split(",")) {
                    // Trimming and lowercasing let " .PDF" map to application/pdf.
                    token = token.trim().toLowerCase(Locale.ROOT);
                    switch (token) {
                        case ".json": token = "application/json"; break;
                        case ".csv": token = "text/csv"; break;
                        case ".pdf": token = "application/pdf"; break;
                        case ".png": token = "image/png"; break;
                        case ".jpg":
                        case ".jpeg": token = "image/jpeg"; break;
                        case ".webp": token = "image/webp"; break;
                        case ".heic": token = "image/heic"; break;
                        default: break;
                    }
                    if ((token.equals("application/json") || token.equals("text/csv")
                        || token.equals("application/pdf") || token.equals("text/plain")
                        || token.equals("image/*") || token.equals("image/png")
                        || token.equals("image/jpeg") || token.equals("image/webp")
                        || token.equals("image/heic"))
                        && !mapped.contains(token)) mapped.add(token);
                }
            }
        }
        // A null or empty array, or one with only unsupported tokens, falls back to JSON plus any
        // image.
        if (mapped.isEmpty()) {
            mapped.add("application/json");
            mapped.add("image/*");
        }
        return mapped.toArray(new String[0]);
    }
}
