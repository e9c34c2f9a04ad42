/*
 * Requests a password reset email for one address and reports a status string to a Handler. run
 * sends an empty POST to /api/ResetPassword with the encoded address as the emailAddress query
 * parameter. It then translates the status code: 200 to SUCCESS, 403 to
 * REGISTRATION_NOT_CONFIRMED, and anything else to FAILED.
 */
package it.selnenex.orabasta.rest;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import it.selnenex.orabasta.R;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class POST_Reset_password extends AsyncRequest {

	private static String CATTAG = "POST_Reset_password";
	
  private static String END_POINT = "/api/ResetPassword";
	
	private String url;

	private String email;
	
	private Context context;
	private Handler handler;
  
  /**
   * constructor
   */
	public POST_Reset_password(Context context, Handler handler, String email) {
		this.context = context;
		this.handler = handler;
		this.email = email;
	}  
  
  /**
   * get object info as string
   */
  public String toString() {
    return "context="+ this.context.toString() + ", " +
    		   "email="+this.email;  
  }

	/**
	 *
	 * - SUCCESS (200): reset email inviata con successo
	 * - REGISTRATION_NOT_CONFIRMED (403): registrazione non confermata via mail
	 * - FAILED: ogni altro caso
	 */  
	public void run() {
    String base_url = this.context.getResources().getString(R.string.ws_url);
    this.url = base_url + END_POINT + "?emailAddress=" + Uri.encode(this.email);

		HttpClient httpclient = new DefaultHttpClient();
		
		HttpPost httppost = new HttpPost(this.url);
		
		// Starts as FAILED, so an exception or an unmapped status code leaves this value in place
		// for the single message sent at the end.
		String status = "FAILED";
		
		try {

			HttpResponse response = httpclient.execute(httppost);
			HttpEntity entity = response.getEntity();
			int response_code = response.getStatusLine().getStatusCode();
			
			Log.i(CATTAG, "--[run]-- Response status code="+response.getStatusLine().getStatusCode());
			
			// The body is read, and only logged, for codes other than 200 and 403; it is never
			// passed to the caller.
			if (response_code == 200)
				status = "SUCCESS";
			else if (response_code == 403)
				status = "REGISTRATION_NOT_CONFIRMED";
			else
				Log.i(CATTAG, "ENTITY ="+EntityUtils.toString(entity));
		}
		catch(Exception e) {
			Log.i(CATTAG, "--[run]-- [EXCEPTION] >> "+e.toString());
		}
		
    // Reached after both the normal and the exception path, so exactly one message is sent
    // whenever a handler is present; details is always empty.
    if (this.handler!=null) {
       Message msg = new Message();
       Bundle data = new Bundle();
       data.putString("status", status);
       data.putString("details", "");
       msg.setData(data);
       this.handler.sendMessage(msg);      
    }   
	}
	
}
