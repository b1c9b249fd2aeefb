package mobi.evnevik.android.touchlock;

import android.preference.Preference;
import android.view.View;

/**
 * Reacts to a change of the only-desk preference by hiding or showing the shared floating view.
 * This happens only while iswork is on and the button is not parked in the notification. The
 * change is always accepted.
 */
final class OnlyDeskChangeListener implements Preference.OnPreferenceChangeListener {
	final TopFloatMain main;

	OnlyDeskChangeListener(TopFloatMain topFloatMain) {
		main = topFloatMain;
	}

	@Override
	public final boolean onPreferenceChange(Preference preference, Object newValue) {
		if (String.valueOf(newValue) == "true" && TopFloatService.floatView != null) {
			if (main.preferences.getBoolean("iswork", true)
					&& main.preferences.getBoolean("isnotification", false) == false) {
				// INVISIBLE keeps the view attached to its window, so the other branch can show it
				// again without adding it back.
				TopFloatService.floatView.setVisibility(View.INVISIBLE);
			}

		} else if (TopFloatService.floatView != null) {
			if (main.preferences.getBoolean("iswork", true)
					&& main.preferences.getBoolean("isnotification", false) == false) {
				TopFloatService.floatView.setVisibility(View.VISIBLE);
			}

		}

		return true;
	}
}
