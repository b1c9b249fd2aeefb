package mobi.evnevik.android.touchlock;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The phone the tests run on: its state set as a phone has it, the floating service built as the system builds it. */
final class Phone {
	static final String LAUNCHER = "com.example.launcher";
	private static final List<ServiceController<TopFloatService>> services = new ArrayList<>();

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static SharedPreferences prefs() {
		return app().getSharedPreferences("mobi.evnevik.android.touchlock_preferences", Context.MODE_PRIVATE);
	}

	/** A launcher is installed and in front; no floating button exists yet (a fresh process). */
	static void boot() {
		ResolveInfo home = new ResolveInfo();
		home.activityInfo = new ActivityInfo();
		home.activityInfo.packageName = LAUNCHER;
		home.activityInfo.name = LAUNCHER + ".Home";
		shadowOf(app().getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
		inFront(LAUNCHER);
		TopFloatService.floatView = null;
	}

	static void inFront(String pkg) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(pkg, pkg + ".Main");
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(Collections.singletonList(task));
	}

	/** Creates TopFloatService as the system does, keeping the test JVM's uncaught handler. */
	static TopFloatService startFloatService() {
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		ServiceController<TopFloatService> controller = Robolectric.buildService(TopFloatService.class);
		services.add(controller);
		try {
			controller.create();
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(previous);
		}
		idle();
		return controller.get();
	}

	/** Ends the services built so far (their home-app poll threads stop). */
	static void shutDown() {
		for (ServiceController<TopFloatService> controller : services) {
			controller.destroy();
		}
		services.clear();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the home-app poll run until the condition holds (at most 3 s). */
	static boolean within3s(java.util.function.BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 60 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			idle();
		}
		return condition.getAsBoolean();
	}

	/** The component of the next service started, or null. */
	static ComponentName nextStartedService() {
		Intent intent = shadowOf(app()).getNextStartedService();
		return intent == null ? null : intent.getComponent();
	}

	static void clearStartedServices() {
		while (shadowOf(app()).getNextStartedService() != null) {
		}
	}

	static ComponentName floatService() {
		return new ComponentName(app(), TopFloatService.class);
	}
}
