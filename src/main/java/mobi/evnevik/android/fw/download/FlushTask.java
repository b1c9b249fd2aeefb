/*
 * End-of-batch marker queued by ReportQueue.flush. Its run does nothing; ReportQueue reacts to its
 * type.
 */
package mobi.evnevik.android.fw.download;

final class FlushTask implements CallbackRunnable {
	final ReportQueue owner;

	FlushTask(ReportQueue owner) {
		this.owner = owner;
	}

	public void run() {
		
	}
}
