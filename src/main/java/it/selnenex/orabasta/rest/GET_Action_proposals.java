/*
 * Downloads the action proposal list from the ActionProposal endpoint, mirrors it into the app's
 * content provider, then reports a status string to an optional Handler. run() checks connectivity
 * and issues a GET whose query always starts with includeDeleted=true, followed by any caller
 * query. On a 200 reply it parses the body as a JSON array. Each element is looked up by its Id,
 * then inserted or updated. Its icon is downloaded if ImageManager does not have it, and, when a
 * token is present, GET_Is_action_proposal_supported runs inline for it. A single notifyChange on
 * the collection URI follows the loop.
 */
package it.selnenex.orabasta.rest;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import it.selnenex.orabasta.R;
import it.selnenex.orabasta.utils.ImageManager;
import it.selnenex.orabasta.utils.NetworkManager;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GET_Action_proposals extends AsyncRequest {
	
	private static String CATTAG = "GET_Action_proposals";
	private static String END_POINT = "/api/ActionProposal";
	
	private Context context = null;
	private Handler handler = null;
	
	/**
	 * Stored and printed by toString, but run() does not use it.
	 */
	private int user_id = 0;
	private String token = null;
	
	/**
	 * The constructor appends the caller's query after '&'; for example, "page=2" gives
	 * ?includeDeleted=true&page=2.
	 */
	private String encodedQuery = "?includeDeleted=true";
	private String url = null;
	
	public GET_Action_proposals(Context ctx, Handler handler, int user_id, String token, String encodedQuery) {
		this.context = ctx;
		this.handler = handler;
		this.user_id = user_id;
		this.token = token;
		if (encodedQuery != null) {
			this.encodedQuery += "&"+encodedQuery;
		}
	}
	
	@Override
	public String toString() {
		return "context="+context.toString()+", user_id="+user_id+", token="+token+", encodedQuery="+encodedQuery;
	}
	
	public void run() {
		if (!NetworkManager.is_network_available(context) && handler != null) {
			Message msg = new Message();
			Bundle b = new Bundle();
			
			b.putString("status", "FAILED");
			b.putString("details", "NO_NETWORK_CONNECTION");
			
			msg.setData(b);
			handler.sendMessage(msg);
			
			Log.i(CATTAG, "NO_NETWORK_CONNECTION");
		} else {
			Log.i(CATTAG, "NETWORK_CONNECTION_OK");
			
			// Stays FAILED for non-200 responses other than 403, and for exceptions; a 200 body
			// that fails JSON parsing reports FAILED too.
			String status = "FAILED";
			
			String base_url = context.getResources().getString(R.string.ws_url);
			url = base_url+END_POINT+encodedQuery;
			
			HttpClient httpclient = new DefaultHttpClient();
			HttpGet httpget = new HttpGet(url);
			
			httpget.addHeader("Accept", "application/json");
			// An empty token means no Authorization header is sent, and the per-item support check
			// further down is also skipped.
			if (!token.equals("")) {
				httpget.addHeader("Authorization", "Bearer "+token);
			}
			
			try {
				HttpResponse response = httpclient.execute(httpget);
				StatusLine status_line = response.getStatusLine();
				
				int response_code = status_line.getStatusCode();
				
				Log.i(CATTAG, "response_code="+response_code);
				
				if (response_code == 200) {
					status = "SUCCESS";
					
					HttpEntity http_entity = response.getEntity();
					String str_http_entity = EntityUtils.toString(http_entity);
					Cursor c = null;
					try {
						JSONArray json_response = new JSONArray(str_http_entity);
						
						ContentValues cv = new ContentValues();
						
						for (int i = 0; i < json_response.length(); i++) {
							boolean b_exists = false;
							
							JSONObject json_object = json_response.getJSONObject(i);
							
							// The lookup URI carries serviceFlag=true; column 1 of the returned
							// row is then compared with the server Id.
							String uri = "content://it.selnenex.orabasta/action_proposals/"+json_object.getLong("Id")+"?serviceFlag=true";
							c = context.getContentResolver().query(Uri.parse(uri), null, null, null, null);
							
							// A row counts as existing only when column 1 holds the same Id as the
							// server object; otherwise the element is inserted.
							if (c.moveToFirst()) {
								if (c.getLong(1) == json_object.getLong("Id")) {
									b_exists = true;
									c.close();
								}
							}
							
							cv.clear();
							
							cv.put("rid", json_object.getLong("Id"));
							// CreationDate arrives in milliseconds and is stored in seconds; for
							// example, 1400000000123 becomes 1400000000.
							cv.put("creation_time", json_object.getLong("CreationDate")/1000L);
							cv.put("title", json_object.getString("Title"));
							cv.put("content", json_object.getString("Content"));
							cv.put("number_of_supports", json_object.getInt("NbrOfTimesSupported"));
							cv.put("icon_url", json_object.getString("IconUrl"));
							cv.put("is_new", json_object.getBoolean("IsNew"));
							cv.put("deleted", json_object.getBoolean("Deleted"));
							
							String icon_url = json_object.getString("IconUrl");
							
							// Icons that ImageManager already has locally are not fetched again.
							if (!ImageManager.fileExists(context, icon_url)) {
								ImageManager.download(context, icon_url);
							}
							
							uri = "content://it.selnenex.orabasta/action_proposals";
							// An insert goes to the collection URI, while an update targets the
							// item URI <collection>/<Id>.
							if (!b_exists) {
								context.getContentResolver().insert(Uri.parse(uri), cv);
							} else {
								context.getContentResolver().update(Uri.parse(uri+"/"+json_object.getLong("Id")), cv, null, null);
							}
							
							// The support check runs on this same thread for each proposal before
							// the loop moves to the next element.
							if (!token.equals("")) {
								GET_Is_action_proposal_supported rsar = 
				                    new GET_Is_action_proposal_supported(context, token, json_object.getInt("Id"));
				                rsar.run();
							}
							
							c.close();
						}
						
						// A single notification follows the whole array. If parsing throws partway
						// through, it is skipped, but rows written before the failure remain.
						context.getContentResolver().notifyChange(Uri.parse("content://it.selnenex.orabasta/action_proposals"), null);
					} catch (JSONException e) {
						status = "FAILED";
						if (c != null) c.close();
					}
				} else if (response_code == 403) {
					// A 403 reply is reported as REGISTRATION_NOT_CONFIRMED rather than FAILED,
					// and nothing is stored.
					status = "REGISTRATION_NOT_CONFIRMED";
				}
			} catch (Exception e) {
				status = "FAILED";
			}
			
			// The result message is sent only when a handler was supplied, so the class can also
			// run just for its database writes.
			if (handler != null) {
				Message msg = new Message();
				Bundle b = new Bundle();
				
				b.putString("status", status);
				b.putString("details", "");
				
				msg.setData(b);
				handler.sendMessage(msg);
			}
		}
	}
}
