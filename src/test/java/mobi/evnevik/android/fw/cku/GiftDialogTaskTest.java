/*
 * Runs GiftDialogTask on a plain activity with CkuResponse answers built from one JSON template,
 * varying only r_stat and openmode. press runs the task, clicks the dialog's positive button,
 * idles the main looper and returns the activity the click started. An r_stat of 0 brings no
 * dialog. With 1, mode 4 starts an intent for a fixed package with the ad's URL as data, and mode
 * 5 one for a fixed component with the URL in the customAppUri extra.
 */
package mobi.evnevik.android.fw.cku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The CKU dialog's modes 4 and 5 open their apps; an answer without an ad shows none. */
@RunWith(RobolectricTestRunner.class)
public class GiftDialogTaskTest {

	private static CkuResponse answer(String status, String openMode) throws Exception {
		return CkuResponse.parse("{\"base\":{\"r_id\":\"7\",\"r_stat\":\"" + status + "\",\"ad_req_dt\":\"2026-12-18\"},"
				+ "\"d_ctrl\":{\"d_type\":[\"gift\"],\"d_order\":[\"7\"]},\"u_detail\":{\"adid\":\"7\",\"appname\":\"Chat\","
				+ "\"bar\":\"Hi\",\"slogan\":\"Say hi\",\"submitbtn\":\"Open\",\"cancelbtn\":\"Later\",\"pkg\":\"p\","
				+ "\"url\":\"chat://7\",\"openmode\":\"" + openMode + "\"}}");
	}

	private static Intent press(Activity activity, CkuResponse response) {
		new GiftDialogTask(activity, response).run();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void dialogModesFourAndFiveOpenTheirApps() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		new GiftDialogTask(activity, answer("0", "4")).run();
		// An answer with r_stat 0 must show no dialog at all.
		assertNull(ShadowDialog.getLatestDialog());

		Intent app = press(activity, answer("1", "4"));
		// Mode 4 sets the package on the intent and puts the URL in its data.
		assertEquals("com.tencent.mm", app.getPackage());
		assertEquals("chat://7", app.getDataString());

		app = press(activity, answer("1", "5"));
		// Mode 5 names a component and passes the URL as an extra instead of data.
		assertEquals("com.google.android.apps.plus", app.getComponent().getPackageName());
		assertEquals("chat://7", app.getStringExtra("customAppUri"));
	}
}
