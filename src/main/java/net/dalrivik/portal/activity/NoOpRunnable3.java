package net.dalrivik.portal.activity;

/**
 * Placeholder result; it does nothing when run.
 */
final class NoOpRunnable3 implements Runnable {
	@Override
	public void run() {}
}
