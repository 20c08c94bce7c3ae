package net.dalrivik.portal.activity;

/**
 * Does nothing; used where a Runnable is required but no follow-up action is wanted.
 */
final class Noop implements Runnable {
    @Override
    public final void run() {

    }
}
