/*
 * Holds the id, status and date of one ad request, read from "r_id", "r_stat" and "ad_req_dt".
 * Instances come only from fromJson or from the copy constructor.
 */
package mobi.evnevik.android.fw.notify.ad;

import org.json.JSONException;
import org.json.JSONObject;

public final class RequestRecord {
    private String requestId;
    private String requestStatus;
    private String requestDate;

    private RequestRecord() {
    }

    /**
     * Copies the three string references. A null argument leaves all fields null instead of
     * throwing.
     */
    public RequestRecord(RequestRecord other) {
        if (other != null) {
            this.requestId = other.requestId;
            this.requestStatus = other.requestStatus;
            this.requestDate = other.requestDate;
        }
    }

    /**
     * A missing key throws JSONException. Values are not checked, so empty strings are kept.
     */
    public static RequestRecord fromJson(JSONObject json) throws JSONException {
        RequestRecord req = new RequestRecord();
        req.requestId = json.getString("r_id");
        req.requestStatus = json.getString("r_stat");
        req.requestDate = json.getString("ad_req_dt");
        return req;
    }

    public final String getRequestId() {
        return requestId;
    }

    public final String getRequestStatus() {
        return requestStatus;
    }

    public final String getRequestDate() {
        return requestDate;
    }

    @Override
    public final String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("{").append("r_id=").append(requestId).append(',')
                .append("r_stat=").append(requestStatus).append(',')
                .append("ad_req_dt=").append(requestDate).append("}");
        return buf.toString();
    }

}
