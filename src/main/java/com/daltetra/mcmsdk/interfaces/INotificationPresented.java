/*
 * Callback for a context that is told when a push notification dialog is shown.
 */
package com.daltetra.mcmsdk.interfaces;

public interface INotificationPresented {

	void onNotificationPresented();

}
