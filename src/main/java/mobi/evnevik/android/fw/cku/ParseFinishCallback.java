/*
 * On the main looper, handles the 1001 message tagged with LOCK by posting a GiftDialogTask with
 * the manager's activity and response at that moment.
 */
package mobi.evnevik.android.fw.cku;

import android.os.Handler;
import android.os.Message;

import mobi.evnevik.android.fw.notify.TrackingLog;

final class ParseFinishCallback implements Handler.Callback {
	final CkuManager owner;
	ParseFinishCallback(CkuManager owner) {
		this.owner = owner;
	}
	@Override
	public boolean handleMessage(Message msg) {
		// Returning true marks all messages as handled, not just this one.
		if (CkuManager.LOCK.equals(msg.obj) && msg.what == 1001) {
			TrackingLog.info("CKU parse finished");
			owner.handler.post(new GiftDialogTask(owner.activity, owner.response));
		}
		return true;
	}
}
