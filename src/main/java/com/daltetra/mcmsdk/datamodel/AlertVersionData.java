/*
 * Holds the settings of a version alert and shows it as a dialog when the running app is older
 * than the version the alert names. The fields are filled through setters. showAlert then reads
 * the app's own version from the Tracker singleton, compares it with mAppVersion, and builds a
 * non-cancelable dialog whose buttons depend on the two button flags. The update button opens
 * mURLUpdate and finishes the calling activity.
 */
package com.daltetra.mcmsdk.datamodel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.daltetra.mcmsdk.controllers.Tracker;
import com.daltetra.mcmsdk.utils.Log;

public class AlertVersionData {
    public final static String TAG = AlertVersionData.class.getSimpleName();

    private boolean mActive;
    /**
     * This is a dotted version string. showAlert strips its dots and parses the rest as a long, so
     * it must hold only digits and dots.
     */
    private String mAppVersion;
    private String mMessageAlert;
    private boolean mActiveButtonContinue;
    private boolean mActiveButtonUpdate;
    private String mURLUpdate;



    public boolean ismActive() {
        return mActive;
    }

    public void setmActive(boolean mActive) {
        this.mActive = mActive;
    }

    public String getmAppVersion() {
        return mAppVersion;
    }

    public void setmAppVersion(String mAppVersion) {
        this.mAppVersion = mAppVersion;
    }

    public String getmMessageAlert() {
        return mMessageAlert;
    }

    public void setmMessageAlert(String mMessageAlert) {
        this.mMessageAlert = mMessageAlert;
    }

    public boolean ismActiveButtonContinue() {
        return mActiveButtonContinue;
    }

    public void setmActiveButtonContinue(boolean mActiveButtonContinue) {
        this.mActiveButtonContinue = mActiveButtonContinue;
    }

    public boolean ismActiveButtonUpdate() {
        return mActiveButtonUpdate;
    }

    public void setmActiveButtonUpdate(boolean mActiveButtonUpdate) {
        this.mActiveButtonUpdate = mActiveButtonUpdate;
    }

    public String getmURLUpdate() {
        return mURLUpdate;
    }

    public void setmURLUpdate(String mURLUpdate) {
        this.mURLUpdate = mURLUpdate;
    }

    public void showAlert(final Activity activity, final Context context) throws Exception {
        Log.i(TAG, "Version de la App: " + Tracker.getInstance(context).getmApplication().getmAppVersion() + " versión de la alerta " + mAppVersion);

        // Versions are compared as plain numbers after every dot is removed. For example, app
        // "1.2.0" becomes 120 and alert "1.3.0" becomes 130, so the alert counts as newer.
        // Long.parseLong throws NumberFormatException on any other character, and that exception
        // leaves through the method's throws clause before any dialog is built.
        long appVersion = Long.parseLong(Tracker.getInstance(context).getmApplication().getmAppVersion().replaceAll("\\.", ""));
        long appVersionAlert = Long.parseLong(mAppVersion.replaceAll("\\.", ""));

        // When both button flags are off, no dialog is shown even if the alert version is newer.
        if(mActive && appVersionAlert > appVersion && (mActiveButtonContinue || mActiveButtonUpdate)){
            AlertDialog.Builder alertVersion = new AlertDialog.Builder(activity);
            alertVersion.setTitle("Alerta Versión");
            alertVersion.setMessage(mMessageAlert);
            alertVersion.setCancelable(false);

            // Exactly one of the three branches below runs, because the check above guarantees
            // that at least one flag is set.
            if(mActiveButtonContinue && mActiveButtonUpdate){
                // The empty handler still closes the dialog, because AlertDialog buttons dismiss
                // it after their listener returns.
                alertVersion.setPositiveButton("Continuar",new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        });
                alertVersion.setNegativeButton("Actualizar",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        actualizarApp(context);
                        activity.finish();
                    }
                });

            }else{
                if(mActiveButtonContinue && !mActiveButtonUpdate){
                    alertVersion.setPositiveButton("Continuar", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                    });
                }else{
                    if(!mActiveButtonContinue && mActiveButtonUpdate){
                        alertVersion.setNegativeButton("Actualizar",new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                actualizarApp(context);
                                activity.finish();
                            }
                        });

                    }
                }
            }
            alertVersion.show();
        }
    }

    private void actualizarApp(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work when context is not an Activity. Android
        // throws in that case if the flag is missing.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse(mURLUpdate));
        context.startActivity(intent);
    }

    @Override
    public String toString() {
        return "AlertVersionData [mActive=" + mActive + ", mAppVersion="
                + mAppVersion + ", mMessageAlert=" + mMessageAlert
                + ", mActiveButtonContinue=" + mActiveButtonContinue
                + ", mActiveButtonUpdate=" + mActiveButtonUpdate
                + ", mURLUpdate=" + mURLUpdate + "]";
    }

}
