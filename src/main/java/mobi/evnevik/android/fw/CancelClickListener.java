package mobi.evnevik.android.fw;

import android.content.Intent;
import android.view.View;

final class CancelClickListener implements View.OnClickListener {
	final QueryDlg dlg;

	CancelClickListener(QueryDlg dlg) {
		this.dlg = dlg;
	}

	@Override
	public final void onClick(View v) {
		// The download's receiver cancels the task with this id.
		Intent intent = new Intent("mobi.evnevik.android.fw.DOWNLOAD_CANCEL");
		intent.putExtra("dn_task_id", dlg.taskId);
		dlg.sendBroadcast(intent);
		dlg.finish();
	}
}
