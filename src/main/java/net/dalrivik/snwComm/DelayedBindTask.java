/*
 * Started on a new thread by PortalConnector's constructor, and posts owner.bindService to the
 * connector's handler 100 ms later. The bind therefore runs on the thread that owns that handler,
 * not on the spawned thread.
 */
package net.dalrivik.snwComm;

final class DelayedBindTask implements Runnable {
    final PortalConnector owner;

    DelayedBindTask(final PortalConnector owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.handler.postDelayed(new Runnable() {
            @Override
            public final void run() {
                owner.bindService();
            }
        }, 100);
    }
}
