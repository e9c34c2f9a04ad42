/*
 * Downloads the lawyers data document, fetches any carousel images that changed, and caches the
 * document in the content provider. run() first reads the stored copy. It takes the TimeStamp of
 * the first three CarouselImages entries from both the stored and the new JSON, and calls
 * ImageManager only for slots whose new timestamp is larger. The raw payload then replaces the
 * stored document and observers of the lawyers_data URI are notified. The stored copy must be read
 * before it is overwritten, or every comparison would be against the new data.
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
import org.json.JSONException;
import org.json.JSONObject;

public class GET_Lawyers_data extends AsyncRequest {

	private static String CATTAG = "GET_Lawyers_data";
	private String lawyers_url;
	private Context context;
	
	public GET_Lawyers_data(Context context) {
		
		this.context = context;
	}
	
	public String toString() {
		
		return "context=" + context.toString();
	}
	
	public void run() {

		// This URL is used whole, not as base_url plus an endpoint, and no token is sent.
		String lawyers_url = context.getResources().getString(R.string.lawyers_url);
		
		HttpClient httpclient=new DefaultHttpClient();
		
		HttpGet httpget=new HttpGet(lawyers_url);
		httpget.addHeader("Content-type", "application/json");
		httpget.addHeader("Accept", "application/json");

		HttpResponse response;
		
		String payload;
		
		try {
			Log.i(CATTAG, "URL = " + lawyers_url);
			
			response = httpclient.execute(httpget);
			if (response != null) {
				HttpEntity entity=response.getEntity();
	
				payload = EntityUtils.toString(entity);
				
				Log.i(CATTAG, "payload = " + payload);
				
				// Column index 2 of the first row holds the stored JSON. With no row the existing
				// text stays empty and all three existing timestamps stay 0.
				Cursor c = context.getContentResolver().query(Uri.parse("content://it.selnenex.orabasta/lawyers_data"), null, null, null, null);
				
				String lawyers_data_existing = "";
				if (c.moveToFirst()) {
					lawyers_data_existing = c.getString(2);
				}
				c.close();
				
				Log.i(CATTAG, "lawyers_data_existing = " + lawyers_data_existing);
				
				long image_1_timestamp_existing = 0;
				long image_2_timestamp_existing = 0;
				long image_3_timestamp_existing = 0;
				
				// Timestamps are read in order, so a stored array of two entries keeps the first
				// two values and leaves the third at 0. Stored text that isn't JSON throws to the
				// outer catch before anything is downloaded or written.
				if (!lawyers_data_existing.equals("")) {
					JSONObject obj_existing = new JSONObject(lawyers_data_existing);

					try {
						image_1_timestamp_existing = obj_existing.getJSONArray("CarouselImages").getJSONObject(0).getLong("TimeStamp");
						image_2_timestamp_existing = obj_existing.getJSONArray("CarouselImages").getJSONObject(1).getLong("TimeStamp");
						image_3_timestamp_existing = obj_existing.getJSONArray("CarouselImages").getJSONObject(2).getLong("TimeStamp");
					} catch (JSONException je) {
						Log.i(CATTAG, "--[run]-- [EXCEPTION] >> " + je.toString());
					}					
				}
				
				// A payload that isn't a JSON object also ends run() here, so the cached document
				// is kept.
				JSONObject obj_new = new JSONObject(payload);
				
				long image_1_timestamp_new = 0;
				long image_2_timestamp_new = 0;
				long image_3_timestamp_new = 0;
				
				// A missing new entry leaves its timestamp at 0, which is not larger than a stored
				// 0, so that slot is skipped.
				try {
					image_1_timestamp_new = obj_new.getJSONArray("CarouselImages").getJSONObject(0).getLong("TimeStamp");
					image_2_timestamp_new = obj_new.getJSONArray("CarouselImages").getJSONObject(1).getLong("TimeStamp");
					image_3_timestamp_new = obj_new.getJSONArray("CarouselImages").getJSONObject(2).getLong("TimeStamp");
				} catch (JSONException je) {
					Log.i(CATTAG, "--[run]-- [EXCEPTION] >> " + je.toString());
				}

				String image_url;
				
				// Only download carousel images newer than the stored ones
				if (image_1_timestamp_new > image_1_timestamp_existing) {
					image_url = obj_new.getJSONArray("CarouselImages").getJSONObject(0).getString("ImageUrl").replace("http://", "https://");
					Log.i(CATTAG, "image_url = " + image_url);
					
					ImageManager.download(context, image_url);
				}
				if (image_2_timestamp_new > image_2_timestamp_existing) {
					image_url = obj_new.getJSONArray("CarouselImages").getJSONObject(1).getString("ImageUrl").replace("http://", "https://");
					
					ImageManager.download(context, image_url);
				}
				if (image_3_timestamp_new > image_3_timestamp_existing) {
					image_url = obj_new.getJSONArray("CarouselImages").getJSONObject(2).getString("ImageUrl").replace("http://", "https://");
					
					ImageManager.download(context, image_url);
				}
				
				// The payload is stored as received even when downloads were skipped, so the next
				// run compares against these timestamps.
				ContentValues values = new ContentValues();
				values.put("lawyers_data", payload);

				String uri = "content://it.selnenex.orabasta/lawyers_data";
				context.getContentResolver().update(Uri.parse(uri), values, null, null);				

				// Observers are told of the change only after the update has returned.
				context.getContentResolver().notifyChange(Uri.parse("content://it.selnenex.orabasta/lawyers_data"), null);				
			} else {
			    Log.i(CATTAG, "--[run]-- Response was null");				
			}
		} catch (Exception e) {
			Log.i(CATTAG, "--[run]-- [EXCEPTION] >> " + e.toString());
		}
	}
}
