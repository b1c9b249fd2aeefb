/*
 * Holds two string arrays read from the "d_type" and "d_order" JSON arrays. copyFrom replaces them
 * with fresh copies of another instance's arrays, while the constructor and the getters share the
 * very arrays they are given or return.
 */
package mobi.evnevik.android.fw.notify.ad;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DisplayOrder {
    private String[] types;
    private String[] order;

    public DisplayOrder(String[] types, String[] order) {
        this.types = types;
        this.order = order;
    }

    /**
     * Copies the elements in index order. A missing array or a missing element throws
     * JSONException, and an empty JSON array gives a zero-length array.
     */
    public static DisplayOrder fromJson(JSONObject json) throws JSONException {
        JSONArray types = json.getJSONArray("d_type");
        String[] typeArray = new String[types.length()];
        for (int i = 0; i < typeArray.length; i++) {
            typeArray[i] = types.getString(i);
        }

        JSONArray order = json.getJSONArray("d_order");
        String[] orderArray = new String[order.length()];
        for (int i = 0; i < orderArray.length; i++) {
            orderArray[i] = order.getString(i);
        }

        return new DisplayOrder(typeArray, orderArray);
    }

    /**
     * Copies only when other and both of its arrays are non-null; otherwise this instance keeps
     * its current arrays. The new arrays mean later changes to other's arrays do not show here,
     * though the String elements are shared.
     */
    public final void copyFrom(DisplayOrder other) {
        if (other != null) {
            String[] oTypes = other.types;
            String[] oOrder = other.order;
            if (oTypes != null && oOrder != null) {
                // d_type
                types = new String[oTypes.length];
                for (int i = 0; i < oTypes.length; i++) {
                    types[i] = oTypes[i];
                }
                // d_order
                order = new String[oOrder.length];
                for (int i = 0; i < oOrder.length; i++) {
                    order[i] = oOrder[i];
                }
            }

        }
    }

    /**
     * Returns the internal array itself, so a caller that writes into it changes this object.
     */
    public final String[] getTypes() {
        return types;
    }

    public final String[] getOrder() {
        return order;
    }

    @Override
    public final String toString() {
        StringBuffer buf = new StringBuffer();
        // Leaves a comma before the closing brace, e.g. {d_type=[a],d_order=[b],}.
        buf.append("{").append("d_type=").append(Arrays.toString(types))
                .append(',').append("d_order=").append(Arrays.toString(order))
                .append(',').append("}");
        return buf.toString();
    }

}
