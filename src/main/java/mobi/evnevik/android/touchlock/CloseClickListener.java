package mobi.evnevik.android.touchlock;

import android.view.View;

final class CloseClickListener implements View.OnClickListener {
	final About about;

	CloseClickListener(About about) {
		this.about = about;
	}

	@Override
	public final void onClick(View v) {
		about.finish();
	}
}
