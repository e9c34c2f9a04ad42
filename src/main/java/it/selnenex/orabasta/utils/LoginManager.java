/*
 * Manages the single stored user session and the flow for an unconfirmed registration. get_user
 * reads the first row of the user content provider into a Bundle, stamps the access time on the
 * first read and wipes the row once that stamp is older than MAX_TOKEN_LIFETIME. clear_user
 * deletes that row, and every exit of handle_registration_not_confirmed calls it before returning
 * to A_home.
 */
package it.selnenex.orabasta.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import it.selnenex.orabasta.A_home;
import it.selnenex.orabasta.R;
import it.selnenex.orabasta.rest.AsyncRequest;
import it.selnenex.orabasta.rest.POST_Resend_email;

public final class LoginManager {
	
	static String CATTAG = "LoginManager";
	/**
	 * In seconds: 432000 / 86400 = 5 days, measured from the first-access stamp.
	 */
	static int MAX_TOKEN_LIFETIME = 432000;

	/**
	 * Returns null when the table is empty, the nickname is null, "null" or empty, or the stamp is
	 * too old. It may also update or delete the row, so calling it is not read-only.
	 */
	public static Bundle get_user(ContentResolver content_resolver) {
		
		Bundle result = null;
		Bundle user = new Bundle();
		
		// Only the first row is read, and columns are fetched by position, so the provider's
		// column order 0 to 10 must match these indices. Column 10 holds the first-access stamp in
		// seconds.
		Cursor cuser = content_resolver.query(Uri.parse("content://it.selnenex.orabasta/user"), null, null, null, null);
		if (cuser.moveToFirst()) {
			long last_access_ts = cuser.getLong(10);
			user.putInt("rid", cuser.getInt(0));
			user.putString("email_address", cuser.getString(1));
			user.putString("nickname", cuser.getString(2));
			user.putString("oauth_token", cuser.getString(3));
			user.putInt("available_for_notifications", cuser.getInt(4));
			user.putString("forum_image", cuser.getString(5));
			user.putInt("number_of_new_action_reports", cuser.getInt(6));
			user.putInt("number_of_new_action_proposals", cuser.getInt(7));
			user.putInt("number_of_updated_complaints_you_supported", cuser.getInt(8));
			user.putInt("number_of_updated_complaints_you_created", cuser.getInt(9));
			
			Log.i(CATTAG, "nickname=" + user.getString("nickname"));
			if (user.getString("nickname") != null) {
				if ((user.getString("nickname").equals("null"))==false) { // eventually the nickname is "null" instead of null
					if ((user.getString("nickname").equals(""))==false) {
						long current_ts = System.currentTimeMillis() / 1000;
						// A zero stamp means this token has not been read yet, so now is stored
						// and the lifetime counts from this first read.
						if (last_access_ts == 0) {
							ContentValues values = new ContentValues();
							values.put("last_access_timestamp", (int) current_ts);
							content_resolver.update(Uri.parse("content://it.selnenex.orabasta/user"), values, null, null);
							cuser.close();
							result = user;
							Log.i(CATTAG, "Return bundle (first access with this token)");
						} else {
							// Example: a stamp of 1,000,000 and now 1,432,001 give 432,001 >
							// 432,000, so the user is cleared; at exactly 432,000 the session is
							// kept.
							if (current_ts - last_access_ts > MAX_TOKEN_LIFETIME) {
								// Once the row is deleted, later calls take the empty-cursor
								// branch and keep returning null until a new user row is written.
								clear_user(content_resolver);
								cuser.close();
								result = null;
								Log.i(CATTAG, "Return null (token too old)");
							} else {
								cuser.close();
								result = user;
								Log.i(CATTAG, "Return bundle");
							}
						}
					} else {
						cuser.close();
						result = null;
						Log.i(CATTAG, "Return null (no user in USER table)");
					}
				} else {
					cuser.close();
					result = null;
					Log.i(CATTAG, "Return null (no user in USER table)");
				}
			} else {
				cuser.close();
				result = null;
				Log.i(CATTAG, "Return null (no user in USER table)");
			}
		} else {
			cuser.close();
			result = null;
		}
		return result;
	}
	
	public static void clear_user(ContentResolver content_resolver) {
		content_resolver.delete(Uri.parse("content://it.selnenex.orabasta/user"), null, null);
	}
	
	/**
	 * Builds dialogs, so it runs on the UI thread. f_email may be null, in which case the stored
	 * user's address is looked up only when the user agrees to a resend.
	 */
	public static void handle_registration_not_confirmed(final Activity f_activity, final String f_email) {
		// The user entered the login credentials correctly, but he/she did not confirm the registration
		// by clicking on the link in the confirmation email => alert then ask for resending the email
		// => start the corresponding request
		// => alert whether the email was resent successfully + logout
		
		// Alert + proposal to resend the confirmation email
		AlertDialog.Builder adb = new AlertDialog.Builder(f_activity);
		adb.setTitle(f_activity.getResources().getString(R.string.common__oops));
		adb.setMessage(f_activity.getResources().getString(R.string.a_login__you_did_not_confirm_your_registration)); 		
		// Not cancelable, so Back or a tap outside cannot skip the exit paths below.
		adb.setCancelable(false);
		// Declining logs the user out and returns to A_home; CLEAR_TOP removes activities above an
		// existing A_home, and finish closes this one.
		adb.setNegativeButton(f_activity.getResources().getString(R.string.common__no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				clear_user(f_activity.getContentResolver());
				Intent intent = new Intent(f_activity, A_home.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				f_activity.startActivity(intent);
				f_activity.finish();
			}
		});
		adb.setPositiveButton(f_activity.getResources().getString(R.string.common__yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel(); 
				final ProgressDialog pd = new ProgressDialog(f_activity);            	            	
				pd.setMessage(f_activity.getResources().getString(R.string.common__connecting));
				pd.setIndeterminate(true);
				pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pd.show();
				// Created inside the click listener, so it is bound to the UI thread's looper and
				// handleMessage can show dialogs. The message data must carry a "status" string;
				// any value other than "SUCCESS" shows the failure dialog.
				Handler handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						// The spinner is dismissed first so the result dialog does not sit under
						// it.
						pd.dismiss();
						if (msg.getData().getString("status").equals("SUCCESS")) {
							AlertDialog.Builder adb = new AlertDialog.Builder(f_activity);
							adb.setTitle(f_activity.getResources().getString(R.string.common__success));
							adb.setMessage(f_activity.getResources().getString(R.string.a_login__new_confirmation_email_sent));
							adb.setCancelable(false);
							adb.setPositiveButton(f_activity.getResources().getString(R.string.common__proceed), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
									clear_user(f_activity.getContentResolver());
									Intent intent = new Intent(f_activity, A_home.class);
									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									f_activity.startActivity(intent);
									f_activity.finish();
								}
							});
							AlertDialog ad = adb.create();
							ad.show();
						} else {
							AlertDialog.Builder adb = new AlertDialog.Builder(f_activity);
							adb.setTitle(f_activity.getResources().getString(R.string.common__oops));
							adb.setMessage(f_activity.getResources().getString(R.string.common__failed));
							adb.setCancelable(false);
							adb.setPositiveButton(f_activity.getResources().getString(R.string.common__proceed), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
									clear_user(f_activity.getContentResolver());
									Intent intent = new Intent(f_activity, A_home.class);
									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									f_activity.startActivity(intent);
									f_activity.finish();
								}
							});
							AlertDialog ad = adb.create();
							ad.show();
						}
					}
				};
				String email = f_email;
				if (email == null) {
					// get_user may itself wipe an expired row and return null, in which case the
					// request still starts with a null email.
					Bundle user = get_user(f_activity.getContentResolver());
					if (user != null) {
						email = user.getString("email_address");
					}
				}
				if (email == null) {
					Log.i(CATTAG, "email=null");
				} else {
					Log.i(CATTAG, "email=" + email);
				}
				// The request runs off the UI thread, and its reply reaches this code only through
				// handler.
				AsyncRequest aser = new POST_Resend_email(f_activity, handler, email);
				Thread th = new Thread(aser);
				th.start();
			}
		});
        // The method returns once the dialog is shown; all further work happens in the button
        // listeners.
        AlertDialog ad = adb.create();
        ad.show();
	}

}
