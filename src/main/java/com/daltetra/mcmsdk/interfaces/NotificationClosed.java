/*
 * Callback for a context that is told when the notification dialog's button dismisses it.
 */
package com.daltetra.mcmsdk.interfaces;

public interface NotificationClosed {

	void onNotificationClosed();

}
