package mobi.evnevik.android.fw.notify2;

import android.os.SystemClock;

import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import mobi.evnevik.android.fw.notify.HitOutcome;
import mobi.evnevik.android.fw.notify.OutcomeTask;
import mobi.evnevik.android.fw.notify.StatsReporter;
import mobi.evnevik.android.fw.notify.TrackingLog;
import mobi.evnevik.android.fw.util.PackageUtil;

/**
 * Runs one hit task from its parameter map. The parsed outcome, the name and the task id are
 * exposed through the OutcomeTask getters.
 */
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
        return response;
    }

    @Override
    public final String getName() {
        return taskName;
    }

    @Override
    public final long getTime() {
        return taskId;
    }

    @Override
    public final void run() {
        final Map params;
        // The hit type also serves as the task name in every log line below.
        taskName = StatsReporter.getHitType(params = this.params);
        taskId = PackageUtil.parseLong((String) params.get("task_id"));
        TrackingLog.info(new StringBuilder("task(").append(taskName).append(") start").toString());
        long l1 = SystemClock.elapsedRealtime();
        if ("not_ads_parse".equals(taskName)) {
            try {
                String str1 = (String) params.get("resp_content");
                // The outcome is stored before the file write, so a failed write still leaves the
                // parsed result for getOutcome.
                response = Codec.parse(str1);
                ((Codec) response).setTag((String) params.get("inter_time"));
                if (TcnNotifier.getInstance().isChinese()) {
                    String str2 = "datastore.dbtt";
                    // The old file is deleted before writing so the encoded content fully replaces
                    // it. Chinese and other locales keep separate files.
                    host.context.deleteFile(str2);
                    str1 = PackageUtil.encode(str1.getBytes("UTF-8"));
                    FileOutputStream localFileOutputStream = host.context.openFileOutput(str2, 0);
                    try {
                        localFileOutputStream.write(str1.getBytes("UTF-8"));
                    } finally {
                        localFileOutputStream.close();
                    }
                } else {
                    String str2 = "datastore_e.dbtt";
                    host.context.deleteFile(str2);
                    str1 = PackageUtil.encode(str1.getBytes("UTF-8"));
                    FileOutputStream localFileOutputStream = host.context.openFileOutput(str2, 0);
                    try {
                        localFileOutputStream.write(str1.getBytes("UTF-8"));
                    } finally {
                        localFileOutputStream.close();
                    }
                }
            }
            catch (Exception localException) {
                // A parse or save failure is logged and reported with code -1 and the thread's
                // error description. r_id is left null.
                TrackingLog.error(new StringBuilder("task(").append(taskName).append(")").append(" fail: ").append(localException.getMessage()).toString());
                String str1 = Thread.currentThread().getName();
                String str2 = host.sender.formatException(str1, localException);
                Map map = new HashMap();
                map.put("r_id", null);
                map.put("code", "-1");
                map.put("msg", str2);
                map.put("_l", TcnNotifier.getInstance().isChinese() ? "cn" : "en");
                StatsReporter.getInstance().report(map);
                StatsReporter.getInstance().flush();
            }
        }
        // elapsedRealtime is unaffected by wall-clock changes. The duration is logged for every
        // task, including ones that are not parsed.
        long l2 = SystemClock.elapsedRealtime();
        long l3 = l2 - l1;
        TrackingLog.info(new StringBuilder("task(").append(taskName).append(") end, take ").append(l3).append(" ms").toString());
    }
}
