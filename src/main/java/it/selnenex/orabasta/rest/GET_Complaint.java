/*
 * Fetches one complaint by id from the web service and copies it into the local complaints table
 * through the content provider. run takes the base address from the app resources and sends a GET,
 * with a bearer token when one is given. It parses the body as a single JSON object, checks
 * whether a row for that id already exists, then inserts or updates it and notifies observers of
 * that complaint's URI. Nothing is reported back: any failure ends the run with nothing written.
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
import org.json.JSONException;
import org.json.JSONObject;

public class GET_Complaint extends AsyncRequest {

	private static String END_POINT = "/api/Complaints";
	private static String CATTAG = GET_Complaint.class.getSimpleName();

	private Context context;
	private String url;
	private int current_user_rid;
	private int rid;
	private String token;
	
	public GET_Complaint(Context _context, int _current_user_rid, String _token, int _rid) {
		context = _context;
		current_user_rid = _current_user_rid;
		token = _token;
		rid = _rid;
	}

	@Override
	public String toString() {
		return "context=" + context.toString() + ", current_user_rid=" + current_user_rid + ", token=" + token + ", complaint_rid=" + rid;
	}
	
	@Override
	public void run() {
		String base_url = context.getResources().getString(R.string.ws_url);
		// With an id of 42 the request goes to the base address followed by /api/Complaints/42.
		url = base_url +  END_POINT + "/" + rid;
		
		HttpClient httpclient = new DefaultHttpClient();
		HttpGet httpget = new HttpGet(url);
		httpget.addHeader("Accept", "application/json");
		// An empty token sends the request without an Authorization header; equals is called on
		// the token outside the try, so it must not be null.
		if(!token.equals("")){
			httpget.addHeader("Authorization", "Bearer " + token);
		}
		HttpResponse response;

		try {
			// Execute HTTP Get Request
			response = httpclient.execute(httpget);		
			// The status code is not looked at: whatever body comes back is parsed, and one that
			// is not a JSON object ends the run in the empty JSONException handler.
			if(response!=null){
				HttpEntity entity = response.getEntity();
				String payload = EntityUtils.toString(entity);
				JSONObject obj = null;
				try {
					obj = new JSONObject(payload);
					ContentValues values = new ContentValues();
					String uri = "content://it.selnenex.orabasta/complaints/" + rid;
					Cursor c = context.getContentResolver().query(Uri.parse(uri), null, null, null, null);
					boolean found = false;
					// A row counts as already stored only if the query returns one and its column
					// 1 holds the same id; otherwise the complaint is inserted.
					if(c.moveToFirst()){
						if( c.getLong(1) == rid ){
							found = true;
						}
					}
					c.close();
					// server times are in milliseconds, stored in seconds
					values.put("rid",  obj.getLong("Id"));
					// Integer division truncates, so a CreationTime of 1500000000999 is stored as
					// 1500000000.
					values.put("creation_time",  obj.getLong("CreationTime") / 1000L);
					values.put("last_modified_time", obj.getLong("ModifiedTime") / 1000L);
					// A null Distance leaves the column out, so an update keeps the stored
					// distance; a null subject id is stored as 0.
					if( !obj.isNull("Distance") ){
						values.put("distance",  obj.getLong("Distance"));
					}
					if( obj.isNull("ComplaintSubjectId") ){
						values.put("complaint_subject_rid", 0);
					} else {
						values.put("complaint_subject_rid", obj.getLong("ComplaintSubjectId"));
					}
					values.put("free_subject", obj.getString("FreeSubject"));
					values.put("description", obj.getString("Description"));
					values.put("defendant_rid", obj.getString("DefendantId"));
					values.put("defendant_name", obj.getString("DefendantName"));
					values.put("defendant_category_rid", obj.getString("DefendantCategoryId"));
					values.put("location_description", obj.getString("LocationDescription"));
					values.put("plaintiff_nickname", obj.getString("PlaintiffNickName"));
					// The single-complaint payload uses its own key names (PlaintiffImageHash,
					// NumberOfSupporters, PlaintiffNickName), which differ from those read from
					// the list in GET_Complaints.
					values.put("plaintiff_image_url", obj.getString("PlaintiffImageHash"));
					values.put("number_of_comments", obj.getInt("NumberOfComments"));
					values.put("number_of_supports", obj.getInt("NumberOfSupporters"));
					values.put("supported_by_current_user", obj.getBoolean("SupportedByCurrentUser"));
					values.put("plaintiff_rid", obj.getString("PlaintiffId"));
					values.put("deleted", obj.getBoolean("Deleted"));
					uri = "content://it.selnenex.orabasta/complaints";
					if(!found){
						context.getContentResolver().insert(Uri.parse(uri), values);
					} else {
						context.getContentResolver().update(Uri.parse(uri+"/"+rid), values, null, null);
					}
					context.getContentResolver().notifyChange(Uri.parse("content://it.selnenex.orabasta/complaints/" + rid), null);
					
				} catch (JSONException je) {
					
				}
			}
		} catch (Exception err) {
			
		}
	}
}
