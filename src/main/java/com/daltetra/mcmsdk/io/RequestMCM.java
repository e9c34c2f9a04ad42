/*
 * Builds tracking, exception, push-registration and config URLs from the tracker singleton's
 * device, app and lifecycle data, and sends them as HTTP GET requests. sendRequest picks a compose
 * method by request type. Every type except config is appended to a shared pending-URL cache and
 * flushed on a background thread, while config is fetched on the calling thread and its body
 * returned. Compose methods set mTracker and mUrl, which the send methods read afterwards, so a
 * compose call must come first. Tracking URLs carry query fields plus a merged JSON payload of
 * event data, device extras and shared-preference values.
 */
package com.daltetra.mcmsdk.io;

import android.content.Context;
import android.content.SharedPreferences;

import com.daltetra.mcmsdk.controllers.ApplicationLifecycleController;
import com.daltetra.mcmsdk.controllers.Tracker;
import com.daltetra.mcmsdk.datamodel.eventtracking.TrackingEvent;
import com.daltetra.mcmsdk.utils.Constants;
import com.daltetra.mcmsdk.utils.Log;
import com.daltetra.mcmsdk.utils.RequestCache;
import com.daltetra.mcmsdk.utils.Utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestMCM {
	
	/**
	 * Used for network checks, shared preferences and the tracker lookup.
	 */
	private Context mContext;
	/**
	 * Last URL built by a compose method; getHttpResponse reads it and, when a proxy is active,
	 * overwrites it with the proxy-prefixed form.
	 */
	private String mUrl;
	/**
	 * Null until a compose method runs; sendHttpTracker, getHttpResponse and
	 * getAdditionalDeviceInfoJson call through it, so they depend on that earlier assignment.
	 */
	private Tracker mTracker;
	/**
	 * URLs waiting to be sent; it is also the lock that keeps background flushes from running at
	 * the same time, and entries left by a failed flush go out with the next one.
	 */
	private RequestCache mRequestCache;
	
	public static final String TAG = RequestMCM.class.getSimpleName();
	
	public RequestMCM(Context context) {
		mContext = context;
		mRequestCache = new RequestCache();
	}

	/**
	 * Returns the config response only for TRANSCODER_CONFIG; all other types send asynchronously
	 * and return "". With no network nothing is queued or sent, so those events are dropped.
	 */
	public String sendRequest(int requestType, String json) {
		// Stays "" for every non-config type and when there is no network; for config it takes
		// getHttpResponse's result, which is null after a failed fetch.
		String response = "";
		if(Utils.hasNetworkConnection(mContext)) {
			switch (requestType) {

				// statistics
				case Constants.TYPE_REQUEST.MO2O_TRACK: {
					// MO2O_TRACK and MO2O_TRACK_EVENT build the same URL.
					mUrl = composeMO2OURL(json, true);
					mRequestCache.add(mUrl);
					sendHttpTracker();
				}
				break;

				// exception
				case Constants.TYPE_REQUEST.EXCEPTION: {
					Log.d("DEBUG", "Sending Exception...");
					mUrl = composeExceptionURL(json);
					mRequestCache.add(mUrl);
					sendHttpTracker();
				}
				break;

				// GCM register
				case Constants.TYPE_REQUEST.GCM_REGISTER: {
					mUrl = composeGCMRegisterURL();
					mRequestCache.add(mUrl);
					sendHttpTracker();
				}
				break;

				// GCM notification received
				case Constants.TYPE_REQUEST.GCM_RECEIVE: {
					mUrl = composeGCMReceiveURL();
					mRequestCache.add(mUrl);
					sendHttpTracker();
				}
				break;

				// advertising config
				case Constants.TYPE_REQUEST.TRANSCODER_CONFIG: {
					mUrl = composeADVConfigURL();
					// Config skips the cache, and getHttpResponse runs on the caller's thread
					// rather than a new one.
					response = getHttpResponse();
				}
				break;

				// statistics event
				case Constants.TYPE_REQUEST.MO2O_TRACK_EVENT: {
					mUrl = composeMO2OURL(json, true);
					mRequestCache.add(mUrl);
					sendHttpTracker();
				}
				break;

				default:
					break;
			}
		}
		return response;
	}

	private String composeMO2OURL(String json, boolean isTrackingEvent) {

		// Sets the shared tracker field that getAdditionalDeviceInfoJson, called below, also
		// reads.
		mTracker = Tracker.getInstance(mContext);

		long runningSecs = 0;

		if (mTracker.getmStartDate() != null) {
			Date date = new Date();

			long sessionTime = date.getTime() - mTracker.getmStartDate().getTime();
			// Whole seconds since the tracker's start date, truncated, so 90,750 ms gives 90; with
			// no start date it stays 0.
			runningSecs = (sessionTime / 1000);
		}

		String mo2oStatisticsURL = "https://stats.vendor.example/app/?";
		StringBuilder sbURL = new StringBuilder();
		sbURL.append(mo2oStatisticsURL);

		// Status is compared by its string form; a start status triggers the first-run logic and a
		// custom one lets the payload rename the status.
		boolean isStart = mTracker.getmApplicationLifecycle().getmApplicationStatus().toString().equals(ApplicationLifecycleController.Status.start.toString());
		boolean isCustomEvent = mTracker.getmApplicationLifecycle().getmApplicationStatus().toString().equals(ApplicationLifecycleController.Status.custom.toString());

		try {
			sbURL.append("id=" + URLEncoder.encode(mTracker.getmApplication().getmAppId(), "UTF-8"));
			sbURL.append("&aaid=" + URLEncoder.encode(mTracker.getAaid(), "UTF-8"));
			sbURL.append("&udid=" + URLEncoder.encode(mTracker.getmDevice().getmDeviceUDID(), "UTF-8"));
			sbURL.append("&device=" + URLEncoder.encode(mTracker.getmDevice().getmDeviceManufacturer(), "UTF-8"));
			sbURL.append("&version=" + URLEncoder.encode(mTracker.getmSystem().getmOSVersion(), "UTF-8"));
			sbURL.append("&model=" + URLEncoder.encode(mTracker.getmDevice().getmDeviceModel(), "UTF-8"));
			sbURL.append("&runningSecs=" + runningSecs);
			sbURL.append("&appVersion=" + URLEncoder.encode(mTracker.getmApplication().getmAppVersion(), "UTF-8"));
			sbURL.append("&SDKVersion=" + URLEncoder.encode(Constants.SDK_VERSION, "UTF-8"));
			sbURL.append("&language=" + URLEncoder.encode(mTracker.getmApplication().getmLanguageCode(), "UTF-8"));
			String statusAux = mTracker.getmApplicationLifecycle().getmApplicationStatus().toString();
			// For a custom event, a non-blank "name" in the JSON replaces the status sent; a
			// missing key or unparsable JSON throws JSONException, which is caught and keeps the
			// lifecycle status.
			if (isCustomEvent && json != null) {
				try {
					JSONObject jsonParam = new JSONObject(json);
					String name = (String) jsonParam.get("name");
					if (name != null && name.trim().length() > 0)
						statusAux = name;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			sbURL.append("&status=" + URLEncoder.encode(statusAux, "UTF-8"));

			boolean firstRun = false;

			JSONObject additionalInfoJson = getAdditionalDeviceInfoJson();

			// On start the caller's json is replaced: the first run sends {"isFirstRun":1} plus
			// device extras and clears the stored flag, so later starts send only the extras.
			if (isStart) {
				try {
					SharedPreferences preferences = mContext.getSharedPreferences("mo2o_config", Context.MODE_PRIVATE);
					firstRun = preferences.getBoolean("isFirstRun", true);

					if (firstRun) {
						sbURL.append("&isFirstRun=" + URLEncoder.encode("1", "UTF-8"));
						JSONObject jsonStartup = new JSONObject();
						jsonStartup.put("isFirstRun", 1);

						JSONObject finalJSON = Utils.mergeJSONs(jsonStartup, additionalInfoJson);

						json = finalJSON.toString();

						SharedPreferences.Editor editor = preferences.edit();
						editor.putBoolean("isFirstRun", false);
						editor.commit();
					}
					else {
						json = additionalInfoJson.toString();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// A null json adds no json field; any parsable object is merged with the device extras
			// before encoding.
			if (json != null) {
				try {
					JSONObject jsonParam = new JSONObject(json);

					jsonParam = Utils.mergeJSONs(jsonParam, additionalInfoJson);

					json = jsonParam.toString();
					// Every caller in this class passes true, so the payload also gets
					// Utils.createJsonParams values built from session time, status, first-run
					// flag and the stored install referrer, which defaults to empty.
					if (isTrackingEvent) {
						SharedPreferences preferences = mContext.getSharedPreferences("mo2o_config", Context.MODE_PRIVATE);
						JSONObject params = Utils.createJsonParams(mTracker, runningSecs, statusAux, firstRun, preferences.getString("install_referrer", ""));
						
						JSONObject finalJSON = Utils.mergeJSONs(jsonParam, params);

						sbURL.append("&json=" + URLEncoder.encode(finalJSON.toString(), "UTF-8"));
					}
					else {
						sbURL.append("&json=" + URLEncoder.encode(json, "UTF-8"));
					}
				}
				catch (JSONException e) {
					// Not a JSON object: send the raw value
					sbURL.append("&json=" + URLEncoder.encode(json, "UTF-8"));
				}
			}

			// The tracker's last notification id is the final query field.
			sbURL.append("&notificationId=" + URLEncoder.encode(mTracker.getIdLastNotificationMo2o(), "UTF-8"));

			return sbURL.toString();

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// Reached only when UTF-8 encoding fails, so callers get "" instead of a URL.
		return "";
	}

	private String composeExceptionURL(String json) {

		String mExceptionURL;

		try {
			mTracker = Tracker.getInstance(mContext);
			String serviceEndPoint = "https://api.vendor.example/apps/exceptions/?";
			// The whole json string becomes the single e parameter, URL-encoded; any exception
			// yields "".
			mExceptionURL = serviceEndPoint + "e=" + URLEncoder.encode(json, "UTF-8");
		} catch (Exception e) {
			Log.d(TAG, "error conectando con el servidor");
			mExceptionURL = "";
		}
		return mExceptionURL;
	}

	private String composeGCMRegisterURL() {

		String mURL;

		try {
			mTracker = Tracker.getInstance(mContext);
			mURL = "https://api.vendor.example/appPushNotifications/register-device.php?udid=";
			mURL += URLEncoder.encode(mTracker.getmDevice().getmDeviceUDID(), "UTF-8");
			mURL += "&aaid=" + URLEncoder.encode(mTracker.getAaid(), "UTF-8");
			mURL += "&token=" + URLEncoder.encode(mTracker.getmGCMData().getRegId(), "UTF-8");
			// appId, language, latitude, longitude, isTablet and country are appended in their raw
			// string forms, without URL encoding.
			mURL += "&appId=" + mTracker.getmApplication().getmAppId();
			mURL += "&language=" + mTracker.getmApplication().getmLanguageCode();
			mURL += "&brand=" + URLEncoder.encode(mTracker.getmDevice().getmDeviceBrand(), "UTF-8");
			mURL += "&model=" + URLEncoder.encode(mTracker.getmDevice().getmDeviceModel(), "UTF-8");
			mURL += "&deviceOS=" + URLEncoder.encode(mTracker.getmSystem().getmOSPlatform(), "UTF-8");
			mURL += "&deviceOSVersion=" + URLEncoder.encode(mTracker.getmSystem().getmOSKernel(), "UTF-8");
			mURL += "&appVersion=" + URLEncoder.encode(mTracker.getmApplication().getmAppVersion(), "UTF-8");
			mURL += "&latitude=" + mTracker.getmUserData().getLatitude();
			mURL += "&longitude=" + mTracker.getmUserData().getLongitude();
			mURL += "&isTablet=" + Utils.isTablet(mContext);
			mURL += "&country=" + mTracker.getmApplication().getmContryCode();
			mURL += "&SDKVersion=" + URLEncoder.encode(Constants.SDK_VERSION, "UTF-8");

			Log.d("URL DE REGISTRO GCM: " + mURL);

            // Location tracking stops only after the whole URL is built; an exception before this
            // point skips the stop and returns "".
            mTracker.getmUserData().stopTrackingLocation();

			return mURL;

		} catch (Exception e) {
			Log.d(TAG, "error conectando con el servidor");
			e.printStackTrace();
		}

		return "";
	}

	private String composeGCMReceiveURL() {

		mTracker = Tracker.getInstance(mContext);

		// Sets the lifecycle status first so the status field reads notifReceived; the status
		// stays changed after this call.
		mTracker.getmApplicationLifecycle().setmApplicationStatus(ApplicationLifecycleController.Status.notifReceived);

		// The empty JSON object still gets device extras and tracking params merged in.
		return composeMO2OURL(new JSONObject().toString(), true);

	}

	private String composeADVConfigURL() {

		mTracker = Tracker.getInstance(mContext);

		String mURL = "https://api.vendor.example/apps/config/?";
		// Query values are not URL-encoded here.
		mURL += "id=" + mTracker.getmApplication().getmAppId();
		mURL += "&language=" + mTracker.getmApplication().getmLanguageCode();
		mURL += "&format=1";

		Log.d(TAG, "URL Config ADV " + mURL);

		return mURL;
	}

	private void sendHttpTracker() {
		// With connections disabled nothing is sent, but the URL already added stays cached and
		// goes out with a later flush.
		if (mTracker.isConnectionEnabled()) {
			// A new thread is started per call, so sendRequest returns before any request is made.
			new Thread(new Runnable() {
				public void run() {
					try {
						synchronized (mRequestCache) {
							HttpClient client = new DefaultHttpClient();

							HttpGet httpUrl;

							// Removing the sent URL shifts the list, so i steps back to the entry
							// that moved into its place. An exception stops the loop and keeps the
							// rest.
							for (int i = 0; i < mRequestCache.size(); i++) {

								String cachedUrl = mRequestCache.get(i);
								// With an active proxy, its string is prefixed to the full cached
								// URL, and the cached entry itself is left unchanged.
								if (mTracker.isProxyActive() && mTracker.getActiveProxy() != null) {
									httpUrl = new HttpGet(mTracker.getActiveProxy() + cachedUrl);
									Log.i(Tracker.TAG, "VIA PROXY: " + mTracker.getActiveProxy() + cachedUrl);
								}
								else {
									httpUrl = new HttpGet(cachedUrl);
									Log.i(Tracker.TAG, "URL: " + cachedUrl);
								}

								HttpResponse response = client.execute(httpUrl);
								mRequestCache.remove(cachedUrl);
								i--;
								// Reading out the entity lets the same client reuse its connection
								// for the next cached URL.
								response.getEntity().consumeContent();
							}
							client.getConnectionManager().shutdown();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
	}

	private String getHttpResponse() {
		HttpResponse response;
		String line = null;
		try {
			StringBuilder sb = new StringBuilder();

			// With connections disabled no request is made and the method returns an empty body.
			if (mTracker.isConnectionEnabled()) {
				if (mTracker.isProxyActive() && mTracker.getActiveProxy() != null) {
					mUrl = mTracker.getActiveProxy()+mUrl;
					Log.i(Tracker.TAG, "VIA PROXY: "+mUrl);
				}
				else {
					Log.i(Tracker.TAG, "URL: "+mUrl);
				}

				ConnectionClient cc = new ConnectionClient();
				response = cc.getInputStreamFromURLByGet(mContext, mUrl, null);
				// Lines are joined with a space after each, so line breaks become spaces and the
				// result ends with a trailing space whenever any line was read.
				BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()), 16 * 1024);

				while ((line = rd.readLine()) != null) {
					sb.append(line + " ");
				}
				rd.close();
			}

			line = sb.toString();
		} catch (Exception e) {
			Log.e(e.toString() + ": " + mUrl);
			e.printStackTrace();
			// Any failure, including a null response, makes the result null rather than a partial
			// body.
			line = null;
		}

		return line;
	}

	private JSONObject getAdditionalDeviceInfoJson() {
		// Holds MNC, MCC, Wi-Fi state as 1 or 0, and pixel width and height; a failure partway
		// returns the fields put so far, never null.
		JSONObject jsonAdditionalInfo = new JSONObject();
		try {
			jsonAdditionalInfo.put(TrackingEvent.MNC_VALUE, mTracker.getmDevice().getmMNC());
			jsonAdditionalInfo.put(TrackingEvent.MCC_VALUE, mTracker.getmDevice().getmMCC());
			jsonAdditionalInfo.put(TrackingEvent.WIFI_VALUE, mTracker.getmDevice().ismWifiConnected() ? 1 : 0);
			jsonAdditionalInfo.put(TrackingEvent.PIXEL_WIDTH_VALUE, mTracker.getmDevice().getmPixelWidth());
			jsonAdditionalInfo.put(TrackingEvent.PIXEL_HEIGHT_VALUE, mTracker.getmDevice().getmPixelHeight());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return jsonAdditionalInfo;
	}
}
