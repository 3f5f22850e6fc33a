/*
 * Handles a Wi-Fi broadcast carrying a NetworkInfo extra. When that network is connected, forwards
 * the BSSID extra, or null if it is absent, to JobService.
 */
package tk.beldavio.ical.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import tk.beldavio.ical.services.jobservice.JobService;

public class WifiReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
		
		if(networkInfo == null || networkInfo.isConnected() == false){
			return;
		}
		
		// getExtras() is non-null here because the NetworkInfo extra was found above.
		if(intent.getExtras().containsKey(WifiManager.EXTRA_BSSID)){
			JobService.requestConnectivityChange("WifiReceiver", context, intent.getStringExtra(WifiManager.EXTRA_BSSID));
		} else {
			// The cast picks the String overload of requestConnectivityChange for the null
			// argument.
			JobService.requestConnectivityChange("WifiReceiver", context, (String)null);
		}
	}

}
