package com.daltetra.mcmsdk.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.daltetra.mcmsdk.controllers.Tracker;
import com.daltetra.mcmsdk.interfaces.IWebNotification;
import com.daltetra.mcmsdk.utils.Utils;

@SuppressLint("SetJavaScriptEnabled")
public class WebActivity extends TrackingActivity {
	private WebView mWebView;
	private Button closeButton;
	private String mURL;
	/**
	 * Pages that navigate to this exact URL close the activity; the match is by string equality.
	 */
	private final String URL_CLOSE = "mo2o://closewebview";

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Any failure here, such as a missing "WEB" extra or an unresolved resource, finishes the
		// activity.
		try {
			super.onCreate(savedInstanceState);

			Context ctx = this.getBaseContext();
			// Android requires window features to be requested before setContentView.
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			setContentView(Utils.getResourceIdentifier(ctx, "mt_web_layout", "layout"));
			this.mWebView = (WebView) findViewById(Utils.getResourceIdentifier(ctx, "vista1", "id"));
			this.closeButton = (Button) findViewById(Utils.getResourceIdentifier(ctx, "buttonClose", "id"));
			this.mWebView.getSettings().setJavaScriptEnabled(true);
			this.mURL = this.getIntent().getExtras().getString("WEB");

			this.mWebView.loadUrl(this.mURL);
			this.mWebView.setWebViewClient(new HelloWebViewClient());
			this.mWebView.getSettings().setBuiltInZoomControls(true);

			// The close button is optional; without it, the activity closes only through the close
			// URL or the back key.
			if (closeButton != null) {
				closeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
			}
		} catch (Exception e) {
			this.finish();
			e.printStackTrace();
		}

	}

	private class HelloWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// Returning true stops the WebView from loading the URL; false lets it load normally.
			boolean res = false;
			if (url.equals(URL_CLOSE)) {
				finish();
				res = true;
			} else if (!url.equals(mURL)) {

				Tracker tracker = Tracker.getInstance(WebActivity.this);
				Context webNotifContext = tracker.getWebNotifContext();

				// The callback is made only when the context implements IWebNotification; a null
				// context fails instanceof and is skipped.
				if (webNotifContext instanceof IWebNotification) {
					((IWebNotification) webNotifContext).onOpenUrl(url);
				}

			}

			return res;
		}
	}

	@Override
	public void onBackPressed() {
		// Goes back in page history while possible; only at the first page does back finish.
		if (this.mWebView.canGoBack()) {

			this.mWebView.goBack();

		} else {
			finish();
			super.onBackPressed();
		}
	}

}
