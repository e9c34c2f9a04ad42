/*
 * Sends a call-me-back request tied to a complaint. The constructor captures the contact details
 * and the chosen slot, and run posts them as JSON and forwards the HTTP status code to the handler
 * without interpreting it. The handler message holds response_code and the original slot. When the
 * response is null or an exception occurs, no message is sent and the case is only logged.
 */
package it.selnenex.orabasta.rest;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import it.selnenex.orabasta.R;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class POST_Call_me_back extends AsyncRequest {

	private static String CATTAG = POST_Call_me_back.class.getSimpleName();
	private static String END_POINT = "/api/callmeback";
	private Context context;
	private String url;
	private Handler handler;
	private String app_name;
	private String app_version;
	private int complaint_rid;
	private String issue;
	private int gender;
	private String first_name;
	private String last_name;
	private String email;
	private String phone_number;
	/**
	 * The slot and its offset are added and divided by 1000 when sent, so both are in milliseconds
	 * and the server receives seconds.
	 */
	private long slot;
	private long offset;
	
	public POST_Call_me_back(Context context, Handler handler, String app_name,
            String app_version, int complaint_rid, String issue, int gender,
            String first_name, String last_name, String email,
            String phone_number, long slot, long offset) {
        this.context = context;
        this.handler = handler;
        this.app_name = app_name;
        this.app_version = app_version;
        this.complaint_rid = complaint_rid;
        this.issue = issue;
        this.gender = gender;
        this.first_name = first_name;
        this.last_name = last_name;
        this.email = email;
        this.phone_number = phone_number;
        this.slot = slot;
        this.offset = offset;
        
        // The full field set is logged as soon as the object is built.
        Log.i(CATTAG, "--[constructor]-- " + toString());
    }

    public String toString() {
		return "context=" + context.toString()
				+ ", app_name=" + app_name
				+ ", app_version=" + app_version
				+ ", complaint_rid =" + complaint_rid
				+ ", issue=" + issue
				+ ", gender=" + gender
				+ ", first_name=" + first_name
				+ ", last_name=" + last_name
				+ ", email=" + email
				+ ", phone_number=" + phone_number
				+ ", slot=" + slot
				+ ", offset=" + offset;
	}

	public void run() {

		String base_url = this.context.getResources().getString(R.string.ws_url);	
		url = base_url + END_POINT;
		Log.i(CATTAG, "url=" + url);
		
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(url);

		// Add data
		JSONObject requestPayload = new JSONObject();
		try {
			requestPayload.put("AppName", this.app_name);
			requestPayload.put("AppVersion", this.app_version);
			requestPayload.put("ComplaintId", this.complaint_rid);
			requestPayload.put("Issue", this.issue);
			requestPayload.put("Gender", this.gender);
			requestPayload.put("FirstName", this.first_name);
			requestPayload.put("LastName", this.last_name);
			requestPayload.put("Email", this.email);
			requestPayload.put("PhoneNumber", this.phone_number);
			// Long integer division truncates: slot 1,700,000,000,500 plus offset 3,600,000 gives
			// 1,700,003,600,500, sent as 1,700,003,600.
			requestPayload.put("Slot", (slot+offset)/1000);
			Log.i(CATTAG, "requestPayload=" + requestPayload.toString());
			StringEntity requestEntity = new StringEntity(requestPayload.toString(), "UTF-8");
			// The JSON content type is set on the entity rather than added as a request header.
			requestEntity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
			httppost.setEntity(requestEntity);

			HttpResponse response;
			response = httpclient.execute(httppost);
			
			if(response!=null){

				HttpEntity responseEntity = response.getEntity();
				// EntityUtils.toString consumes the body stream, so the later log prints the
				// entity object rather than the body again.
				Log.i(CATTAG, "--[run]-- Response payload=" + EntityUtils.toString(responseEntity));
				Log.i(CATTAG, "--[run]-- Response status code=" + response.getStatusLine().getStatusCode());
				Log.i(CATTAG, "--[run]-- Response payload=" + response.getEntity().toString());
				
				Bundle bundle = new Bundle();
				// The handler decides success from the raw code; the slot goes back without the
				// offset so the caller can match it to its own value.
				bundle.putInt("response_code", response.getStatusLine().getStatusCode());
				bundle.putLong("slot", slot);
				Message msg = Message.obtain();
				msg.setData(bundle);
				// A null handler throws here, and the exception is only logged below.
				this.handler.sendMessage(msg);

			}else{
				Log.i(CATTAG, "--[run]-- Response was null");
			}



		} catch (Exception e) {
            Log.i(CATTAG, "--[run]-- [EXCEPTION] >> " + e.toString());
		}
	}
}
