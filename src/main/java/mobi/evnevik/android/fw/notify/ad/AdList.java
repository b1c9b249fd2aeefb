/*
 * Parses an ad list made of a version string, a declared count and AdItem entries, each built by
 * AdItem.fromJson. The whole list is rejected if any item fails, if the version is empty or if the
 * count differs from the number of items.
 */
package mobi.evnevik.android.fw.notify.ad;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AdList {
    private String version;
    private int num;
    /**
     * Raw list that holds only AdItem objects, which toString casts back.
     */
    private List items = new ArrayList();

    private AdList(String version, int num) {
        this.version = version;
        this.num = num;
    }

    /**
     * Items are parsed before the version and count are checked, so an item error is raised first.
     * num 3 with a two-element list throws "attr num != list.size". Every failure leaves through
     * sneakyThrow unchanged, so callers get the original JSONException or Exception although none
     * is declared.
     */
    public static AdList fromJson(JSONObject json) {
        try {
            AdList adList = new AdList(json.getString("version"), json
                    .getInt("num"));
            JSONArray listJson = json.getJSONArray("list");
            for (int i = 0; i < listJson.length(); i++) {
                AdItem item = AdItem.fromJson(listJson.getJSONObject(i));
                adList.items.add(item);
            }
            if (TextUtils.isEmpty(adList.version)) {
                throw new Exception("attr version empty");
            }

            if (adList.num != adList.items.size()) {
                throw new Exception("attr num != list.size");
            }
            return adList;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public final String getVersion() {
        return version;
    }

    /**
     * Returns the live list, not a copy.
     */
    public final List getItems() {
        return items;
    }

    @Override
    public final String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("{").append("version=").append(version).append(',')
                .append("num=").append(num).append(',');
        buf.append("list=[");
        // Items are printed back to back with no separator between them.
        for (int i = 0; i < items.size(); i++) {
            AdItem item = (AdItem) items.get(i);
            buf.append(item.toString());
        }
        buf.append("]}");
        return buf.toString();
    }

    // rethrows the original throwable unchanged, checked or not
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        // The cast to T is erased at run time, so t is thrown as it is. The RuntimeException
        // return type lets callers write "throw sneakyThrow(t)", which the compiler accepts as
        // ending the method.
        throw (T) t;
    }

}
