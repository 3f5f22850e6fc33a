package tk.beldavio.ical.tools.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tk.beldavio.ical.model.WlanItem;
import tk.beldavio.ical.views.network.NetworkTypeWidget;

/**
 * Tells whether the current connection suits a schedule's or an account's network setting: NONE
 * needs no network, ALL any connection, WLAN a Wi-Fi connection, and with pinned networks one
 * of their BSSIDs.
 */
public class NetworkUtils {
    private static final Logger LOG = LoggerFactory.getLogger(NetworkUtils.class);

    public enum STATUS {
        OK, NO_CONNECTION, INAPROPRIATE_CONNECTION
    }

    /**
     * A null type counts as ALL.
     */
    public static STATUS getStatus(Context context, NetworkTypeWidget.NETWORK_TYPE networkType, List<WlanItem> pinnedNetworks) {
        if (networkType == NetworkTypeWidget.NETWORK_TYPE.NONE) {
            return STATUS.OK;
        }

        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return STATUS.NO_CONNECTION;
        }

        if (networkType != NetworkTypeWidget.NETWORK_TYPE.WLAN) {
            return STATUS.OK;
        }

        if (info.getType() != ConnectivityManager.TYPE_WIFI) {
            return STATUS.INAPROPRIATE_CONNECTION;
        }
        if (pinnedNetworks == null || pinnedNetworks.isEmpty()) {
            return STATUS.OK;
        }
        String bssid = getNetworkState(context);
        for (WlanItem item : pinnedNetworks) {
            if (TextUtils.equals(item.getMac(), bssid)) {
                return STATUS.OK;
            }
        }
        return STATUS.INAPROPRIATE_CONNECTION;
    }

    /**
     * Checks up to retries + 1 times, waiting delayMillis between two checks, while the
     * connection does not suit; returns the last status.
     */
    public static STATUS waitForStatus(Context context, NetworkTypeWidget.NETWORK_TYPE networkType, List<WlanItem> pinnedNetworks, int retries, long delayMillis) {
        STATUS status = getStatus(context, networkType, pinnedNetworks);
        for (int i = 0; i < retries && status != STATUS.OK; i++) {
            LOG.debug("Network status {}, checking again in {} ms.", status, delayMillis);
            try {
                Thread.sleep(delayMillis);
            } catch (InterruptedException e) {
                break;
            }
            status = getStatus(context, networkType, pinnedNetworks);
        }
        return status;
    }

    /**
     * The BSSID of the Wi-Fi the device is connected to, or null on other networks and while
     * Wi-Fi is still associating.
     */
    public static String getNetworkState(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected() || info.getType() != ConnectivityManager.TYPE_WIFI) {
            return null;
        }
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo connectionInfo = wifiManager.getConnectionInfo();
        if (connectionInfo != null && connectionInfo.getSupplicantState() == SupplicantState.COMPLETED) {
            return connectionInfo.getBSSID();
        }
        return null;
    }
}
