/*
 * Starts or stops TopFloatService when its on/off preference changes. It cancels notification 1 in
 * either case and clears the "isnotification" flag.
 */
package mobi.evnevik.android.touchlock;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;

final class ServiceTogglePrefListener implements Preference.OnPreferenceChangeListener {
    final TopFloatMain main;

    ServiceTogglePrefListener(TopFloatMain main) {
        this.main = main;
    }

	@Override
	public final boolean onPreferenceChange(Preference preference, Object value) {
		if (String.valueOf(value) == "true") {
			Intent intent=new Intent();
			intent.setClass(main.getApplicationContext(), TopFloatService.class);
			main.startService(intent);
			TopFloatMain.notificationManager.cancel(1);
			
		}else {
			Intent intent=new Intent();
			intent.setClass(main.getApplicationContext(), TopFloatService.class);
			main.stopService(intent);
			TopFloatMain.notificationManager.cancel(1);
			main.bootRestartPreference.setChecked(false);
			
		}
		// Both branches reset "isnotification" to false, which StartServiceOnChangeListener
		// requires before it will start the service.
		SharedPreferences.Editor preferenceEditor = main.preferences.edit();
        preferenceEditor.putBoolean("isnotification", false);
        preferenceEditor.commit();
		// Returning true lets the preference store the new value.
		return true;
	}

}
