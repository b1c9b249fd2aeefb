/*
 * On each broadcast it receives, clears the isnotification flag and then starts TopFloatService if
 * iswork (default true) and BootRestart (default false) are both set.
 */
package mobi.evnevik.android.touchlock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class StartupReceiver extends BroadcastReceiver{

	private SharedPreferences preferences;
	
	@Override
	public void onReceive(Context context, Intent intent) {		
		preferences = context.getSharedPreferences(
				"mobi.evnevik.android.touchlock_preferences",
				Context.MODE_PRIVATE);
		//开机时重置通知栏状态
		SharedPreferences.Editor editor = preferences.edit();
		// The flag is cleared first because a stale true value would stop
		// TopFloatService.onDestroy and the settings screen from starting the service.
		editor.putBoolean("isnotification", false);
		editor.commit();
		if (preferences.getBoolean("iswork", true)&& preferences.getBoolean("BootRestart", false)) {			
			Intent i = new Intent(context, TopFloatService.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startService(i);
		}
	}
}
