/*
 * Registers a new account on the web service and reports the outcome to a Handler as a Bundle
 * message. run first checks connectivity and clears the locally stored user. It then POSTs a JSON
 * body built from the constructor fields to the ws_url value plus /api/Registration. A 201 reply's
 * ConsumerId and AccessToken are inserted as the user row through the content provider. Any
 * parseable JSON reply, whatever its status, is reported as SUCCESS with its response code, so
 * callers must check response_code; a failed network check and any exception are reported as
 * FAILED.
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
import it.selnenex.orabasta.utils.LoginManager;
import it.selnenex.orabasta.utils.NetworkManager;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class POST_Registration extends AsyncRequest {
	
  private static String CATTAG = "POST_Registration";
  private static String END_POINT = "/api/Registration";
  
  private String url;

  private String identityReference;
  private String password;
  private String nickname;
  /**
   * Sent unchanged as the integer Privacy field of the request body.
   */
  private int use_my_info;
  
  private Context context;
  private Handler handler;
  
  /**
   * constructor
   */
  public POST_Registration(Context context, Handler handler, String identityReference, String password, String nickname, int use_my_info) {
    this.context = context;
    this.handler = handler;
    this.identityReference = identityReference;
    this.password = password;
    this.nickname = nickname;
    this.use_my_info = use_my_info;
  } 
  
  /**
   * get object info as string
   */
  public String toString() {
    return "context="+this.context.toString() + ", " +
           "identityReference="+this.identityReference + ", " +
           "password="+this.password + ", " +
           "nickname="+this.nickname + ", " +
           "use_my_info="+this.use_my_info;  
  }
  
	/**
	 * 
	 * <br/>201 Created: user information stored on local database
	 * <br/>any other code: only the registration result is returned
	 * 
	 */  
	public void run() {
    
    // check for network connection
    if (!NetworkManager.is_network_available(this.context) && handler!=null) {
      // This message is sent only when a handler exists; with a null handler the network check
      // does not stop the run, and the request is still attempted.
      Message msg = new Message();
      Bundle data = new Bundle();
      data.putString("status", "FAILED");
      data.putString("details", "NO_NETWORK_CONNECTION");
      msg.setData(data); 
      this.handler.sendMessage(msg); 
      Log.i(CATTAG, "NO_NETWORK_CONNECTION");
      return;
    } else Log.i(CATTAG, "NETWORK_CONNECTION_OK");
		
    String base_url = this.context.getResources().getString(R.string.ws_url);
    this.url = base_url + END_POINT;
    
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(this.url);
		JSONObject request_payload = new JSONObject();
		
		// clear user data
		LoginManager.clear_user(this.context.getContentResolver());
		
		try {

			request_payload.put("IdentityReference", this.identityReference);
			request_payload.put("Password", this.password);
			request_payload.put("Nickname", this.nickname);
			request_payload.put("Privacy", this.use_my_info);
	
			StringEntity request_entity = new StringEntity(request_payload.toString(), "UTF-8");
			request_entity.setContentType(new BasicHeader("Content-Type", "application/json"));

			httppost.addHeader("Content-Type", "application/json");
			httppost.setEntity(request_entity);

			HttpResponse response = httpclient.execute(httppost);
			HttpEntity response_entity = response.getEntity();
			int response_code = response.getStatusLine().getStatusCode();
			// The body must be JSON on every status; a non-JSON body throws, and the catch below
			// then reports FAILED.
			JSONObject response_payload = new JSONObject(EntityUtils.toString(response_entity));
			// These defaults are reported for any non-201 reply: consumer_rid 0 and an empty
			// access token.
			int consumer_rid = 0;
			String access_token = "";
			String registration_result = "";
			
			// Only 201 counts as a completed registration; 200 or any other code goes to the else
			// branch and stores nothing locally.
			if (response.getStatusLine().getStatusCode() == 201) {
				// get registration data
				consumer_rid = response_payload.getInt("ConsumerId");
				access_token = response_payload.getString("AccessToken");
				registration_result = response_payload.getString("RegistrationResult");
				// create user information on local database
				ContentValues values = new ContentValues();
				// The same ConsumerId is read again as a string for the stored row, so a reply
				// with ConsumerId 42 gives consumer_rid 42 in the message and rid "42" in the
				// database.
				values.put("rid", response_payload.getString("ConsumerId"));
				values.put("oauth_token", response_payload.getString("AccessToken"));
				values.put("email_address", this.identityReference);
				values.put("nickname", this.nickname);
				values.put("forum_image", "");
				String uri = "content://it.selnenex.orabasta/user";
				this.context.getContentResolver().insert(Uri.parse(uri), values);
			} else {
				// A non-201 reply must still carry RegistrationResult; if the key is absent,
				// getString throws and the catch reports FAILED.
				registration_result = response_payload.getString("RegistrationResult");
			}		

	    if (this.handler!=null) {
	      Message msg = new Message();
	    	Bundle data = new Bundle();
	    	// SUCCESS here means a JSON reply was parsed, not that the account was created; a 409
	    	// reply, for instance, still arrives as SUCCESS with response_code 409.
	    	data.putString("status", "SUCCESS");
	    	data.putInt("response_code", response_code);
	    	data.putInt("consumer_rid", consumer_rid);
	    	data.putString("access_token", access_token);
	    	data.putString("registration_result", registration_result);
	    	msg.setData(data);
	    	this.handler.sendMessage(msg);    	 	    
	    }	    		
		}
		catch(Exception e) {
	    // Failures here also include a 201 body missing any of the three fields, or an insert that
	    // throws; the message then carries empty details and registration_result but no
	    // response_code.
	    if (this.handler!=null) {
	      Message msg = new Message();
	    	Bundle data = new Bundle();
	    	data.putString("status", "FAILED");
	    	data.putString("details", "");
	    	data.putString("registration_result", "");
	    	msg.setData(data);
	    	this.handler.sendMessage(msg);
	    }
		}		
	}

} // end class
