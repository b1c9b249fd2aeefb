/*
 * Opens the About screen when the preference is clicked, starting it from main and leaving the
 * click unconsumed.
 */
package mobi.evnevik.android.touchlock;

import android.content.Intent;
import android.preference.Preference;

final class AboutPrefClickListener implements Preference.OnPreferenceClickListener {
    final TopFloatMain main;

    AboutPrefClickListener(TopFloatMain main) {
        this.main = main;
    }

	@Override
	public final boolean onPreferenceClick(Preference preference) {
		Intent intent=new Intent();
		intent.setClass(main.getApplicationContext(), About.class);
		main.startActivity(intent);
		// Returning false lets the preference's default click handling run too.
		return false;
	}

}
