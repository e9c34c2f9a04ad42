/*
 * Sends an HTTP DELETE to the SupportActionProposal endpoint for one action proposal id and
 * reports back through a Handler message. The message's Bundle carries "status" and "details"
 * strings. run() first checks connectivity through NetworkManager; without a network it sends
 * FAILED with NO_NETWORK_CONNECTION and makes no request. Otherwise it builds the URL from the
 * ws_url resource and the stored id, adds the bearer token and executes the request synchronously
 * on the calling thread.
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
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.impl.client.DefaultHttpClient;

public class DELETE_Support_action_proposal extends AsyncRequest {
	
	private static String CATTAG = "DELETE_Support_action_proposal";
	private static String END_POINT = "/api/SupportActionProposal";
	
	private Context context = null;
	private String token = null;
	private Handler handler = null;
	
	private int action_proposal_rid = 0;
	private String url = null;
	
	public DELETE_Support_action_proposal(Context ctx, String token, Handler handler, int action_proposal_rid) {
		this.context = ctx;
		this.token = token;
		this.handler = handler;
		this.action_proposal_rid = action_proposal_rid;
	}
	
	@Override
	public String toString() {
		return "context="+context.toString()+", token="+token+", action_proposal_rid="+action_proposal_rid;
	}
	
	public void run() {
		// The handler null check is part of the offline test: when the handler is null, the code
		// takes the request branch even without a network.
		if (!NetworkManager.is_network_available(context) && handler != null) {
			Message msg = new Message();
			Bundle b = new Bundle();
			
			b.putString("status", "FAILED");
			b.putString("details", "NO_NETWORK_CONNECTION");
			
			msg.setData(b);
			handler.sendMessage(msg);
			
			Log.i(CATTAG, "NO_NETWORK_CONNECTION");
		} else {
			Log.i(CATTAG, "NETWORK_CONNECTION_OK");
			
			String base_url = context.getResources().getString(R.string.ws_url);
			// For example, id 7 gives <ws_url>/api/SupportActionProposal?actionProposalId=7.
			url = base_url+END_POINT+"?actionProposalId="+action_proposal_rid;
			
			HttpClient httpclient = new DefaultHttpClient();
	        HttpDelete httpdelete = new HttpDelete(url);
	        
	        // The token is always sent as a bearer header here, with no check for an empty value.
	        httpdelete.addHeader("Authorization", "Bearer "+token);

	        try {
	        	HttpResponse response = httpclient.execute(httpdelete);
	        	StatusLine status_line = response.getStatusLine();
	    		
	    		int response_code = status_line.getStatusCode();
	    		
	    		// Only 200 counts as success, and "details" is always empty here; if execute
	    		// throws, FAILED is sent from the catch below.
	    		if (response_code == 200) {
	    			Message msg = new Message();
	    			Bundle b = new Bundle();
	    			
	    			b.putString("status", "SUCCESS");
	    			b.putString("details", "");
	    			
	    			msg.setData(b);
	    			handler.sendMessage(msg);
	    		} else {
	    			Message msg = new Message();
	    			Bundle b = new Bundle();
	    			
	    			b.putString("status", "FAILED");
	    			b.putString("details", "");
	    			
	    			msg.setData(b);
	    			handler.sendMessage(msg);
	    		}
	        } catch (Exception e) {
	        	// Exceptions from execute or from reading the status end here with the same FAILED
	        	// bundle as a non-200 reply. Callers therefore cannot tell a transport error from
	        	// a rejected request.
	        	Message msg = new Message();
	        	Bundle b = new Bundle();
	        	b.putString("status", "FAILED");
	        	b.putString("details", "");
	        	msg.setData(b);
	        	handler.sendMessage(msg);
	        }
		}
	}
}
