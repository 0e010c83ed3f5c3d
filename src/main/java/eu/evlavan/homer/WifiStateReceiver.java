/*
 * Listens for supplicant connection changes and, on each connect, calls
 * PanelsActivity.onNetworkChanged on a new background thread, so the broadcast returns at once.
 */
package eu.evlavan.homer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

/**
 * Registered by PanelsActivity for SUPPLICANT_CONNECTION_CHANGE_ACTION. When Wi-Fi connects, the
 * activity switches to the connection tied to the new network. onNetworkChanged polls the SSID for
 * up to 10 s, so it runs on its own thread rather than on the UI thread.
 */
final class WifiStateReceiver extends BroadcastReceiver {
	/**
	 * Kept from construction; onReceive uses the context passed with the broadcast instead.
	 */
	final Context context;
	final PanelsActivity activity;

	WifiStateReceiver(Context context, PanelsActivity activity) {
		this.context = context;
		this.activity = activity;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		// A missing EXTRA_SUPPLICANT_CONNECTED counts as false, so disconnects and events without
		// the extra are ignored.
		if (WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION.equals(intent.getAction())
				&& intent.getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false)) {
			// A new thread is started for every connect event. Two events close together run
			// onNetworkChanged twice, on two threads at the same time.
			new Thread(new Runnable() {
				@Override
				public void run() {
					activity.onNetworkChanged();
				}
			}).start();
		}
	}
}
