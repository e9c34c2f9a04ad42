/*
 * Fetches the comments of one complaint from the Comment endpoint and adds the ones not yet stored
 * to that complaint's comments in the content provider. run() sends a GET without authorization,
 * parses the body as a JSON array and, for each element, queries the provider by comment Id. Only
 * unknown ids are inserted, with the author image fetched through ImageManager. A notifyChange on
 * the comments URI ends the pass. No Handler is involved, so callers learn of the result only
 * through that notification.
 */
package it.selnenex.orabasta.rest;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import it.selnenex.orabasta.R;
import it.selnenex.orabasta.utils.ImageManager;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GET_Comments extends AsyncRequest {
	
	private static String CATTAG = "GET_Comments";
	private static String END_POINT = "/api/Comment";
	
	private Context context = null;
	private String token = null;
	
	private int complaint_rid = 0;
	
	/**
	 * Either empty or "?" plus the caller's query, as set in the constructor.
	 */
	private String encodedQuery = "";
	private String url = null;
	
	public GET_Comments(Context ctx, String token, int complaint_rid, String encodedQuery) {
		this.context = ctx;
		this.token = token;
		this.complaint_rid = complaint_rid;
		if (encodedQuery != null) {
			this.encodedQuery = "?"+encodedQuery;
		}
	}
	
	@Override
	public String toString() {
		return "context="+context.toString()+", token="+token+", complaint_rid="+complaint_rid+", encodedQuery="+encodedQuery;
	}
	
	public void run() {
		String base_url = context.getResources().getString(R.string.ws_url);
		// without a caller query the complaint id starts the query string
		url = base_url+END_POINT+encodedQuery+(encodedQuery.equals("") ? "?" : "&")+"complaintId="+complaint_rid;
		
		HttpClient httpclient = new DefaultHttpClient();
		HttpGet httpget = new HttpGet(url);
		
		httpget.addHeader("Accept", "application/json");
		
		try {
			HttpResponse response = httpclient.execute(httpget);
			
			// The status code is not checked, so any reply body is parsed as a JSON array.
			if (response != null) {
				HttpEntity httpentity = response.getEntity();
				
				String str_httpentity = EntityUtils.toString(httpentity);
				try {
					JSONArray json_response = new JSONArray(str_httpentity);
					
					ContentValues cv = new ContentValues();
					
					for (int i = 0; i < json_response.length(); i++) {
						boolean b_exists = false;
						// This starts empty for each element, so the image comparison below
						// triggers a download whenever AuthorForumImage is not an empty string.
						String old_author_forum_image = "";
						JSONObject json_object = json_response.getJSONObject(i);
						
						String uri = "content://it.selnenex.orabasta/complaints/"+complaint_rid+"/comments/"+json_object.getLong("Id");
						Cursor c = context.getContentResolver().query(Uri.parse(uri), null, null, null, null);
						
						// A stored comment matches only when column 1 equals the server Id.
						if (c.moveToFirst()) {
							if (c.getLong(1) == json_object.getLong("Id")) {
								b_exists = true;
								c.close();
							}
						}
						
						// Comments already stored are left unchanged; only new ids are written.
						if(!b_exists) {
							cv.clear();
							
							cv.put("rid", json_object.getLong("Id"));
							// CreationTime is converted from milliseconds to seconds; for example,
							// 1600000000500 becomes 1600000000.
							cv.put("creation_time", json_object.getLong("CreationTime")/1000L);
							cv.put("author_rid", json_object.getLong("AuthorId"));
							cv.put("description", json_object.getString("Description"));
							cv.put("nickname", json_object.getString("AuthorNickName"));
							
							if (!old_author_forum_image.equals(json_object.getString("AuthorForumImage"))) {
								ImageManager.delete(context, old_author_forum_image);
								ImageManager.download(context, json_object.getString("AuthorForumImage"));
							}
							
							cv.put("forum_image", json_object.getString("AuthorForumImage"));
							cv.put("complaint_rid", complaint_rid);
							
							String base_uri = "content://it.selnenex.orabasta/complaints/"+complaint_rid+"/comments";
							context.getContentResolver().insert(Uri.parse(base_uri), cv);
							
							c.close();
						}
					}
					
					// The notified URI also carries encodedQuery; for example, complaint 5 with
					// "page=2" notifies .../complaints/5/comments?page=2.
					context.getContentResolver().notifyChange(Uri.parse("content://it.selnenex.orabasta/complaints/"+complaint_rid+"/comments"+encodedQuery), null);
				} catch (JSONException e) {
					
				}
			}
		} catch (Exception e) {
			
		}
	}
}
