/*
 * Records the current user's support for one action proposal on the web service and reports
 * SUCCESS or FAILED to a Handler. run checks connectivity, then sends an empty POST to
 * /api/SupportActionProposal. The proposal id goes in a query parameter and the token goes in a
 * Bearer Authorization header. Only status 200 counts as success, and the response body is never
 * read.
 */
package it.selnenex.orabasta.rest;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import it.selnenex.orabasta.R;
import it.selnenex.orabasta.utils.NetworkManager;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class POST_Support_action_proposal extends AsyncRequest {
  
  private static String CATTAG = "POST_Support_action_proposal";
	
  private static String END_POINT = "/api/SupportActionProposal";
  
  private String url;

  private String token;
  private int action_proposal_rid;
  
  private Context context;
  private Handler handler;
  
  /**
   * constructor
   */
  public POST_Support_action_proposal(Context context, String token, Handler handler, int action_proposal_rid) {
    this.context = context;
    this.token = token;
    this.handler = handler;
    this.action_proposal_rid = action_proposal_rid;
  } 
  
  /**
   * get object info as string
   */
  public String toString() {
    return "context="+this.context.toString() + ", " +
           "token="+this.token + ", " +
           "action_proposal_rid="+this.action_proposal_rid;
  }
  
  /**
   * 
   * 200 OK -> SUCCESS, otherwise FAILED
   * 
   */  
  public void run() {
    
    // check for network connection
    if (!NetworkManager.is_network_available(this.context) && handler!=null) {
      // The early return happens only when a handler exists; with a null handler the request is
      // still attempted.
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
    // The id is appended as a plain decimal, so rid 17 gives ?actionProposalId=17 after the base
    // URL and endpoint.
    this.url = base_url + END_POINT + "?actionProposalId=" + this.action_proposal_rid;
    
    HttpClient httpclient = new DefaultHttpClient();
    HttpPost httppost = new HttpPost(this.url);

    // The Bearer prefix is added here, so the token field must hold the bare access token.
    httppost.addHeader("Authorization", "Bearer " + this.token);

    // An exception, e.g. a dropped connection, is reported as FAILED with empty details.
    try {
      HttpResponse response = httpclient.execute(httppost);
      // Any other success code, such as 201 or 204, is reported as FAILED and cannot be told apart
      // from a server error or a rejection.
      if (response.getStatusLine().getStatusCode() == 200) {
        Message msg = new Message();
        Bundle data = new Bundle();
        data.putString("status", "SUCCESS");
        data.putString("details", "");        
        msg.setData(data);
        this.handler.sendMessage(msg);      
      } else {
        Message msg = new Message();
        Bundle data = new Bundle();
        data.putString("status", "FAILED");
        data.putString("details", "");        
        msg.setData(data);
        this.handler.sendMessage(msg);
      }
    }
    catch(Exception e) {
      Message msg = new Message();
      Bundle data = new Bundle();
      data.putString("status", "FAILED");
      data.putString("details", "");
      msg.setData(data);
      this.handler.sendMessage(msg);
    }           
  }

} // end class
