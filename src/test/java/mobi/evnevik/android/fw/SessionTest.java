package mobi.evnevik.android.fw;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import mobi.evnevik.android.fw.notify.StatsReporter;

/** The session SessionStore keeps, and its restart by EventReceiver on a new day. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
	Application app;

	@Before
	public void setUp() throws Exception {
		AdServiceStandIn.newPhone();
		// no external storage: EventReceiver leaves the daily ad fetch out
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void sessionKeepsInstallTimeAndClientIdAcrossRuns() throws Exception {
		SessionStore.getInstance().init(app);
		long installed = SessionStore.getInstance().getInstallTime();
		String cid = clientIdSeenByService("run1");
		Thread.sleep(10);
		// a new process of the same app: the SDK's session starts afresh from the app's files
		Field instance = SessionStore.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		SessionStore.getInstance().init(app);
		assertEquals(installed, SessionStore.getInstance().getInstallTime());
		assertEquals(cid, clientIdSeenByService("run2"));
	}

	@Test
	public void sessionRestartsOnNewDay() throws Exception {
		Set<Thread> earlier = reportWorkers();
		SessionStore.getInstance().init(app);
		Set<Thread> session = reportWorkers();
		session.removeAll(earlier);
		assertEquals(1, session.size());
		try (DataOutputStream out = new DataOutputStream(app.openFileOutput("lastEventDt", Context.MODE_PRIVATE))) {
			out.writeUTF("2000-01-01");
		}

		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		Thread ended = session.iterator().next();
		ended.join(5000);
		assertFalse(ended.isAlive());
		Set<Thread> restarted = reportWorkers();
		restarted.removeAll(earlier);
		assertEquals(1, restarted.size());
		try (DataInputStream in = new DataInputStream(app.openFileInput("lastEventDt"))) {
			assertEquals(EventTracker.getTodayDate(), in.readUTF());
		}
		clientIdSeenByService("newday");

		// later the same day: the session goes on
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(restarted.iterator().next().isAlive());
	}

	/** Reports through the session, as the SDK does, and returns the client id the service got with it. */
	static String clientIdSeenByService(String adid) throws Exception {
		Map<String, String> params = new HashMap<>();
		params.put("adid", adid);
		StatsReporter.getInstance().report(params);
		String hit = AdServiceStandIn.awaitHit("adid=" + adid, 10000);
		assertNotNull("report " + adid + " not received", hit);
		Matcher cid = Pattern.compile(" cid=(\\w+)").matcher(hit);
		assertTrue(hit, cid.find());
		return cid.group(1);
	}

	/** The live threads that send the SDK's reports, one per session started in this JVM. */
	static Set<Thread> reportWorkers() {
		Set<Thread> workers = new HashSet<>();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.isAlive() && "TCSThreadV2".equals(t.getName())) {
				workers.add(t);
			}
		}
		return workers;
	}
}
