/*
 * Fetches the signed-in user's notification counters and stores them in the provider. run() sends
 * a GET to /api/Notification with the bearer token and reads four integer counts from the JSON
 * body. It writes them to the user/notifications URI in one update, then notifies observers of
 * that URI. Network errors are caught by the outer handler and nothing is stored.
 */
package it.selnenex.orabasta.rest;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import it.selnenex.orabasta.R;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class GET_Notifications extends AsyncRequest {

	private static String CATTAG = "GET_Notifications";
	private Context context;
	
	private String token;
	
	private String url;
	private static String END_POINT = "/api/Notification";
	
	public GET_Notifications(Context context,
			String token) {
		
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
				
				// Parsing has its own catch, so a bad body stops only this block. All four getInt
				// calls come before update, so a single missing or non-numeric count means no
				// column is written.
				try {
					JSONObject obj = new JSONObject(payload);
	
					ContentValues values = new ContentValues();
					values.put("nb_new_action_proposals", obj.getInt("NbrOfNewActionProposals"));
					values.put("nb_new_action_reports", obj.getInt("NbrOfNewActionReports"));
					values.put("nb_updated_complaints_you_supported", obj.getInt("NbrOfUpdatedComplaintsYouSupported"));
					values.put("nb_updated_complaints_you_created", obj.getInt("NbrOfUpdatedComplaintsCreatedByYou"));
					
					// All four counters go into one update, so observers never see some counts new
					// and others old.
					String uri = "content://it.selnenex.orabasta/user/notifications";
					context.getContentResolver().update(Uri.parse(uri), values, null, null);
		
					// Notification follows the update so that observers re-reading the URI get the
					// new counts.
					context.getContentResolver().notifyChange(Uri.parse("content://it.selnenex.orabasta/user/notifications"), null);
		
				} catch (JSONException je) {
					
				}
			}
		} catch (Exception e) {

		}
		
	}
	
}
