/*
 * Installs a process-wide uncaught exception handler that reports each crash to the server and
 * schedules a relaunch of the app, at most once per minute. Nothing is installed unless crash
 * reporting was enabled at construction. The handler copies the throwable into ExceptionData and
 * sends it through the Tracker's RequestMCM. It then uses a private SharedPreferences file to
 * choose between a restart and a plain close, and finally passes the exception to the previously
 * installed handler so the platform can still end the process.
 */
package com.daltetra.mcmsdk.controllers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.daltetra.mcmsdk.datamodel.ExceptionData;
import com.daltetra.mcmsdk.utils.Constants;
import com.daltetra.mcmsdk.utils.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Esta clase controla las excepciones no capturadas dentro de la aplicación y reinicia la aplicación
 * si esta se acaba cerrando.
 * 
 */
public class ExceptionController{
	
	public static final String TAG = ExceptionController.class.getSimpleName();
	
	private static final int RESTART_MINUTES = 1;
	
	private ExceptionData mExceptionData;
	private Context mContext;
	private boolean mCrashActivate;


	/**
	 * Clase que va a administrar las diferentes excepciones que se produzcan en 
	 * la aplicación detenida unicamente por mo2o sdk.
	 * @param context
	 * @param crashReport
	 */
	public ExceptionController(Context context, boolean crashReport){
		mContext = context;
		mCrashActivate = crashReport;
	}
	
	/**
	 * The PendingIntent for the activity to relaunch is built here rather than during the crash.
	 * The previous default handler is captured so the new one can chain to it.
	 */
	public void setDefaultUncaughtExceptionHandler(final Class<?> activityClass2Launch) {
		if(mCrashActivate){
			final Intent iHome = new Intent(mContext, activityClass2Launch);
			final PendingIntent pendingIntentHome = PendingIntent
					.getActivity(mContext, 0, iHome, iHome.getFlags());
			final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
	
			Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
	
				@Override
				public void uncaughtException(Thread mUncaughtThread, Throwable ex) {
					try {
						Tracker tracker = Tracker.getInstance(mContext);
						mExceptionData = new ExceptionData(mContext);
						final StringWriter result = new StringWriter();
						final PrintWriter printWriter = new PrintWriter(result);
						ex.printStackTrace(printWriter);
						String stack = result.toString();
						
						String message = ex.getMessage();
						String nameException = ex.getClass().getName();
						
						mExceptionData.setmStack(stack);
						mExceptionData.setmMessage(message);
						mExceptionData.setmNameException(nameException);
						
						// Keeps the time of the last scheduled restart and a running crash count;
						// both default to 0, so the first recorded crash always takes the restart
						// branch.
						SharedPreferences settings = mContext.getSharedPreferences(mContext.getPackageName() + "_mo2o_exceptions", Context.MODE_PRIVATE);
						long now = System.currentTimeMillis();
						long timestamp = settings.getLong("uncaught_exception_timestamp",0);
						int numExceptions = settings.getInt("uncaught_exception_number",0);
						SharedPreferences.Editor edit = settings.edit();
	
						//Send stack exception
						Log.d("DEBUG", "Exception captured");
						// The report is sent before the restart decision, whichever branch
						// follows.
						tracker.getmRequestTraffic().sendRequest(Constants.TYPE_REQUEST.EXCEPTION, mExceptionData.serializeExceptionToXML());
						
						// If restart the application or close the application
						if ((timestamp) < (now - 60000)) {
							edit.putLong("uncaught_exception_timestamp", now);
							edit.putInt("uncaught_exception_number", numExceptions + 1);
							// commit writes synchronously, so the values are stored before the
							// process goes away.
							edit.commit();
							
	
							AlarmManager mgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
							// An RTC alarm 1 ms ahead hands the launch to the system instead of
							// this failing process.
							mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1, pendingIntentHome);
							Log.e(TAG, "Application restarted after uncaught exception");
							Log.e(TAG, stack);
						} else {
							edit.putInt("uncaught_exception_number", numExceptions + 1);
							edit.commit();
	
							Log.e(TAG, "Application closed by uncaught exception");
							Log.e(TAG, stack);
						}
					} catch (Exception e) {
						Log.e(TAG, e.getMessage());
					}
					// The previous handler (the platform's) closes the application
					if (previousHandler != null)
						previousHandler.uncaughtException(mUncaughtThread, ex);
				}
			});
			}
		}
}
