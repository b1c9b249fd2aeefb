/*
 * Marker type: after running any such task, ReportQueue calls the listener's onLoopFinished.
 */
package mobi.evnevik.android.fw.download;

public interface CallbackRunnable extends Runnable {
}
