package mobi.evnevik.android.fw.common;

/**
 * Receives the formatted description of an uncaught exception; handed in by whoever installs
 * ExceptionTracker.
 */
public interface Tracker {
	void trackException(String description);
}
