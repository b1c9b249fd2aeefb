package mobi.evnevik.android.fw.cku;

import mobi.evnevik.android.fw.notify.HitOutcome;
import mobi.evnevik.android.fw.notify.ad.AdConfig;
import mobi.evnevik.android.fw.notify.ad.DisplayOrder;
import mobi.evnevik.android.fw.notify.ad.RequestRecord;

import org.json.JSONObject;

/**
 * The parsed CKU answer: the request record (base), the display order (d_ctrl) and, when r_stat
 * is "1", the dialog ad (u_detail).
 */
final class CkuResponse implements HitOutcome {

	private RequestRecord base;
	private DisplayOrder dCtrl;
	private AdConfig uDetail;
	private String interTime;

	static CkuResponse parse(String json) throws Exception {
		JSONObject root = new JSONObject(json);
		CkuResponse response = new CkuResponse();
		response.base = RequestRecord.fromJson(root.getJSONObject("base"));
		response.dCtrl = DisplayOrder.fromJson(root.getJSONObject("d_ctrl"));
		if ("1".equals(response.base.getRequestStatus())) {
			response.uDetail = AdConfig.fromJson(root.getJSONObject("u_detail"));
		}
		return response;
	}

	final void setInterTime(String interTime) {
		this.interTime = interTime;
	}

	final RequestRecord getBase() {
		return base;
	}

	final DisplayOrder getKeywordConfig() {
		return dCtrl;
	}

	final AdConfig getAdConfig() {
		return uDetail;
	}

	@Override
	public final String toString() {
		return "CKU base=" + base + " d_ctrl=" + dCtrl + " u_detail=" + uDetail + " inter_time=" + interTime;
	}
}
