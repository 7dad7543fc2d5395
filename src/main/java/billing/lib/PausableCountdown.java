package billing.lib;

public final class PausableCountdown {
	
	private final Object LOCK = new Object();
	
	private volatile boolean running = true;
	private volatile boolean signalled = false;
	private volatile long remainingMillis;
	private volatile long startedAt = -1;
	
	public PausableCountdown(long initalValue) {
		remainingMillis = initalValue;
	}

	public void await() throws InterruptedException
	{
		startedAt = System.currentTimeMillis();
		synchronized (LOCK) {
			while(!signalled) {
				if(running) {
					signalled = true;
					LOCK.wait(Math.max(1, remainingMillis));
				} else
					LOCK.wait();
			}
		}
		running = false;
	}
	
	public void signal()
	{
		synchronized (LOCK) {
			signalled = true;
			running = false;
			LOCK.notifyAll();
		}
	}
	
	public void pause()
	{
		synchronized (LOCK) {
			if(running) {
				running = false;
				signalled = false;
				long now = System.currentTimeMillis();
				if(startedAt > 0)
					remainingMillis -= now-startedAt;
				startedAt = now;
				LOCK.notifyAll();
			}
		}
	}
	
	public void resume() 
	{
		synchronized (LOCK) {
			if(!running) {
				startedAt = System.currentTimeMillis();
				running = true;
				signalled = false;
				LOCK.notifyAll();
			}
		}
	}
}
