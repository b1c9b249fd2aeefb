package mobi.evnevik.android.touchlock;

import android.content.Intent;
import android.view.View;

final class ShareClickListener implements View.OnClickListener {
	final About about;

	ShareClickListener(About about) {
		this.about = about;
	}

	@Override
	public final void onClick(View v) {
		// Shares the app's store link as plain text.
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, about.getString(R.string.app_name));
		intent.putExtra(Intent.EXTRA_TEXT, "market://details?id=" + about.getPackageName());
		about.startActivity(intent);
	}
}
