/*
 * Callbacks that ReportQueue invokes on its worker thread: one per download result, and one at the
 * end of a batch.
 */
package mobi.evnevik.android.fw.download;

public interface DownloadListener {
	void onLoopFinished();
	void onDownloadResult(String filename, boolean isSucceed, String error);
}
