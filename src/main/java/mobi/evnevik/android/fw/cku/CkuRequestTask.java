/*
 * Runs on the worker thread as the request stage. It adds app, device and type-specific fields to
 * the copied params, then sends them to the endpoint from getCkuUrl. After run, the worker passes
 * getResult, getName and getTaskId to CkuManager.onResult.
 */
package mobi.evnevik.android.fw.cku;

import android.os.SystemClock;

import java.util.Map;

import mobi.evnevik.android.fw.notify.HitResult;
import mobi.evnevik.android.fw.notify.HitTask;
import mobi.evnevik.android.fw.notify.StatsReporter;
import mobi.evnevik.android.fw.notify.TrackingLog;
import mobi.evnevik.android.fw.util.PackageUtil;

/**
 * <p>
 * Fills the hit parameters with app and device info, sends the CKU request
 * and keeps the response.
 * </p>
 */
final class CkuRequestTask implements HitTask {
	private final Map params;
	private final long eventTime;
	private String taskTag;
	private long taskId;
	private HitResult response;
	final TaskQueueThread owner;

	CkuRequestTask(TaskQueueThread owner, Map params, long eventTime) {
		this.owner = owner;
		this.params = params;
		this.eventTime = eventTime;
	}

	@Override
	public HitResult getResult() {
		return response;
	}

	@Override
	public String getName() {
		return taskTag;
	}

	@Override
	public long getTaskId() {
		return taskId;
	}

	@Override
	public void run() {

		taskTag = StatsReporter.getHitType(params);
		taskId = PackageUtil.parseLong((String) params.get("task_id"));

		TrackingLog.info("task(" + taskTag + ") start");
		long startTime = SystemClock.elapsedRealtime();

		StatsReporter.putAppInfo(owner.context, params);
		StatsReporter.putDeviceInfo(owner.context, params);
		StatsReporter.fillByHitType(owner.context, params);
		// iv is set to "2.0" only when the params do not already hold it.
		StatsReporter.putIfAbsent(params, "iv", "2.0");
		// e_dt is the time the task was queued in onParamsSet, not the send time.
		params.put("e_dt", String.valueOf(eventTime));
		// Blocks this worker until the hit finishes; a null tag gives a null URL.
		response = owner.httpClient.sendHit(params, eventTime, TaskQueueThread.getCkuUrl(taskTag));

		long elapsed = SystemClock.elapsedRealtime() - startTime;
		TrackingLog.info("task(" + taskTag + ") end, take " + elapsed
				+ " ms");
	}
}
