/*
 * Callback that reports, as a boolean, whether a notification was saved.
 */
package com.daltetra.mcmsdk.interfaces;

public interface INotificationSaved {

	void onNotificationSaved(boolean saved);

}
