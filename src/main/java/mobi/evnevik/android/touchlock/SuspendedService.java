/*
 * Started from the notification's pending intent. It clears the isnotification flag, starts
 * TopFloatService again and stops itself straight away, so it lives only for this hand-off.
 */
package mobi.evnevik.android.touchlock;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

public class SuspendedService extends Service {

	private SharedPreferences preferences;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		preferences = getSharedPreferences(
				"mobi.evnevik.android.touchlock_preferences",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("isnotification", false);
		// commit writes synchronously, so the flag is already cleared when the new service starts.
		editor.commit();
		Intent newIntent = new Intent();
		newIntent.setClass(getApplicationContext(), TopFloatService.class);
		startService(newIntent);
		stopSelf();
		super.onCreate();
	}
}
