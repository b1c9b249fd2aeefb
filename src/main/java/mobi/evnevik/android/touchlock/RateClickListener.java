package mobi.evnevik.android.touchlock;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

final class RateClickListener implements View.OnClickListener {
	final About about;

	RateClickListener(About about) {
		this.about = about;
	}

	@Override
	public final void onClick(View v) {
		// Opens the app's page in the store app.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + about.getPackageName()));
		about.startActivity(intent);
	}
}
