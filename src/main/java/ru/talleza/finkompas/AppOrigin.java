package ru.talleza.finkompas;

import java.net.URI;
import java.net.URISyntaxException;

/** App origins, each with its own host, preference key and biometric file. */
enum AppOrigin {
    LEGACY("legacy.app.example", "legacy", "biometric-entry-v1.json"),
    CANONICAL("app.example", "canonical", "biometric-finanskompas-ru-v1.json");

    final String host;
    final String origin;
    final String appUrl;
    final String preference;
    final String biometricFile;

    AppOrigin(String host, String preference, String biometricFile) {
        this.host = host;
        this.origin = "https://" + host;
        this.appUrl = origin + "/app";
        this.preference = preference;
        this.biometricFile = biometricFile;
    }

    boolean acceptsPage(String url) {
        if (url == null) return false;
        try {
            URI uri = new URI(url);
            // Scheme and host compare case-insensitively. The path is not checked here.
            return "https".equalsIgnoreCase(uri.getScheme())
                    && host.equalsIgnoreCase(uri.getHost())
                    && uri.getRawUserInfo() == null
                    && (uri.getPort() == -1 || uri.getPort() == 443);
        } catch (URISyntaxException e) {
            return false;
        }
    }

    boolean acceptsMessageOrigin(String sender) {
        // The sender must equal the origin exactly, optionally with an explicit ":443".
        return origin.equals(sender) || (origin + ":443").equals(sender);
    }

    /**
     * Canonical when saved as preference, or when nothing is saved, there is no legacy data and
     * the first install and last update times are equal and positive, so the app was never
     * updated; legacy otherwise.
     */
    static AppOrigin defaultFor(
            String savedPreference,
            long firstInstallTime,
            long lastUpdateTime,
            boolean legacyData
    ) {
        // Any other saved value, including "legacy", falls to LEGACY. For example, nothing saved,
        // no legacy data and both times 1200 gives CANONICAL, while 0 and 0 gives LEGACY.
        if (CANONICAL.preference.equals(savedPreference)) return CANONICAL;
        if (savedPreference == null
                && !legacyData
                && firstInstallTime > 0
                && firstInstallTime == lastUpdateTime) {
            return CANONICAL;
        }
        return LEGACY;
    }
}
