/*
 * Opens TopFloatMain as a real activity and taps its preference rows through click, which other
 * test classes also use to drive this screen. Each tap goes through the ListView, so the
 * preference listeners fire as they would for a user, and the main looper is idled afterwards.
 * Results are read back from shared preferences and from Robolectric shadows: services started and
 * stopped, notifications, broadcasts and started activities. Phone.boot before each test and
 * Phone.shutDown after it keep static button state from passing between tests.
 */
package mobi.evnevik.android.touchlock;

import static mobi.evnevik.android.touchlock.Phone.app;
import static mobi.evnevik.android.touchlock.Phone.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The settings screen (TopFloatMain) and its preference listeners. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
	@Before
	public void setUp() {
		Phone.boot();
	}

	@After
	public void tearDown() {
		Phone.shutDown();
	}

	private static TopFloatMain open() {
		return Robolectric.buildActivity(TopFloatMain.class).setup().get();
	}

	/** Taps the preference's row in the settings list. */
	static void click(TopFloatMain main, String key) {
		// Finds the row by preference key rather than by position, so callers don't depend on list
		// order; a key that is not in the list fails the test.
		ListView list = main.getListView();
		for (int i = 0; i < list.getCount(); i++) {
			if (key.equals(((Preference) list.getItemAtPosition(i)).getKey())) {
				list.performItemClick(null, i, list.getItemIdAtPosition(i));
				Phone.idle();
				return;
			}
		}
		fail("no preference " + key);
	}

	@Test
	public void settingsListTitlesStartTheServiceAndTrackAPageView() {
		TopFloatMain main = open();
		int[] titles = {R.string.iswork_title, R.string.bootrestart_title, R.string.isaligning_title,
				R.string.isonlydesk_title, R.string.isonlongclick_title, R.string.restarter_title,
				R.string.shortcut_title, R.string.about_title, R.string.uninstall_title};
		ListView list = main.getListView();
		// Exactly nine rows, in this order; the count check catches a preference that was added or
		// dropped.
		assertEquals(titles.length, list.getCount());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(main.getString(titles[i]), ((Preference) list.getItemAtPosition(i)).getTitle());
		}
		// Opening the screen starts the floating service and logs a page view containing
		// "/touchlock_14" under the tracker's log tag.
		assertEquals(Phone.floatService(), Phone.nextStartedService());
		assertTrue(ShadowLog.getLogsForTag("GoogleAnalyticsTracker").stream()
				.anyMatch(log -> log.msg.contains("/touchlock_14")));

		// With the button parked in the notification, opening the screen starts no service.
		prefs().edit().putBoolean("isnotification", true).commit();
		open();
		assertNull(Phone.nextStartedService());
	}

	@Test
	public void workSwitchStopsAndStartsTheService() {
		// Turning iswork off stops the service and cancels the notification. It also unchecks and
		// clears BootRestart and clears isnotification.
		prefs().edit().putBoolean("BootRestart", true).putBoolean("isnotification", true).commit();
		TopFloatMain main = open();
		// notificationManager is a static field of TopFloatMain, set by the time open returns, so
		// the test posts through it.
		TopFloatMain.notificationManager.notify(1, new Notification());
		click(main, "iswork");
		assertEquals(Phone.floatService(), shadowOf(app()).getNextStoppedService().getComponent());
		assertTrue(shadowOf(TopFloatMain.notificationManager).getAllNotifications().isEmpty());
		assertFalse(((CheckBoxPreference) main.findPreference("BootRestart")).isChecked());
		assertFalse(prefs().getBoolean("BootRestart", true));
		assertFalse(prefs().getBoolean("isnotification", true));

		// Turning iswork back on sets it, starts the service, and again clears both the
		// notification and the flag.
		prefs().edit().putBoolean("isnotification", true).commit();
		TopFloatMain.notificationManager.notify(1, new Notification());
		click(main, "iswork");
		assertTrue(prefs().getBoolean("iswork", false));
		assertEquals(Phone.floatService(), Phone.nextStartedService());
		assertTrue(shadowOf(TopFloatMain.notificationManager).getAllNotifications().isEmpty());
		assertFalse(prefs().getBoolean("isnotification", true));
	}

	@Test
	public void aligningSwitchStartsTheServiceWhenNoButtonExists() {
		TopFloatMain main = open();
		Phone.clearStartedServices();
		// With no button yet, since boot cleared floatView, toggling isaligning starts the
		// service; once a button exists, two toggles start nothing.
		click(main, "isaligning");
		assertEquals(Phone.floatService(), Phone.nextStartedService());

		Phone.startFloatService();
		click(main, "isaligning");
		click(main, "isaligning");
		assertNull(Phone.nextStartedService());
	}

	@Test
	public void shortcutBroadcastInstallsAShortcutThatLocks() throws Exception {
		TopFloatMain main = open();
		click(main, "shortcut");
		Intent shortcut = shadowOf(app()).getBroadcastIntents().stream()
				.filter(i -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction()))
				.findFirst().get();
		assertEquals(main.getString(R.string.app_name), shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent opens = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(new ComponentName(app(), LockAlternativeActivity.class), opens.getComponent());
		// the launcher, another app, may start it
		assertTrue(app().getPackageManager().getActivityInfo(opens.getComponent(), 0).exported);

		DevicePolicyManager dpm = (DevicePolicyManager) app().getSystemService(Context.DEVICE_POLICY_SERVICE);
		shadowOf(dpm).setActiveAdmin(new ComponentName(app(), ETDeviceAdmin.class));
		// With the admin active, LockAlternativeActivity locks the keyguard and finishes at once.
		assertTrue(Robolectric.buildActivity(LockAlternativeActivity.class, opens).setup().get().isFinishing());
		assertTrue(((KeyguardManager) app().getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked());
	}

	@Test
	public void uninstallRemovesDeviceAdminAndOpensUninstall() {
		DevicePolicyManager dpm = (DevicePolicyManager) app().getSystemService(Context.DEVICE_POLICY_SERVICE);
		ComponentName admin = new ComponentName(app(), ETDeviceAdmin.class);
		shadowOf(dpm).setActiveAdmin(admin);
		TopFloatMain main = open();
		click(main, "uninstall");
		// The active admin is removed before the package delete screen is opened with
		// ACTION_DELETE for package:<name>.
		assertFalse(dpm.isAdminActive(admin));
		Intent uninstall = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals("package:" + main.getPackageName(), uninstall.getDataString());
	}
}
