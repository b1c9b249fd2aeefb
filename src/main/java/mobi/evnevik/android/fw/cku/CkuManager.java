/*
 * Runs a gift-ad cycle in two stages on a worker thread. start builds the cku hit and hands it to
 * the observer, which queues the network request. onResult takes the HTTP result for the current
 * task id and queues it again as a cku_parse job. onOutcome takes the parsed CkuResponse, merges
 * its keyword config and filters the stored ad items into the gift list. setContext must run
 * first: it creates the observer, registers this as its callback and builds the main-looper
 * handler that shows the gift dialog once parsing ends.
 */
package mobi.evnevik.android.fw.cku;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import mobi.evnevik.android.fw.ResultCallback;
import mobi.evnevik.android.fw.download.notify.LanguageHelper;
import mobi.evnevik.android.fw.notify2.Codec;
import mobi.evnevik.android.fw.notify.AssetHelper;
import mobi.evnevik.android.fw.notify.HitCallback;
import mobi.evnevik.android.fw.notify.HitOutcome;
import mobi.evnevik.android.fw.notify.HitParamsObserver;
import mobi.evnevik.android.fw.notify.HitResult;
import mobi.evnevik.android.fw.notify.Language;
import mobi.evnevik.android.fw.notify.StatsReporter;
import mobi.evnevik.android.fw.notify.TrackingLog;
import mobi.evnevik.android.fw.notify.ad.AdItem;
import mobi.evnevik.android.fw.notify.ad.DisplayOrder;
import mobi.evnevik.android.fw.notify.ad.RequestRecord;
import mobi.evnevik.android.fw.util.PackageUtil;

/**
 * Sends the CKU request for an activity, parses the response and collects
 * the gift ads that can be shown.
 */
public final class CkuManager implements HitCallback {
	private static CkuManager instance;
	/**
	 * True only after a parse whose keyword types include "gift" and whose order gives at least
	 * one usable ad.
	 */
	private boolean hasGift;
	private boolean parsed;
	private Context context;
	private Language language;
	Activity activity;
	CkuResponse response;
	/**
	 * Stays -1 until start; every callback timestamp is compared with it, so results from an older
	 * start are dropped.
	 */
	private long taskId = -1L;
	private List gifts;
	private DisplayOrder keywordConfig;
	private String actionId = "-1";
	private RequestRecord parsedConfig, giftConfig;
	private HitParamsObserver observer;
	Handler handler;
	private ResultCallback listener;
	/**
	 * Guards the keywordConfig copy and also tags the 1001 message that ParseFinishCallback checks
	 * for.
	 */
	static final Object LOCK = new Object();

	private CkuManager() {};

	/**
	 * CkuManager单例，这个设计确保在任何时候都有一个默认的CkuManager对象供使用。
	 */
	public static CkuManager getInstance() {
		if (instance == null) {
			instance = new CkuManager();
		}
		return instance;
	}

	/**
	 * Queues the parse stage: the timestamp goes back in as task_id so the outcome matches the
	 * same taskId, and the body and elapsed time travel as string params.
	 */
	private synchronized void reportTask(String hitType, long timestamp,
			String respContent, long interTime) {
		if (context == null) {
			TrackingLog.error("You should call setContext(Context) after getInstance()");
			return;
		}

		Map params = new HashMap();
		params.put("hitType", hitType);
		params.put("task_id", String.valueOf(timestamp));
		params.put("resp_content", respContent);
		params.put("inter_time", String.valueOf(interTime));

		TrackingLog.info("task("
				+ StatsReporter.getHitType(params) + ") start, id: " + taskId);
		// onParamsCleared copies the map and queues a CkuParseTask, not a request.
		observer.onParamsCleared(params);
	}

	/**
	 * Starts a new CKU request; once it is parsed the result is shown on the given activity.
	 * @param act
	 */
	public synchronized void start(Activity act) {
		if (context == null) {
			TrackingLog.error("You should call setContext(Context) after getInstance()");
			return;
		}

		// Resetting parsed stops setListener from firing onReady for the previous run's results.
		parsed = false;
		activity = act;
		// A new random id makes any result still in flight from an earlier start fail the taskId
		// checks.
		taskId = new Random().nextLong();
		language = LanguageHelper.getLanguage(context);

		Map params = new HashMap();
		params.put("hitType", "cku");
		params.put("req_type", "1");
		params.put("clientadv", AssetHelper.readDatastoreValue(context, language));
		params.put("action", String.valueOf(StatsReporter.nextCkuAction(context, false)));
		params.put("daction", String.valueOf(StatsReporter.nextDailyCkuAction(context, false)));
		params.put("task_id", String.valueOf(taskId));

		TrackingLog.info("task("
				+ StatsReporter.getHitType(params) + ") start, id: " + taskId);
		// onParamsSet copies the map and queues a CkuRequestTask, so the network call runs on the
		// worker thread, not the caller's.
		observer.onParamsSet(params);
	}

	/**
	 * <p>Set application context; only the first non-null context is used.
	 * @param ctx
	 */
	public synchronized void setContext(Context ctx) {
		if (ctx == null) {
			TrackingLog.error("Context cannot be null");
			return;
		}

		// Only the first non-null context sets things up; the observer, assets and handler are
		// created once.
		if (context == null) {
			context = ctx.getApplicationContext();
			// Registering this as the callback routes worker results back into onResult and
			// onOutcome.
			observer = TaskQueueThread.getInstance(context);
			if (observer instanceof TaskQueueThread) {
				((TaskQueueThread) observer).setCallback(this);
			}
			AssetHelper.copyAssetToFiles(context, "datastore.dbt");
			AssetHelper.copyAssetToFiles(context, "datastore_e.dbt");

			// Placeholder arrays give copyFrom a target; the null order entry is skipped later by
			// the empty check.
			keywordConfig = new DisplayOrder(new String[1], new String[1]);
			// The handler uses the main looper, so ParseFinishCallback runs on the UI thread.
			handler = new Handler(context.getMainLooper(), new ParseFinishCallback(this));
		}
	}

	/**
	 * Sets the listener told when a gift is available; it is called at once
	 * if the response is already parsed and has a gift.
	 */
	public synchronized void setListener(ResultCallback callback) {
		this.listener = callback;
		// A listener set after a gift is ready is told at once; one set earlier waits for
		// onOutcome.
		if (listener != null && parsed && hasGift) {
			listener.onReady();
		}
	}

	@Override
	public synchronized void onResult(HitResult result, String hitType, long timestamp) {
		// Failed or null results are dropped without retry, and parsed stays false.
		if (result != null && result.isSuccessful()) {
			if ("cku".equals(hitType) && timestamp == taskId) {
				reportTask("cku_parse", timestamp,
						result.getResponseBody(), result.getElapsedTime());
			}
		}
	}

	@Override
	public synchronized void onOutcome(HitOutcome outcome, String hitType, long timestamp) {
		if ("cku_parse".equals(hitType) && timestamp ==  taskId) {

			// A null outcome means CkuParseTask threw; nothing is updated and no dialog message is
			// sent.
			if (outcome != null) {
				TrackingLog.info(outcome.toString());
				response = (CkuResponse) outcome;
				DisplayOrder cfg = response.getKeywordConfig();
				if (cfg != null) {
					synchronized (LOCK) {
						keywordConfig.copyFrom(cfg);
					}
				}
				parsedConfig = new RequestRecord(response.getBase());
				boolean canDownload = false;
				// Gifts are looked for only when "gift" appears among the keyword types.
				if (keywordConfig != null
						&& keywordConfig.getTypes() != null) {
					for (String type : keywordConfig.getTypes()) {
						if (type.equals("gift")) {
							canDownload = true;
							break;
						}
					}
				}

				if (canDownload) {
					List availAds = new ArrayList();
					Codec codec = StatsReporter.readDatastore(context, true, language);
					if (codec != null && codec.getUDetail() != null) {
						giftConfig = new RequestRecord(codec.getBase());
						actionId = codec.getUDetail().getVersion();

						List ads = codec.getUDetail().getItems();
						if (ads != null) {
							TrackingLog.info("List size: " + ads.size());
						}
						String[] order = keywordConfig.getOrder();

						// Example: order {"a", "", "b"}, with ads a and b both uninstalled and
						// their images present, gives gifts [a, b]; "" and ids missing from the
						// map are skipped.
						if (order.length > 0) {
							Map adMap = new HashMap();
							// If two ads share an id, the later one overwrites the earlier in the
							// map.
							for (AdItem ad : (List<AdItem>) ads) {
								if (!TextUtils.isEmpty(ad.getAdId())) {
									adMap.put(ad.getAdId(), ad);
								}
							}
							for (int i = 0; i < order.length; i++) {
								if (TextUtils.isEmpty(order[i])) {
									continue;
								}

								AdItem ad = (AdItem) adMap.get(order[i]);
								if (ad != null
										&& !TextUtils.isEmpty(ad.getPkg())
										&& !PackageUtil.isAppInstalled(context, ad.getPkg())) {
									// The image is found by the md5 of its img value, first in the
									// bundled assets and then among files.
									String imgMd5 = PackageUtil.md5(ad.getImg());

									// the image may be bundled in the assets or stored as a file
									boolean exists;
									if (context == null) {
										exists = AssetHelper.fileExists(imgMd5);
									} else {
										exists = AssetHelper.assetExists(context.getAssets(), imgMd5);
										if (!exists) {
											exists = AssetHelper.fileExists(imgMd5);
										}
									}
									if (exists) {
										availAds.add(ad);
									}
								}
							}
							adMap.clear();
						}
					}

					// gifts is replaced even when empty, and hasGift then becomes false.
					gifts = availAds;
					if (gifts == null || gifts.size() == 0) {
						canDownload = false;
					}
				}
				hasGift = canDownload;
				parsed = true;

				// onReady runs on the worker thread, since onOutcome is called from there.
				if (hasGift && listener != null) {
					listener.onReady();
				}

				// The message is sent whether or not a gift was found.
				Message msg = Message.obtain();
				msg.obj = LOCK;
				msg.what = 1001;
				handler.sendMessage(msg);
			}

		}
	}

	public boolean isChinese() {
		// Before start sets language, this is false, so getCkuUrl picks the non-Chinese endpoint.
		return language == Language.CHINESE;
	}

	public RequestRecord getParsedConfig() {
		// Null until a parse outcome has arrived.
		return parsedConfig;
	}

	public RequestRecord getGiftConfig() {
		return giftConfig;
	}

	public List getGifts() {
		return gifts;
	}

	public String getActionId() {
		return actionId;
	}

}
