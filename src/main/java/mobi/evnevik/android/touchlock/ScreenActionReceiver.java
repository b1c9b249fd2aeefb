/*
 * On any broadcast it receives, restarts TopFloatService, but only when the restarter and iswork
 * preferences are both true. Here iswork defaults to false, while other readers default it to
 * true.
 */
package mobi.evnevik.android.touchlock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class ScreenActionReceiver extends BroadcastReceiver {
	private boolean active = false;
	private SharedPreferences preferences;

	@Override
	public void onReceive(Context context, Intent intent) {
		preferences = context.getSharedPreferences(
				"mobi.evnevik.android.touchlock_preferences",
				Context.MODE_PRIVATE);
		if ((preferences.getBoolean("restarter", false)
				&& (preferences.getBoolean("iswork", false)))) {		
			Intent newIntent = new Intent();
			newIntent.setClass(context, TopFloatService.class);
			context.startService(newIntent);
		}
	}
}
