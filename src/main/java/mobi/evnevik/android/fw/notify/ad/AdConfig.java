/*
 * Holds one ad prompt's texts and its target: bar, slogan, two button labels, package, URL and
 * open mode. It is filled only by fromJson and has no setters, so it does not change after
 * parsing. Getters expose every field.
 */
package mobi.evnevik.android.fw.notify.ad;

import org.json.JSONException;
import org.json.JSONObject;

public final class AdConfig {
    private String adId;
    private String appName;
    private String bar;
    private String slogan;
    private String submitBtn;
    private String cancelBtn;
    private String pkg;
    private String url;
    private String openMode;

    /**
     * Every key is read with getString, so a missing key throws JSONException and no partial
     * object escapes. Unlike AdItem, it does not reject empty values.
     */
    public static AdConfig fromJson(JSONObject json) throws JSONException {
        AdConfig adConfig = new AdConfig();
        adConfig.adId = json.getString("adid");
        adConfig.appName = json.getString("appname");
        adConfig.bar = json.getString("bar");
        adConfig.slogan = json.getString("slogan");
        adConfig.submitBtn = json.getString("submitbtn");
        adConfig.cancelBtn = json.getString("cancelbtn");
        adConfig.pkg = json.getString("pkg");
        adConfig.url = json.getString("url");
        adConfig.openMode = json.getString("openmode");
        return adConfig;
    }

    public final String getAdId() {
        return adId;
    }

    public final String getAppName() {
        return appName;
    }

    public final String getBar() {
        return bar;
    }

    public final String getSlogan() {
        return slogan;
    }

    public final String getSubmitBtn() {
        return submitBtn;
    }

    public final String getCancelBtn() {
        return cancelBtn;
    }

    public final String getPkg() {
        return pkg;
    }

    public final String getUrl() {
        return url;
    }

    public final String getOpenMode() {
        return openMode;
    }

    @Override
    public final String toString() {
        // Prints each field under its JSON key, so the output lines up with the source object.
        StringBuffer buf = new StringBuffer();
        buf.append("{").append("adid=").append(adId).append(',')
                .append("appname=").append(appName).append(',').append("bar=")
                .append(bar).append(',').append("slogan=").append(slogan)
                .append(',').append("submitbtn=").append(submitBtn)
                .append(',').append("cancelbtn=").append(cancelBtn)
                .append(',').append("pkg=").append(pkg).append(',')
                .append("url=").append(url).append(',')
                .append("openmode=").append(openMode).append("}");
        return buf.toString();
    }

}
