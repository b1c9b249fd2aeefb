/*
 * Drives one APK download shown as a status-bar notification, from progress through failure,
 * retry, completion and install. The constructor fixes a random task id that serves as
 * notification id, APK file name and intent extra. It also builds a DownloadThread wired to a
 * Handler whose messages TaskMessageHandler interprets. start launches the download and registers
 * for the notification's broadcast actions. On completion the package receiver is registered
 * before the installer opens, and timings from start and from completion go to AdReporter with a
 * result code.
 */
package mobi.evnevik.android.fw.download.notify;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.SystemClock;

import java.util.Random;

import mobi.evnevik.android.fw.notify.Language;

public final class DownloadNotification {

	/**
	 * The package-private fields are read and changed directly by TaskMessageHandler on the
	 * handler's thread.
	 */
	Context context;
	/**
	 * Created lazily by TaskMessageHandler on the first progress message, and null until then.
	 */
	NotificationManager notificationManager;
	Notification notification;
	int icon;
	String appLabel;
	String appName;
	String downloadUrl;
	String trackingId;
	Source source;
	Language language;
	NotifyStrings strings;
	TaskState state;
	DownloadThread downloader;
	private DownloadActionReceiver cancelReceiver;
	private PackageAddedReceiver packageReceiver;
	Handler handler;
	private boolean cancelReceiverRegistered;
	private boolean packageReceiverRegistered;
	/**
	 * Random value in 0 to 999999. For example, 123456 gives notification id 123456 and file
	 * 123456.apk.
	 */
	int taskId;
	String packageName;
	/**
	 * Set when progress 100 arrives; reportInstallStat measures from here.
	 */
	long finishTime;
	private long startTime;

	public DownloadNotification(Context context, String url, Source source, Language language) {
		// Keeps only the application context, so the object holds no reference to the caller's
		// context.
		this.context = context.getApplicationContext();
		this.downloadUrl = url;
		this.source = source;
		this.language = language;
		this.strings = this.language == Language.CHINESE ? new ChineseNotifyStrings() : new EnglishNotifyStrings(); 
		this.taskId = new Random(System.currentTimeMillis()).nextInt(1000000);
		// Fallbacks if the package lookup fails: icon -1 and an empty label.
		icon = -1;
		appLabel = "";
		PackageManager pm = this.context.getPackageManager(); 
		try {
			PackageInfo packageInfo = pm.getPackageInfo(this.context.getPackageName(), 0);
			icon = packageInfo.applicationInfo.icon;
			appLabel = pm.getApplicationLabel(packageInfo.applicationInfo).toString();
		} catch (PackageManager.NameNotFoundException e) {}
		// The Handler binds to the looper of the constructing thread, so the constructor must run
		// on a thread with a Looper.
		this.handler = new Handler(new TaskMessageHandler(this));
		this.downloader = new DownloadThread(this.context, handler, this.downloadUrl, this.getApkFileName());
		this.state = TaskState.DOWNLOAD_TASK_STATE_NOT_START;
		this.cancelReceiver = new DownloadActionReceiver(this);
		this.packageReceiver = new PackageAddedReceiver(this);
	}
	
	/**
	 * Builds a broadcast intent carrying the task id; a null context yields null. Request code 0
	 * is shared and extras do not distinguish PendingIntents, so there is one per action.
	 * FLAG_UPDATE_CURRENT refreshes its task id, while flags 0 return an existing one unchanged.
	 */
	static PendingIntent buildPendingIntent(Context context, String action, int taskId, boolean cancelByUser) {
		if (context == null)
			return null;
		Intent i = new Intent();
		i.setAction(action);
		i.putExtra("dn_task_id", taskId);
		return PendingIntent.getBroadcast(context.getApplicationContext(), 0, i, cancelByUser ? PendingIntent.FLAG_UPDATE_CURRENT : 0);
	}
	
	final void reportStat(int result) {
        // Whole seconds since start, truncated: 2500 ms gives 2. Codes passed in: -1 for cancel, 0
        // for failure, 1 for success.
        long duration = (SystemClock.elapsedRealtime() - startTime)/1000;
		AdReporter.getInstance().reportDownload(source, trackingId, result, duration, language);
	}

	// reports the seconds between download completion and installation
	final void reportInstallStat() {
		long duration = (SystemClock.elapsedRealtime() - finishTime)/1000;
		// Code 100 marks an install, timed from finishTime.
		AdReporter.getInstance().reportDownload(source, trackingId, 100, duration, language);
	}
		
	final String getApkFileName() {
		return String.valueOf(taskId) + ".apk";
	}
	
	/**
	 * The flag allows only one registration at a time. The actions cover the three broadcasts
	 * built by buildPendingIntent plus DOWNLOAD_CANCEL.
	 */
	private synchronized void registerCancelReceiver() {
		if (!cancelReceiverRegistered) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("mobi.evnevik.android.fw.DOWNLOAD_CANCEL_REQ");
			filter.addAction("mobi.evnevik.android.fw.DOWNLOAD_CANCEL");
			filter.addAction("mobi.evnevik.android.fw.DOWNLOAD_INSTALL");
			filter.addAction("mobi.evnevik.android.fw.DOWNLOAD_RETRY");
			context.getApplicationContext().registerReceiver(cancelReceiver, filter);
			cancelReceiverRegistered = !cancelReceiverRegistered;
		}
	}
	
	final synchronized void registerPackageReceiver() {
		if (!packageReceiverRegistered) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_PACKAGE_ADDED);
			// ACTION_PACKAGE_ADDED broadcasts carry a package: URI, so the filter needs this
			// scheme to match them.
			filter.addDataScheme("package");
			context.getApplicationContext().registerReceiver(packageReceiver, filter);
			packageReceiverRegistered = !packageReceiverRegistered;
		}
	}
	
	/**
	 * Guarded because unregistering a receiver that is not registered throws
	 * IllegalArgumentException.
	 */
	final synchronized void unregisterCancelReceiver() {
		if (cancelReceiverRegistered) {
            context.getApplicationContext().unregisterReceiver(cancelReceiver);
			cancelReceiverRegistered = !cancelReceiverRegistered;
		}
	}
	
	final synchronized void unregisterPackageReceiver() {
		if (packageReceiverRegistered) {
            context.getApplicationContext().unregisterReceiver(packageReceiver);
			packageReceiverRegistered = !packageReceiverRegistered;
		}
	}

	/**
	 * Acts only while the downloader is not alive. A retry supplies a fresh downloader before
	 * calling this.
	 */
	public final void start() {
		if (downloader != null && !downloader.isAlive()) {
			downloader.start();
			startTime = SystemClock.elapsedRealtime();
			state = TaskState.DOWNLOAD_TASK_STATE_PROCEEDING;
			registerCancelReceiver();
		}
	}

	/**
	 * The package name is trimmed and null stays null; adId becomes the tracking id sent with
	 * every stat report.
	 */
	public final void setAppInfo(String appNameText, String pkg, String adId) {
		this.appName = appNameText;
		if (pkg != null)
			this.packageName = pkg.trim();
		else
			this.packageName = pkg;
		this.trackingId = adId;		
	}

	/**
	 * Needs notificationManager, which is set only after TaskMessageHandler has handled a progress
	 * message. Reports -1 and drops the receiver even if the download has ended. The state becomes
	 * CANCELED only if the downloader was still running.
	 */
	public final void cancel() {
		notificationManager.cancel(taskId);
		reportStat(-1);
		unregisterCancelReceiver();
		if (downloader != null && downloader.isAlive()) {
			downloader.cancel();
			state = TaskState.DOWNLOAD_TASK_STATE_CANCELED;
		}
	}
}
