/*
 * Represents one ad entry with ten string fields, all read by fromJson. Each field must be present
 * and non-empty or fromJson throws, so every AdItem it returns has all fields set. Getters expose
 * seven fields; size, slogan and intro are seen only through toString.
 */
package mobi.evnevik.android.fw.notify.ad;

import android.text.TextUtils;

import org.json.JSONObject;

public final class AdItem {
    private String adId;
    private String appName;
    private String size;
    private String slogan;
    private String intro;
    private String pkg;

    private String icon;
    private String img;

    private String url;

    private String openMode;

    /**
     * All keys are read first, so a missing key throws JSONException before any emptiness check.
     * After that, the first empty field, in declaration order, throws a plain Exception: adid and
     * appname set but size "" gives "attr size empty".
     */
    public static AdItem fromJson(JSONObject json) {
        try {
            AdItem adItem = new AdItem();
            adItem.adId = json.getString("adid");
            adItem.appName = json.getString("appname");
            adItem.size = json.getString("size");
            adItem.slogan = json.getString("slogan");
            adItem.intro = json.getString("intro");
            adItem.pkg = json.getString("pkg");
            adItem.icon = json.getString("icon");
            adItem.img = json.getString("img");
            adItem.url = json.getString("url");
            adItem.openMode = json.getString("openmode");

            // check exception ...
            if (TextUtils.isEmpty(adItem.adId)) {
                throw new Exception("attr adid empty");
            }

            if (TextUtils.isEmpty(adItem.appName)) {
                throw new Exception("attr appname empty");
            }

            if (TextUtils.isEmpty(adItem.size)) {
                throw new Exception("attr size empty");
            }

            if (TextUtils.isEmpty(adItem.slogan)) {
                throw new Exception("attr slogan empty");
            }

            if (TextUtils.isEmpty(adItem.intro)) {
                throw new Exception("attr intro empty");
            }

            if (TextUtils.isEmpty(adItem.pkg)) {
                throw new Exception("attr pkg empty");
            }

            if (TextUtils.isEmpty(adItem.icon)) {
                throw new Exception("attr icon empty");
            }

            if (TextUtils.isEmpty(adItem.img)) {
                throw new Exception("attr img empty");
            }

            if (TextUtils.isEmpty(adItem.url)) {
                throw new Exception("attr url empty");
            }

            if (TextUtils.isEmpty(adItem.openMode)) {
                throw new Exception("attr openmode empty");
            }

            return adItem;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public final String getAdId() {
        return adId;
    }

    public final String getAppName() {
        return appName;
    }

    public final String getPkg() {
        return pkg;
    }

    public final String getIcon() {
        return icon;
    }

    public final String getImg() {
        return img;
    }

    public final String getUrl() {
        return url;
    }

    public final String getOpenMode() {
        return openMode;
    }

    @Override
    public final String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("{").append("adid=").append(adId).append(',')
                .append("appname=").append(appName).append(',').append("size=")
                .append(size).append(',').append("slogan=").append(slogan)
                .append(',').append("intro=").append(intro).append(',')
                .append("pkg=").append(pkg).append(',').append("icon=")
                .append(icon).append(',').append("img=").append(img)
                .append(',').append("url=").append(url).append(',')
                .append("openmode=").append(openMode).append("}");
        return buf.toString();
    }

    // rethrows the original throwable unchanged, checked or not
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        // Erased cast as in AdList: the original throwable leaves untouched.
        throw (T) t;
    }

}
