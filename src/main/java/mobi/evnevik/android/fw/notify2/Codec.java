/*
 * Parses the ad response JSON into a request record under "base", a display order under "d_ctrl"
 * and, only when the base request status is "1", an ad list under "u_detail". A missing or
 * malformed part raises an Exception whose message names that attribute and, when the part's own
 * parser failed, includes its message. The result is returned as a HitOutcome, and toString prints
 * the same parts that parse read.
 */
package mobi.evnevik.android.fw.notify2;

import mobi.evnevik.android.fw.notify.HitOutcome;
import mobi.evnevik.android.fw.notify.ad.AdList;
import mobi.evnevik.android.fw.notify.ad.DisplayOrder;
import mobi.evnevik.android.fw.notify.ad.RequestRecord;

import org.json.JSONObject;

public final class Codec implements HitOutcome {

    private RequestRecord base;
    private DisplayOrder dCtrl;
    private AdList uDetail;
    private String tag;

    /**
     * Parts are checked in order, so a bad base is reported before d_ctrl is looked at. With any
     * status other than "1", u_detail may be absent, and getUDetail() then returns null.
     */
    public static Codec parse(String json) throws Exception {
        Codec notification = new Codec();
        JSONObject base;
        JSONObject dCtrl;
        JSONObject uDetail;
        JSONObject root;
        try {
            root = new JSONObject(json);
        } catch (Exception e) {
            throw new Exception("Whole structure format error!");
        }
        try {
            base = root.getJSONObject("base");
        } catch (Exception e) {
            throw new Exception("Attr base not exist!");
        }
        try {
            dCtrl = root.getJSONObject("d_ctrl");
        } catch (Exception e) {
            throw new Exception("Attr d_ctrl not exist!");
        }
        try {
            notification.base = RequestRecord.fromJson(base);
        } catch (Exception e) {
            throw new Exception("Attr base error(" + e.getMessage() + ")");
        }
        try {
            notification.dCtrl = DisplayOrder.fromJson(dCtrl);
        } catch (Exception e) {
            throw new Exception("Attr d_ctrl error(" + e.getMessage() + ")");
        }
        if ("1".equals(notification.base.getRequestStatus())) {
            try {
                uDetail = root.getJSONObject("u_detail");
            } catch (Exception e) {
                throw new Exception("Attr u_detail not exist!");
            }
            try {
                notification.uDetail = AdList.fromJson(uDetail);
            } catch (Exception e) {
                throw new Exception("Attr u_detail error(" + e.getMessage() + ")");
            }
        }
        return notification;
    }

    public final RequestRecord getBase() {
        return this.base;
    }

    public final void setTag(String tag) {
        this.tag = tag;
    }

    public final AdList getUDetail() {
        return this.uDetail;
    }

    @Override
    public final String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("NOT").append('\n').append('\t').append("base=").append(base.toString()).append('\n').append('\t').append("d_ctrl=").append(dCtrl.toString());
        // Uses the same condition as parse, so u_detail is printed only when it was parsed.
        if ("1".equals(base.getRequestStatus())) {
            sb.append('\n').append('\t').append("u_detail=").append(uDetail.toString());
        }
        return sb.toString();
    }

}
