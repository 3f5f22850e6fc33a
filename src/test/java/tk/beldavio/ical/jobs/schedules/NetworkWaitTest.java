/*
 * The test drives the schedule screens to pin a planned import to the Wi-Fi that the shadowed
 * WifiManager reports. It then switches the shadowed connectivity to mobile data and fires the
 * alarm. The helpers at the end fake each network state by setting both the WifiManager connection
 * info and the ConnectivityManager active network, so the two services report the same network.
 * The outcome is read from the calendar titles, the broadcast actions sent and the enabled state
 * of WifiReceiver.
 */
package tk.beldavio.ical.jobs.schedules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.Policy;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import tk.beldavio.ical.StartActivity;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.model.WlanItem;
import tk.beldavio.ical.receivers.WifiReceiver;
import tk.beldavio.icalimportexport.premium.R;

/** A planned import pinned to one Wi-Fi network waits while the phone is on another network. */
public class NetworkWaitTest extends ScheduleTestBase {

    /**
     * Set on the fake connection, expected in the saved pinning and sent in the broadcast, so all
     * three match.
     */
    private static final String BSSID = "aa:bb:cc:dd:ee:ff";

    /**
     * Pinned to the Wi-Fi the phone is on when the schedule is made, the run finds the phone on
     * mobile data: it waits (a wrong-network signal, the Wi-Fi listener on); when that Wi-Fi comes
     * back the run goes through and the listener is off again.
     */
    @Test
    public void pinnedRunWaitsForItsWifi() throws Exception {
        // Licensed, otherwise the run ends in a licence error rather than waiting on the network.
        LicenseChecker.setTestAnswer(Policy.LICENSED);
        // On Office before the app starts, so the scan dialog's first entry, picked below, is that
        // network.
        connectWifi();
        StartActivity activity = start();
        openImportFinish(activity);
        setInterval(activity, 1);
        ((Spinner) activity.findViewById(R.id.view_networktype_type)).setSelection(1);
        idle();
        activity.findViewById(R.id.list_item_wlan_button).performClick();
        idle();
        ListView networks = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_wlan_scan_listview);
        // Item 0 of the scan dialog; the pinning check below confirms it is Office with BSSID.
        networks.performItemClick(null, 0, 0);
        idle();
        Schedule schedule = saveImportSchedule(activity);
        assertEquals(Arrays.asList(new WlanItem("Office", BSSID)), schedule.getNetworkPinning());
        // Services started by the save run while still on Wi-Fi; only then does the phone move to
        // mobile data.
        runStartedServices();
        connectMobile();

        fireAlarm(schedule.getId());

        // The wait shows three ways: the wrong-network signal, no events, and WifiReceiver enabled
        // to hear the Wi-Fi come back.
        assertTrue(broadcastActions().contains("tk.beldavio.icalimportexport.SCHEDULE_WRONG_NETWORK"));
        assertEquals(Arrays.<String>asList(), titles(calendarId));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, wifiReceiverState());

        connectWifi();
        // The broadcast carries the active NetworkInfo that connectWifi just set, plus the pinned
        // BSSID.
        NetworkInfo wifi = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, wifi).putExtra(WifiManager.EXTRA_BSSID, BSSID));
        idle();
        // Services started while the broadcast is handled run here; the import lands only after
        // this.
        runStartedServices();

        assertEquals(Arrays.asList("Review", "Standup"), titles(calendarId));
        // After the run goes through, the receiver is turned off again.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, wifiReceiverState());
    }

    private int wifiReceiverState() {
        // After the wait this must read ENABLED, after the run DISABLED.
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, WifiReceiver.class));
    }

    private void connectWifi() {
        // COMPLETED makes the fake Wi-Fi read as associated; SSID and BSSID match the pinning
        // saved above.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Office");
        shadowOf(info).setBSSID(BSSID);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        setActiveNetwork(ConnectivityManager.TYPE_WIFI);
    }

    private void connectMobile() {
        WifiInfo info = ShadowWifiInfo.newInstance();
        // No SSID or BSSID and DISCONNECTED, so WifiManager reports no Wi-Fi link while mobile is
        // active.
        shadowOf(info).setSupplicantState(SupplicantState.DISCONNECTED);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        setActiveNetwork(ConnectivityManager.TYPE_MOBILE);
    }

    private void setActiveNetwork(int type) {
        // Marks a network of the given type, subtype 0, as connected and available.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }
}
