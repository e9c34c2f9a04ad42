/*
 * Updates the signed-in user's nickname and notification preference on the web service, and copies
 * a successful nickname change into the local user table. run sends a PUT with a JSON body and a
 * Bearer token to /api/Profile, with no connectivity check. It maps 200 to SUCCESS, 400 to
 * NOT_AVAILABLE, and every other outcome, exceptions included, to FAILED. At the end it sends one
 * message carrying the status and the requested nickname to the handler.
 */
package it.selnenex.orabasta.rest;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import it.selnenex.orabasta.R;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class PUT_Profile extends AsyncRequest {
  
  private static String CATTAG = "PUT_Profile";
  private static String END_POINT = "/api/Profile";
  
  private String url;
	
  private String token;
	private String nickname;
  private boolean available_for_notifications;
  
  private Context context;
  private Handler handler;
  
  /**
   * constructor
   */
  public PUT_Profile(Context context, Handler handler, String token, String nickname, boolean available_for_notifications) {
    this.context = context;
    this.handler = handler;
    this.token = token;
    this.nickname = nickname;
    this.available_for_notifications = available_for_notifications;
  } 
  
  /**
   * get object info as string
   */
  public String toString() {
    return "context="+this.context.toString() + ", " +
           "token="+this.token + ", " +
           "nickname="+this.nickname + ", " +
           "available_for_notifications="+this.available_for_notifications; 
  }
  
  /**
   * 200 OK -> SUCCESS, nickname updated on local database
   * <br/>400 Bad Request -> NOT_AVAILABLE
   * <br/>otherwise FAILED
   * 
   */  
  public void run() {
    Log.i(CATTAG, "PUT_Profile=nickname="+this.nickname + ", " +
                  "available_for_notifications="+this.available_for_notifications);
    
    String base_url = this.context.getResources().getString(R.string.ws_url);
    this.url = base_url + END_POINT;
		
    HttpClient httpclient = new DefaultHttpClient();
    // Stays FAILED unless a 200 or 400 reply arrives; the empty catch swallows exceptions, so they
    // also end as FAILED.
    String status = "FAILED";
		
    HttpPut httpput = new HttpPut(this.url);
		
    httpput.addHeader("Authorization", "Bearer " + this.token);
    
    JSONObject request_payload = new JSONObject();
    try {
    	request_payload.put("Nickname", this.nickname);
    	// Serialized as a JSON boolean, so the body has the form {"Nickname":...,
    	// "AvailableForNotifications":true} or false.
    	request_payload.put("AvailableForNotifications", this.available_for_notifications);
    	
      StringEntity request_entity = new StringEntity(request_payload.toString(), "UTF-8");
    	
      httpput.addHeader("Content-Type", "application/json");
    	httpput.setEntity(request_entity);

      HttpResponse response = httpclient.execute(httpput);
      response.getEntity();
			
      int response_code = response.getStatusLine().getStatusCode();
      
      Log.i(CATTAG, "--[run]-- response_code="+response_code);
      
      if (response_code == 200) {
        ContentValues values = new ContentValues();
        values.put("nickname", this.nickname);
        String uri = "content://it.selnenex.orabasta/user";
        // The update passes no selection, so the content provider for this URI decides which user
        // rows change; the notification flag is not stored locally.
        this.context.getContentResolver().update(Uri.parse(uri), values, null, null);
        status = "SUCCESS";
      } else if (response_code == 400) {
        // Leaves the local row unchanged, the same as a FAILED outcome.
        status = "NOT_AVAILABLE";
      }
    }
    catch(Exception e) {
    }
		
    // return response
    Message msg = new Message();
    Bundle data = new Bundle();
    data.putString("status", status);
    // The nickname sent back is the one requested, not one confirmed by the server, so it is
    // present even when the status is FAILED.
    data.putString("nickname", this.nickname);
    msg.setData(data);
    this.handler.sendMessage(msg);
  }

} // end class
