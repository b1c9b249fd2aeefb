/*
 * Runs on the worker thread as the parse stage. It reads the hit type and task id from its params,
 * and for cku_parse turns resp_content into a CkuResponse that carries inter_time. Any exception,
 * or any other hit type, leaves outcome null, and CkuManager.onOutcome ignores a null outcome. The
 * worker reads getOutcome, getName and getTaskId only after run returns.
 */
package mobi.evnevik.android.fw.cku;

import android.os.SystemClock;

import java.util.Map;

import mobi.evnevik.android.fw.notify.HitOutcome;
import mobi.evnevik.android.fw.notify.OutcomeTask;
import mobi.evnevik.android.fw.notify.StatsReporter;
import mobi.evnevik.android.fw.notify.TrackingLog;
import mobi.evnevik.android.fw.util.PackageUtil;

final class CkuParseTask implements OutcomeTask {
	private final Map params;
	private String taskTag;
	private long taskId;
	private HitOutcome  outcome;
	final TaskQueueThread owner;

	CkuParseTask(TaskQueueThread owner, Map params) {
		this.owner = owner;
		this.params = params;
	}

	@Override
	public HitOutcome getOutcome() {
		return outcome;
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
		// Turns the task id string back into a long so it can equal CkuManager.taskId.
		taskId = PackageUtil.parseLong((String) params.get("task_id"));
		TrackingLog.info("task(" + taskTag + ") start");
		long startTime = SystemClock.elapsedRealtime();

		// parse task
		if ("cku_parse".equals(taskTag)) {
			try {
				String respContent = (String) params.get("resp_content");
				TrackingLog.info(respContent);
				outcome = CkuResponse.parse(respContent);
				((CkuResponse) outcome).setInterTime((String) params.get("inter_time"));
			} catch (Exception e) {
				TrackingLog.info("task(" + taskTag + ") fail: " + e.getMessage());
			}
		}

		long elapsed = SystemClock.elapsedRealtime() - startTime;
		TrackingLog.info("task(" + taskTag + ") end, take " + elapsed + " ms");
	}
}
