/*
 * Sends an HTTP DELETE to the SupportComplaint endpoint for one complaint id and reports the
 * outcome as a Handler message whose Bundle holds "status" and "details". run() checks
 * connectivity first and, when offline, sends FAILED with NO_NETWORK_CONNECTION without contacting
 * the server. Otherwise the URL is built from the ws_url resource and the request is executed
 * synchronously with the bearer token.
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

public class DELETE_Support_complaint extends AsyncRequest {
	
	private static String CATTAG = "DELETE_Support_complaint";
	private static String END_POINT = "/api/SupportComplaint";
	
	private Context context = null;
	private String token = null;
	private Handler handler = null;
	
	private int complaint_rid = 0;
	private String url = null;
	
	public DELETE_Support_complaint(Context ctx, String token, Handler handler, int complaint_rid) {
		this.context = ctx;
		this.token = token;
		this.handler = handler;
		this.complaint_rid = complaint_rid;
	}
	
	@Override
	public String toString() {
		return "context="+context.toString()+", token="+token+", complaint_rid="+complaint_rid;
	}
	
	public void run() {
		// With a null handler this condition is false, so the request is attempted regardless of
		// connectivity.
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
			// For example, complaint_rid 15 gives <ws_url>/api/SupportComplaint?ComplaintId=15.
			url = base_url+END_POINT+"?ComplaintId="+complaint_rid;
			
			HttpClient httpclient = new DefaultHttpClient();
			HttpDelete httpdelete = new HttpDelete(url);
			
			httpdelete.addHeader("Authorization", "Bearer "+token);
			
			try {
				HttpResponse response = httpclient.execute(httpdelete);
				StatusLine status_line = response.getStatusLine();
				
				int response_code = status_line.getStatusCode();
				
				// Only status 200 yields SUCCESS. Every other code yields FAILED with empty
				// details, the same bundle a thrown exception produces below.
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
