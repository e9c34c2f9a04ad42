/*
 * Asks the server whether the current user supports one action proposal and saves the answer
 * locally. run() builds a GET URL with the proposal id as the actionProposalId query parameter and
 * sends it with the bearer token. It then reads the JSON body and writes its
 * SupportedByCurrentUser boolean into the supported_by_current_user column of the provider row
 * addressed by the same id. Any failure, whether network or parsing, ends run() before anything is
 * written.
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
import org.json.JSONObject;

public class GET_Is_action_proposal_supported extends AsyncRequest {

	private static String CATTAG = "GET_Is_action_proposal_supported";
	private Context context;
	
	private String token;
	private int rid;
	
	private String url;
	private static String END_POINT = "/api/IsActionProposalSupported";
	
	public GET_Is_action_proposal_supported(Context context,
			String token,
			int rid) {
		
		this.context = context;
		this.token = token;
		this.rid = rid;
	}
	
	public String toString() {
		
		return "context=" + context.toString() + ", token=" + token + ", rid=" + rid;
	}
	
	public void run() {

		String base_url = context.getResources().getString(R.string.ws_url);
		// With rid 42 the request goes to base_url +
		// "/api/IsActionProposalSupported?actionProposalId=42".
		url = base_url + END_POINT + "?actionProposalId=" + rid;

		HttpClient httpclient = new DefaultHttpClient();
		
		HttpGet httpget = new HttpGet(url);
		
		httpget.addHeader("Accept", "application/json");
		httpget.addHeader("Authorization", "Bearer " + token);
		
		HttpResponse response;
		
		String payload;
		
		try {
			
			response = httpclient.execute(httpget);

			HttpEntity entity = response.getEntity();

			payload = EntityUtils.toString(entity);
			
			JSONObject obj = new JSONObject(payload);

			ContentValues values = new ContentValues();
			values.put("supported_by_current_user", obj.getBoolean("SupportedByCurrentUser"));

			// The same rid picks the provider row, so the answer lands on the proposal that was
			// asked about. Unlike the other fetches here, no notifyChange follows the update.
			String uri = "content://it.selnenex.orabasta/action_proposals/" + rid;
			context.getContentResolver().update(Uri.parse(uri), values, null, null);
			
		} catch (Exception e) {

		}
		
	}
	
}
