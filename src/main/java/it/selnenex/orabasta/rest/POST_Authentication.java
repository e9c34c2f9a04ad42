/*
 * Logs a user in against the web service and caches the result in the app's user content provider,
 * then reports one outcome to the handler. With no network it sends FAILED and
 * NO_NETWORK_CONNECTION. Otherwise it clears the stored user and posts the credentials as JSON. On
 * 201 it inserts the consumer id, access token and notification counts, then uses that token to
 * fetch the profile and update the same user row. The final message carries a status of FAILED,
 * NO_NICKNAME, SUCCESS or REGISTRATION_NOT_CONFIRMED, plus the nickname.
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
import it.selnenex.orabasta.utils.ImageManager;
import it.selnenex.orabasta.utils.LoginManager;
import it.selnenex.orabasta.utils.NetworkManager;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class POST_Authentication extends AsyncRequest {

	private static String CATTAG = POST_Authentication.class.getSimpleName();
	/**
	 * Each path is appended to the ws_url string resource; the url field holds the authentication
	 * URL first and the profile URL after a 201.
	 */
	private static String AUTH_END_POINT = "/api/Authentication";
	private static String PROF_END_POINT = "/api/Profile";
	private Context context;
	private String url;
	private Handler handler;
	private String identityReference;
	private String password;

	public POST_Authentication(Context context, Handler handler,
			String identityReference, String password) {
		this.context = context;
		this.handler = handler;
		this.identityReference = identityReference;
		this.password = password;
	}

	public String toString() {
		return "context=" + context.toString()
				+ ", identityReference=" + identityReference + ", password="
				+ password;
	}

	public void run() {

		// The no-network branch is taken only when a handler exists; with a null handler the
		// request is attempted whatever the connectivity.
		if (!NetworkManager.is_network_available(this.context) && handler != null) {
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putString("status", "FAILED");
			data.putString("details", "NO_NETWORK_CONNECTION");
			msg.setData(data);
			handler.sendMessage(msg);
			Log.i(CATTAG, "NO_NETWORK_CONNECTION");
		} else {
			Log.i(CATTAG, "NETWORK_CONNECTION_OK");

			// The status stays FAILED unless a branch below changes it, so an exception, an
			// unexpected code or an incomplete profile all report FAILED.
			String status = "FAILED";
			String nickname = "";
			String base_url = this.context.getResources().getString(R.string.ws_url);	
			url = base_url + AUTH_END_POINT;
			
			HttpClient httpclient = new DefaultHttpClient();

			// The stored user is cleared before the request, so a failed login leaves no user row
			// behind.
			LoginManager.clear_user(this.context.getContentResolver());

			HttpPost auth_httppost = new HttpPost(url);

			// Add data
			JSONObject auth_request_payload = new JSONObject();
			try {
				auth_request_payload.put("IdentityReference", this.identityReference);
				auth_request_payload.put("Password", this.password);
				StringEntity auth_request_entity = new StringEntity(auth_request_payload.toString(), "UTF-8");
				auth_httppost.addHeader("Content-Type", "application/json");
				auth_httppost.setEntity(auth_request_entity);

				HttpResponse auth_response = httpclient.execute(auth_httppost);
				HttpEntity auth_response_entity = auth_response.getEntity();

				int auth_response_code = auth_response.getStatusLine().getStatusCode();

				// Read the response payload
				if (auth_response_code == HttpStatus.SC_CREATED) {
					// The body is read only on 201 Created; a missing key makes getInt or
					// getString throw into the outer catch before the insert, leaving status
					// FAILED.
					JSONObject auth_response_payload = new JSONObject(EntityUtils.toString(auth_response_entity));

					// Save the relevant authentication info
					int consumer_rid =  auth_response_payload.getInt("ConsumerId");
					String access_token = auth_response_payload.getString("accessToken");

					// The four counters come from the nested NotificationSummary object and are
					// stored in the same row as the token.
					JSONObject notification_summary = auth_response_payload.getJSONObject("NotificationSummary");

					int nb_new_action_reports = notification_summary.getInt("NbrOfNewActionReports");
					int nb_new_action_proposals = notification_summary.getInt("NbrOfNewActionProposals");
					int nb_updated_complaints_you_supported = notification_summary.getInt("NbrOfUpdatedComplaintsYouSupported");
					int nb_updated_complaints_you_created = notification_summary.getInt("NbrOfUpdatedComplaintsCreatedByYou");
					
					//saving the auth info to the content provider
					ContentValues auth_values = new ContentValues();
					auth_values.put("rid", consumer_rid);
					auth_values.put("oauth_token", access_token);
					auth_values.put("email_address", identityReference);
					auth_values.put("nb_new_action_reports", nb_new_action_reports);
					auth_values.put("nb_new_action_proposals", nb_new_action_proposals);
					auth_values.put("nb_updated_complaints_you_supported", nb_updated_complaints_you_supported);
					auth_values.put("nb_updated_complaints_you_created", nb_updated_complaints_you_created);
					
					String uri = "content://it.selnenex.orabasta/user";
					// The profile update below passes no selection and relies on this freshly
					// inserted row.
					this.context.getContentResolver().insert(Uri.parse(uri), auth_values);
					
					//AUT SUCCEDED

					// Send a GET request to the profile end point
					url = base_url + PROF_END_POINT;
					// The profile request reuses the same client and authenticates with the token
					// just issued.
					HttpGet prof_httpget = new HttpGet(url);
					prof_httpget.addHeader("Accept", "application/json");
					prof_httpget.addHeader("Authorization", "Bearer " + access_token);

					HttpResponse prof_response = httpclient.execute(prof_httpget);

					// The profile status code is not checked; whatever body arrives is parsed as
					// JSON.
					if (prof_response != null) {
						HttpEntity prof_response_entity = prof_response.getEntity();
						JSONObject prof_response_payload = new JSONObject(EntityUtils.toString(prof_response_entity));

						try {
							// A missing profile key here or below throws JSONException into the
							// inner catch, leaving status FAILED although the authentication row
							// is already stored.
							String forum_image = prof_response_payload.getString("ForumImage");
							ImageManager.download(this.context, forum_image);

							ContentValues prof_values = new ContentValues();
							prof_values.put("nickname", prof_response_payload.getString("Nickname")); // a JSONException is thrown if there is no nickname
							prof_values.put("email_address", identityReference);
							prof_values.put("rid", prof_response_payload.getLong("Id"));
							prof_values.put("available_for_notifications", prof_response_payload.getString("AvailableForNotifications"));
							prof_values.put("forum_image", forum_image);
							uri = "content://it.selnenex.orabasta/user";
							this.context.getContentResolver().update(Uri.parse(uri), prof_values, null, null);
							nickname = prof_response_payload.getString("Nickname");
							
							// For example, a nickname of "" or the text "null" gives NO_NICKNAME,
							// while "Mario" gives SUCCESS.
							if (nickname.equals("") || nickname.equals("null")) {
								status = "NO_NICKNAME";
							} else {
								status = "SUCCESS";
							}
						} catch (JSONException ex) { /* incomplete profile, status stays FAILED */ }
					}
				} else if (auth_response_code == HttpStatus.SC_FORBIDDEN) {
					// Only 403 Forbidden gets its own status; every other non-201 code keeps
					// FAILED.
					status = "REGISTRATION_NOT_CONFIRMED";
				}

			} catch (Exception e) {
				/* NO ACTION */
			}

			if (this.handler != null) {
				Message msg = new Message();
				Bundle data = new Bundle();
				data.putString("status", status);
				data.putString("nickname", nickname);
				// On this path details is always empty; only the no-network branch fills it.
				data.putString("details", "");
				msg.setData(data);
				this.handler.sendMessage(msg);
			}
		}
	}
}
