package ru.talleza.finkompas;

/** Scheduling rule for update checks on start. */
final class UpdateSchedule {
    /**
     * Six hours, which is 21,600,000 ms.
     */
    static final long INTERVAL_MS = 6L * 60 * 60 * 1000;
    static final boolean DEFAULT_AUTOMATIC = true;

    private UpdateSchedule() {}

    /**
     * A check is due when automatic updates are on and there was no earlier check, the clock went
     * back before the last check, or the interval has passed since it.
     */
    static boolean checkOnStart(boolean automaticUpdates, long lastCheckAt, long now) {
        return automaticUpdates
            && (lastCheckAt <= 0 || now < lastCheckAt || now - lastCheckAt >= INTERVAL_MS);
    }
}
