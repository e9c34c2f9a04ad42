/*
 * Asks the web service to resend a confirmation email for one address and forwards the outcome to
 * a Handler. run builds the URL with the address as the emailAddress query parameter and sends an
 * empty POST with no connectivity check. Status 200 maps to SUCCESS and any other code to FAILED,
 * and the raw response body is attached either way.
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

public class POST_Resend_email extends AsyncRequest {
	
	private static String CATTAG = "POST_Resend_email";
	
  private static String END_POINT = "/api/ResendConfirmationEmail";
	
	private String url;

	private String email;
	
	private Context context;
	private Handler handler;
  
  /**
   * constructor
   */
	public POST_Resend_email(Context context, Handler handler, String email) {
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
	 * 200 OK -> SUCCESS, otherwise FAILED; the response body is returned whenever a response arrives
	 * 
	 */  
	public void run() {
    String base_url = this.context.getResources().getString(R.string.ws_url);
    this.url = base_url + END_POINT + "?emailAddress=" + Uri.encode(this.email);

		HttpClient httpclient = new DefaultHttpClient();
		
		HttpPost httppost = new HttpPost(this.url);
		
		try {

			HttpResponse response = httpclient.execute(httppost);
			HttpEntity entity = response.getEntity();
			int response_code = response.getStatusLine().getStatusCode();
			
			Message msg = new Message();
			Bundle data = new Bundle();
			// The status is decided before the body is read, so a non-200 reply still delivers its
			// body text for the caller to inspect.
			if (response_code == 200)
				data.putString("status", "SUCCESS");
			else data.putString("status", "FAILED");
			
			data.putString("response_body", EntityUtils.toString(entity));

			msg.setData(data);
			// The handler is used without a null check; an exception is logged and reported as
			// FAILED with no body.
			this.handler.sendMessage(msg);				
		}
		catch(Exception e) {
			Log.i(CATTAG, "--[run]-- [EXCEPTION] >> "+e.toString());
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putString("status", "FAILED");
			msg.setData(data);
			this.handler.sendMessage(msg);
		}		
	}

} // end class
