package mobi.evnevik.android.fw.cku;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import mobi.evnevik.android.fw.notify.HitCallback;
import mobi.evnevik.android.fw.notify.HitParamsObserver;
import mobi.evnevik.android.fw.notify.HitTask;
import mobi.evnevik.android.fw.notify.OutcomeTask;
import mobi.evnevik.android.fw.notify.StatsReporter;
import mobi.evnevik.android.fw.notify.TrackingLog;

/**
 * <p>
 * TaskQueueThread is a consumer thread: it takes queued tasks, runs them and
 * passes their results to the callback.
 * </p>
 */
public final class TaskQueueThread extends Thread implements HitParamsObserver {
	/**
	 * One worker thread per process; it starts itself in the constructor and keeps the context
	 * from the first call.
	 */
	private static TaskQueueThread instance;
	private HitCallback callback;
	private final LinkedBlockingQueue taskQueue = new LinkedBlockingQueue();
	private volatile boolean paused = false, shutdown = false;
	final Context context;
	NetworkClient httpClient;

	private TaskQueueThread(Context context) {
		super("TCCThreadV2");
		this.context = context;
		httpClient = new NetworkClient(context);
		start();
	}

	/**
	 * Returns the CKU endpoint for the detected language, or null without a hit type.
	 */
	static String getCkuUrl(String hitType) {
		// A null hit type gives a null URL; otherwise the host prefix is swapped from cn to en for
		// non-Chinese languages.
		if (hitType == null) {
			return null;
		} else {
			String ckuUrl = "https://cn.service.example/cncku20/home";
			if (!CkuManager.getInstance().isChinese()) {
				// replace changes every "cn" in the string, including the one in the path segment.
				ckuUrl = ckuUrl.replace("cn", "en");
			}
			return ckuUrl;
		}
	}

	static TaskQueueThread getInstance(final Context context) {
		if (instance == null) {
			instance = new TaskQueueThread(context);
		}
		return instance;
	}

	private void enqueue(Runnable task) {
		taskQueue.add(task);
	}

	@Override
	public void onParamsSet(Map params) {
		// make a safe copy of shared data
		Map safeParams = new HashMap(params);
		final long eventTime = System.currentTimeMillis();
		enqueue(new CkuRequestTask(this, safeParams, eventTime));
	}

	void setCallback(HitCallback callback) {
		this.callback = callback;
	}

	@Override
	public void onParamsCleared(Map params) {
		// make a safe copy of shared data
		HashMap data = new HashMap(params);
		enqueue(new CkuParseTask(this, data));
	}

	@Override
	public void run() {
		// wait initialization
		try {
			// Short delay before taking tasks, giving setCallback time to run after the
			// constructor starts the thread.
			Thread.sleep(100);
		} catch (InterruptedException e) {
			TrackingLog.warnIfEnabled("sleep interrupted in TCUThread initialize");
		}

		while (!shutdown) {
			// take a task, then execute it.
			try {
				Runnable r = (Runnable) taskQueue.take();
				// Tasks taken while paused are dropped, not requeued.
				if (paused) continue;
				r.run();
				// Callbacks run on this thread right after the task, so the callback receives its
				// name and id as set in run().
				if (r instanceof HitTask) {
					HitTask ht = (HitTask) r;
					if (callback != null) {
						callback.onResult(ht.getResult(), ht.getName(), ht.getTaskId());
					}
				} else if (r instanceof OutcomeTask) {
					OutcomeTask pt = (OutcomeTask) r;
					if (callback != null) {
						callback.onOutcome(pt.getOutcome(), pt.getName(), pt.getTaskId());
					}
				}
			} catch (InterruptedException e) {
				TrackingLog.info(e.toString());
			} catch (Throwable t) {
				TrackingLog.error("Error on TCCThreadV2: " + StatsReporter.stackTraceToString(t));

				// System fatal error, shutdown
				TrackingLog.error("TCC is shutting down.");
				paused = true;
				shutdown = true;
			}
		}
	}
}
