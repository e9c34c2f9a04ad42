package com.daltetra.mcmsdk.datamodel.eventtracking;

import android.content.Context;

import com.daltetra.mcmsdk.controllers.ApplicationLifecycleController;
import com.daltetra.mcmsdk.controllers.Tracker;
import com.daltetra.mcmsdk.utils.Constants;
import com.daltetra.mcmsdk.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clase que representa el evento Tracking Page
 *
 */
public class TrackingEventPage extends TrackingEvent {


    public static final String TAG = TrackingEventPage.class.getSimpleName();

    public static final String VALUE_PAGE = "pagename";
    private String mActivityName;


    /**
     *
     * @param type Tipo de evento lanzado
     * @param context Contexto del evento lanzado
     */
    public TrackingEventPage (ApplicationLifecycleController.Status type, Context context) {
        super(type,context);
    }

    public String getmActivity() {
        return mActivityName;
    }

    public void setmActivity(String mActivity) {
        this.mActivityName = mActivity;
    }

    /**
     * Metodo principal, que lanza los metodos necesarios para enviar la información al servidor MO2O
     */
    @Override
    public void execute() {
        try {
            // Page views log the activity name here, since this is the only payload field.
            Log.d(TAG, "Evento TrackingEventPage capturado..."+mActivityName);

            //Armo el JSON que envio al servidor MO2O, sin los datos adicionales de cliente
            JSONObject jsonPageEvent = new JSONObject();
            jsonPageEvent.put(VALUE_PAGE,mActivityName);

            //Llamo a los servidores MO2O para informar sobre el evento
            Log.d(TAG, "Envío MO2O Evento TrackingEventPage...");
            // Status becomes pageview before the request; no Google Analytics event is sent for
            // pages.
            Tracker.getInstance(mContext).getmApplicationLifecycle().setmApplicationStatus(ApplicationLifecycleController.Status.pageview);
            Tracker.getInstance(mContext).getmRequestTraffic().sendRequest(Constants.TYPE_REQUEST.MO2O_TRACK_EVENT,jsonPageEvent.toString());
            Log.d(TAG,"JSON "+jsonPageEvent.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }


    }
}
