/*
 * Builds one statistics report about an ad download and passes it to StatsReporter. The request
 * ids and dates of the two configs held by CkuManager are added beside the ad id, the elapsed time
 * and a two-letter language code. The request type is then chosen from the source and from whether
 * the download has reached 100 percent.
 */
package mobi.evnevik.android.fw.download.notify;

import java.util.HashMap;
import java.util.Map;

import mobi.evnevik.android.fw.notify.StatsReporter;
import mobi.evnevik.android.fw.cku.CkuManager;
import mobi.evnevik.android.fw.notify.Language;
import mobi.evnevik.android.fw.notify.ad.RequestRecord;

final class AdReporter {

    private static AdReporter instance;

    private AdReporter() {
    }

    public static AdReporter getInstance() {
        if (instance == null) {
            instance = new AdReporter();
        }
        return instance;
    }

    /**
     * A config that is null leaves its id and date entries null in the map, and the report is
     * still sent.
     */
    public static void reportDownload(Source src, String adid, int percent, long downTime, Language lang) {
        String ckuRequestId = null;
        String giftRequestId = null;
        String ckuRequestDt = null;
        String giftRequestDt = null;
        RequestRecord ckuRecord = CkuManager.getInstance().getParsedConfig();
        RequestRecord giftRecord = CkuManager.getInstance().getGiftConfig();
        if (ckuRecord != null) {
            ckuRequestId = ckuRecord.getRequestId();
            ckuRequestDt = ckuRecord.getRequestDate();
        }
        if (giftRecord != null) {
            giftRequestId = giftRecord.getRequestId();
            giftRequestDt = giftRecord.getRequestDate();
        }
        // Only Language.CHINESE maps to "cn"; every other value, including null, maps to "en".
        String language = (lang == Language.CHINESE ? "cn" : "en");

        Map params = new HashMap();
        params.put("rid_c", ckuRequestId);
        params.put("rid_n", giftRequestId);
        params.put("reqdt_c", ckuRequestDt);
        params.put("reqdt_n", giftRequestDt);
        params.put("t", String.valueOf(downTime));
        params.put("adid", adid);
        params.put("_l", language);

        // For example, a CKU download at 40 percent gets req_type "4" and d_complete "40", while
        // at 100 it gets "5" and no d_complete. A src that is neither CKU nor GIFT sends nothing.
        if (src == Source.CKU) {
            if (percent != 100) {
                params.put("req_type", "4");
                params.put("d_complete", String.valueOf(percent));
            } else {
                params.put("req_type", "5");
            }
            StatsReporter.getInstance().report(params);
        } else if (src == Source.GIFT) {
            if (percent != 100) {
                params.put("req_type", "5");
                params.put("d_complete", String.valueOf(percent));
            } else {
                params.put("req_type", "6");
            }
            StatsReporter.getInstance().report(params);
        }

    }

}
