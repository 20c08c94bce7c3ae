package net.dalrivik.portal.activity;

/**
 * Runs nothing: the result of tasks, and the callback of calls, that have nothing to run afterwards.
 */
final class NoOpRunnable implements Runnable {

    @Override
    public final void run() {
        // NoOp
    }
}
