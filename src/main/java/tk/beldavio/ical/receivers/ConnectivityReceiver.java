/*
 * On a connectivity broadcast, checks the current active network. If it is connected, tells
 * JobService about the change, passing the Wi-Fi BSSID when a Wi-Fi association is complete and
 * null otherwise.
 */
package tk.beldavio.ical.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import tk.beldavio.ical.services.jobservice.JobService;

public class ConnectivityReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		final NetworkInfo info = manager.getActiveNetworkInfo();
		
		// With no active network, or one that is not connected, no request is made.
		if(info == null || info.isConnected() == false){
			return;
		}

		final String wifi;
		if(info.getType() == ConnectivityManager.TYPE_WIFI){
			WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo connectionInfo = wifiManager.getConnectionInfo();
			// Only a COMPLETED supplicant state yields a BSSID. A Wi-Fi link still associating is
			// reported like a non-Wi-Fi network, with null.
			if(connectionInfo != null && connectionInfo.getSupplicantState() == SupplicantState.COMPLETED){
				wifi = connectionInfo.getBSSID();
			} else {
				wifi = null;
			}
		} else {
			wifi = null;
		}
		
		JobService.requestConnectivityChange("ConnectivityReceiver", context, wifi);
	}

}
