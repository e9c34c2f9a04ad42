package com.daltetra.mcmsdk.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.daltetra.mcmsdk.controllers.Tracker;
import com.daltetra.mcmsdk.datamodel.ApplicationClientData;
import com.daltetra.mcmsdk.datamodel.DeviceFeaturesData;
import com.daltetra.mcmsdk.datamodel.MobileSystemData;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers for the SDK: resources by name (getString/getBoolean/getInteger come from the
 * httppinnedclient Utils), device and network details, JSON building and digests. The device
 * helpers run while the Tracker is being built, so they return null, "", 0 or false instead of
 * throwing.
 */
public class Utils extends com.daltetra.httppinnedclient.Utils {

	public static final String TAG = Utils.class.getSimpleName();

	/**
	 * Reads a string-array resource by name. There is no default: a missing array gives null.
	 */
	public static String[] getStringArray(final Context context, final String name) {
		String[] output = null;
		// getIdentifier answers 0 for a missing name, so the lookup is skipped and the result
		// stays null.
		int idInt = getResourceIdentifier(context, name, "array");
		if (idInt != 0) {
			try {
				output = context.getResources().getStringArray(idInt);
			} catch (Resources.NotFoundException e) {
				Log.e(TAG, "[getStringArray] " + name + ": " + e.getMessage());
			}
		}
		return output;
	}

	/**
	 * Id of the resource of type defType (e.g. "layout", "id") in the app package; 0 if absent.
	 */
	public static int getResourceIdentifier(final Context context, final String name, final String defType) {
		// Only the calling app's package is searched, so a resource of the same name in another
		// package is never found.
		return context.getResources().getIdentifier(name, defType, context.getPackageName());
	}

	/**
	 * The application label, or null if it cannot be read.
	 */
	public static String getApplicationName(final Context context) {
		try {
			PackageManager pm = context.getPackageManager();
			ApplicationInfo info = context.getApplicationInfo();
			CharSequence label = pm.getApplicationLabel(info);
			// A null label gives null rather than the string "null".
			return label != null ? label.toString() : null;
		} catch (Exception e) {
			Log.e(TAG, "[getApplicationName] " + e.getMessage());
			return null;
		}
	}

	/**
	 * MAC address from WifiManager (ACCESS_WIFI_STATE), or null when Wi-Fi is unavailable. Since
	 * Android 6 the platform answers a fixed "02:00:00:00:00:00".
	 */
	@SuppressWarnings("deprecation")
	public static String getMacAddress(final Context context) {
		try {
			// WifiManager comes from the application context, since on older Android versions
			// taking it from an Activity can keep that Activity alive.
			WifiManager wifiManager = (WifiManager) getAppContext(context).getSystemService(Context.WIFI_SERVICE);
			if (wifiManager == null) {
				return null;
			}
			WifiInfo info = wifiManager.getConnectionInfo();
			return info != null ? info.getMacAddress() : null;
		} catch (Exception e) {
			Log.e(TAG, "[getMacAddress] " + e.getMessage());
			return null;
		}
	}

	/**
	 * Device id from TelephonyManager; null without telephony or without READ_PHONE_STATE (the
	 * platform throws SecurityException, which is caught here).
	 */
	@SuppressWarnings("deprecation")
	public static String getDeviceId(final Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			return tm != null ? tm.getDeviceId() : null;
		} catch (SecurityException e) {
			Log.e(TAG, "[getDeviceId] " + e.getMessage());
			return null;
		} catch (Exception e) {
			Log.e(TAG, "[getDeviceId] " + e.getMessage());
			return null;
		}
	}

	/**
	 * Mobile country code: the first 3 digits of the network operator, or "" when unknown.
	 */
	public static String getMCC(final Context context) {
		String operator = getNetworkOperator(context);
		// For example, the operator "22201" gives MCC "222". getNetworkOperator never returns
		// null, so calling length() here is always allowed.
		return operator.length() >= 3 ? operator.substring(0, 3) : "";
	}

	/**
	 * Mobile network code: the digits after the first 3 of the network operator, or "" when unknown.
	 */
	public static String getMNC(final Context context) {
		String operator = getNetworkOperator(context);
		// The MNC may be 2 or 3 digits. For example, "22201" gives "01" and "310260" gives "260".
		return operator.length() > 3 ? operator.substring(3) : "";
	}

	/**
	 * True when the active network is Wi-Fi and connected (ACCESS_NETWORK_STATE).
	 */
	@SuppressWarnings("deprecation")
	public static boolean isWifiConnect(final Context context) {
		try {
			NetworkInfo info = getActiveNetworkInfo(context);
			// A Wi-Fi network that is still connecting gives false, and so does a connected mobile
			// network.
			return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
		} catch (Exception e) {
			Log.e(TAG, "[isWifiConnect] " + e.getMessage());
			return false;
		}
	}

	/**
	 * Follows the current orientation; 0 when the metrics cannot be read.
	 */
	public static int getPixelWidth(final Context context) {
		try {
			return context.getResources().getDisplayMetrics().widthPixels;
		} catch (Exception e) {
			return 0;
		}
	}

	public static int getPixelHeight(final Context context) {
		try {
			return context.getResources().getDisplayMetrics().heightPixels;
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * First non-loopback IPv4 address of any network interface, or null if there is none.
	 */
	public static String getLocalIpAddress() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			if (interfaces == null) {
				return null;
			}
			while (interfaces.hasMoreElements()) {
				NetworkInterface networkInterface = interfaces.nextElement();
				Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
				while (addresses.hasMoreElements()) {
					InetAddress address = addresses.nextElement();
					// IPv6 and loopback addresses are skipped. The first match wins, in whatever
					// order the interfaces are listed, so with both Wi-Fi and mobile up either
					// address may be returned.
					if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
						return address.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "[getLocalIpAddress] " + e.getMessage());
		}
		return null;
	}

	/**
	 * The system HTTP user agent (may be null).
	 */
	public static String getUA() {
		return System.getProperty("http.agent");
	}

	/**
	 * True when there is an active, connected network (ACCESS_NETWORK_STATE). False if it cannot be
	 * determined.
	 */
	@SuppressWarnings("deprecation")
	public static boolean hasNetworkConnection(final Context context) {
		try {
			NetworkInfo info = getActiveNetworkInfo(context);
			return info != null && info.isConnected();
		} catch (Exception e) {
			Log.e(TAG, "[hasNetworkConnection] " + e.getMessage());
			return false;
		}
	}

	/**
	 * True when the screen diagonal is at least Constants.MIN_TABLET_INCHES.
	 */
	public static boolean isTablet(final Context context) {
		try {
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			// When xdpi or ydpi is reported as 0, the generic density is used in its place.
			float xdpi = metrics.xdpi > 0 ? metrics.xdpi : metrics.densityDpi;
			float ydpi = metrics.ydpi > 0 ? metrics.ydpi : metrics.densityDpi;
			// Without this guard, dividing by 0 would give Infinity and the device would count as
			// a tablet.
			if (xdpi <= 0 || ydpi <= 0) {
				return false;
			}
			double widthInches = metrics.widthPixels / xdpi;
			double heightInches = metrics.heightPixels / ydpi;
			// For example, 1280x800 pixels at 160 dpi gives 8.0 by 5.0 inches, a diagonal of about
			// 9.43 inches.
			double diagonalInches = Math.sqrt(widthInches * widthInches + heightInches * heightInches);
			return diagonalInches >= Constants.MIN_TABLET_INCHES;
		} catch (Exception e) {
			Log.e(TAG, "[isTablet] " + e.getMessage());
			return false;
		}
	}

	/**
	 * New object with the keys of both; on a clash the second object's value wins. Null arguments
	 * count as empty.
	 */
	public static JSONObject mergeJSONs(final JSONObject first, final JSONObject second) throws JSONException {
		// Neither argument is changed. Values are shared, not copied, so a nested JSONObject is
		// the same object in both places.
		JSONObject merged = new JSONObject();
		copyKeys(first, merged);
		// The second object is copied last, so its values overwrite the first's on the same keys.
		copyKeys(second, merged);
		return merged;
	}

	/**
	 * Tracking parameters (keys of Constants.PARAMS_URL.MO2O, without "json") taken from the
	 * tracker's data. A null value leaves its key out.
	 */
	public static JSONObject createJsonParams(final Tracker tracker, final long runningSecs, final String status,
			final boolean firstRun, final String installReferrer) throws JSONException {
		JSONObject params = new JSONObject();

		ApplicationClientData application = tracker.getmApplication();
		if (application != null) {
			params.put("id", application.getmAppId());
			params.put("appVersion", application.getmAppVersion());
		}
		params.put("aaid", tracker.getAaid());

		DeviceFeaturesData device = tracker.getmDevice();
		if (device != null) {
			params.put("udid", device.getmDeviceUDID());
			params.put("MS_SHA_UDID", device.getmDeviceUDIDSHA1());
			params.put("device", device.getmDeviceManufacturer());
			params.put("model", device.getmDeviceModel());
		}

		MobileSystemData system = tracker.getmSystem();
		if (system != null) {
			params.put("version", system.getmOSVersion());
		}

		params.put("runningSecs", runningSecs);
		params.put("status", status);
		// Sent as 1 or 0, not as true or false.
		params.put("isFirstRun", firstRun ? 1 : 0);
		params.put("installReferrer", installReferrer);

		return params;
	}

	/**
	 * Lower-case hex MD5 of the UTF-8 bytes; null for a null input.
	 */
	public static String md5(final String text) {
		return digest("MD5", text);
	}

	/**
	 * Lower-case hex SHA-1 of the UTF-8 bytes; null for a null input.
	 */
	public static String sha1(final String text) {
		return digest("SHA-1", text);
	}

	private static String digest(final String algorithm, final String text) {
		if (text == null) {
			return null;
		}
		try {
			MessageDigest md = MessageDigest.getInstance(algorithm);
			byte[] hash = md.digest(text.getBytes(Constants.ENCODING));
			StringBuilder sb = new StringBuilder(hash.length * 2);
			for (byte b : hash) {
				// Each byte becomes two hex digits, and "& 0xF" drops the sign. For example, byte
				// -85 (0xAB) gives 'a' then 'b'. Leading zeros are kept, so MD5 is always 32
				// characters and SHA-1 40.
				sb.append(Character.forDigit((b >> 4) & 0xF, 16));
				sb.append(Character.forDigit(b & 0xF, 16));
			}
			return sb.toString();
		} catch (Exception e) {
			Log.e(TAG, "[" + algorithm + "] " + e.getMessage());
			return null;
		}
	}

	private static void copyKeys(final JSONObject from, final JSONObject to) throws JSONException {
		if (from == null) {
			return;
		}
		Iterator<String> keys = from.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			// An explicit JSONObject.NULL value is copied as well, so JSON nulls survive the
			// merge.
			to.put(key, from.get(key));
		}
	}

	private static String getNetworkOperator(final Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String operator = tm != null ? tm.getNetworkOperator() : null;
			// Never null, so getMCC and getMNC can call length() without a check.
			return operator != null ? operator : "";
		} catch (Exception e) {
			Log.e(TAG, "[getNetworkOperator] " + e.getMessage());
			return "";
		}
	}

	@SuppressWarnings("deprecation")
	private static NetworkInfo getActiveNetworkInfo(final Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// null when there is no active network. Without ACCESS_NETWORK_STATE this throws
		// SecurityException, which the callers catch.
		return cm != null ? cm.getActiveNetworkInfo() : null;
	}

	private static Context getAppContext(final Context context) {
		Context appContext = context.getApplicationContext();
		// getApplicationContext can be null early in the app's start-up, so the given context is
		// used then.
		return appContext != null ? appContext : context;
	}
}
