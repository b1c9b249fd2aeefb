/*
 * Runs queued jobs one at a time on a single worker thread, in arrival order, and reports each
 * job's result to one HitCallback. TcnNotifier hands in parameter maps through the
 * HitParamsObserver methods: onParamsSet queues a RequestTask and onParamsCleared queues a
 * ParseTask. After a job runs, a HitTask's result goes to onResult and an OutcomeTask's outcome
 * goes to onOutcome. The thread starts from its constructor, so the first getInstance call creates
 * and starts it, and the context given then is the one kept.
 */
package mobi.evnevik.android.fw.notify2;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import mobi.evnevik.android.fw.notify.DefaultExceptionFormatter;
import mobi.evnevik.android.fw.notify.HitCallback;
import mobi.evnevik.android.fw.notify.HitParamsObserver;
import mobi.evnevik.android.fw.notify.HitSender;
import mobi.evnevik.android.fw.notify.HitTask;
import mobi.evnevik.android.fw.notify.ExceptionFormatter;
import mobi.evnevik.android.fw.notify.OutcomeTask;
import mobi.evnevik.android.fw.notify.StatsReporter;
import mobi.evnevik.android.fw.notify.TrackingLog;

public final class TcnThread extends Thread implements HitParamsObserver {

    private static TcnThread instance;
    private final LinkedBlockingQueue queue = new LinkedBlockingQueue();
    private volatile boolean stopped = false;
    private volatile boolean quit = false;
    private HitCallback listener;
    HitSender requester;
    ExceptionFormatter formatter;
    final Context context;

    private TcnThread(Context context) {
        super("TCNThreadV2");
        this.context = context;
        this.requester = new NetworkClient(context);
        ArrayList extras = new ArrayList();
        this.formatter = new DefaultExceptionFormatter(this.context, extras);

        start();
    }

    /**
     * Returns null for a null hit type. For Chinese, String.replace swaps every occurrence of "en"
     * in the URL for "cn", not only the host prefix.
     */
    static String getServerUrl(String hitType) {
        if (hitType == null) {
            return null;
        } else {
            String serverUrl = "http://en.service.example/enservice20/home";
            if (TcnNotifier.getInstance().isChinese()) {
                serverUrl = serverUrl.replace("en", "cn");
            }
            return serverUrl;
        }
    }

    static TcnThread getInstance(Context ctx) {
        if (instance == null) {
            instance = new TcnThread(ctx);
        }
        return instance;
    }

    private void enqueue(Runnable job) {
        queue.add(job);
    }

    @Override
    public final void onParamsSet(Map params) {
        // The map is copied so that later changes by the caller do not reach the queued task, and
        // the event time is taken now, at queue time.
        Map newParams = new HashMap(params);
        long eventTime = System.currentTimeMillis();
        enqueue(new RequestTask(this, newParams, eventTime));
    }

    @Override
    public final void onParamsCleared(Map params) {
        Map newParams = new HashMap(params);
        enqueue(new ParseTask(this, newParams));
    }

    final void setListener(HitCallback listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        try {
            // A short pause before the first job; an interrupt here is only logged, and the loop
            // still starts.
            Thread.sleep(100);
        } catch (InterruptedException e) {
            TrackingLog
                    .warnIfEnabled("sleep interrupted in TCNThread initialize");
        }

        while (!quit) {
            try {

                // Blocks until a job is queued.
                Runnable task =
                        (Runnable) queue.take();

                // Jobs taken while stopped is set are dropped without running.
                if (stopped) {
                    continue;
                }

                task.run();

                // The listener is called on this worker thread after the job finishes, with the
                // name and id the job recorded while it ran.
                if (task instanceof HitTask) {
                    HitTask hitTask =
                            (HitTask) task;
                    if (listener != null) {
                        listener.onResult(hitTask.getResult(), hitTask.getName(),
                                hitTask.getTaskId());
                    }
                } else if (task instanceof OutcomeTask) {
                    OutcomeTask outcomeTask =
                            (OutcomeTask) task;
                    if (listener != null) {
                        listener.onOutcome(outcomeTask.getOutcome(), outcomeTask.getName(),
                                outcomeTask.getTaskId());
                    }
                }

            } catch (InterruptedException e) {
                TrackingLog.info(e.toString());
            } catch (Throwable t) {
                TrackingLog.error("Error on TCNThreadV2: "
                        + StatsReporter.stackTraceToString(t));
                TrackingLog.error("TCN is shutting down.");
                // Any other throwable ends the loop for good, and jobs queued afterwards are never
                // run.
                stopped = true;
                quit = true;
            }
        }
    }

}
