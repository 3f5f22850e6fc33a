/*
 * Holds the state of one scheduled sync (schedule type and id, account text, next sync time,
 * back-off count, network type, WLAN list and an optional signal) and stores lists of them as
 * plain text, one object per line. writeAll turns each object into a line with toLine, and readAll
 * rebuilds each line with parse; both sides must keep the same field order, separated by "<;>".
 * Enum fields are stored as their ordinal, so reordering the constants of Schedule.TYPE,
 * NETWORK_TYPE or SIGNAL changes what stored lines mean. The signal is appended as an eighth field
 * only when set, so a line has seven or eight fields.
 */
package tk.beldavio.ical.services.jobservice;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import tk.beldavio.ical.broadcasting.SIGNAL;
import tk.beldavio.ical.AppConstants;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.model.WlanItem;
import tk.beldavio.ical.views.network.NetworkTypeWidget;

public class Who implements Serializable {
    private SIGNAL signal = null;
    private Schedule.TYPE type;
    private long scheduleId;
    private String accountInfo;
    private long nextSync;
    private int backOffCount;
    private NetworkTypeWidget.NETWORK_TYPE networkType;
    private ArrayList<WlanItem> bssid;

    /**
     * Used only by parse: any field whose text is empty keeps its default, null for objects and 0
     * for numbers.
     */
    private Who() {
        super();
    }

    public Who(Schedule.TYPE type, long scheduleId, String accountInfo, long nextSync, int backOffCount, NetworkTypeWidget.NETWORK_TYPE networkType, ArrayList<WlanItem> bssid) {
        this.type = type;
        this.scheduleId = scheduleId;
        this.accountInfo = accountInfo;
        this.nextSync = nextSync;
        this.backOffCount = backOffCount;
        this.networkType = networkType;
        this.bssid = bssid;
    }

    /**
     * A null list writes nothing; otherwise each element becomes exactly one line, in list order.
     */
    public static void writeAll(BufferedWriter writer, List<Who> whos) throws IOException {
        if (whos != null) {
            for (Who who : whos) {
                writer.write(who.toLine());
                writer.newLine();
            }
        }
    }

    /**
     * Reads to the end of the stream and parses every line, so the result keeps the file's order.
     */
    public static ArrayList<Who> readAll(BufferedReader reader) throws IOException {
        ArrayList<Who> text = new ArrayList<>();

        String line = null;
        while ((line = reader.readLine()) != null) {
            text.add(parse(line));
        }

        return text;
    }

    public static Who parse(String line) {
        // The -1 limit keeps trailing empty fields: "1<;>7<;><;>0<;>2<;><;>" splits into 7 parts,
        // so index 6 exists even with no WLAN items.
        String[] splits = line.split("<;>", -1);
        Who result = new Who();
        if (!TextUtils.isEmpty(splits[0])) {
            // The ordinal indexes values(), so a number past the last constant throws
            // ArrayIndexOutOfBoundsException.
            result.type = Schedule.TYPE.values()[Integer.parseInt(splits[0])];
        }
        if (!TextUtils.isEmpty(splits[1])) {
            result.scheduleId = Long.parseLong(splits[1]);
        }
        if (!TextUtils.isEmpty(splits[2])) {
            result.accountInfo = splits[2];
        }
        if (!TextUtils.isEmpty(splits[3])) {
            result.nextSync = Long.parseLong(splits[3]);
        }
        if (!TextUtils.isEmpty(splits[4])) {
            result.backOffCount = Integer.parseInt(splits[4]);
        }
        if (!TextUtils.isEmpty(splits[5])) {
            result.networkType = NetworkTypeWidget.NETWORK_TYPE.values()[Integer.parseInt(splits[5])];
        }
        if (!TextUtils.isEmpty(splits[6])) {
            // The WLAN field is decoded by WlanItem, the counterpart of joinItems in toLine.
            result.bssid = WlanItem.parseItems(splits[6]);
        }
        // The signal is only written when it is set
        if (splits.length > 7) {
            result.signal = SIGNAL.values()[Integer.parseInt(splits[7])];
        }

        return result;
    }

    /**
     * Field order here must match the indices in parse. Null type, accountInfo, networkType or
     * bssid become empty text, while the primitive fields are always written as numbers. Example:
     * type ordinal 1, scheduleId 7, no account, nextSync 0, backOffCount 2, no network type, no
     * WLAN list and no signal give "1<;>7<;><;>0<;>2<;><;>".
     */
    private String toLine() {
        StringBuilder result = new StringBuilder();
        result.append(type != null ? type.ordinal() : "").append("<;>");
        result.append(scheduleId).append("<;>");
        result.append(accountInfo != null ? accountInfo : "").append("<;>");
        result.append(nextSync).append("<;>");
        result.append(backOffCount).append("<;>");
        result.append(networkType != null ? networkType.ordinal() : "").append("<;>");

        String wlanItems = bssid != null ? WlanItem.joinItems(bssid) : null;
        result.append(wlanItems != null ? wlanItems : "");
        // The separator comes with the signal, so an unset signal leaves no empty eighth field
        // behind.
        if(signal != null){
            result.append("<;>").append(signal.ordinal());
        }
        return result.toString();
    }

    public SIGNAL getSignal() {
        return signal;
    }

    /**
     * setSignal, setNextSync and setBackOffCount return this so calls can be chained;
     * setNetworkType and setBssid return nothing.
     */
    public Who setSignal(SIGNAL signal) {
        this.signal = signal;
        return this;
    }

    public Schedule.TYPE getType() {
        return type;
    }

    public long getScheduleId() {
        return scheduleId;
    }

    public String getAccountInfo() {
        return accountInfo;
    }

    public long getNextSync() {
        return nextSync;
    }

    public Who setNextSync(long nextSync) {
        this.nextSync = nextSync;
        return this;
    }

    public int getBackOffCount() {
        return backOffCount;
    }

    public Who setBackOffCount(int backOffCount) {
        this.backOffCount = backOffCount;
        return this;
    }

    public NetworkTypeWidget.NETWORK_TYPE getNetworkType() {
        return networkType;
    }

    public void setNetworkType(NetworkTypeWidget.NETWORK_TYPE networkType) {
        this.networkType = networkType;
    }

    public ArrayList<WlanItem> getBssid() {
        return bssid;
    }

    public void setBssid(ArrayList<WlanItem> bssid) {
        this.bssid = bssid;
    }

    /**
     * Compares all eight fields, the signal included; the WLAN lists are compared with
     * ArrayList.equals, element by element and in order.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Who who = (Who) o;

        if (scheduleId != who.scheduleId) return false;
        if (nextSync != who.nextSync) return false;
        if (backOffCount != who.backOffCount) return false;
        if (type != who.type) return false;
        if (accountInfo != null ? !accountInfo.equals(who.accountInfo) : who.accountInfo != null)
            return false;
        if (networkType != who.networkType) return false;
        if (bssid != null ? !bssid.equals(who.bssid) : who.bssid != null) return false;
        return signal == who.signal;

    }

    /**
     * Uses the same fields as equals, so equal objects hash alike; each long is folded by XOR-ing
     * its high 32 bits into its low 32.
     */
    @Override
    public int hashCode() {
        int result = type != null ? type.hashCode() : 0;
        result = 31 * result + (int) (scheduleId ^ (scheduleId >>> 32));
        result = 31 * result + (accountInfo != null ? accountInfo.hashCode() : 0);
        result = 31 * result + (int) (nextSync ^ (nextSync >>> 32));
        result = 31 * result + backOffCount;
        result = 31 * result + (networkType != null ? networkType.hashCode() : 0);
        result = 31 * result + (bssid != null ? bssid.hashCode() : 0);
        result = 31 * result + (signal != null ? signal.hashCode() : 0);
        return result;
    }

    /**
     * Always prints the type, but leaves out zero numbers, null values, an empty WLAN list and an
     * unset signal; nextSync is shown as a date through AppConstants.dateTimeFormat.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("Who{");
        sb.append("type=").append(type);
        if (scheduleId != 0)
            sb.append(", scheduleId=").append(scheduleId);
        if (accountInfo != null)
            sb.append(", accountInfo='").append(accountInfo + "'");
        if (nextSync != 0)
            sb.append(", nextSync=").append(AppConstants.dateTimeFormat.format(new Date(nextSync)));
        if (backOffCount != 0)
            sb.append(", backOffCount=").append(backOffCount);
        if (networkType != null)
            sb.append(", networkType=").append(networkType);
        if (bssid != null && bssid.size() > 0)
            sb.append(", bssid=").append(bssid);
        if (signal != null)
            sb.append(", signal=").append(signal);
        sb.append('}');
        return sb.toString();
    }
}
