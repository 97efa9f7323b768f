package ru.talleza.finkompas;

/** Authorizes and rate-limits native haptics. */
final class HapticPolicy {
    private final AppOrigin appOrigin;
    private long last = -1L;

    HapticPolicy(AppOrigin appOrigin) {
        this.appOrigin = appOrigin;
    }

    HapticPolicy() {
        this(AppOrigin.LEGACY);
    }

    /**
     * Only "tap" from an interactive page and an approved source is accepted, at least 60 apart
     * in now units. Rejected calls leave last unchanged, so the gap counts from the last accepted
     * tap. A last of -1 means none yet.
     */
    boolean accept(
        String messageOrigin,
        boolean topLevel,
        String currentUrl,
        String kind,
        boolean interactive,
        long now
    ) {
        if (!interactive
            || !"tap".equals(kind)
            || !AppIconPolicy.source(appOrigin, messageOrigin, topLevel, currentUrl)
            || now < 0L
            || (last >= 0L && now - last < 60L)) {
            return false;
        }
        last = now;
        return true;
    }
}
