package net.dalrivik.portal.activity;

/**
 * Success marker for tasks that have nothing to run afterwards.
 */
final class NoOpRunnable implements Runnable {

    @Override
    public final void run() {
        // NoOp
    }
}
