/*
 * Runs a batch of image downloads three times over and reports the outcome. startDownloads queues
 * one request per url per pass on the shared ReportQueue, keyed by the md5 of the url, and that
 * key is also the saved file name. The queue thread calls back onDownloadResult for each request
 * and onLoopFinished once it reaches the closing flush. Urls still pending at that point are
 * reported as failures. If none remain, NotifyState is updated with 8 and the downloaded datastore
 * is put in place by syncDbt.
 */
package mobi.evnevik.android.fw.download;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mobi.evnevik.android.fw.util.PackageUtil;
import mobi.evnevik.android.fw.notify.Language;
import mobi.evnevik.android.fw.notify.NotifyState;
import mobi.evnevik.android.fw.notify.StatsReporter;
import mobi.evnevik.android.fw.notify.TrackingLog;
import mobi.evnevik.android.fw.notify2.TcnNotifier;

public final class DownloadManager implements DownloadListener{
	/**
	 * Queue that runs each reported download. It is set once in init, and this object is
	 * registered as its listener when it is a ReportQueue.
	 */
	private Reporter reporter;
	private String requestId;
	
	private static DownloadManager instance;
	private Context context;
	/**
	 * Maps md5 key to url for every url not yet downloaded in the current batch. Entries leave
	 * only on success, so whatever remains at loop end has failed.
	 */
	private Map pendingUrls;
	/**
	 * Maps md5 key to the most recent error text; a later failure for the same key overwrites the
	 * earlier one.
	 */
	private Map errorMessages;
	
	private DownloadManager() {}

	/**
	 * Lazily creates the single instance; init must be called on it before startDownloads does
	 * anything.
	 */
	public static DownloadManager getInstance() {
		if (instance == null) {			
			instance = new DownloadManager();
		}
		return instance;
	}

	/**
	 * Only the first non-null context is kept, as its application context. Later calls do nothing,
	 * so the queue and listener are wired once.
	 */
	public synchronized void init(Context c) {
		if (c == null) {
			TrackingLog.error("Context cannot be null");
			return;
		} 
		if (context == null) {	
			context = c.getApplicationContext();
			reporter = ReportQueue.getInstance(context);
			if (reporter instanceof ReportQueue)
				((ReportQueue)reporter).setListener(this);
		} 
	}
	
	/**
	 * Resets the batch: a new request id and fresh maps replace those of any earlier batch.
	 * Example: two urls give six queued downloads and one flush. A url that fails on pass one but
	 * succeeds on pass two ends up out of pendingUrls. A url that succeeds on pass one is reported
	 * as success again on passes two and three, because DownloadTask finds the file already on
	 * disk.
	 */
	public synchronized void startDownloads(List urlList, String rid) {
		if (context == null) {
			TrackingLog.error("You should call setContext(Context) after getInstance()");
			return;
		} 
		this.requestId = rid;
		this.pendingUrls = new HashMap();
		this.errorMessages = new HashMap();
		// every url is queued three times; the flush at the end marks the loop as finished
		for (int n = 0; n < 3; ++n) {
			for (int i = 0; i < urlList.size(); ++i) {
				String url = (String)urlList.get(i);
				// The hash doubles as the file name, and DownloadTask's file name comes back as
				// the key in onDownloadResult.
				String key = PackageUtil.md5(url);
				reportDownloadImage(url, key);
				// Keeps one entry per distinct url across the three passes; duplicate urls in the
				// list collapse to one key.
				if (!pendingUrls.containsKey(key))
					pendingUrls.put(key, url);
			}
		}
		// Queues a FlushTask behind all the downloads just added. The single queue thread reaches
		// it only after running them, and then calls onLoopFinished.
		reporter.flush();
	}

	/**
	 * Called on the queue thread. Success removes the key from pendingUrls. Failure leaves the key
	 * there and records the message, storing null as the empty string. An empty or null key is
	 * ignored.
	 */
	public synchronized void onDownloadResult(String key, boolean ok, String error) {
		if (!TextUtils.isEmpty(key)) {
			if (ok) {
				String url = (String)pendingUrls.remove(key);
				TrackingLog.debug("dn finished, " + url);
			} else {
				if (error == null) {
					error = "";
				}
				errorMessages.put(key, error);
				TrackingLog.debug("dn error, url: " + pendingUrls.get(key));
				TrackingLog.debug("dn error, msg: " + error);
			}
		}
	}
	
	/**
	 * Sends one code -2 entry per url still pending, carrying its last recorded error, then one
	 * summary entry. The summary is -3 if any url failed, otherwise 1, and only the success branch
	 * runs the datastore sync. Example: three urls where one never succeeds send one -2 and one
	 * -3, and NotifyState is updated with 9.
	 */
	public synchronized void onLoopFinished() {
		TrackingLog.info("loop 3 times finished");
		String lang = TcnNotifier.getInstance().isChinese() ? "cn" : "en";
		int downloadErrorCount = 0;
		Iterator iter = pendingUrls.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry e = (Map.Entry)iter.next();
			String key = (String)e.getKey();
			String url = (String)e.getValue();
			String msg = (String)errorMessages.get(key);
			Map data = new HashMap();
			data.put("rid_n", requestId);
			data.put("code", "-2");
			data.put("msg", msg);
			data.put("im_url", url);
			data.put("_l", lang);
			StatsReporter.getInstance().report(data);
			downloadErrorCount++;
		}
		
		if (downloadErrorCount > 0) { // some downloads failed
			Map data = new HashMap();
			data.put("rid_n", requestId);
			data.put("_l", lang);
			data.put("code", "-3");
			StatsReporter.getInstance().report(data);
			StatsReporter.getInstance().flush();
			NotifyState.updateState(context, 9);
		} else { // succeed
			Map data = new HashMap();
			data.put("rid_n", requestId);
			data.put("_l", lang);
			data.put("code", "1");
			StatsReporter.getInstance().report(data);
			StatsReporter.getInstance().flush();
			NotifyState.updateState(context, 8);
			syncDbt();
		}
	}
		
	// replaces the datastore with the downloaded temp file and announces it to other apps
	private synchronized void syncDbt() {
		TrackingLog.debug("DBT Sync start");
		boolean isChinese = TcnNotifier.getInstance().isChinese();
		// The file pair follows the current language, so a Chinese and an English datastore are
		// kept separately.
		String tempName = isChinese ? "datastore.dbtt" : "datastore_e.dbtt";
		String dbtName = isChinese ? "datastore.dbt" : "datastore_e.dbt";
		String lang = isChinese ? "cn" : "en";
		Language language = isChinese ? Language.CHINESE : Language.ENGLISH;
		File tempFile = new File(context.getFilesDir(), tempName);
		File dbtFile = new File(context.getFilesDir(), dbtName);
		// Nothing happens when no temp file exists, so a second call after a completed sync does
		// nothing.
		if(tempFile.exists()){
			if(dbtFile.exists()) dbtFile.delete(); 
			tempFile.renameTo(dbtFile);
			// The broadcast goes out only when the backup call returns true.
			if(StatsReporter.backupDatastore(context, language)){
				TrackingLog.debug("DBT Sync broadcast");
				Intent intent = new Intent("mobi.evnevik.android.ACTION_DBT_SYNC");
				// signcode carries the md5 of the file just put in place. Only receivers holding
				// the named permission get the broadcast.
				intent.putExtra("signcode", PackageUtil.fileMd5(dbtFile.getAbsolutePath()));
				intent.putExtra("source", context.getPackageName());
				intent.putExtra("_l", lang);
				context.sendBroadcast(intent, "mobi.evnevik.android.permission.DBT_SYNC");
			}
		}
	}
	
	/**
	 * Builds the map that ReportQueue.report reads: dn_url and dn_filename become a DownloadTask,
	 * and hitType is not read there.
	 */
	private synchronized void reportDownloadImage(String url, String filename) {
		if (context == null) {
			TrackingLog.error("You should call setContext(Context) after getInstance()");
			return;
		} 
		Map data = new HashMap();
		data.put("hitType", "dn_im");
		data.put("dn_url", url);
		data.put("dn_filename", filename);
		reporter.report(data);
	}
}
