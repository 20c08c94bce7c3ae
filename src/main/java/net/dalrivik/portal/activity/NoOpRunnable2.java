package net.dalrivik.portal.activity;

/**
 * Runnable that does nothing, for results that need no UI action.
 */
final class NoOpRunnable2 implements Runnable {

	@Override
	public final void run() {
	}
}
