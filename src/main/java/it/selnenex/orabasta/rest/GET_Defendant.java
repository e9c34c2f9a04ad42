/*
 * Fetches defendants matching an optional query string and adds to the local defendants table each
 * one not yet stored. It then notifies observers of the name_start URI carrying the same query.
 * Stored rows are never updated, no token is sent, and failures end the run without any report.
 */
package it.selnenex.orabasta.rest;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import it.selnenex.orabasta.R;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GET_Defendant extends AsyncRequest {

	private static String END_POINT = "/api/Defendant";
	private static String CATTAG = GET_Defendant.class.getSimpleName();

	private Context context;
	private String url;
	private String encodedQuery = "";

	public GET_Defendant(Context _context, String _encodedQuery) {
		context = _context;
		// A null query sends the bare endpoint; otherwise the query is appended after a question
		// mark, so a query q gives /api/Defendant?q.
		if( _encodedQuery != null ){
			encodedQuery = "?" + _encodedQuery;
		}
	}

	@Override
	public String toString() {
		return "context=" + context.toString() + ", encodedQuery=" + encodedQuery;
	}
	
	@Override
	public void run() {
		String base_url = context.getResources().getString(R.string.ws_url);
		url = base_url + END_POINT + encodedQuery;
		HttpClient httpclient = new DefaultHttpClient();
		HttpGet httpget = new HttpGet(url);
		httpget.addHeader("Accept", "application/json");
		HttpResponse response;
		try {
			// Execute HTTP Get Request
			response = httpclient.execute(httpget);		
			if(response!=null){
				HttpEntity entity = response.getEntity();
				String payload = EntityUtils.toString(entity);
				JSONArray json_response = null;
				try {
					json_response = new JSONArray(payload);
					ContentValues values = new ContentValues();        	
					// values is shared across the loop and cleared each time, so only the current
					// defendant's four fields are inserted.
					for (int i = 0; i < json_response.length(); i++){
						values.clear();
						JSONObject obj = json_response.getJSONObject(i);
						String uri = "content://it.selnenex.orabasta/defendants/" + obj.getLong("Id");
						Cursor c = context.getContentResolver().query(Uri.parse(uri), null, null, null, null);
						// A defendant is treated as new when the query returns no row or its
						// column 1 differs from the id; a stored one is skipped, so later server
						// changes to its name or category are not copied.
						if(!c.moveToFirst() || c.getLong(1) != obj.getLong("Id")){
							// not stored yet
							values.put("rid",  obj.getLong("Id"));
							values.put("name",  obj.getString("Name"));
							values.put("type", obj.getString("DefendantType"));
							values.put("category_rid", obj.getLong("DefendantCategoryId"));
							uri = "content://it.selnenex.orabasta/defendants";
							context.getContentResolver().insert(Uri.parse(uri), values);
						}
						c.close();
					}
					context.getContentResolver().notifyChange(Uri.parse("content://it.selnenex.orabasta/defendants/name_start" + this.encodedQuery), null);
				} catch (JSONException je) {}
			}
		} catch (Exception err) {
			
		}
	}
}
