package com.daltetra.mcmsdk.io;

import android.content.Context;

import com.daltetra.mcmsdk.utils.Constants;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Plain HTTP GET for MCM requests that need the response, with the MCM connect and read timeout.
 * The caller reads and closes the response entity.
 */
public class ConnectionClient {

	public static final String TAG = ConnectionClient.class.getSimpleName();

	/**
	 * Sends a GET to url, with queryParams (when not null) URL-encoded and appended to its query.
	 */
	@SuppressWarnings("deprecation")
	public HttpResponse getInputStreamFromURLByGet(Context context, String url, List<NameValuePair> queryParams) throws IOException {
		HttpParams httpParams = new BasicHttpParams();
		// The same constant is used for the connect timeout and the socket read timeout, both in
		// milliseconds.
		HttpConnectionParams.setConnectionTimeout(httpParams, Constants.TIMEOUT_CONNECT_MO2O);
		HttpConnectionParams.setSoTimeout(httpParams, Constants.TIMEOUT_CONNECT_MO2O);
		// A new client is made on every call; no connection is shared between requests.
		DefaultHttpClient client = new DefaultHttpClient(httpParams);

		String fullUrl = url;
		if (queryParams != null && !queryParams.isEmpty()) {
			// Builds "name=value" pairs joined by "&", encoded with Constants.ENCODING.
			String query = URLEncodedUtils.format(queryParams, Constants.ENCODING);
			if (!fullUrl.contains("?")) {
				fullUrl += "?";
			} else if (!fullUrl.endsWith("?") && !fullUrl.endsWith("&")) {
				fullUrl += "&";
			}
			fullUrl += query;
		}

		HttpGet httpGet = new HttpGet(fullUrl);
		return client.execute(httpGet);
	}
}
