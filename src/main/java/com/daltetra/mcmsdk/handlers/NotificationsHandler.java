/*
 * Turns an incoming push payload into tracker state and a visible notification. treatNotification
 * ignores null bundles and any bundle without a "gcm" key. Otherwise it copies the id, message and
 * URL-presence flag into the tracker's GCM data, saves a non-empty id to shared preferences and
 * reports receipt through the tracker's request sender. It then either opens the URL in
 * WebActivity or shows a modal dialog with the message. Contexts that implement the presented or
 * closed callbacks are told when the dialog appears and when its button dismisses it.
 */
package com.daltetra.mcmsdk.handlers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.daltetra.mcmsdk.activities.WebActivity;
import com.daltetra.mcmsdk.controllers.Tracker;
import com.daltetra.mcmsdk.interfaces.INotificationPresented;
import com.daltetra.mcmsdk.interfaces.NotificationClosed;
import com.daltetra.mcmsdk.utils.Constants;
import com.daltetra.mcmsdk.utils.Log;
import com.daltetra.mcmsdk.utils.Utils;
import com.daltetra.mcmsdk.views.TrafficNotificationDialog;

public class NotificationsHandler {

	public final static String TAG = NotificationsHandler.class.getSimpleName();

	public static void treatNotification(final Context context, final Bundle bundle) {
		if (bundle != null) {
			if (bundle.containsKey("gcm")) {

				final String id = bundle.getString("data.n");
				final String message = bundle.getString("message");
				final String url = bundle.getString("data.url");

				Tracker tracker = Tracker.getInstance(context);
				tracker.getmGCMData().setmNotificationId(id);
				tracker.getmGCMData().setMessage(message);
				// The URL branch below depends on the key being present, not on its value, so a
				// key mapped to null still takes it.
				tracker.getmGCMData().setContainsURL(bundle.containsKey("data.url"));

				Log.d(TAG, "NOTIFICATION ID "+id);
				Log.d(TAG, "NOTIFICATION MESSAGE "+message);
				Log.d(TAG, "CONTAINS URL "+bundle.containsKey("data.url")+" - "+url);

				// The id is saved only when it is non-empty, so a payload without one keeps the id
				// stored earlier.
				if (id != null && id.length() > 0) {
					SharedPreferences preferences = context.getSharedPreferences("mo2o_config", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = preferences.edit();
					editor.putString("notificationId", id);
					editor.commit();
				}

				// notification received request
				tracker.getmRequestTraffic().sendRequest(Constants.TYPE_REQUEST.GCM_RECEIVE, null);

				if (tracker.getmGCMData().isContainsURL()) {
					tracker.setWebNotifContext(context);
                    tracker.getmGCMData().setmURL(url);
					Log.d(TAG, "URL CONTENT " + tracker.getmGCMData().getmURL());

					Intent intent = new Intent(context, WebActivity.class);
					intent.putExtra("WEB", tracker.getmGCMData().getmURL());
					// FLAG_ACTIVITY_NO_HISTORY keeps WebActivity off the back stack once the user
					// leaves it, and setFlags replaces any flags already on the intent.
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					context.startActivity(intent);
				}
				else {
					if (context instanceof INotificationPresented)
						((INotificationPresented) context).onNotificationPresented();

					final TrafficNotificationDialog dialogNotificacion = new TrafficNotificationDialog(context, android.R.style.Theme_Translucent_NoTitleBar, Utils.getString(context, "app_name", ""), tracker.getmGCMData().getMessage(), Utils.getString(context, "notif_dialog_ok", "Ok"));
					// Neither back nor an outside touch closes the dialog, so it stays until its
					// first button is pressed.
					dialogNotificacion.setCancelable(false);
					dialogNotificacion.setCanceledOnTouchOutside(false);
					dialogNotificacion.show();
					dialogNotificacion.setListener(new TrafficNotificationDialog.OnCLick() {

						@Override
						public void btn1Click() {
							dialogNotificacion.dismiss();

							if (context instanceof NotificationClosed)
								((NotificationClosed) context).onNotificationClosed();
						}

						@Override
						public void btn2Click() {
							
						}
					});
				}
			}
		}
	}

}
