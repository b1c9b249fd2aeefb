/*
 * Runs one hit task that is described by a parameter map. It reads the task name and id from the
 * map. For the parse task type it turns the response content into a Codec outcome, tags it, and
 * writes an encoded copy of the raw content to an app-private file whose name depends on the
 * notifier's language. Any exception in that step is logged and sent to StatsReporter with code
 * -1. Other task types only log their start and end. The name, id and outcome fields are filled in
 * only by run, so the getters return null or zero before it runs.
 */
package mobi.evnevik.android.fw.notify2;

import android.content.Context;
import android.os.SystemClock;

import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import mobi.evnevik.android.fw.notify.HitOutcome;
import mobi.evnevik.android.fw.notify.OutcomeTask;
import mobi.evnevik.android.fw.notify.StatsReporter;
import mobi.evnevik.android.fw.notify.TrackingLog;
import mobi.evnevik.android.fw.util.PackageUtil;

final class ParseTask implements OutcomeTask {
    private final Map params;
    private long taskId;
    private String taskName;
    private HitOutcome response;
    final TcnThread host;

    ParseTask(TcnThread owner, Map hitParams) {
        this.host = owner;
        this.params = hitParams;
    }

    @Override
    public final HitOutcome getOutcome() {
        // Stays null for task types other than the parse type, and also when Codec.parse throws.
        return response;
    }

    @Override
    public final String getName() {
        return taskName;
    }

    @Override
    public final long getTaskId() {
        return taskId;
    }

    @Override
    public final void run() {
        taskName = StatsReporter.getHitType(params);
        taskId = PackageUtil.parseLong((String) params.get("task_id"));
        TrackingLog.info("task(" + taskName + ") start");
        // elapsedRealtime is monotonic, so the logged duration is not affected by changes to the
        // wall clock.
        long startTime = SystemClock.elapsedRealtime();
        if ("not_ads_parse".equals(taskName)) {
            try {
                String content = (String) params.get("resp_content");
                // The outcome is stored before the tag and the file write happen, so it stays set
                // even when the later write fails and the failure is reported.
                response = Codec.parse(content);
                ((Codec) response).setTag((String) params.get("inter_time"));
                if (TcnNotifier.getInstance().isChinese()) {
                    String fileName = "datastore.dbtt";
                    // Deletes the earlier copy first, so the file holds only the latest content.
                    host.context.deleteFile(fileName);
                    // The content is encoded first, and the encoded string is then written out as
                    // UTF-8 bytes.
                    content = PackageUtil.encode(content.getBytes("UTF-8"));
                    FileOutputStream out = host.context.openFileOutput(fileName, Context.MODE_PRIVATE);
                    try {
                        out.write(content.getBytes("UTF-8"));
                    } finally {
                        out.close();
                    }
                } else {
                    // A separate file name lets the Chinese and English copies exist side by side.
                    String fileName = "datastore_e.dbtt";
                    host.context.deleteFile(fileName);
                    content = PackageUtil.encode(content.getBytes("UTF-8"));
                    FileOutputStream out = host.context.openFileOutput(fileName, Context.MODE_PRIVATE);
                    try {
                        out.write(content.getBytes("UTF-8"));
                    } finally {
                        out.close();
                    }
                }
            }
            catch (Exception e) {
                TrackingLog.error("task(" + taskName + ") fail: " + e.getMessage());
                String threadName = Thread.currentThread().getName();
                String description = host.formatter.formatException(threadName, e);
                Map map = new HashMap();
                map.put("r_id", null);
                map.put("code", "-1");
                map.put("msg", description);
                // This language tag follows the same check that chose the file above.
                map.put("_l", TcnNotifier.getInstance().isChinese() ? "cn" : "en");
                StatsReporter.getInstance().report(map);
                // The report is flushed at once instead of waiting for a later batch.
                StatsReporter.getInstance().flush();
            }
        }
        long elapsed = SystemClock.elapsedRealtime() - startTime;
        TrackingLog.info("task(" + taskName + ") end, take " + elapsed + " ms");
    }
}
