/*
 * Turns notification action broadcasts into messages on the owning DownloadNotification's handler,
 * so each action is carried out on the handler's thread rather than inside the receiver.
 */
package mobi.evnevik.android.fw.download.notify;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import mobi.evnevik.android.fw.notify.TrackingLog;

final class DownloadActionReceiver extends BroadcastReceiver {

    final DownloadNotification manager;

    DownloadActionReceiver(DownloadNotification manager) {
        this.manager = manager;
    }

    @Override
    public final void onReceive(Context ctx, Intent intent) {
        String action = intent.getAction();
        // An intent without the extra gets -1. Every branch below ignores broadcasts whose id
        // differs from manager.taskId, so actions meant for another download do nothing here.
        int id = intent.getIntExtra("dn_task_id", -1);
        TrackingLog.info("DN State Receiver: " + action + ", id " + id);
        if ("mobi.evnevik.android.fw.DOWNLOAD_CANCEL_REQ".equals(action)) {
            if (id == manager.taskId) {
                manager.handler.sendEmptyMessage(65002);
            }
        } else if ("mobi.evnevik.android.fw.DOWNLOAD_CANCEL".equals(action)) {
            if (id == manager.taskId) {
                manager.handler.sendEmptyMessage(65003);
                // After a cancel or an install the receiver is unregistered, so no later action
                // for this task reaches it; the cancel-request and retry branches keep it
                // registered.
                manager.unregisterCancelReceiver();
            }
        } else if ("mobi.evnevik.android.fw.DOWNLOAD_INSTALL".equals(action)) {
            if (id == manager.taskId) {
                manager.handler.sendEmptyMessage(65004);
                manager.unregisterCancelReceiver();
            }
        } else if ("mobi.evnevik.android.fw.DOWNLOAD_RETRY".equals(action)) {
            if (id == manager.taskId) {
                manager.handler.sendEmptyMessage(65005);
            }
        }
    }

}
