package com.fentetor.Web;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * Reads the Wi-Fi state about once a second while isActive and hands it to setWiFiStatus, which
 * subclasses override. "-" stands for a value that is not known.
 */
public class WiFiStatusThread implements Runnable {

	public volatile boolean isActive;

	private Context mContext;
	private String mPort;
	private boolean mCheckForIPs;

	public WiFiStatusThread(Context context, String port, boolean checkforIPs) throws Exception {
		mContext = context;
		mPort = port;
		mCheckForIPs = checkforIPs;
		isActive = true;
	}

	@Override
	public void run() {
		while (isActive) {
			doWiFiStatus();
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				isActive = false;
			}
		}
	}

	@SuppressWarnings("deprecation")
	public void doWiFiStatus() {
		boolean enabled = false;
		boolean connected = false;
		String ssid = "-";
		String ip = "-";
		String port = "-";
		try {
			WifiManager wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			enabled = wifiManager.isWifiEnabled();
			WifiInfo info = wifiManager.getConnectionInfo();
			// an address of 0 means no network has given one
			if (enabled && info != null && info.getIpAddress() != 0) {
				connected = true;
				if (info.getSSID() != null && !info.getSSID().equals(WifiManager.UNKNOWN_SSID))
					ssid = info.getSSID().replace("\"", "");
				if (mCheckForIPs) {
					int a = info.getIpAddress();
					ip = (a & 0xFF) + "." + ((a >> 8) & 0xFF) + "." + ((a >> 16) & 0xFF) + "." + ((a >> 24) & 0xFF);
				}
				port = mPort;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		setWiFiStatus(enabled, connected, ssid, ip, port);
	}

	public void setWiFiStatus(boolean enabled, boolean connected, String ssid, String ip, String port) {
	}
}
