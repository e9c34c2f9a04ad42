/*
 * Uploads a local image file as the user's profile picture. run sends it as a multipart part named
 * Image, authorized with the Bearer token. On 201 it downloads the returned ImageUrl, stores it as
 * forum_image in the user provider and sends message 1; other codes or exceptions send 0. The
 * local file is deleted in the finally block on every path.
 */
package it.selnenex.orabasta.rest;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import it.selnenex.orabasta.R;
import it.selnenex.orabasta.utils.ImageManager;

import java.io.File;
import java.nio.charset.Charset;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class POST_Profile_image extends AsyncRequest {

	private static String CATTAG = POST_Profile_image.class.getSimpleName();
	private static String END_POINT = "/api/ProfileImage";
	private Context context;
	private Handler handler;
	private String token;
	private String file_name;
	private File file;

	public POST_Profile_image(Context context, String token, Handler handler, String file_name) {
		this.context = context;
		this.token = token;
		this.handler = handler;
		this.file_name = file_name;
		// The File is built once from the path; file_name is kept only for toString.
		file = new File(file_name);
	}

	public String toString() {
		return "context=" + context.toString()
				+ ", token=" + this.token
				+ ", file_name=" + file_name;
	}

	public void run() {

		try {

			String base_url = this.context.getResources().getString(R.string.ws_url);
			String url = base_url + END_POINT;
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(url);

			httppost.addHeader("Authorization", "Bearer " + token);
			// Browser-compatible multipart uses the fixed boundary string, with UTF-8 for the part
			// headers.
			MultipartEntity mpEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, "--MyBoundary--",  Charset.forName("UTF-8"));
			mpEntity.addPart("Image", new FileBody(file));
			httppost.setEntity(mpEntity);

			HttpResponse response = httpclient.execute(httppost);

			// A null response sends no message, but the file is still deleted.
			if(response!=null){

				HttpEntity responseEntity = response.getEntity();
				// The body is parsed before the status check, so a non-JSON error body throws and
				// the handler gets 0 from the catch below.
				JSONObject responsePayload = new JSONObject(EntityUtils.toString(responseEntity));

				if(response.getStatusLine().getStatusCode() == HttpStatus.SC_CREATED){

					// A 201 body without ImageUrl throws, and the handler gets 0.
					String image_url = responsePayload.getString("ImageUrl");

					//download the image
					ImageManager.download(this.context, image_url);

					ContentValues values = new ContentValues();
					values.put("forum_image", image_url);
					String uri = "content://it.selnenex.orabasta/user";
					this.context.getContentResolver().update(Uri.parse(uri), values, null, null);
					
					this.handler.sendEmptyMessage(1);
				} else {
					this.handler.sendEmptyMessage(0);
				}        
			}

		} catch (Exception e) {
			this.handler.sendEmptyMessage(0);
		} finally {
			// The file is gone after run, so callers must not need it once the request is started.
			file.delete();
		}

	}

}
