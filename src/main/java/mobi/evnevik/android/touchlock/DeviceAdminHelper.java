/*
 * Locks the screen at once when the app's device admin component is active, and otherwise opens
 * the system screen that asks the user to activate it. This happens on Android 2.2 and later only.
 */
package mobi.evnevik.android.touchlock;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.lang.reflect.Method;

public final class DeviceAdminHelper {
	public static int mode = 1;
	public static int state = 0;
	
	private static int[] pinDigits = null;
	private static Method lockMethod = null;


	public static void lockOrRequestAdmin(Context context) {

		// Build.VERSION.SDK holds the API level as a string; below FROYO the method does nothing
		// at all.
		if (Integer.parseInt(Build.VERSION.SDK) >=Build.VERSION_CODES.FROYO) {
			// Android 2.2 or higher, using the DevicePolicyManager
			// class introduced there.
			DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
			ComponentName cn = new ComponentName(context, ETDeviceAdmin.class);

			if (dpm.isAdminActive(cn)) {
				dpm.lockNow();
			} else {
				Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
				intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, cn);
				intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, context.getString(R.string.admin_alternative_explanation1));
				// The system shows the explanation string on the activation screen.
				context.startActivity(intent);
			}
		}
	}

}
