package it.selnenex.orabasta.utils;

import android.content.Context;

import com.daltetra.mcmsdk.utils.Utils;

/**
 * Tells the REST requests whether there is a network to try, so they can report
 * NO_NETWORK_CONNECTION without sending.
 */
public final class NetworkManager {

	/**
	 * True when the active network is connected (the tracking library's check); false when it
	 * cannot be read.
	 */
	public static boolean is_network_available(Context context) {
		// A true result does not promise the server is reachable, so a request can still fail
		// after this check.
		return Utils.hasNetworkConnection(context);
	}
}
