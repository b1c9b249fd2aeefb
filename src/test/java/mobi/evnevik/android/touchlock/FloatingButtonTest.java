/*
 * Exercises the floating button by sending MotionEvents straight to TopFloatService.floatView. It
 * then reads back the static layoutParams, the shared preferences and what the shadows record:
 * started activities, notifications and the keyguard state. Each test boots the Phone fresh and
 * shuts its services down afterwards, because the button and its position live in static fields
 * that would otherwise carry over from test to test. Touches are given in screen coordinates and
 * shifted by the window's current position, so a drag must follow the button as it moves. Some
 * steps depend on the wall clock or on the home-app poll, hence the sleeps and Phone.within3s.
 */
package mobi.evnevik.android.touchlock;

import static mobi.evnevik.android.touchlock.Phone.app;
import static mobi.evnevik.android.touchlock.Phone.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import java.security.Permission;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** The floating button: TopFloatService and its touch, click and home-app listeners. */
@RunWith(RobolectricTestRunner.class)
public class FloatingButtonTest {
	@Before
	public void setUp() {
		// Installs a launcher, puts it in front and clears floatView, so the service makes a new
		// button.
		Phone.boot();
	}

	@After
	public void tearDown() {
		// Destroys every service built in the test, so that a poll thread from one test cannot
		// change the button in the next.
		Phone.shutDown();
	}

	/** A finger at screen point (x, y); the button gets it relative to where its window is. */
	private static void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		// Converts screen to window coordinates by subtracting the window's origin; a touch at
		// screen 276,244 on a button at 256,224 arrives at 20,20.
		event.offsetLocation(-TopFloatService.layoutParams.x, -TopFloatService.layoutParams.y);
		TopFloatService.floatView.dispatchTouchEvent(event);
		event.recycle();
		Phone.idle();
	}

	/** Presses at a point 20, 20 inside the button. */
	private static void press(int action) {
		touch(action, TopFloatService.layoutParams.x + 20, TopFloatService.layoutParams.y + 20);
	}

	/** Drags in ten moves, as a finger does, so the button stays under it. */
	private static void drag(float fromX, float fromY, float toX, float toY) {
		touch(MotionEvent.ACTION_DOWN, fromX, fromY);
		for (int step = 1; step <= 10; step++) {
			// Move number k lies k tenths of the way along; going from 276 to 176, move 3 is at
			// 276 + (-100 * 3) / 10 = 246, and float arithmetic keeps fractions.
			touch(MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * step / 10, fromY + (toY - fromY) * step / 10);
		}
		touch(MotionEvent.ACTION_UP, toX, toY);
	}

	private static boolean locked() {
		return ((KeyguardManager) app().getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked();
	}

	@Test
	public void buttonIsAddedAtSavedPositionOrEightySeventyFirstTime() {
		Phone.startFloatService();
		DisplayMetrics dm = app().getResources().getDisplayMetrics();
		assertTrue(TopFloatService.floatView.isShown());
		// On a first start with nothing saved, the position is 80% of the width and 70% of the
		// height, truncated; a 320 px wide screen gives x 256.
		assertEquals((int) (dm.widthPixels * 0.8), TopFloatService.layoutParams.x);
		assertEquals((int) (dm.heightPixels * 0.7), TopFloatService.layoutParams.y);

		Phone.shutDown();
		// The saved keys are read when the service is created, so the service is shut down before
		// they are written and then started again.
		prefs().edit().putInt("x_value", 12).putInt("y_value", 34).commit();
		Phone.startFloatService();
		assertTrue(TopFloatService.floatView.isShown());
		assertEquals(12, TopFloatService.layoutParams.x);
		assertEquals(34, TopFloatService.layoutParams.y);

		// a system that lists only this app's own tasks, none yet
		Phone.shutDown();
		// A service created while getTasks returns no tasks at all must still show its button.
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(Collections.<ActivityManager.RunningTaskInfo>emptyList());
		Phone.startFloatService();
		assertTrue(TopFloatService.floatView.isShown());
	}

	@Test
	public void tapLocksWithAdminOrAsksForAdmin() {
		Phone.startFloatService();
		press(MotionEvent.ACTION_DOWN);
		press(MotionEvent.ACTION_UP);
		// With no active admin, a tap does not lock. It opens LockAlternativeActivity, which
		// requests admin rights for ETDeviceAdmin with the app's explanation and then finishes.
		assertFalse(locked());
		Intent lockActivity = shadowOf(app()).getNextStartedActivity();
		assertEquals(new ComponentName(app(), LockAlternativeActivity.class), lockActivity.getComponent());
		LockAlternativeActivity activity = Robolectric.buildActivity(LockAlternativeActivity.class, lockActivity)
				.setup().get();
		Intent request = shadowOf(activity).getNextStartedActivity();
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
		assertEquals(new ComponentName(app(), ETDeviceAdmin.class),
				request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
		assertEquals(app().getString(R.string.admin_alternative_explanation1),
				request.getStringExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION));
		assertTrue(activity.isFinishing());

		DevicePolicyManager dpm = (DevicePolicyManager) app().getSystemService(Context.DEVICE_POLICY_SERVICE);
		// Once ETDeviceAdmin is active, the same tap locks the keyguard directly.
		shadowOf(dpm).setActiveAdmin(new ComponentName(app(), ETDeviceAdmin.class));
		press(MotionEvent.ACTION_DOWN);
		press(MotionEvent.ACTION_UP);
		assertTrue(locked());
	}

	@Test
	public void dragMovesAndSavesTheButtonAndSnapsToTheNearerEdge() {
		Phone.startFloatService();
		int x = TopFloatService.layoutParams.x;
		int y = TopFloatService.layoutParams.y;
		// The finger starts 20,20 inside the button and moves by -100,-200, and the button moves
		// by exactly that amount. The new position is saved under x_value and y_value; no activity
		// starts and nothing locks, since a drag is not a tap.
		drag(x + 20, y + 20, x - 80, y - 180);
		assertEquals(x - 100, TopFloatService.layoutParams.x);
		assertEquals(y - 200, TopFloatService.layoutParams.y);
		assertEquals(x - 100, prefs().getInt("x_value", -1));
		assertEquals(y - 200, prefs().getInt("y_value", -1));
		assertNull(shadowOf(app()).getNextStartedActivity());
		assertFalse(locked());

		// With isaligning on, release snaps x to an edge. The first drag leaves the button at half
		// - 20, left of centre, so x_value becomes 0. The second drag starts 20 px inside the
		// button now at 0 and leaves it at half, which snaps to 2 * half, the full width.
		prefs().edit().putBoolean("isaligning", true).commit();
		int half = app().getResources().getDisplayMetrics().widthPixels / 2;
		drag(x - 80, y - 180, half, y - 130);
		assertEquals(0, prefs().getInt("x_value", -1));
		drag(20, y - 130, half + 20, y - 80);
		assertEquals(2 * half, prefs().getInt("x_value", -1));

		// a long drag along one axis is no tap
		int row = TopFloatService.layoutParams.y + 20;
		// The drag ends with the finger at screen x 20, so the button's x is 0, which aligning
		// keeps at 0; even this long one-axis move starts no activity.
		drag(TopFloatService.layoutParams.x + 20, row, 20, row);
		assertEquals(0, prefs().getInt("x_value", -1));
		assertNull(shadowOf(app()).getNextStartedActivity());
	}

	/** A still press longer than 650 ms (the listener reads the wall clock, hence the sleep). */
	@Test
	public void longPressParksInNotificationAndNotificationBringsItBack() throws Exception {
		TopFloatService service = Phone.startFloatService();
		press(MotionEvent.ACTION_DOWN);
		// 700 ms clears the 650 ms threshold with some margin.
		Thread.sleep(700);
		press(MotionEvent.ACTION_UP);

		// A long press parks the button. The service stops itself, sets isnotification and posts
		// ongoing notification 1, and it starts no activity.
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertTrue(prefs().getBoolean("isnotification", false));
		assertNull(shadowOf(app()).getNextStartedActivity());
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification parked = shadowOf(nm).getNotification(1);
		assertNotNull(parked);
		assertTrue((parked.flags & Notification.FLAG_ONGOING_EVENT) != 0);

		// The notification's PendingIntent is read back as its saved Intent and used to create
		// SuspendedService directly. That service starts TopFloatService again and clears
		// isnotification.
		Intent tap = shadowOf(parked.contentIntent).getSavedIntent();
		// Drains earlier service starts so that nextStartedService sees only the one made by
		// SuspendedService.
		Phone.clearStartedServices();
		Robolectric.buildService(SuspendedService.class, tap).create();
		assertEquals(Phone.floatService(), Phone.nextStartedService());
		assertFalse(prefs().getBoolean("isnotification", true));
	}

	@Test
	public void onlyDeskShowsTheButtonOverTheHomeAppOnly() throws Exception {
		// Robolectric records the settings screen's service start but does not create the service,
		// so floatView is still null during the first two clicks.
		ActivityController<TopFloatMain> settings = Robolectric.buildActivity(TopFloatMain.class).setup();
		// switched on and off before the service has made its button
		SettingsScreenTest.click(settings.get(), "isonlydesk");
		SettingsScreenTest.click(settings.get(), "isonlydesk");
		Phone.startFloatService();
		View button = TopFloatService.floatView;
		// The third click switches isonlydesk on while a button exists, and with the settings
		// screen open the button becomes invisible.
		SettingsScreenTest.click(settings.get(), "isonlydesk");
		assertEquals(View.INVISIBLE, button.getVisibility());
		// the home app's broadcast finds the invisible button still in the window
		app().sendBroadcast(new Intent("com.apkstory.activity.ACTION_HOME_DIAPLY"));
		Phone.idle();
		// The task list now shows this app in front, as it would be while the settings screen is
		// open.
		Phone.inFront(app().getPackageName());

		// Pausing the settings screen makes the button visible again right away, before any poll
		// runs.
		settings.pause();
		assertEquals(View.VISIBLE, button.getVisibility());
		Phone.inFront("com.example.browser");
		// The poll hides the button while another app is in front and shows it again once the
		// launcher returns.
		assertTrue(Phone.within3s(() -> !button.isShown()));
		Phone.inFront(Phone.LAUNCHER);
		assertTrue(Phone.within3s(button::isShown));
	}

	/** The service ending while the settings screen hides the button. */
	@Test
	public void anInvisibleButtonLeavesTheWindowWithItsService() {
		Phone.startFloatService();
		View button = TopFloatService.floatView;
		ActivityController<TopFloatMain> settings = Robolectric.buildActivity(TopFloatMain.class).setup();
		SettingsScreenTest.click(settings.get(), "isonlydesk");
		assertEquals(View.INVISIBLE, button.getVisibility());
		Phone.shutDown();
		// Shutting down takes even an invisible button out of the window, leaving its parent null.
		assertNull(button.getParent());
	}

	/** The handler ends the process; a security manager takes the exit's status instead. */
	@Test
	@SuppressWarnings("removal")
	public void crashRestartsTheServiceAndEndsTheProcess() throws Exception {
		// Saved so it can be put back in finally, since creating the service installs its own
		// default handler.
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		int[] exitStatus = {-1};
		// Allows every permission check so the test can go on, but turns System.exit into a
		// SecurityException that records the status. The manager is removed in finally.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkPermission(Permission perm, Object context) {
			}

			@Override
			public void checkExit(int status) {
				exitStatus[0] = status;
				throw new SecurityException("exit " + status);
			}
		});
		ServiceController<TopFloatService> service = Robolectric.buildService(TopFloatService.class);
		ComponentName restarted;
		try {
			service.create();
			// The thread dies from an uncaught exception, which reaches the default handler
			// TopFloatService installed; join makes sure the handler has run before the checks.
			Thread thread = new Thread(() -> {
				throw new IllegalStateException("crash");
			});
			thread.start();
			thread.join();
			// Before trying to exit, the handler asked for TopFloatService to be started again.
			restarted = Phone.nextStartedService();
		} finally {
			System.setSecurityManager(null);
			Thread.setDefaultUncaughtExceptionHandler(previous);
			service.destroy();
		}
		assertEquals(10, exitStatus[0]);
		assertEquals(Phone.floatService(), restarted);
	}
}
