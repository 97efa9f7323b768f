/*
 * Holds startup in a waiting state only for a fresh launch with updates enabled. claimInstall
 * moves from waiting to installing at most once, and open releases the gate from any state.
 */
package ru.talleza.finkompas;

final class StartupUpdateGate {
    static final long WAIT_MS = 5_000;

    private enum State { WAITING, INSTALLING, OPEN }
    private State state;

    StartupUpdateGate(boolean freshLaunch, boolean updatesEnabled) {
        state = freshLaunch && updatesEnabled ? State.WAITING : State.OPEN;
    }

    boolean waiting() { return state == State.WAITING; }
    boolean installing() { return state == State.INSTALLING; }

    boolean claimInstall(boolean started, boolean automaticEnabled) {
        if (waiting() && started && automaticEnabled) {
            state = State.INSTALLING;
            return true;
        }
        return false;
    }

    void open() { state = State.OPEN; }
}
