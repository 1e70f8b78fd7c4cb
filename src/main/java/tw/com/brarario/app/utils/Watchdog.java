/*
 * A one-shot timer meant to run as a thread's body. run sleeps mTimeout milliseconds once and then
 * notifies a snapshot of the observers. An interrupt during the sleep ends run with no
 * notification. The observer list is guarded by the instance's monitor.
 */
package tw.com.brarario.app.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Run on its own thread: waits for the timeout, then tells every observer. Observers may remove
 * themselves from within timeoutOccured.
 */
public class Watchdog implements Runnable {
	private static final String TAG = Watchdog.class.getSimpleName();

	public interface TimeoutObserver {
		void timeoutOccured(Watchdog watchdog);
	}

	private long mTimeout;
	private List<TimeoutObserver> mObservers = new ArrayList<TimeoutObserver>();

	public Watchdog(long timeout) {
		mTimeout = timeout;
	}

	public synchronized void addTimeoutObserver(TimeoutObserver observer) {
		mObservers.add(observer);
	}

	public synchronized void removeTimeoutObserver(TimeoutObserver observer) {
		mObservers.remove(observer);
	}

	@Override
	public void run() {
		try {
			Thread.sleep(mTimeout);
		} catch (InterruptedException e) {
			return;
		}
		List<TimeoutObserver> observers;
		synchronized (this) {
			// Copied under the lock and called outside it, so no lock is held while observers run.
			observers = new ArrayList<TimeoutObserver>(mObservers);
		}
		for (TimeoutObserver observer : observers) {
			observer.timeoutOccured(this);
		}
	}
}
