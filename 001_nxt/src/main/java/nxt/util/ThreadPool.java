package nxt.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class ThreadPool {

	/**
	 * Runs the job at once on a daemon thread of the given name, and again delay seconds after
	 * each run ends. A run that throws is logged and does not stop the later runs.
	 */
	public static void scheduleThread(final String name, final Runnable job, int delay) {
		ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread thread = new Thread(r, name);
			thread.setDaemon(true);
			return thread;
		});
		scheduler.scheduleWithFixedDelay(() -> {
			try {
				job.run();
			} catch (Throwable t) {
				Logger.logWarn(name + " failed", t);
			}
		}, 0, delay, TimeUnit.SECONDS);
	}

	private ThreadPool() {} // never

}
