/*
 * Downloads a list of complaints, optionally filtered by a caller-supplied query string, and
 * merges each one into the local complaints table, then tells a Handler how it went. run first
 * checks the network; when it is down and a handler exists, it reports FAILED with
 * NO_NETWORK_CONNECTION and stops. Otherwise it also asks for deleted complaints and upserts each
 * array element by id. It refreshes any plaintiff image whose reference changed and notifies
 * observers of the queried collection once. Finally it sends a message whose status is SUCCESS,
 * REGISTRATION_NOT_CONFIRMED or FAILED.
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
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GET_Complaints extends AsyncRequest {

	private static String END_POINT = "/api/Complaints";
	private static String CATTAG = GET_Complaints.class.getSimpleName();

	private Context context;
	private Handler handler;
	private String url;
	private int current_user_rid;
	private String token;
	private String encodedQuery = "";

	public GET_Complaints(Context _context, Handler _handler, int _current_user_rid, String _token, String _encodedQuery) {
		
		context = _context;
		handler = _handler;
		current_user_rid = _current_user_rid;
		token = _token;
		
		// A null query leaves encodedQuery empty; otherwise it gets the leading question mark
		// here, so run only has to choose between ? and & for the extra parameter.
		if( _encodedQuery != null ){
			encodedQuery = "?" + _encodedQuery;
		}
	}
	
	@Override
	public String toString() {
		return "context=" + context.toString() + ", current_user_rid=" + current_user_rid + ", token=" + token + ", encodedQuery=" + encodedQuery;
	}

	@Override
	public void run() {
		
		// Check for NETWORK
		if( !(NetworkManager.is_network_available(context)) && handler != null ){
			// notify controller without trying to perform the request
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putString("status", "FAILED");
			data.putString("details", "NO_NETWORK_CONNECTION");
			msg.setData(data);
	        handler.sendMessage(msg);
	        Log.i(CATTAG, "NO_NETWORK_CONNECTION");
		} else {

			Log.i(CATTAG, "NETWORK_CONNECTION_OK");
			// Status stays FAILED unless a 200 or a 403 arrives, so any exception or other code
			// reports FAILED.
			String status = "FAILED";
			String base_url = context.getResources().getString(R.string.ws_url);
			// For example, a query of relevantToCurrentUser=true gives
			// /api/Complaints?relevantToCurrentUser=true&includeDeleted=true, and a null query
			// gives /api/Complaints?includeDeleted=true.
			url = base_url + END_POINT + encodedQuery + (encodedQuery.equals("") ? "?" : "&") + "includeDeleted=true";
			HttpClient httpclient = new DefaultHttpClient();
			HttpGet httpget = new HttpGet(url);
			httpget.addHeader("Accept", "application/json");
			try {
				if (!token.equals("")) {
					httpget.addHeader("Authorization", "Bearer " + token);
				}
				// Execute HTTP Get Request
				HttpResponse response;
				response = httpclient.execute(httpget);
				int response_code = response.getStatusLine().getStatusCode();
				if (response_code == 200) {
					// SUCCESS is set before parsing; a malformed body turns it back to FAILED in
					// the JSONException handler.
					status = "SUCCESS";
					HttpEntity entity = response.getEntity();
					String payload = EntityUtils.toString(entity);
					JSONArray json_response = null;
					// Declared outside the loop so the JSONException handler can close the cursor
					// of the element that failed.
					Cursor c = null;
					try {
						json_response = new JSONArray(payload);

						ContentValues values = new ContentValues();
						for (int i = 0; i < json_response.length(); i++){
							boolean found = false;
							String plaintiff_forum_image = "";
							JSONObject obj = json_response.getJSONObject(i);
							String uri = "content://it.selnenex.orabasta/complaints/" + obj.getLong("Id");
							c = context.getContentResolver().query(Uri.parse(uri), null, null, null, null);
							if(c.moveToFirst()){
								if( c.getLong(1) == obj.getLong("Id") ){
									found = true;
									// The string in column 16 of the stored row is kept so that
									// the image reference sent by the server can be compared with
									// it below.
									plaintiff_forum_image = c.getString(16);
									c.close();
								}
							}
							// The same ContentValues serves every element, so it is cleared here;
							// otherwise a key such as defendant_rid = 0, put for a new complaint,
							// would also overwrite the next, already stored complaint.
							values.clear();
							// server times are in milliseconds, stored in seconds
							values.put("rid",  obj.getLong("Id")); 
							values.put("creation_time", obj.getLong("CreationTime") / 1000L);
							values.put("last_modified_time", obj.getLong("ModifiedTime") / 1000L);
							if( obj.isNull("Distance") ){
								// Unlike GET_Complaint, a null distance is stored as -1 rather
								// than left out.
								values.put("distance",  -1);
							} else {
								values.put("distance",  obj.getLong("Distance"));
							}
							values.put("updated", obj.getBoolean("Updated"));
							values.put("deleted", obj.getBoolean("Deleted"));
							Log.i(CATTAG, "--[run]-- ***Deleted=" + obj.getBoolean("Deleted"));
							if( obj.isNull("ComplaintSubjectId") ){
								values.put("complaint_subject_rid", 0);
							} else {
								values.put("complaint_subject_rid", obj.getLong("ComplaintSubjectId"));
							}
							values.put("free_subject", obj.getString("FreeSubject"));
							values.put("description", obj.getString("Description"));
							// The list is not read for a defendant id: a new row gets 0, a stored
							// row keeps its own.
							if(!found){
								values.put("defendant_rid", 0);
							}
							values.put("defendant_name", obj.getString("DefendantName"));
							values.put("defendant_category_rid", obj.getString("DefendantCategoryId"));
							values.put("location_description", obj.getString("LocationDescription"));
							values.put("plaintiff_rid", obj.getString("PlaintiffId"));
							values.put("plaintiff_nickname", obj.getString("PlaintiffNick"));
							// The flag is only ever set, never cleared: for other queries the key
							// is left out, so an update keeps whatever value the row already has.
							if(encodedQuery.contains("relevantToCurrentUser")){
								// si tratta delle mie pratiche (diverse dai preferiti)
								// settare la pratica "relevant_to_current_user" :-)
								values.put("relevant_to_current_user",  1);
							}
							// For a new row the stored reference is the empty string, so the image
							// is fetched unless the server also sends an empty one.
							if(!plaintiff_forum_image.equals(obj.getString("PlaintiffForumImage"))){
								// se anche l'hash URL dell'immagine è cambiato lo devo cancellare
								// e dovrò riscaricare la nuova immagine
								ImageManager.delete(context, plaintiff_forum_image);
								ImageManager.download(context, obj.getString("PlaintiffForumImage"));
							}
							values.put("plaintiff_image_url", obj.getString("PlaintiffForumImage"));
							values.put("number_of_comments", obj.getInt("NbrOfComments"));
							values.put("number_of_supports", obj.getInt("NbrOfSupports"));
							uri = "content://it.selnenex.orabasta/complaints";
							if(!found){
								context.getContentResolver().insert(Uri.parse(uri), values);
							} else {
								context.getContentResolver().update(Uri.parse(uri+"/"+obj.getLong("Id")), values, null, null);
							}
							c.close();
						} // for
						// The notified URI carries the same query string as the request but not
						// includeDeleted, so observers of that filtered list are told once, after
						// all rows are written.
						context.getContentResolver().notifyChange(Uri.parse("content://it.selnenex.orabasta/complaints" + this.encodedQuery), null);
					} catch (JSONException je) {
						status = "FAILED";
						if (c != null) c.close();
					}
				} else if(response_code == 403){
					status = "REGISTRATION_NOT_CONFIRMED";
				}
			} catch (Exception err) {
				status = "FAILED";
			}
			// The message is sent after the whole list has been processed, so on SUCCESS the rows
			// are already written when it arrives; details is always empty on this path.
			if(handler != null){
				Message msg = new Message();
				Bundle data = new Bundle();
				data.putString("status", status);
				data.putString("details", "");
				msg.setData(data);
		        handler.sendMessage(msg);
			}
		} // NETWORK OK!
	}
}
