/*
 * Drives one ad request cycle as a singleton. setContext must be called first, because it binds
 * the application context, the TcnThread worker as observer and a main-looper handler. startTask
 * queues a "not_ads" hit with a fresh random task id. A successful result for that id is queued
 * again as a "not_ads_parse" hit with the response body, and a parsed Codec whose request status
 * is "1" is posted to ParseCallback on the main thread. Failures along the way only record a
 * NotifyState.
 */
package mobi.evnevik.android.fw.notify2;

import android.content.Context;
import android.os.Handler;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import mobi.evnevik.android.fw.download.notify.LanguageHelper;
import mobi.evnevik.android.fw.notify.AssetHelper;
import mobi.evnevik.android.fw.notify.HitCallback;
import mobi.evnevik.android.fw.notify.HitOutcome;
import mobi.evnevik.android.fw.notify.HitParamsObserver;
import mobi.evnevik.android.fw.notify.HitResult;
import mobi.evnevik.android.fw.notify.Language;
import mobi.evnevik.android.fw.notify.NotifyState;
import mobi.evnevik.android.fw.notify.StatsReporter;
import mobi.evnevik.android.fw.notify.TrackingLog;

public final class TcnNotifier implements HitCallback {

    private static TcnNotifier instance;
    Context context;
    private HitParamsObserver observer;
    private Codec codec;
    /**
     * Id of the latest startTask call; callbacks that carry any other id are ignored, so results
     * from an earlier cycle cannot overwrite the current one.
     */
    private long taskId = -1;
    /**
     * Token placed in the message's obj so ParseCallback can tell this class's messages from
     * others on the same handler.
     */
    static final Object lock = new Object();
    private Handler handler;
    Language language;

    private TcnNotifier() {
    }

    public static TcnNotifier getInstance() {
        if (instance == null) {
            instance = new TcnNotifier();
        }
        return instance;
    }

    private synchronized void reportHit(String hitType, long taskId,
            String notAds, long executeTime) {
        if (this.context == null) {
            TrackingLog
                    .error("NN2You should call setContext(Context) after getInstance()");
            return;
        }

        Map params = new HashMap();
        params.put("hitType", hitType);
        params.put("task_id", String.valueOf(taskId));
        params.put("resp_content", notAds);
        params.put("inter_time", String.valueOf(executeTime));

        TrackingLog.info("task(" + StatsReporter.getHitType(params)
                + ") start, id: " + this.taskId);
        observer.onParamsCleared(params);
    }

    public final synchronized void setContext(Context ctx) {
        if (ctx == null) {
            TrackingLog.error("Context cannot be null");
            return;
        }
        // Only the first non-null context is kept, and later calls change nothing. The application
        // context is stored, so the singleton holds no activity.
        if (this.context == null) {
            this.context = ctx.getApplicationContext();
            observer = TcnThread.getInstance(this.context);
            if (observer instanceof TcnThread) {
                ((TcnThread) observer).setListener(this);
            }
            handler = new Handler(context.getMainLooper(), new ParseCallback(
                    this));
        }
    }

    @Override
    public final void onResult(HitResult result, String taskName, long taskId) {
        // A null or failed result ends the cycle at this step.
        if ("not_ads".equals(taskName) && taskId == this.taskId) {
            if (result != null && result.isSuccessful()) {
                reportHit("not_ads_parse", taskId, result.getResponseBody(),
                        result.getElapsedTime());
            } else {
                NotifyState.updateState(context, 4);
            }
        }
    }

    @Override
    public final void onOutcome(HitOutcome outcome, String taskName, long taskId) {
        if ("not_ads_parse".equals(taskName) && taskId == this.taskId) {
            if (outcome != null) {
                TrackingLog.info(outcome.toString());
                // The outcome of a not_ads_parse task is cast to Codec; any other HitOutcome type
                // throws ClassCastException here.
                this.codec = (Codec) outcome;
                if ("1".equals(this.codec.getBase().getRequestStatus())) {
                    handler.sendMessage(handler.obtainMessage(1002, lock));
                } else {
                    NotifyState.updateState(context, 6);
                }
            } else {
                NotifyState.updateState(context, 5);
            }
        }
    }

    public final boolean isChinese() {
        return this.language == Language.CHINESE;
    }

    public final synchronized void startTask() {
        if (this.context == null) {
            TrackingLog
                    .error("NN1You should call setContext(Context) after getInstance()");
            return;
        }
        // A new random id on each call means a response still in flight from an earlier call is
        // dropped by the id checks in onResult and onOutcome.
        taskId = new Random().nextLong();
        language = LanguageHelper.getLanguage(context);

        Map params = new HashMap();
        params.put("hitType", "not_ads");
        params.put("clientadv", AssetHelper.readDatastoreValue(context, language));
        params.put("task_id", String.valueOf(taskId));

        TrackingLog.info("task(" + StatsReporter.getHitType(params)
                + ") start, id: " + this.taskId);
        this.observer.onParamsSet(params);
    }

}
