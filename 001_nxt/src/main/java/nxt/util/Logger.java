/*
 * Wraps one java.util.logging logger with the INFO, WARNING and FINE levels. FINE lies below the
 * default INFO threshold of java.util.logging, so debug lines stay hidden unless that logger and
 * its handlers are set lower.
 */
package nxt.util;

import java.util.logging.Level;

/**
 * The program's log, written through java.util.logging under the name "nxt".
 */
public final class Logger {

	private static final java.util.logging.Logger log = java.util.logging.Logger.getLogger("nxt");

	public static void logInfo(String message) {
		log.log(Level.INFO, message);
	}

	public static void logWarn(String message) {
		log.log(Level.WARNING, message);
	}

	public static void logWarn(String message, Throwable t) {
		log.log(Level.WARNING, message, t);
	}

	public static void logDebug(String message) {
		log.log(Level.FINE, message);
	}

	public static void logDebug(String message, Throwable t) {
		log.log(Level.FINE, message, t);
	}

	private Logger() {} // never

}
