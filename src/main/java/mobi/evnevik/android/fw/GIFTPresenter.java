package mobi.evnevik.android.fw;

import java.util.Map;

import mobi.evnevik.android.fw.notify.StatsReporter;
import mobi.evnevik.android.fw.notify.ad.AdItem;

/**
 * Reports what the gift view shows: the gallery opened (req_type 2), a gift viewed (3) and the
 * gallery closed (7).
 */
final class GIFTPresenter {
	final GIFTView giftView;

	GIFTPresenter(GIFTView giftView) {
		this.giftView = giftView;
	}

	final void show() {
		report("2", null);
	}

	final void hide() {
		report("7", null);
	}

	final void onPageSelected(int page) {
		report("3", ((AdItem) giftView.giftList.get(page)).getAdId());
	}

	private void report(String reqType, String adId) {
		Map params = giftView.buildRequestParams();
		params.put("req_type", reqType);
		if (adId != null) {
			params.put("adid", adId);
		}
		StatsReporter.getInstance().report(params);
	}
}
