package mobi.evnevik.android.fw;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import mobi.evnevik.android.fw.notify.StatsReporter;

/**
 * Test helper: has the ad service stand-in (stubs/adservice/AdService.java) answer on 127.0.0.1:80
 * and :443, starting it for this test JVM when nothing answers, and reads the hits it logged.
 * Robolectric loads this class once per sandbox, so the port, not a field, tells whether it runs.
 */
public final class AdServiceStandIn {
	static final File LOG = new File("target/adservice-hits.log");

	public static void ensureRunning() throws IOException, InterruptedException {
		if (answers(80)) {
			return;
		}
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		final Process server = new ProcessBuilder(java, "stubs/adservice/AdService.java", "--log", LOG.getPath())
				.redirectErrorStream(true).redirectOutput(new File("target/adservice.out")).start();
		Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		for (int i = 0; !(answers(80) && answers(443)); i++) {
			if (!server.isAlive() || i == 150) {
				throw new IllegalStateException("ad service stand-in did not start, see target/adservice.out");
			}
			Thread.sleep(200);
		}
	}

	/**
	 * A new phone for the next test, with the stand-in running and its hit log empty: forgets the
	 * SDK's singletons, which keep the first context they get (Robolectric gives each test a new
	 * application with its own folders), and empties the SDK's folder on external storage.
	 */
	public static void newPhone() throws ReflectiveOperationException, IOException, InterruptedException {
		ensureRunning();
		clearHits();
		File shared = new File(StatsReporter.dbtDir).getParentFile();
		if (shared.exists()) {
			try (Stream<Path> files = Files.walk(shared.toPath())) {
				files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
		String[] singletons = { "SessionStore", "NOTSyncReceiver", "cku.CkuManager", "cku.TaskQueueThread",
				"download.DownloadManager", "download.ReportQueue", "notify.StatsReporter", "notify2.TcnNotifier",
				"notify2.TcnThread" };
		for (String name : singletons) {
			Field field = Class.forName("mobi.evnevik.android.fw." + name).getDeclaredField("instance");
			field.setAccessible(true);
			field.set(null, null);
		}
	}

	/** Empties the hit log, so that what follows shows only this test's hits. */
	public static void clearHits() throws IOException {
		Files.write(LOG.toPath(), new byte[0]);
	}

	/** The hits logged so far, one line each: time, method, host, path, then key=value per parameter. */
	public static List<String> hits() throws IOException {
		return LOG.exists() ? Files.readAllLines(LOG.toPath()) : Collections.<String>emptyList();
	}

	/**
	 * The first logged hit containing the fragment, waiting up to timeoutMs for it, the main thread
	 * running meanwhile; null if none came.
	 */
	public static String awaitHit(String fragment, long timeoutMs) throws IOException, InterruptedException {
		for (long waited = 0;; waited += 100) {
			shadowOf(Looper.getMainLooper()).idle();
			for (String line : hits()) {
				if (line.contains(fragment)) {
					return line;
				}
			}
			if (waited >= timeoutMs) {
				return null;
			}
			Thread.sleep(100);
		}
	}

	private static boolean answers(int port) {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress("127.0.0.1", port), 500);
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
