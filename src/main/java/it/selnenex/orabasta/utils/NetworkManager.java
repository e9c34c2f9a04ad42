package it.selnenex.orabasta.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

/**
 * Tells the REST requests whether there is a network to try, so they can report
 * NO_NETWORK_CONNECTION without sending.
 */
public final class NetworkManager {

	static String CATTAG = "NetworkManager";

	/**
	 * True when the active network is connected. Needs ACCESS_NETWORK_STATE; without it, or without
	 * a ConnectivityManager, this returns false.
	 */
	@SuppressWarnings("deprecation")
	public static boolean is_network_available(Context context) {
		boolean available = false;
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm != null) {
				NetworkInfo ni = cm.getActiveNetworkInfo();
				available = (ni != null && ni.isConnected());
			}
		} catch (SecurityException e) {
			Log.e(CATTAG, "Cannot read the network state: " + e.getMessage());
		}
		return available;
	}
}
