/*
 * Interprets messages on a DownloadNotification's handler and applies them directly to that task's
 * fields. Four request codes open a query dialog, cancel, launch the installer or restart the
 * download. Other values are progress and update the notification, with -100 meaning failure and
 * -200 removing it. Reaching 100 records the finish time, reports success and posts an install
 * request to the same handler, so the installer starts after the completion notification is shown.
 */
package mobi.evnevik.android.fw.download.notify;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import mobi.evnevik.android.fw.QueryDlg;
import mobi.evnevik.android.fw.notify.Language;

final class TaskMessageHandler implements Handler.Callback {
	final DownloadNotification task;
		
	TaskMessageHandler(DownloadNotification task) {
		this.task = task;
	}

	// what is either a request code (65002-65005) or the download progress
	public boolean handleMessage(Message msg) {
		int percent = msg.what;
		if (percent == 65002) {
			// Needs FLAG_ACTIVITY_NEW_TASK because it starts from a non-activity context. The
			// extras carry the language, app name and task id.
			Intent i = new Intent(task.context, QueryDlg.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.putExtra("from", "tcu2");
			if (task.language == Language.CHINESE)
				i.putExtra("curr_lang", "cn");
			else 
				i.putExtra("curr_lang", "en");
			i.putExtra("app_name", task.appName);
			i.putExtra("dn_task_id", task.taskId);
			task.context.startActivity(i);
		} else if (percent == 65003) {
			task.cancel();
		} else if (percent == 65004) {
			// Registered before the installer opens, so the receiver is already listening when the
			// install happens.
			task.registerPackageReceiver();
			String path = task.downloader != null ? task.downloader.getFilePath() : null;
			Context context = task.context;
			// Skipped when there is no downloader or its path is empty; the package receiver stays
			// registered either way.
			if (context != null && !TextUtils.isEmpty(path)) {
				Intent intent = new Intent(Intent.ACTION_VIEW);             
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				intent.setDataAndType(Uri.parse("file://" + path), "application/vnd.android.package-archive");  
				Context appContext = context.getApplicationContext();
				appContext.startActivity(intent); 
			}
		} else if (percent == 65005) {
			// Stops the old downloader and builds a new one for the same url and file name,
			// because start only launches a downloader that is not alive.
			if (task.downloader != null) {
				task.downloader.cancel();
			}
			task.downloader = new DownloadThread(task.context, task.handler, task.downloadUrl, task.getApkFileName());
			task.state = TaskState.DOWNLOAD_TASK_STATE_NOT_START;
			task.start();			
		} else {
			// Any other value is progress: the manager and notification are created on first use
			// and then reused.
			NotifyStrings ns = task.strings;
			// For example, label Foo with English strings gives the title Foo Tip.
			String title = task.appLabel + ns.tipTitle;
			if (task.notificationManager == null)
				task.notificationManager = (NotificationManager) task.context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);	
			if (task.notification == null)
				task.notification = new Notification(task.icon, title, System.currentTimeMillis());
				
			// -100 means failure: it reports 0, lets a tap dismiss the notification, and the tap
			// sends DOWNLOAD_RETRY.
			if (percent == -100) {
				task.state = TaskState.DOWNLOAD_TASK_STATE_FAILED;
				task.reportStat(0);
				task.notification.flags = Notification.FLAG_AUTO_CANCEL;
				task.notification.setLatestEventInfo(task.context, title,
						task.appName + ns.failedPrefix + ns.retryHint,
						DownloadNotification.buildPendingIntent(task.context, "mobi.evnevik.android.fw.DOWNLOAD_RETRY", task.taskId, false));
				task.notificationManager.notify(task.taskId, task.notification);
			} else if (percent >= 0 && percent < 100) {
				task.notification.setLatestEventInfo(task.context, title,
						task.appName + ns.downloadingPrefix + percent + "%",
						DownloadNotification.buildPendingIntent(task.context, "mobi.evnevik.android.fw.DOWNLOAD_CANCEL_REQ", task.taskId, true));
				task.notificationManager.notify(task.taskId, task.notification);
			} else if (percent == 100) {
				task.state = TaskState.DOWNLOAD_TASK_STATE_FINISHED;
				task.finishTime = SystemClock.elapsedRealtime();
				task.reportStat(1);

				// Posted rather than run inline, so it is handled after this message, once the
				// completion notification is up.
				task.handler.sendEmptyMessage(65004);

				// Replaces any earlier flags, and the timestamp moves to the completion time.
				task.notification.flags = Notification.FLAG_AUTO_CANCEL;
				task.notification.when = System.currentTimeMillis();
				task.notification.setLatestEventInfo(task.context, title, 
						task.appName + ns.completePrefix + ns.installHint, 
						DownloadNotification.buildPendingIntent(task.context, "mobi.evnevik.android.fw.DOWNLOAD_INSTALL", task.taskId, false));
				task.notificationManager.notify(task.taskId, task.notification);
			} else if (percent == -200) {
				// -200 removes the notification without changing state. Any other value, such as
				// 101 or -50, does nothing beyond the lazy setup above.
				task.notificationManager.cancel(task.taskId);
			}
		}
		// Returning true tells the Handler the message is handled, so its own handleMessage is
		// skipped.
		return true;
	}
}
