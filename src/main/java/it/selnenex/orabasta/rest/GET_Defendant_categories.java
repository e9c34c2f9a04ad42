/*
 * Downloads every defendant category together with its valid predefined complaint subjects and
 * mirrors both into local tables. Each array element holds a DefendantCategory object and a
 * ValidPredefinedComplaintSubjects array. The category is upserted first with help_available 0,
 * and its icon is downloaded when not already present. Each subject is then upserted under that
 * category, and the category is set to help_available 1 when at least one subject qualifies. A
 * single change notification on the categories URI follows the loop; exceptions are only logged.
 */
package it.selnenex.orabasta.rest;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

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

public class GET_Defendant_categories extends AsyncRequest {

	private static String END_POINT = "/api/DefendantCategory";
	private static String CATTAG = GET_Defendant_categories.class.getSimpleName();

	private Context context;
	private String url;
	/**
	 * Reset before each subject and read only within that iteration, so no value carries over from
	 * one subject to the next.
	 */
	private boolean subjectFound;

	public GET_Defendant_categories(Context _context) {
		context = _context;
	}

	@Override
	public String toString() {
		return "context=" + context.toString();
	}
	
	@Override
	public void run() {
		
		String base_url = context.getResources().getString(R.string.ws_url);
		url = base_url + END_POINT;
		Log.i(CATTAG, "--[run]-- Url=" + url);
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
					for (int i = 0; i < json_response.length(); i++){
						boolean defendantCategoryFound = false;
						JSONObject container = json_response.getJSONObject(i);
						JSONObject obj = container.getJSONObject("DefendantCategory");
						// Defendant Categories ---------------------------------------------------
						String uri = "content://it.selnenex.orabasta/defendant_categories/" + obj.getLong("Id");
						Cursor c = context.getContentResolver().query(Uri.parse(uri), null, null, null, null);
						// An existing row is recognised by a returned row whose column 1 equals
						// the category id; otherwise the category is inserted.
						if(c.moveToFirst()){
							if( c.getLong(1) == obj.getLong("Id")){
								// already there!
								defendantCategoryFound = true;
							}
						}
						values.clear();
						values.put("rid",  obj.getLong("Id"));
						values.put("name",  obj.getString("Name"));
						values.put("deleted",  obj.getBoolean("Deleted"));
						values.put("icon_url",  obj.getString("IconUrl"));
						// we first assume this category has no help available:
						// it is set to 1 below only if at least one subject has help
						values.put("help_available", 0);
						String icon_url = obj.getString("IconUrl");
						// The download is skipped whenever fileExists reports a file for this URL,
						// so each icon URL is fetched at most once while that file is present.
						if(!ImageManager.fileExists(context, icon_url)){
							ImageManager.download(context, icon_url);
						}
						uri = "content://it.selnenex.orabasta/defendant_categories";
						// Writing 0 here on every run means a category whose subjects no longer
						// qualify goes back to no help; the update after the subject loop raises
						// it to 1 again when needed.
						if(!defendantCategoryFound){
							context.getContentResolver().insert(Uri.parse(uri), values);
						} else {
							context.getContentResolver().update(Uri.parse(uri+"/"+obj.getLong("Id")), values, null, null);
						}
						// Defendant Category Subjects --------------------------------------------
						JSONArray subjects = container.getJSONArray("ValidPredefinedComplaintSubjects");
						Boolean atLeastOneSubject = false;
						for(int j=0; j<subjects.length(); j++){
							subjectFound = false;
							JSONObject subject = subjects.getJSONObject(j);
							// these subjects must display contextual help!
							// If true, the defendant category must display help too!
							if(subject.getBoolean("Deleted") == false && subject.getBoolean("HelpAvailable") == true ){
								atLeastOneSubject = true; 
							}
							// Subjects are looked up through their category's URI, so the same
							// subject id listed under two categories is checked separately for
							// each.
							uri = "content://it.selnenex.orabasta/defendant_categories/"+ obj.getLong("Id") +"/subjects/"+subject.getLong("Id");
							Cursor cSubject = context.getContentResolver().query(Uri.parse(uri), null, null, null, null);
							if(cSubject.moveToFirst()){
								if( cSubject.getLong(1) == subject.getLong("Id")){
									// already there!
									subjectFound = true;
								}
							}
							values.clear();
							values.put("rid",  subject.getLong("Id"));
							values.put("name",  subject.getString("Name"));
							values.put("deleted", subject.getBoolean("Deleted"));
							values.put("help_available",  subject.getBoolean("HelpAvailable"));
							values.put("defendant_category_rid", obj.getLong("Id"));
							uri = "content://it.selnenex.orabasta/defendant_categories/"+ obj.getLong("Id") +"/subjects";
							if(!subjectFound){
								context.getContentResolver().insert(Uri.parse(uri), values);
							} else {
								context.getContentResolver().update(Uri.parse(uri+"/"+subject.getLong("Id")), values, null, null);
							}
							cSubject.close();
						}
						// aggiorno la categoria se almeno un soggetto ha aiuto disponibile
						if(atLeastOneSubject == true){
							values.clear();
							values.put("help_available", 1);
							// This update targets the category row written above and changes only
							// help_available, so it works whether that row was just inserted or
							// updated.
							uri = "content://it.selnenex.orabasta/defendant_categories/"+ obj.getLong("Id");
							context.getContentResolver().update(Uri.parse(uri), values, null, null);
						}
						c.close();
					}
					Log.i(CATTAG, "--[run]-- Notifying listeners of: content://it.selnenex.orabasta/defendant_categories/");
					// The notification is sent once, after all categories and subjects are
					// written; if a JSONException stops the loop, the rows already written stay
					// and no notification is sent.
					context.getContentResolver().notifyChange(Uri.parse("content://it.selnenex.orabasta/defendant_categories/"), null);
				} catch (JSONException je) {
					Log.i(CATTAG, "--[run]-- [EXCEPTION] >> " + je.toString());
				}
			} else {
				Log.i(CATTAG, "--[run]-- Response was null");
			}
		} catch (Exception err) {
			Log.i(CATTAG, "--[run]-- [EXCEPTION] >> " + err.toString());
		}
	}
}
