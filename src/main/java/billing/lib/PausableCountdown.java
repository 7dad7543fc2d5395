/*
 * A countdown that one thread blocks on in await until the remaining time runs out or signal is
 * called, while other threads may pause it, which deducts the elapsed time from remainingMillis,
 * and resume it, which restarts the timed wait; all state changes and waits go through the one
 * lock monitor.
 */
package billing.lib;

public final class PausableCountdown {
	
	private final Object lock = new Object();
	
	private volatile boolean running = true;
	private volatile boolean signalled = false;
	private volatile long remainingMillis;
	private volatile long startedAt = -1;
	
	public PausableCountdown(long initialMillis) {
		remainingMillis = initialMillis;
	}

	public void await() throws InterruptedException
	{
		startedAt = System.currentTimeMillis();
		synchronized (lock) {
			while(!signalled) {
				if(running) {
					// Setting signalled before the timed wait makes a plain timeout end the loop,
					// unless pause or resume clears the flag while waiting.
					signalled = true;
					lock.wait(Math.max(1, remainingMillis));
				} else
					lock.wait();
			}
		}
		running = false;
	}
	
	public void signal()
	{
		synchronized (lock) {
			signalled = true;
			running = false;
			lock.notifyAll();
		}
	}
	
	public void pause()
	{
		synchronized (lock) {
			if(running) {
				running = false;
				signalled = false;
				long now = System.currentTimeMillis();
				if(startedAt > 0)
					remainingMillis -= now-startedAt;
				startedAt = now;
				lock.notifyAll();
			}
		}
	}
	
	public void resume() 
	{
		synchronized (lock) {
			if(!running) {
				startedAt = System.currentTimeMillis();
				running = true;
				signalled = false;
				lock.notifyAll();
			}
		}
	}
}
