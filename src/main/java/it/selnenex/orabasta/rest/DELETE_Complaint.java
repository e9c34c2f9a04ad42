/*
 * Sends an HTTP DELETE for one complaint to the web service and reports the result to a Handler as
 * an empty message. The constructor stores the context, bearer token, handler and complaint id.
 * run() builds the URL from the ws_url string resource and executes the request on the calling
 * thread. It then sends what=1 for status 200 and what=0 for any other status.
 */
package it.selnenex.orabasta.rest;

import android.content.Context;
import android.os.Handler;

import it.selnenex.orabasta.R;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.impl.client.DefaultHttpClient;

public class DELETE_Complaint extends AsyncRequest {
	
	private static String CATTAG = "DELETE_Complaint";
	private static String END_POINT = "/api/Complaints";
	
	private Context context = null;
	private String token = null;
	private Handler handler = null;
	
	private int complaint_rid = 0;
	private String url = null;
	
	public DELETE_Complaint(Context ctx, String token, Handler handler, int complaint_rid) {
		this.context = ctx;
		this.token = token;
		this.handler = handler;
		this.complaint_rid = complaint_rid;
	}
	
	@Override
	public String toString() {
		return "context="+context.toString()+", token="+token+", complaint_rid="+complaint_rid;
	}
	
	/**
	 * Performs the network call synchronously on whichever thread invokes run().
	 */
	public void run() {
		String base_url = context.getResources().getString(R.string.ws_url);
		// For example, complaint_rid 42 gives <ws_url>/api/Complaints?ComplaintId=42.
		url = base_url+END_POINT+"?ComplaintId="+complaint_rid;
		
		HttpClient httpclient = new DefaultHttpClient();
        HttpDelete httpdelete = new HttpDelete(url);
        
        httpdelete.addHeader("Authorization", "Bearer "+token);
        
        try {
        	HttpResponse response = httpclient.execute(httpdelete);
        	StatusLine status_line = response.getStatusLine();
    		
    		int response_code = status_line.getStatusCode();
    		
    		// Only 200 counts as success, so codes such as 204 still send what=0.
    		if (response_code == 200) {
    			handler.sendEmptyMessage(1);
    		} else {
    			handler.sendEmptyMessage(0);
    		}
        } catch (Exception e) {
        	
        }
	}
}
