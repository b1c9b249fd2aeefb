/*
 * When the preference is switched on, starts TopFloatService only if no floating view exists yet,
 * "iswork" is on (true by default) and "isnotification" is off. The new value is always accepted.
 */
package mobi.evnevik.android.touchlock;

import android.preference.Preference;

final class StartServiceOnChangeListener implements Preference.OnPreferenceChangeListener {
    final TopFloatMain main;

    StartServiceOnChangeListener(TopFloatMain main) {
        this.main = main;
    }

	@Override
	public final boolean onPreferenceChange(Preference preference, Object value) {
		if (String.valueOf(value) == "true") {
			if (TopFloatService.floatView==null && main.preferences.getBoolean("iswork", true) && !main.preferences.getBoolean("isnotification", false) ){
				TopFloatService.start(main.getApplicationContext());
			}
			
		}
		return true;
	}

}
