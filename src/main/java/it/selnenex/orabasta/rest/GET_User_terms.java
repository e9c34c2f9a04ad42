/*
 * Fetches the user-terms HTML and caches it in the provider, in the same way as the privacy
 * request but with its own endpoint, title and column. run() sends a GET without a token to
 * /api/UserTerms and takes the Html field. It removes one exact title element, stores the result
 * in the user_terms column and notifies observers of that URI. Parse failures end in the inner
 * catch and keep the cached terms.
 */
package it.selnenex.orabasta.rest;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import it.selnenex.orabasta.R;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class GET_User_terms extends AsyncRequest {

	private static String CATTAG = "GET_User_terms";
	private Context context;
	
	private String url;
	private static String END_POINT = "/api/UserTerms";
	
	public GET_User_terms(Context context) {
		
		this.context = context;
	}
	
	public String toString() {
		
		return "context=" + context.toString();
	}
	
	public void run() {

		String base_url = context.getResources().getString(R.string.ws_url);
		url = base_url + END_POINT;

		HttpClient httpclient=new DefaultHttpClient();
		HttpGet httpget=new HttpGet(url);
		httpget.addHeader("Accept", "application/json");
		
		HttpResponse response;
		
		String payload;
		
		try {
			Log.i("FAB_TAG", "URL = " + url);
			
			response = httpclient.execute(httpget);
			if (response != null) {
				HttpEntity entity=response.getEntity();
	
				payload = EntityUtils.toString(entity);
				
				try {
					JSONObject obj = new JSONObject(payload);
					
					ContentValues values = new ContentValues();
					
					// Only exact, case-sensitive occurrences of this title are removed. Any other
					// title, or none, leaves the HTML as received.
					String html = obj.getString("Html").replace("<title>EuroConseurs - User terms</title>", "");
					
					values.put("user_terms", html);
					
					String uri = "content://it.selnenex.orabasta/user_terms";
					// The update comes before notifyChange, so observers reading the URI see the
					// new terms.
					context.getContentResolver().update(Uri.parse(uri), values, null, null);
		
					context.getContentResolver().notifyChange(Uri.parse("content://it.selnenex.orabasta/user_terms"), null);
					
				} catch (JSONException je) {
					
				}
			}
		} catch (Exception e) {

		}
		
	}
	
}
