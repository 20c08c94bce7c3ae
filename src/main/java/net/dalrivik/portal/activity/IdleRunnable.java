package net.dalrivik.portal.activity;

/**
 * Placeholder runnable that does nothing.
 */
final class IdleRunnable implements Runnable {
	@Override
	public void run() {}
}
