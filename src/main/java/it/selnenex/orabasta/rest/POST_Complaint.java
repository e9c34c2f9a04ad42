/*
 * Files a new complaint. run reads the last known coarse location, builds a JSON payload from the
 * constructor fields and those coordinates, and posts it with the Bearer token. From the parsed
 * response it sends the handler the new complaint id, a "defendant - subject" label and the
 * FirstHelpHtmlContent HTML. Nothing reaches the handler when the response is null, a key is
 * missing or any exception is thrown.
 */
package it.selnenex.orabasta.rest;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import it.selnenex.orabasta.R;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class POST_Complaint extends AsyncRequest {

	private static String CATTAG = POST_Complaint.class.getSimpleName();
	private static String END_POINT = "/api/Complaints";
	private Context context;
	private String url;
	private Handler handler;
	private String token;
	private String defendant_name;
	private int defendant_category_rid;
	private String address;
	private int subject_rid;
	private String subject_name;
	private String free_subject;
	private String description;
	private String ip_address;


	public POST_Complaint(Context context, String token, Handler handler,
			String defendant_name, int defendant_category_rid,
			String address, int subject_rid, String subject_name, String free_subject,
			String description, String ip_address) {
		
		// The value is set again below from the argument, with null turned into "".
		this.free_subject = "";
		
		this.context = context;
		this.token = token;
		this.handler = handler;
		this.defendant_name = defendant_name;
		this.defendant_category_rid = defendant_category_rid;
		this.address = address;
		this.subject_rid = subject_rid;
		this.subject_name = subject_name;
		// The emptiness of free_subject decides between the free and the predefined subject, both
		// in the payload and in the label sent to the handler.
		this.free_subject = free_subject == null? "" : free_subject;
		this.description = description;
		this.ip_address = ip_address;
	}

	public String toString() {
		return "context=" + context.toString()
				+ ", token=" + this.token
				+ ", defendant_name=" + defendant_name
				+ ", defendant_category_rid=" + defendant_category_rid
				+ ", address =" + address
				+ ", subject_rid=" + subject_rid
				+ ", free_subject=" + free_subject
				+ ", description=" + description
				+ ", ip_address=" + ip_address;
	}

	public void run() {


		// The location lookup runs before any network I/O, on whatever thread calls run.
		LocationManager lm = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
		// get the best provider (GPS or Network)
		Criteria criteria = new Criteria();
		criteria.setAltitudeRequired(false);
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);
		criteria.setCostAllowed(false);
		// Passing false lets the provider be chosen even if it is disabled; the last known
		// location may then be null.
		String provider = lm.getBestProvider(criteria, false);
		Location location = lm.getLastKnownLocation(provider);
		// With no known fix, 0.0 and 0.0 are sent as the coordinates.
		double latitude = 0.0, longitude = 0.0;
		if(location!=null){
			latitude = location.getLatitude();
			longitude = location.getLongitude();
		}
		Log.i(CATTAG, "latitude=" + latitude + ", longitude=" + longitude);

		String base_url = this.context.getResources().getString(R.string.ws_url);	
		url = base_url + END_POINT;
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(url);
		
		// Add data
		JSONObject requestPayload = new JSONObject();
		httppost.addHeader("Accept", "application/json");
		try {

			httppost.addHeader("Authorization", "Bearer " + token);

			// A category id of -1 means none, so the key is left out.
			if (this.defendant_category_rid != -1) {
				requestPayload.put("DefendantCategoryId", this.defendant_category_rid);
			}

		
			requestPayload.put("Description", description);

			// For example, free_subject "Noise" sends FreeSubject "Noise" and no
			// PredefinedSubjectId; "" sends PredefinedSubjectId with subject_rid instead.
			if (this.free_subject != null && !this.free_subject.equals("")) {
				requestPayload.put("FreeSubject", this.free_subject);
			} else {
				requestPayload.put("PredefinedSubjectId", this.subject_rid);
			}

			requestPayload.put("DefendantName", defendant_name);
			requestPayload.put("LocationDescription", this.address);
			// The originator is always sent as 0.
			requestPayload.put("DefendantOriginator", 0);

			JSONObject coords = new JSONObject();
			coords.put("Longitude", longitude);
			coords.put("Latitude", latitude);
			requestPayload.put("Coordinate", coords);
			requestPayload.put("IpAddress", ip_address);
			StringEntity requestEntity = new StringEntity(requestPayload.toString(), "UTF-8");
			requestEntity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
			// Content-Type is set on both the entity and the request.
			httppost.addHeader("Content-Type", "application/json");
			httppost.setEntity(requestEntity);


			HttpResponse response;
			response = httpclient.execute(httppost);

			if(response!=null){

				HttpEntity responseEntity = response.getEntity();
				// The status code is not checked; a non-JSON body throws into the outer catch.
				JSONObject responsePayload = new JSONObject(EntityUtils.toString(responseEntity));

				try {

					Bundle bundle = new Bundle();

					bundle.putInt("complaint_rid", responsePayload.getInt("ComplaintId"));
					if (!free_subject.equals("")) {
						// For example, defendant "Corner Shop" with free subject "Noise" gives
						// "Corner Shop - Noise".
						bundle.putString("defendant_and_subject", this.defendant_name + " - " + this.free_subject);
					} else {
						bundle.putString("defendant_and_subject", this.defendant_name + " - " + this.subject_name);
					}
					bundle.putString("first_help_html_content", responsePayload.getString("FirstHelpHtmlContent"));
					
					Message msg = Message.obtain();
					msg.setData(bundle);
					// The message has no what code; the receiver reads only the bundle.
					this.handler.sendMessage(msg);

				} catch (JSONException je) {

				}

			}


		} catch (Exception e) {

		}
	}

}
