/*
 * Covers two things. A report sent through StatsReporter with _l set to cn reaches the cn service
 * path with the session's client id, and a null value is sent as an empty parameter.
 * AbstractHitSender.sendHit, pointed at a local HttpServer that answers 204 with no body, returns
 * a result naming the status code instead of throwing.
 */
package mobi.evnevik.android.fw.notify;

import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import mobi.evnevik.android.fw.AdServiceStandIn;
import mobi.evnevik.android.fw.SessionStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A report reaches the ad service of its language, with the app's identity. */
@RunWith(RobolectricTestRunner.class)
public class StatsReporterTest {

	@Test
	public void reportReachesTheServiceOfItsLanguage() throws Exception {
		AdServiceStandIn.newPhone();
		// The session is initialised first so the report carries a client id.
		SessionStore.getInstance().init(RuntimeEnvironment.getApplication());

		Map report = new HashMap();
		report.put("_l", "cn");
		report.put("req_type", "1");
		// A null value must still appear in the hit, with nothing after the equals sign.
		report.put("rid_c", null);
		StatsReporter.getInstance().report(report);

		String hit = AdServiceStandIn.awaitHit(" req_type=1 ", 5000);
		assertTrue(hit, hit.contains(" cn.service.example /cnservice20/home "));
		assertTrue(hit, hit.contains(" cid=" + SessionStore.getInstance().getClientId() + " "));
		assertTrue(hit, hit.contains(" rid_c= "));
	}

	@Test
	public void aReplyWithNoBodyIsAResultNotACrash() throws Exception {
		// Port 0 picks a free loopback port; backlog 0 takes the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			// A length of -1 tells HttpServer to send no body.
			exchange.sendResponseHeaders(204, -1);
			exchange.close();
		});
		server.start();
		try {
			AbstractHitSender sender = new AbstractHitSender(RuntimeEnvironment.getApplication()) {
				@Override
				protected String resolvePath(String hitType) {
					return "";
				}
			};
			Map report = new HashMap();
			report.put("req_type", "1");
			// String.valueOf turns a null result into the text null, so the assert fails with a
			// message instead of a NullPointerException.
			String result = String.valueOf(sender.sendHit(report, System.currentTimeMillis(),
					"http://127.0.0.1:" + server.getAddress().getPort() + "/home"));
			assertTrue(result, result.contains("status code: 204"));
		} finally {
			// The server is stopped in finally, so a failed assert does not leave it running.
			server.stop(0);
		}
	}
}
