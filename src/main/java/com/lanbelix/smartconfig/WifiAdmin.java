/*
 * Holds the application's WifiManager: switches Wi-Fi on when it is off, hands the manager out and
 * reads the connected network's SSID.
 */
package com.lanbelix.smartconfig;

import android.content.Context;
import android.net.wifi.WifiManager;

public class WifiAdmin {
	private final WifiManager wifiManager;

	public WifiAdmin(Context context) {
		wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	// turn Wi-Fi on if it is off
	public void openWifi() {
		if (!wifiManager.isWifiEnabled()) {
			wifiManager.setWifiEnabled(true);
		}
	}

	public WifiManager getWifiManager() {
		return wifiManager;
	}

	// the SSID as Android reports it, in quotes
	public String getSSID() {
		// E.g. a network named home comes back as "home", quotes included.
		return wifiManager.getConnectionInfo().getSSID();
	}
}
