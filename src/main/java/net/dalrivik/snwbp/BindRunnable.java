/*
 * Runs on a worker thread and posts the service's bindService call to its handler after 10 ms.
 */
package net.dalrivik.snwbp;

final class BindRunnable implements Runnable {

	final snwPortalService service;
	
	BindRunnable(snwPortalService service) {
		this.service = service;
	}
	
	@Override
	public void run() {
		this.service.handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				BindRunnable.this.service.bindService();
			}
		}, 10);
	}
}
