/*
 * Loads the signed-in user's profile and stores it in the user row of the provider. run() sends a
 * GET to /api/Profile with the bearer token and hands the ForumImage URL to ImageManager. It then
 * writes nickname, id, notification availability and that URL in one update, and notifies
 * observers of the same user URI. A body that isn't JSON, or lacks a field, ends in the inner
 * catch.
 */
package it.selnenex.orabasta.rest;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import it.selnenex.orabasta.R;
import it.selnenex.orabasta.utils.ImageManager;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class GET_Profile extends AsyncRequest {

	private static String CATTAG = "GET_Profile";
	private Context context;
	
	private String token;
	
	private String url;
	private static String END_POINT = "/api/Profile";
	
	public GET_Profile(Context context, String token) {
		
		this.context = context;
		this.token = token;
	}
	
	public String toString() {
		
		return "context=" + context.toString() + ", token=" + token;
	}
	
	public void run() {

		String base_url = context.getResources().getString(R.string.ws_url);
		url = base_url + END_POINT;

		HttpClient httpclient = new DefaultHttpClient();
		HttpGet httpget = new HttpGet(url);
		httpget.addHeader("Accept", "application/json");
		httpget.addHeader("Authorization", "Bearer " + token);

		HttpResponse response;
		
		String payload;
		
		try {
			
			response = httpclient.execute(httpget);
			if (response != null) {
				HttpEntity entity = response.getEntity();
	
				payload = EntityUtils.toString(entity);
				
				try {
					JSONObject obj = new JSONObject(payload);
		
					// The image download happens before the other fields are read. A missing
					// Nickname or Id therefore still lets the image be fetched, while nothing is
					// written. A missing ForumImage stops both.
					ImageManager.download(context, obj.getString("ForumImage"));
		
					ContentValues values = new ContentValues();
					values.put("nickname", obj.getString("Nickname"));
					// The server's Id becomes the local rid column of the user row.
					values.put("rid", obj.getLong("Id"));
					values.put("available_for_notifications", obj.getString("AvailableForNotifications"));
					// The stored forum_image is the same URL just passed to ImageManager, so the
					// row and the downloaded image refer to one address.
					values.put("forum_image", obj.getString("ForumImage"));
					
					String uri = "content://it.selnenex.orabasta/user";
					context.getContentResolver().update(Uri.parse(uri), values, null, null);
					context.getContentResolver().notifyChange(Uri.parse(uri), null);
		
				} catch (JSONException je) {
		
				}
			}
		} catch (Exception e) {

		}
		
	}
	
}
