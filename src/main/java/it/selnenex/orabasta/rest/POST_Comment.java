/*
 * Runs one background request. run builds the URL from ws_url, posts the description, complaint id
 * and IP address as JSON with the token as a Bearer header, and signals the handler with a single
 * empty message.
 */
package it.selnenex.orabasta.rest;

import android.content.Context;
import android.os.Handler;

import it.selnenex.orabasta.R;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

/**
 * Posts a comment on a complaint; the handler gets message 1 only on 201 Created and 0 on other
 * codes or errors.
 */
public class POST_Comment extends AsyncRequest {

	private static String CATTAG = POST_Comment.class.getSimpleName();
	private static String END_POINT = "/api/Comment";
	private Context context;
	private String url;
	private Handler handler;
	private String token;
	private String description;
	private int complaint_rid;
	private String ip_address;


	public POST_Comment(Context context, String token, Handler handler, String description, int complaint_rid, String ip_address) {
		this.context = context;
		this.token = token;
		this.handler = handler;
		this.description = description;
		this.complaint_rid = complaint_rid;
		this.ip_address = ip_address;
	}

	public String toString() {
		return "context=" + context.toString()
				+ ", token=" + this.token
				+ ", description=" + description
				+ ", complaint_rid=" + complaint_rid
				+ ", ip_address=" + ip_address;
	}

	public void run() {

		String base_url = this.context.getResources().getString(R.string.ws_url);	
		url = base_url + END_POINT;
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(url);
		
		
		// Add data
		JSONObject requestPayload = new JSONObject();
		httppost.addHeader("Authorization", "Bearer " + token);
		try {
			requestPayload.put("Description", description);
			requestPayload.put("ComplaintId", complaint_rid);
			requestPayload.put("IpAddress", ip_address);
			StringEntity requestEntity = new StringEntity(requestPayload.toString(), "UTF-8");
			requestEntity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
			httppost.setEntity(requestEntity);

			// Send the request
			HttpResponse response = httpclient.execute(httppost);


			// Any other status, or an exception, sends 0: the comment was not posted.
			if(response.getStatusLine().getStatusCode() == HttpStatus.SC_CREATED){
				// A 200 OK, for example, still sends 0, because only 201 counts.
				this.handler.sendEmptyMessage(1);
			} else {
				this.handler.sendEmptyMessage(0);
			}



		} catch (Exception e) {
			// A null response also ends here, through getStatusLine; with a non-null handler each
			// run sends exactly one message.
			this.handler.sendEmptyMessage(0);
		}
	}

}
