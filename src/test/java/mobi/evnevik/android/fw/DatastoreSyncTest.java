/*
 * Covers the datastore sync broadcast another app sends. setUp gives this app an old
 * datastore_e.dbt and records today's fetch as already run. It then sends the connectivity
 * broadcast so EventReceiver registers its receivers, and writes a newer datastore_e.dbt into
 * StatsReporter.dbtDir. sync sends the action with a source package, language and MD5, and idles
 * the main looper so the receiver has run before anything is asserted. The tests expect the copy
 * when another package sends the shared file's MD5, and no copy for a wrong MD5 or for the app's
 * own package.
 */
package mobi.evnevik.android.fw;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import mobi.evnevik.android.fw.notify.StatsReporter;
import mobi.evnevik.android.fw.util.PackageUtil;

/** Another app's datastore sync broadcast, received by the NOTSyncReceiver EventReceiver registers. */
@RunWith(RobolectricTestRunner.class)
public class DatastoreSyncTest {
	Application app;
	File shared;
	File own;

	@Before
	public void setUp() throws Exception {
		AdServiceStandIn.newPhone();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app = RuntimeEnvironment.getApplication();
		// this app has its datastore of an earlier day, and today's ad fetch already ran
		own = new File(app.getFilesDir(), "datastore_e.dbt");
		own.getParentFile().mkdirs();
		Files.write(own.toPath(), "old ads".getBytes(StandardCharsets.UTF_8));
		SessionStore.getInstance().init(app);
		// Today's date under not_dt, with not_st set, stands for a fetch already run today. The
		// connectivity broadcast that follows then registers receivers without fetching and
		// replacing the files.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("not_dt", EventTracker.getTodayDate())
				.putInt("not_st", 3).commit();
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		// another app carrying the SDK backed up its newer datastore
		shared = new File(StatsReporter.dbtDir, "datastore_e.dbt");
		shared.getParentFile().mkdirs();
		// The shared file is written after the broadcast, so nothing done during setUp can have
		// read it.
		Files.write(shared.toPath(), "new ads".getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void datastoreSyncRestoresAnotherAppsDatastore() throws Exception {
		// The MD5 is computed from the shared file's bytes, as the sending app's sync would carry
		// it.
		sync("com.example.other", DailyFetchTest.md5(shared));
		assertEquals("new ads", new String(Files.readAllBytes(own.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void datastoreSyncRefusesWrongMd5AndOwnBroadcast() throws Exception {
		// An MD5 of other bytes must not match the shared file.
		sync("com.example.other", PackageUtil.md5("other content"));
		// A sync naming this app's own package must be ignored even with the right MD5.
		sync(app.getPackageName(), DailyFetchTest.md5(shared));
		assertEquals("old ads", new String(Files.readAllBytes(own.toPath()), StandardCharsets.UTF_8));
	}

	void sync(String source, String md5) {
		Intent sync = new Intent("mobi.evnevik.android.ACTION_DBT_SYNC");
		sync.putExtra("source", source);
		sync.putExtra("_l", "en");
		sync.putExtra("signcode", md5);
		app.sendBroadcast(sync);
		// Receivers run on the main looper, so it is idled before the caller checks the file.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
