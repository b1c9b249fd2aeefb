package mobi.evnevik.android.fw.notify;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import mobi.evnevik.android.fw.EventTracker;
import mobi.evnevik.android.fw.SessionStore;
import mobi.evnevik.android.fw.cku.CkuManager;
import mobi.evnevik.android.fw.notify2.Codec;
import mobi.evnevik.android.fw.notify2.TcnNotifier;
import mobi.evnevik.android.fw.util.PackageUtil;
import mobi.evnevik.android.touchlock.R;

import org.apache.http.Header;
import org.apache.http.HttpEntityEnclosingRequest;

/**
 * Sends the SDK's reports to the ad service, and holds the environment helpers the SDK shares:
 * hit parameters, network and storage state, and the datastore files.
 * <p>
 * A report is sent by the session's worker thread as soon as it is taken from the queue; flush
 * sends whatever is still queued on the calling thread.
 */
public final class StatsReporter implements Runnable {

	/** The folder on external storage that the apps carrying this SDK share. */
	public static final String dbtDir = Environment.getExternalStorageDirectory().getPath() + "/EvneVik/dbt";

	private static StatsReporter instance;
	private Context context;
	private HitSender sender;
	private final LinkedBlockingQueue queue = new LinkedBlockingQueue();
	private volatile Thread worker;

	private StatsReporter() {
	}

	public static StatsReporter getInstance() {
		if (instance == null) {
			instance = new StatsReporter();
		}
		return instance;
	}

	public synchronized void setContext(Context ctx) {
		if (ctx != null && context == null) {
			context = ctx.getApplicationContext();
			sender = new AbstractHitSender(context) {
				@Override
				protected String resolvePath(String hitType) {
					return "";
				}
			};
			start();
		}
	}

	/** Starts a session: its worker sends each report as it comes. */
	public synchronized void start() {
		if (context != null && worker == null) {
			worker = new Thread(this, "TCSThreadV2");
			worker.start();
		}
	}

	/** Ends the session: the worker stops and what is still queued is sent now. */
	public synchronized void stop() {
		if (worker != null) {
			worker.interrupt();
			worker = null;
		}
		flush();
	}

	public void report(Map params) {
		queue.add(new HashMap(params));
	}

	public void flush() {
		Map params;
		while (sender != null && (params = (Map) queue.poll()) != null) {
			send(params);
		}
	}

	@Override
	public void run() {
		try {
			while (Thread.currentThread() == worker) {
				send((Map) queue.take());
			}
		} catch (InterruptedException e) {
			TrackingLog.info("report session stopped");
		}
	}

	private void send(Map params) {
		putAppInfo(context, params);
		String url = "http://en.service.example/enservice20/home";
		if ("cn".equals(params.get("_l"))) {
			url = url.replace("en", "cn");
		}
		HitResult result = sender.sendHit(params, System.currentTimeMillis(), url);
		TrackingLog.info("report sent: " + result);
	}

	public static String getHitType(Map params) {
		return (String) params.get("hitType");
	}

	public static void putIfAbsent(Map params, String key, String value) {
		if (!params.containsKey(key)) {
			params.put(key, value);
		}
	}

	public static String toQueryString(Map params) {
		StringBuilder sb = new StringBuilder();
		for (Iterator it = params.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(HitParamsBuilder.urlEncode(String.valueOf(e.getKey()))).append('=')
					.append(HitParamsBuilder.urlEncode((String) e.getValue()));
		}
		return sb.toString();
	}

	public static void putAppInfo(Context context, Map params) {
		params.put("cid", SessionStore.getInstance().getClientId());
		params.put("pkg", context.getPackageName());
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			params.put("app_v", String.valueOf(pi.versionCode));
		} catch (Exception e) {
			params.put("app_v", "-1");
		}
		params.put("chn", context.getString(R.string.EVNEVIK_CHANNEL));
		params.put("sdk_id", context.getString(R.string.EVNEVIK_AD_SDK_ID));
		params.put("d_inst", String.valueOf(EventTracker.getDaysSinceInstall()));
		params.put("d_start", String.valueOf(EventTracker.getDaysSinceStart()));
	}

	public static void putDeviceInfo(Context context, Map params) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		params.put("model", android.os.Build.MODEL);
		params.put("os_v", android.os.Build.VERSION.RELEASE);
		params.put("lang", PackageUtil.getLanguage(Locale.getDefault()));
		params.put("res", dm.widthPixels + "x" + dm.heightPixels);
	}

	/** The language of the flow a hit belongs to: CKU hits follow CkuManager, ad list hits TcnNotifier. */
	public static void fillByHitType(Context context, Map params) {
		String hitType = getHitType(params);
		if ("cku".equals(hitType)) {
			params.put("_l", CkuManager.getInstance().isChinese() ? "cn" : "en");
		} else if ("not_ads".equals(hitType)) {
			params.put("_l", TcnNotifier.getInstance().isChinese() ? "cn" : "en");
		}
	}

	/** The number of this CKU request, counted since the first or since a reset. */
	public static int nextCkuAction(Context context, boolean reset) {
		return nextCount(context, "cku_act", reset);
	}

	/** The number of this CKU request today; the count starts again each day. */
	public static int nextDailyCkuAction(Context context, boolean reset) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String today = EventTracker.getTodayDate();
		boolean newDay = !today.equals(prefs.getString("cku_dact_dt", ""));
		prefs.edit().putString("cku_dact_dt", today).commit();
		return nextCount(context, "cku_dact", reset || newDay);
	}

	private static int nextCount(Context context, String key, boolean reset) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		int n = reset ? 1 : prefs.getInt(key, 0) + 1;
		prefs.edit().putInt(key, n).commit();
		return n;
	}

	public static boolean isNetworkAvailable(Context context) {
		return !"none".equals(PackageUtil.getCtype(context));
	}

	public static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static String stackTraceToString(Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	public static void logRequest(boolean enabled, HttpEntityEnclosingRequest request) {
		if (enabled) {
			TrackingLog.debug(request.getRequestLine().toString());
			for (Header header : request.getAllHeaders()) {
				TrackingLog.debug(header.toString());
			}
		}
	}

	/**
	 * The time the first app carrying this SDK started, kept in a stamp under dbtDir; now, when
	 * external storage cannot hold it.
	 */
	public static long getInstallDateStamp() {
		long now = System.currentTimeMillis();
		RandomAccessFile raf = null;
		try {
			File file = new File(dbtDir, "datastore.dbti");
			file.getParentFile().mkdirs();
			raf = new RandomAccessFile(file, "rwd");
			if (raf.length() < 8) {
				raf.writeLong(now);
				return now;
			}
			return raf.readLong();
		} catch (Exception e) {
			return now;
		} finally {
			PackageUtil.closeStream(raf);
		}
	}

	private static String datastoreName(Language lang) {
		return lang == Language.CHINESE ? "datastore.dbt" : "datastore_e.dbt";
	}

	/**
	 * Decodes the committed datastore, or with committed false the fresh one ParseTask wrote;
	 * null when there is none or it does not parse.
	 */
	public static Codec readDatastore(Context context, boolean committed, Language lang) {
		String name = committed ? datastoreName(lang) : datastoreName(lang) + "t";
		InputStream in = null;
		try {
			in = context.openFileInput(name);
			return Codec.parse(PackageUtil.decode(PackageUtil.readString(in)));
		} catch (Exception e) {
			TrackingLog.info("read " + name + " fails: " + e.getMessage());
			return null;
		} finally {
			PackageUtil.closeStream(in);
		}
	}

	/** Copies the committed datastore to dbtDir, where the other apps can read it. */
	public static boolean backupDatastore(Context context, Language lang) {
		File file = new File(context.getFilesDir(), datastoreName(lang));
		return copy(file, new File(dbtDir, datastoreName(lang)));
	}

	/** Copies the datastore in dbtDir over this app's committed one. */
	public static boolean restoreDatastore(Context context, Language lang) {
		File file = new File(dbtDir, datastoreName(lang));
		return copy(file, new File(context.getFilesDir(), datastoreName(lang)));
	}

	private static boolean copy(File from, File to) {
		InputStream in = null;
		OutputStream out = null;
		try {
			to.getParentFile().mkdirs();
			in = new FileInputStream(from);
			out = new FileOutputStream(to);
			PackageUtil.copyStream(in, out);
			return true;
		} catch (Exception e) {
			TrackingLog.info("copy " + from + " fails: " + e.getMessage());
			return false;
		} finally {
			PackageUtil.closeStream(in);
			PackageUtil.closeStream(out);
		}
	}
}
