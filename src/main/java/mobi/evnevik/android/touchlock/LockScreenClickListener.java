/*
 * Turns a tap on the floating view into a screen lock when the app's device admin is active, and
 * otherwise opens LockAlternativeActivity instead.
 */
package mobi.evnevik.android.touchlock;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;

final class LockScreenClickListener implements View.OnClickListener {
    final TopFloatService service;

    LockScreenClickListener(TopFloatService service) {
        this.service = service;
    }

	@Override
	public final void onClick(View view) {
		// Locks only for a plain tap: a drag clears dragging and a long press sets fullyVisible in
		// the touch listener.
		if (service.dragging && !service.fullyVisible){
			DevicePolicyManager policyManager = (DevicePolicyManager)service.getApplication().getSystemService(Context.DEVICE_POLICY_SERVICE);
			ComponentName componentName = new ComponentName(service.getApplicationContext(),ETDeviceAdmin.class);
			// The admin check runs on every tap, so activating or removing the admin takes effect
			// without restarting the service.
			if (policyManager.isAdminActive(componentName)){
				policyManager.lockNow();
			}else{
				Intent intent=new Intent();
				intent.setClass(service.getApplicationContext(), LockAlternativeActivity.class);
				// A service has no task of its own, so starting an activity from it needs
				// FLAG_ACTIVITY_NEW_TASK.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				service.startActivity(intent);
			}
		}
	}

}
