/*
 * Sends one hit request on TcnThread's worker. run fills the queued parameter map with app, device
 * and hit-type fields, a default "iv" and the event time, then posts it to the server URL for the
 * hit type and keeps the result. TcnThread then reads getResult, getName and getTaskId to notify
 * its listener.
 */
package mobi.evnevik.android.fw.notify2;

import android.os.SystemClock;

import java.util.Map;

import mobi.evnevik.android.fw.util.PackageUtil;
import mobi.evnevik.android.fw.notify.HitResult;
import mobi.evnevik.android.fw.notify.HitTask;
import mobi.evnevik.android.fw.notify.StatsReporter;
import mobi.evnevik.android.fw.notify.TrackingLog;

final class RequestTask implements HitTask {

    final TcnThread owner;
    private final Map params;
    /**
     * Milliseconds captured when the task was queued, not when it runs, and sent as e_dt.
     */
    private final long eventTime;
    private String taskName;
    private long taskId;
    private HitResult result;

    RequestTask(TcnThread owner, Map params, long eventTime) {
        this.owner = owner;
        this.params = params;
        this.eventTime = eventTime;
    }

    @Override
    public final String getName() {
        return this.taskName;
    }

    @Override
    public final HitResult getResult() {
        return this.result;
    }

    @Override
    public final long getTaskId() {
        return this.taskId;
    }

    @Override
    public final void run() {
        this.taskName = StatsReporter.getHitType(this.params);
        // The id comes from the "task_id" string that the caller put into the map.
        this.taskId = PackageUtil.parseLong((String) this.params.get("task_id"));
        TrackingLog.info("task(" + this.taskName + ") start");
        long hitStart = SystemClock.elapsedRealtime();


        StatsReporter.putAppInfo(owner.context, params);
        StatsReporter.putDeviceInfo(owner.context, params);
        StatsReporter.fillByHitType(owner.context, params);

        StatsReporter.putIfAbsent(params, "iv", "2.0");
        params.put("e_dt", String.valueOf(eventTime));

        result = owner.requester.sendHit(params, eventTime, TcnThread.getServerUrl(taskName));

        long delta = SystemClock.elapsedRealtime() - hitStart;
        TrackingLog.info("task(" + taskName + ") end, take " + delta + " ms");
    }

}
