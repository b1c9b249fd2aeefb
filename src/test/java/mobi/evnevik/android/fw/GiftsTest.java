package mobi.evnevik.android.fw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import mobi.evnevik.android.fw.cku.CkuManager;
import mobi.evnevik.android.fw.gift.CommonSlideLayout;
import mobi.evnevik.android.fw.notify.ad.AdItem;
import mobi.evnevik.android.touchlock.R;
import mobi.evnevik.android.touchlock.TopFloatMain;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The gifts and the CKU dialog on the settings screen, from the ad service's answers. */
@RunWith(RobolectricTestRunner.class)
public class GiftsTest {
	private Application app;
	private TopFloatMain main;

	@Before
	public void setUp() throws Exception {
		AdServiceStandIn.newPhone();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app = RuntimeEnvironment.getApplication();
		DailyFetchTest.networkUp(app);
		// Clearing the hits leaves only those the activity causes.
		AdServiceStandIn.clearHits();
		main = Robolectric.buildActivity(TopFloatMain.class).setup().get();
	}

	private View giftEntry() throws Exception {
		View entry = main.findViewById(R.id.gift_view);
		// The entry turns visible only after its data arrives, so it is polled with the looper
		// running.
		DailyFetchTest.waitFor(() -> entry.getVisibility() == View.VISIBLE);
		return entry;
	}

	private GIFTView openGallery() throws Exception {
		giftEntry().performClick();
		// Lets posted work run so the gallery is attached to the content frame before it is
		// searched for.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		ViewGroup content = (ViewGroup) main.findViewById(android.R.id.content);
		for (int i = 0; i < content.getChildCount(); i++) {
			if (content.getChildAt(i) instanceof GIFTView) {
				return (GIFTView) content.getChildAt(i);
			}
		}
		throw new AssertionError("no gallery");
	}

	/**
	 * Each page is a ViewGroup whose first child takes the click.
	 */
	private static void tap(CommonSlideLayout slides, int gift) {
		((ViewGroup) slides.getChildAt(gift)).getChildAt(0).performClick();
	}

	/** Waits for a hit carrying all the given parameters, the main thread running meanwhile. */
	private static void assertReported(String... params) throws Exception {
		// At most 100 rounds of 50 ms, about 5 seconds. Each parameter is matched with a space on
		// both sides, so adid=100 would not match adid=1001.
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			for (String line : AdServiceStandIn.hits()) {
				if (Arrays.stream(params).allMatch(p -> line.contains(" " + p + " "))) {
					return;
				}
			}
			Thread.sleep(50);
		}
		fail("not reported: " + Arrays.toString(params) + " in " + AdServiceStandIn.hits());
	}

	@Test
	public void giftEntryOpensTheGalleryThatPagesAndCloses() throws Exception {
		GIFTView gallery = openGallery();
		assertReported("req_type=1", "_l=en");
		assertTrue(gallery.isGiftShown());
		CommonSlideLayout slides = (CommonSlideLayout) gallery.getChildAt(0);
		View left = gallery.getChildAt(1), right = gallery.getChildAt(2), close = gallery.getChildAt(3);
		// One page per ad from the fetch.
		assertEquals(3, slides.getChildCount());
		assertReported("req_type=2");
		assertReported("req_type=3", "adid=1001");
		// The left button is hidden on the first page.
		assertEquals(View.GONE, left.getVisibility());

		right.performClick();
		assertReported("req_type=3", "adid=1002");
		assertEquals(View.VISIBLE, left.getVisibility());

		long t = SystemClock.uptimeMillis();
		// A drag from x=300 to x=100 moves left, which turns to the next page.
		slides.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 100, 0));
		slides.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 200, 100, 0));
		slides.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 100, 0));
		assertReported("req_type=3", "adid=1003");
		// On the third and last page the right button is hidden.
		assertEquals(View.GONE, right.getVisibility());

		// a page added once the gallery is laid out takes its place after the others
		View page = new View(app);
		slides.addView(page);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// A fourth page, index 3, starts three page widths in and is one page wide.
		assertEquals(3 * slides.getWidth(), page.getLeft());
		assertEquals(slides.getWidth(), page.getWidth());

		close.performClick();
		assertFalse(gallery.isGiftShown());
		assertReported("req_type=7");

		openGallery();
		// The back key closes an open gallery and reports the key as handled.
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(gallery.isGiftShown());

		// an ad whose app the phone has is no gift: the settings screen opened again shows the others
		PackageInfo installed = new PackageInfo();
		// An installed ad's package drops out of the gifts on the next settings screen, leaving
		// two of three, in their original order.
		installed.packageName = "com.example.skylantern";
		shadowOf(app.getPackageManager()).installPackage(installed);
		main = Robolectric.buildActivity(TopFloatMain.class).setup().get();
		assertEquals(2, ((CommonSlideLayout) openGallery().getChildAt(0)).getChildCount());
		List<AdItem> gifts = CkuManager.getInstance().getGifts();
		assertEquals(Arrays.asList("com.example.pocketnotes", "com.example.tideclock"),
				gifts.stream().map(AdItem::getPkg).collect(Collectors.toList()));
	}

	@Test
	public void tappingAGiftRunsItsOpenMode() throws Exception {
		PackageInfo store = new PackageInfo();
		store.packageName = "com.android.vending";
		// The store package is installed so the market link is addressed to it.
		shadowOf(app.getPackageManager()).installPackage(store);
		CommonSlideLayout slides = (CommonSlideLayout) openGallery().getChildAt(0);

		// Page 2 holds the third ad, adid 1003; its tap opens a market link for its package.
		tap(slides, 2);
		Intent storePage = shadowOf(app).getNextStartedActivity();
		assertEquals("com.android.vending", storePage.getPackage());
		assertEquals("market://details?id=com.example.tideclock", storePage.getDataString());
		assertReported("req_type=4", "adid=1003");

		// The gallery is reopened for each tap, as a tap leaves it. Page 1's ad opens its web
		// page.
		tap((CommonSlideLayout) openGallery().getChildAt(0), 1);
		assertEquals("http://en.service.example/files/skylantern.html", shadowOf(app).getNextStartedActivity().getDataString());
		assertReported("req_type=4", "adid=1002");

		// Page 0's ad downloads its APK, shown by a toast, a notification and a GET of the APK
		// file.
		tap((CommonSlideLayout) openGallery().getChildAt(0), 0);
		assertEquals("Pocket Notes start downloading...\nRemind you when it complete.", ShadowToast.getTextOfLatestToast());
		assertReported("req_type=4", "adid=1001");
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		DailyFetchTest.waitFor(() -> shadowOf(notifications).getAllNotifications().size() > 0);
		assertTrue(AdServiceStandIn.awaitHit("GET en.service.example /files/pocketnotes.apk", 5000) != null);
	}

	@Test
	public void ckuDialogButtonRunsItsAdWithTheCkuSource() throws Exception {
		// The CKU dialog appears on its own after the activity is set up.
		DailyFetchTest.waitFor(() -> ShadowDialog.getLatestDialog() != null);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("A gift for you", shadowOf(dialog).getTitle());
		assertEquals("Download", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());

		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Pocket Notes start downloading...\nRemind you when it complete.", ShadowToast.getTextOfLatestToast());
		// a finished CKU download reports req_type 4 with its progress, where a gift's would be 5
		assertReported("req_type=4", "adid=1001", "d_complete=1");
	}
}
