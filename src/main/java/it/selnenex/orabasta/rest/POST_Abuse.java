/*
 * Reports abuse on a complaint and hands the outcome back through the caller's Handler. run()
 * POSTs a JSON body with ComplaintId and Explanation to /api/Abuse with the bearer token. It then
 * sends a Message whose Bundle carries response_code and response_body. The caller reads those two
 * keys in either outcome: the real status and body on success, or code 0 with the shared failure
 * string when anything throws. A code of 0 cannot be mistaken for an HTTP status.
 */
package it.selnenex.orabasta.rest;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import it.selnenex.orabasta.R;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class POST_Abuse extends AsyncRequest {

	private static String CATTAG = "POST_Abuse";
	private Context context;
	private Handler handler;
	
	private String url;
	private static String END_POINT = "/api/Abuse";
	
	private int complaint_rid;
	private String explanation;
	
	private String token;
	
	public POST_Abuse(Context context,
			String token,
			Handler handler,
			int complaint_rid,
			String explanation
			) {
		
		this.context = context;
		this.token = token;
		this.handler = handler;
		
		this.complaint_rid = complaint_rid;
		this.explanation = explanation;
	}
	
	public String toString() {
		
		return "context=" + context.toString() + ", token=" + token +
				", complaint_rid=" + complaint_rid +
				", explanation=" + explanation;
	}
	
	public void run() {

		String base_url = context.getResources().getString(R.string.ws_url);
		url = base_url + END_POINT;

		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(url);
		
		JSONObject req_payload = new JSONObject();

		// Only authorization is a request header; Content-Type is set on the entity below.
		httppost.addHeader("Authorization", "Bearer " + token);
		
		try {
			req_payload.put("ComplaintId", complaint_rid);
			req_payload.put("Explanation", explanation);

			HttpResponse response;
			StringEntity entity;

			// With complaint_rid 7 and explanation "spam" the body carries ComplaintId 7 and
			// Explanation "spam". It is encoded as UTF-8, so non-ASCII explanation text reaches
			// the server intact.
			entity = new StringEntity(req_payload.toString(), "UTF-8");
			entity.setContentType(new BasicHeader("Content-Type", "application/json"));

			httppost.setEntity(entity);

			response = httpclient.execute(httppost);

			// Statuses outside 2xx are not errors here. The code and body are forwarded as
			// received, so the handler must check response_code itself.
			String response_body = EntityUtils.toString(response.getEntity());
			
			// The status is read after the body has been consumed, and both end up in the same
			// Bundle.
			int response_code = response.getStatusLine().getStatusCode();

			Message msg = new Message();
			Bundle data = new Bundle();
			data.putInt("response_code", response_code);
			data.putString("response_body", response_body);
			msg.setData(data);
			// An exception sends the catch's message instead: response code 0 and the common
			// failure text as the body.
			handler.sendMessage(msg);

		} catch (Exception e) {
			Message msg = new Message();
			Bundle data = new Bundle();
			// These are the same two keys as on success, so the handler needs no separate path for
			// failures.
			data.putInt("response_code", 0);
			data.putString("response_body", context.getString(R.string.common__failed));
			msg.setData(data);
			handler.sendMessage(msg);
		}

	}
}
