package mobi.evnevik.android.fw;

import android.view.View;

final class ResumeClickListener implements View.OnClickListener {
	final QueryDlg dlg;

	ResumeClickListener(QueryDlg dlg) {
		this.dlg = dlg;
	}

	@Override
	public final void onClick(View v) {
		// The download goes on; only the dialog closes.
		dlg.finish();
	}
}
