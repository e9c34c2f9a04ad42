/*
 * Fetches the first-help HTML for one complaint subject within one defendant category and stores
 * it locally. run puts both ids in the query string and reads the Html field from the returned
 * JSON object. It inserts a row keyed by the two ids and notifies observers of
 * first_help/category/subject. Only an Accept header is sent, and failures end the run without a
 * report.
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

public class GET_First_help extends AsyncRequest {

	private static String END_POINT = "/api/FirstHelp";
	private static String CATTAG = GET_First_help.class.getSimpleName();

	private Context context;
	private String url;
	private String token;
	private int subject_rid;
	private int category_rid;

	public GET_First_help(Context _context, String _token, int _subject_rid, int _category_rid) {
		context = _context;
		token = _token;
		subject_rid = _subject_rid;
		category_rid = _category_rid;
	}

	@Override
	public String toString() {
		return "context=" + context.toString() + ", token=" + token + ", subject_rid=" + subject_rid + ", category_rid=" + category_rid;
	}
	
	@Override
	public void run() {
		String base_url = context.getResources().getString(R.string.ws_url);
		// With subject 7 and category 3 the URL ends in
		// /api/FirstHelp?predefinedComplaintSubjectId=7&defendantCategoryId=3.
		url = base_url + END_POINT + "?predefinedComplaintSubjectId=" + subject_rid + "&defendantCategoryId=" + category_rid + "";
		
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
				JSONObject obj = null;
				try {
					obj = new JSONObject(payload);
					ContentValues values = new ContentValues();
					// ------------------------------------------------------------
					values.put("html",  obj.getString("Html"));
					values.put("defendant_category_rid", category_rid); 
					values.put("complaint_subject_rid", subject_rid); 
					// ------------------------------------------------------------
					String uri = "content://it.selnenex.orabasta/first_help";
					// The row is inserted without first looking for an existing one for the same
					// pair, unlike the other requests here.
					context.getContentResolver().insert(Uri.parse(uri), values);
					// The notified path puts the category before the subject, the reverse of the
					// URL order: category 3 and subject 7 give first_help/3/7.
					context.getContentResolver().notifyChange(Uri.parse(uri + "/" + category_rid + "/" + subject_rid), null);
				} catch (JSONException je) {
					
				}
			}
		} catch (Exception err) {
			
		}
	}
}
