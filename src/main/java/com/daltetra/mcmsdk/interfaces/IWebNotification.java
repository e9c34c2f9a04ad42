package com.daltetra.mcmsdk.interfaces;

/**
 * Implemented by the context passed to the handler, told when the notification web view opens a
 * URL other than its first one.
 */
public interface IWebNotification {

	/**
	 * The method returns nothing, so no answer goes back to the web view.
	 */
	void onOpenUrl(String url);

}
