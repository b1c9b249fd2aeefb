/*
 * Sends system broadcasts to the app and reads back the shared preferences and started services
 * they lead to; deliver idles the main looper so each receiver runs before the asserts. The admin
 * test finds the receiver by the admin-enabled action and parses it with DeviceAdminInfo, which
 * reads its policy metadata as the system does.
 */
package mobi.evnevik.android.touchlock;

import static mobi.evnevik.android.touchlock.Phone.app;
import static mobi.evnevik.android.touchlock.Phone.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.admin.DeviceAdminInfo;
import android.app.admin.DeviceAdminReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The receivers the system calls: boot, screen action, device admin. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
	private static void deliver(String action) {
		app().sendBroadcast(new Intent(action));
		Phone.idle();
	}

	@Test
	public void bootClearsParkingAndRestartsOnlyWithBootRestart() {
		// Boot always clears isnotification, but it starts the service only when BootRestart is
		// on.
		prefs().edit().putBoolean("isnotification", true).commit();
		deliver(Intent.ACTION_BOOT_COMPLETED);
		assertFalse(prefs().getBoolean("isnotification", true));
		assertNull(Phone.nextStartedService());

		prefs().edit().putBoolean("BootRestart", true).commit();
		deliver(Intent.ACTION_BOOT_COMPLETED);
		assertEquals(Phone.floatService(), Phone.nextStartedService());
	}

	@Test
	public void screenActionRestartsWhenRestarterAndWorkAreOn() {
		// iswork alone is not enough; restarter must also be on for the user-present broadcast to
		// start the service.
		prefs().edit().putBoolean("iswork", true).commit();
		deliver(Intent.ACTION_USER_PRESENT);
		assertNull(Phone.nextStartedService());

		prefs().edit().putBoolean("restarter", true).commit();
		deliver(Intent.ACTION_USER_PRESENT);
		assertEquals(Phone.floatService(), Phone.nextStartedService());
	}

	/** Read as the system's add-admin screen reads it. */
	@Test
	public void deviceAdminReceiverDeclaresForceLock() throws Exception {
		List<ResolveInfo> admins = app().getPackageManager().queryBroadcastReceivers(
				new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setPackage(app().getPackageName()),
				PackageManager.GET_META_DATA);
		// Exactly one receiver in this package handles the enable action; it must be
		// ETDeviceAdmin, and it must declare force lock.
		assertEquals(1, admins.size());
		DeviceAdminInfo admin = new DeviceAdminInfo(app(), admins.get(0));
		assertEquals(new ComponentName(app(), ETDeviceAdmin.class), admin.getComponent());
		assertTrue(admin.usesPolicy(DeviceAdminInfo.USES_POLICY_FORCE_LOCK));
	}
}
