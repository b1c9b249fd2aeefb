package mobi.evnevik.android.fw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import mobi.evnevik.android.fw.download.DownloadManager;
import mobi.evnevik.android.fw.download.DownloadTask;
import mobi.evnevik.android.fw.notify.Language;
import mobi.evnevik.android.fw.notify.StatsReporter;
import mobi.evnevik.android.fw.notify2.Codec;
import mobi.evnevik.android.fw.notify.ad.AdItem;
import mobi.evnevik.android.fw.util.PackageUtil;
import mobi.evnevik.android.touchlock.TopFloatMain;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

/** The daily ad fetch that EventReceiver starts when the network comes up. */
@RunWith(RobolectricTestRunner.class)
public class DailyFetchTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		AdServiceStandIn.newPhone();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app = RuntimeEnvironment.getApplication();
	}

	/** The hex MD5 of a file's bytes, computed here rather than by the SDK. */
	static String md5(File file) throws Exception {
		// The whole file is read into memory and digested in one call.
		byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()));
		// Signum 1 makes BigInteger read the digest as unsigned, so a first byte of 0x80 or more
		// gives no minus sign. %032x pads with leading zeros, so a digest starting with a 0x00
		// byte still prints 32 digits.
		return String.format("%032x", new BigInteger(1, digest));
	}

	/** Delivers the network broadcast as the system does, and waits for the fetch to end in its sync broadcast. */
	static Intent networkUp(Application app) throws Exception {
		// A one-element array lets the anonymous receiver hand the intent back to this method.
		Intent[] sync = new Intent[1];
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				sync[0] = intent;
			}
		}, new IntentFilter("mobi.evnevik.android.ACTION_DBT_SYNC"));
		// The receiver is registered before this broadcast, so a sync sent during the fetch cannot
		// be missed.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor(() -> sync[0] != null);
		return sync[0];
	}

	/**
	 * Runs at most 300 rounds of idling the main looper and sleeping 50 ms, about 15 seconds. It
	 * stops early once the condition holds. The final assert checks the condition again, so a
	 * timeout fails the test here instead of returning quietly.
	 */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}

	@Test
	public void networkUpFetchesAdsImagesAndCommitsOncePerDay() throws Exception {
		Intent sync = networkUp(app);

		Codec datastore = StatsReporter.readDatastore(app, true, Language.ENGLISH);
		List<AdItem> ads = datastore.getUDetail().getItems();
		assertEquals(3, ads.size());
		for (AdItem ad : ads) {
			// Each ad's image and icon must have been downloaded and be non-empty under the MD5 of
			// its URL.
			assertTrue(new File(DownloadTask.imageDir, PackageUtil.md5(ad.getImg())).length() > 0);
			assertTrue(new File(DownloadTask.imageDir, PackageUtil.md5(ad.getIcon())).length() > 0);
		}
		File committed = new File(app.getFilesDir(), "datastore_e.dbt");
		// The committed datastore and its backup copy in dbtDir must have the same bytes.
		assertEquals(md5(committed), md5(new File(StatsReporter.dbtDir, "datastore_e.dbt")));
		String hit = AdServiceStandIn.awaitHit(" code=1 ", 5000);
		// Printing all hits on failure shows what the service did receive.
		assertTrue(String.valueOf(AdServiceStandIn.hits()), hit != null && hit.contains(" en.service.example /enservice20/home "));
		// The sync carries the MD5 of the committed file; DatastoreSyncTest shows receivers
		// checking a backup against this value.
		assertEquals(md5(committed), sync.getStringExtra("signcode"));
		assertEquals("en", sync.getStringExtra("_l"));

		// once a day: the network coming up again the same day fetches nothing
		AdServiceStandIn.clearHits();
		// A second connectivity broadcast on the same day. Waiting a full second for a not_ads hit
		// and getting none shows the fetch did not run again.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(AdServiceStandIn.awaitHit("hitType=not_ads", 1000));
	}

	@Test
	public void anImageNotDownloadedInThreePassesIsReportedAndNothingIsCommitted() throws Exception {
		// today's ad list is parsed (ParseTask wrote it); one of its images is missing on the ad service
		File parsed = new File(app.getFilesDir(), "datastore_e.dbtt");
		parsed.getParentFile().mkdirs();
		// A one-byte file is enough here, as the test only checks whether the commit happens.
		Files.write(parsed.toPath(), new byte[] { 1 });
		String missing = "http://en.service.example/files/missing.png";
		// Session and download manager are initialised before startDownloads, so the reports it
		// sends have a session to go through.
		SessionStore.getInstance().init(app);
		DownloadManager.getInstance().init(app);
		DownloadManager.getInstance().startDownloads(
				Arrays.asList("http://en.service.example/files/tideclock.png", missing), "r-7");

		// The code=-3 hit names the request id given to startDownloads, so the outcome can be tied
		// to this run.
		String outcome = AdServiceStandIn.awaitHit(" code=-3 ", 10000);
		assertTrue(String.valueOf(AdServiceStandIn.hits()), outcome != null && outcome.contains(" rid_n=r-7 "));
		String failed = AdServiceStandIn.awaitHit(" code=-2 ", 5000);
		assertTrue(failed != null && failed.contains(" im_url=" + missing + " "));
		// Exactly one code=-2 hit, so the missing image is reported once for the run, not once per
		// pass.
		assertEquals(1, AdServiceStandIn.hits().stream().filter(hit -> hit.contains(" code=-2 ")).count());
		// what follows the report in the loop's end has run once the download thread waits for work again
		waitFor(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getName().equals("TCDNThreadV2") && t.getState() != Thread.State.WAITING));
		// With an image missing, neither the committed datastore nor a sync broadcast may appear.
		assertFalse(new File(app.getFilesDir(), "datastore_e.dbt").exists());
		assertFalse(shadowOf(app).getBroadcastIntents().stream()
				.anyMatch(intent -> "mobi.evnevik.android.ACTION_DBT_SYNC".equals(intent.getAction())));
	}

	@Test
	public void anImageCutOffMidwayIsFetchedWholeOnTheNextPass() throws Exception {
		byte[] image = Files.readAllBytes(Paths.get("stubs/adservice/files/tideclock.png"));
		// Port 0 picks a free port. A backlog of 2 covers the two connections the server thread
		// accepts.
		ServerSocket server = new ServerSocket(0, 2, InetAddress.getLoopbackAddress());
		// Serves exactly two requests and then closes the server socket.
		Thread link = new Thread(() -> {
			try (ServerSocket s = server) {
				for (int n = 0; n < 2; n++) {
					try (Socket c = s.accept()) {
						BufferedReader request = new BufferedReader(new InputStreamReader(c.getInputStream()));
						// Reads request lines up to the blank line that ends the headers; the
						// request itself is ignored.
						while (!request.readLine().isEmpty()) {
						}
						// the first answer drops after half of the image
						OutputStream out = c.getOutputStream();
						// Both answers announce one chunk of the full image length. For a
						// 1000-byte image the chunk header is 3e8. The first answer then sends 500
						// bytes and closes, leaving the chunk cut short. The second sends all
						// bytes and the terminating zero chunk.
						out.write(("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n"
								+ Integer.toHexString(image.length) + "\r\n").getBytes());
						out.write(image, 0, n == 0 ? image.length / 2 : image.length);
						out.write((n == 0 ? "" : "\r\n0\r\n\r\n").getBytes());
					}
				}
			} catch (Exception e) {
			}
		});
		// A daemon thread does not keep the JVM alive if the client never makes the second
		// request.
		link.setDaemon(true);
		link.start();
		String url = "http://127.0.0.1:" + server.getLocalPort() + "/tideclock.png";
		File parsed = new File(app.getFilesDir(), "datastore_e.dbtt");
		parsed.getParentFile().mkdirs();
		Files.write(parsed.toPath(), new byte[] { 1 });
		SessionStore.getInstance().init(app);
		DownloadManager.getInstance().init(app);
		DownloadManager.getInstance().startDownloads(Arrays.asList(url), "r-8");

		assertNotNull(AdServiceStandIn.awaitHit(" code=1 ", 10000));
		// The stored file must be exactly the image's length, so the half-read first answer was
		// not kept or appended to.
		assertEquals(image.length, new File(DownloadTask.imageDir, PackageUtil.md5(url)).length());
	}

	@Test
	@Config(qualifiers = "zh-rCN")
	public void inChineseTheAdListAndCkuGoToTheCnServiceAndDatastore() throws Exception {
		networkUp(app);
		// The Chinese datastore is named datastore.dbt, without the _e suffix of the English one.
		assertTrue(new File(app.getFilesDir(), "datastore.dbt").length() > 0);
		// Setting up the settings activity is what triggers the request to the CKU path.
		Robolectric.buildActivity(TopFloatMain.class).setup();
		assertNotNull(AdServiceStandIn.awaitHit(" cn.service.example /cncku20/home ", 5000));
		List<String> hits = AdServiceStandIn.hits();
		assertTrue(hits.stream().anyMatch(hit -> hit.contains(" cn.service.example /cnservice20/home ")
				&& hit.contains(" hitType=not_ads ")));
		// No hit may go to the English service in this locale.
		assertFalse(String.valueOf(hits), hits.stream().anyMatch(hit -> hit.contains(" en.service.example ")));
	}
}
