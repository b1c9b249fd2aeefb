/*
 * Runs the whole app once and prints a report rather than asserting much. Each stage waits on a
 * sign that the stage before it has finished: the datastore file for the ad fetch, then the gift
 * entry and a dialog for the activity and the service. waitFor is the shared gate: it idles the
 * main looper between sleeps so that posted work and broadcasts get to run. The floating button
 * lives in its own window, so the screenshot draws the activity's decor first and then the button
 * over it at its stored position.
 */
package mobi.evnevik.android.touchlock;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

import mobi.evnevik.android.fw.AdServiceStandIn;
import mobi.evnevik.android.fw.cku.CkuManager;
import mobi.evnevik.android.fw.notify.ad.AdItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The start: runs the app in its host, Robolectric, as a phone would. It starts the ad service
 * stand-in, brings the network up (whose broadcast starts the daily ad fetch), opens the launcher
 * activity TopFloatMain, has the system create the floating service it starts, prints what the
 * screen shows and writes it to target/screen.png. Run: mvn -q test -Dtest=AppStart
 * (its name keeps it out of the plain test run).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		AdServiceStandIn.ensureRunning();
		Application app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A running task whose top activity is TopFloatMain, so any code that asks the
		// ActivityManager what is in front sees this app.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app, TopFloatMain.class);
		shadowOf((ActivityManager) app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));

		// With storage mounted, this connectivity broadcast starts the ad fetch; its result is the
		// datastore file, which is why the next step waits for it.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		File datastore = new File(app.getFilesDir(), "datastore_e.dbt");
		waitFor(() -> datastore.exists());

		TopFloatMain main = Robolectric.buildActivity(TopFloatMain.class).setup().get();
		// Setting up TopFloatMain started the floating service; Robolectric only records that
		// start, so the intent is taken from the shadow and passed to buildService.
		Intent started = shadowOf(app).getNextStartedService();
		// Creating TopFloatService replaces the JVM's default uncaught handler, and
		// FloatingButtonTest shows that handler ending the process. The test's own handler is
		// saved here and set back right after creation.
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		ServiceController<TopFloatService> service = Robolectric.buildService(TopFloatService.class, started).create().startCommand(0, 1);
		Thread.setDefaultUncaughtExceptionHandler(handler);
		View giftEntry = main.findViewById(R.id.gift_view);
		// Both the gift entry and the dialog may appear only after background work posts back to
		// the main looper, so the wait needs both before reading them.
		waitFor(() -> giftEntry.getVisibility() == View.VISIBLE && ShadowDialog.getLatestDialog() != null);

		System.out.println("== " + main.getTitle());
		PreferenceScreen screen = main.getPreferenceScreen();
		for (int i = 0; i < screen.getPreferenceCount(); i++) {
			System.out.println("  " + screen.getPreference(i).getTitle());
		}
		// layoutParams and floatView are static fields of the service and are read here directly;
		// a null parent means the button is not in its window.
		System.out.println("Floating button at " + TopFloatService.layoutParams.x + "," + TopFloatService.layoutParams.y
				+ (TopFloatService.floatView.getParent() != null ? ", shown" : ", hidden"));
		StringBuilder gifts = new StringBuilder();
		// getGifts yields plain Objects; each is cast to AdItem, and a ClassCastException would
		// end the run.
		for (Object gift : CkuManager.getInstance().getGifts()) {
			gifts.append(" [").append(((AdItem) gift).getAppName()).append(']');
		}
		System.out.println("Gift entry: " + ((TextView) giftEntry).getText() + ", shown, with" + gifts);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		System.out.println("Dialog: " + shadowOf(dialog).getTitle() + " [" + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText()
				+ "] [" + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");

		View decor = main.getWindow().getDecorView();
		// The bitmap is sized to the decor view; real drawing into it relies on the NATIVE
		// graphics mode set on the class.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		decor.draw(canvas);
		View button = TopFloatService.floatView;
		// The button was never laid out by this activity's window, so it is measured with no
		// limits and laid out at its own size before it is drawn.
		button.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		button.layout(0, 0, button.getMeasuredWidth(), button.getMeasuredHeight());
		// Clamps the position so the whole button lands inside the bitmap; for example, x 256 on a
		// 320 px decor with a 100 px button is drawn at 220.
		canvas.translate(Math.min(TopFloatService.layoutParams.x, decor.getWidth() - button.getWidth()),
				Math.min(TopFloatService.layoutParams.y, decor.getHeight() - button.getHeight()));
		button.draw(canvas);
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen written to target/screen.png");
		// Destroys the service, as Phone.shutDown does for the other tests.
		service.destroy();
	}

	private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		// At most 300 rounds of one idle plus 100 ms of sleep, about 30 s in all; the final assert
		// fails the run if the condition never became true.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}
}
