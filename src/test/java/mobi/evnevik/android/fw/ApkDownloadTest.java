package mobi.evnevik.android.fw;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import mobi.evnevik.android.fw.download.notify.DownloadThread;
import mobi.evnevik.android.fw.download.notify.Source;
import mobi.evnevik.android.fw.notify.ActionLauncher;
import mobi.evnevik.android.fw.notify.Language;

/** A gift's APK download (mode 1) with its notification, as GIFTView starts it. */
@RunWith(RobolectricTestRunner.class)
public class ApkDownloadTest {
	static final String PKG = "com.example.pocketnotes";
	Application app;
	NotificationManager notifications;

	@Before
	public void setUp() throws Exception {
		AdServiceStandIn.newPhone();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app = RuntimeEnvironment.getApplication();
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		SessionStore.getInstance().init(app);
	}

	@Test
	public void apkDownloadOpensInstallerThenReportsInstallAndLaunchesApp() throws Exception {
		download("http://en.service.example/files/pocketnotes.apk");
		Intent installer = await(() -> shadowOf(app).getNextStartedActivity());
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		File apk = new File(installer.getData().getPath());
		assertTrue(apk.getPath(), apk.getPath().contains("/EvneVik/download/"));
		assertEquals(new File("stubs/adservice/files/pocketnotes.apk").length(), apk.length());
		assertEquals("mobi.evnevik.android.fw.DOWNLOAD_INSTALL", tapAction());

		// the user installs it: the package with its launcher activity, then the system's broadcast
		ShadowPackageManager packages = shadowOf(app.getPackageManager());
		ComponentName main = new ComponentName(PKG, PKG + ".Main");
		packages.addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		packages.addIntentFilterForActivity(main, launcher);
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + PKG)));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
		String stat = AdServiceStandIn.awaitHit("req_type=6", 10000);
		assertTrue(stat, stat.contains("adid=1001"));
		assertNull(shadowOf(app).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(main, shadowOf(app).getNextStartedActivity().getComponent());
	}

	@Test
	public void anApkWithoutItsPackageNameIsNotTakenForAnInstalledApp() throws Exception {
		ActionLauncher.dispatchAction("1", app, Source.GIFT, "Pocket Notes", null, "1001",
				"http://en.service.example/files/pocketnotes.apk", " downloading", Language.ENGLISH);
		await(() -> shadowOf(app).getNextStartedActivity());
		PackageInfo installed = new PackageInfo();
		installed.packageName = PKG;
		shadowOf(app.getPackageManager()).installPackage(installed);
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + PKG)));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("mobi.evnevik.android.fw.DOWNLOAD_INSTALL", tapAction());
	}

	@Test
	public void apkDownloadRetriesAfterFailureAndAsksBeforeCancelling() throws Exception {
		CountDownLatch more = new CountDownLatch(1);
		download(slowLink(more));
		assertEquals("mobi.evnevik.android.fw.DOWNLOAD_RETRY", await(this::tapAction));
		assertNotNull(AdServiceStandIn.awaitHit("d_complete=0", 10000));
		tap();
		String cancelRequest = "mobi.evnevik.android.fw.DOWNLOAD_CANCEL_REQ";
		await(() -> cancelRequest.equals(tapAction()) ? cancelRequest : null);

		// tapping the progress asks whether to cancel: Resume goes on, Cancel stops the download
		tap();
		QueryDlg resume = Robolectric.buildActivity(QueryDlg.class, shadowOf(app).getNextStartedActivity()).setup().get();
		resume.findViewById(6).performClick();
		assertTrue(resume.isFinishing());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, shadowOf(notifications).getAllNotifications().size());

		tap();
		QueryDlg cancel = Robolectric.buildActivity(QueryDlg.class, shadowOf(app).getNextStartedActivity()).setup().get();
		cancel.findViewById(5).performClick();
		assertTrue(cancel.isFinishing());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
		assertNotNull(AdServiceStandIn.awaitHit("d_complete=-1", 10000));
		// more data comes: a download still running would show its progress again
		DownloadThread downloader = null;
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof DownloadThread && t.isAlive()) {
				downloader = (DownloadThread) t;
			}
		}
		more.countDown();
		if (downloader != null) {
			downloader.join(10000);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	void download(String url) {
		ActionLauncher.dispatchAction("1", app, Source.GIFT, "Pocket Notes", PKG, "1001", url, " downloading",
				Language.ENGLISH);
	}

	/** The action the download's notification broadcasts when tapped; null with no notification. */
	String tapAction() {
		List<Notification> all = shadowOf(notifications).getAllNotifications();
		return all.isEmpty() ? null : shadowOf(all.get(0).contentIntent).getSavedIntent().getAction();
	}

	void tap() throws Exception {
		shadowOf(notifications).getAllNotifications().get(0).contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static <T> T await(Supplier<T> what) throws InterruptedException {
		T found = null;
		for (int i = 0; i < 200 && found == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			found = what.get();
			Thread.sleep(50);
		}
		assertNotNull(found);
		return found;
	}

	/**
	 * A flaky, slow link to the stand-in's APK: the first request fails (404); the second gets
	 * half the file, then a tenth more once more is counted down, and the link drops.
	 */
	static String slowLink(CountDownLatch more) throws Exception {
		byte[] apk = Files.readAllBytes(Paths.get("stubs/adservice/files/pocketnotes.apk"));
		ServerSocket server = new ServerSocket(0, 2, InetAddress.getLoopbackAddress());
		Thread link = new Thread(() -> {
			try (ServerSocket s = server) {
				for (int n = 0; n < 2; n++) {
					try (Socket c = s.accept()) {
						BufferedReader request = new BufferedReader(new InputStreamReader(c.getInputStream()));
						while (!request.readLine().isEmpty()) {
						}
						OutputStream out = c.getOutputStream();
						if (n == 0) {
							out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes());
							continue;
						}
						out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + apk.length + "\r\n\r\n").getBytes());
						out.write(apk, 0, apk.length / 2);
						out.flush();
						more.await();
						out.write(apk, apk.length / 2, apk.length / 10);
						out.flush();
					}
				}
			} catch (Exception e) {
			}
		});
		link.setDaemon(true);
		link.start();
		return "http://127.0.0.1:" + server.getLocalPort() + "/pocketnotes.apk";
	}
}
