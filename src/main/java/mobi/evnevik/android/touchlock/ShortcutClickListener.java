/*
 * Preference click handler that asks the launcher to add a home-screen shortcut. Returning false
 * leaves the click to the preference's normal handling as well.
 */
package mobi.evnevik.android.touchlock;

import android.preference.Preference;

final class ShortcutClickListener implements Preference.OnPreferenceClickListener {
	final TopFloatMain main;

	ShortcutClickListener(TopFloatMain topFloatMain) {
		main = topFloatMain;
	}

	@Override
	final public boolean onPreferenceClick(Preference preference) {
		TopFloatMain.addShortcut(main);
		return false;
	}
}
