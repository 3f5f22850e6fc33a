/*
 * Represents a Wi-Fi network by name and MAC and converts lists of them to and from one string for
 * storage. The same separator >;< is used both between a name and its MAC and between items.
 */
package tk.beldavio.ical.model;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Wlan Item
 */
public class WlanItem implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private String mac;

    public WlanItem(String name, String mac) {
        this.name = name;
        this.mac = mac;
    }


    /**
     * A null or empty list gives null rather than an empty string. Two items (a,1) and (b,2) give
     * a>;<1>;<b>;<2.
     */
    public static String joinItems(List<WlanItem> networkPinning) {
        String result = null;
        if (networkPinning != null && !networkPinning.isEmpty()) {
            StringBuilder stringBuilder = new StringBuilder();
            for (WlanItem wlanItem : networkPinning) {
                if (stringBuilder.length() > 0) {
                    stringBuilder.append(">;<");
                }
                stringBuilder.append(wlanItem.getName()).append(">;<").append(wlanItem.getMac());
            }
            result = stringBuilder.toString();
        }
        return result;
    }

    public static ArrayList<WlanItem> parseItems(String string) {
        ArrayList<WlanItem> wlanItems = new ArrayList<>();
        if (!TextUtils.isEmpty(string)) {
            // The -1 limit keeps trailing empty parts, so an empty MAC on the last item survives;
            // the parts are then taken in pairs of name and MAC.
            String[] split = string.split(">;<", -1);
            for (int i = 0; i < split.length; i = i + 2) {
                wlanItems.add(new WlanItem(split[i], split[i + 1]));
            }
        }
        return wlanItems;
    }

    public String getName() {
        return name;
    }

    public String getMac() {
        return mac;
    }

    /**
     * Compares name and MAC, treating two nulls as equal; hashCode combines the same two fields.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        WlanItem wlanItem = (WlanItem) o;

        if (name != null ? !name.equals(wlanItem.name) : wlanItem.name != null) return false;
        return !(mac != null ? !mac.equals(wlanItem.mac) : wlanItem.mac != null);

    }

    @Override
    public int hashCode() {
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (mac != null ? mac.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "WLAN:MAC";
    }
}
