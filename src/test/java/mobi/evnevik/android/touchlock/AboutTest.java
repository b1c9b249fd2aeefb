/*
 * Drives the About activity the way the settings screen opens it. The test clicks the "about" row
 * of TopFloatMain and builds About from the intent that click starts, so About gets the same
 * extras as a real launch. It checks the English images, the layout of the three buttons, and the
 * share, rate and close actions. It then rebuilds About from that same intent under the Chinese
 * default locale to check the other images and the notices shown there.
 */
package mobi.evnevik.android.touchlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The About screen, opened from the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {
	/**
	 * Reads which drawable resource the button's image was created from, through the Robolectric
	 * shadow; the cast fails if the id is not an ImageButton.
	 */
	private static int image(About about, int id) {
		return shadowOf(((ImageButton) about.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void aboutShowsLocaleImagesAndItsButtonsCloseShareAndRate() {
		Phone.boot();
		TopFloatMain main = Robolectric.buildActivity(TopFloatMain.class).setup().get();
		SettingsScreenTest.click(main, "about");
		Intent open = shadowOf(main).getNextStartedActivity();
		About about = Robolectric.buildActivity(About.class, open).setup().get();
		assertEquals(R.drawable.done_button_en, image(about, R.id.close));
		assertEquals(R.drawable.rate_button_en, image(about, R.id.rate));
		// In the English layout the disclaimer is hidden but still takes its space.
		assertEquals(View.INVISIBLE, about.findViewById(R.id.disclaimer).getVisibility());
		// the three buttons lie whole on the screen (320 px wide by default), none squeezed
		int screen = about.getWindow().getDecorView().getWidth();
		View close = about.findViewById(R.id.close);
		for (int id : new int[] { R.id.close, R.id.share, R.id.rate }) {
			View button = about.findViewById(id);
			int[] at = new int[2];
			button.getLocationOnScreen(at);
			// Each button must be as wide as close and fit between 0 and the decor width; for
			// example, on a 320 px screen a button at x 220 may be at most 100 px wide.
			assertTrue(button.getWidth() == close.getWidth() && at[0] >= 0 && at[0] + button.getWidth() <= screen);
		}

		// Share and rate both carry the store link built from the package name, so one expected
		// string serves both checks.
		String store = "market://details?id=" + about.getPackageName();
		about.findViewById(R.id.share).performClick();
		Intent share = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(store, share.getStringExtra(Intent.EXTRA_TEXT));
		about.findViewById(R.id.rate).performClick();
		Intent rate = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals(store, rate.getDataString());
		about.findViewById(R.id.close).performClick();
		assertTrue(about.isFinishing());

		Locale english = Locale.getDefault();
		// The default locale is put back in the finally block even if an assert fails, so later
		// tests in the JVM don't run in Chinese.
		Locale.setDefault(Locale.CHINA);
		try {
			About chinese = Robolectric.buildActivity(About.class, open).setup().get();
			assertEquals(R.drawable.done_button, image(chinese, R.id.close));
			assertEquals(R.drawable.share_button, image(chinese, R.id.share));
			assertEquals(View.VISIBLE, chinese.findViewById(R.id.disclaimer).getVisibility());
			assertEquals(View.VISIBLE, chinese.findViewById(R.id.agreement).getVisibility());
		} finally {
			Locale.setDefault(english);
		}
	}
}
