package com.daltetra.mcmsdk.datamodel.eventtracking;

import android.content.Context;

import com.google.analytics.tracking.android.MapBuilder;
import com.daltetra.mcmsdk.controllers.ApplicationLifecycleController;
import com.daltetra.mcmsdk.controllers.Tracker;
import com.daltetra.mcmsdk.utils.Constants;
import com.daltetra.mcmsdk.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clase que representa el evento Tracking TAP
 *
 */
public class TrackingEventTap extends TrackingEvent {

    public static final String TAG = TrackingEventTap.class.getSimpleName();

    public static final String VALUE_TAP = "tapelement";
    private String mTapItem;


    /**
     *
     * @param type Tipo de evento lanzado
     * @param context Contexto del evento lanzado
     */
    public TrackingEventTap (ApplicationLifecycleController.Status type, Context context) {
        super(type,context);
    }

    public String getmTapItem() {
        return mTapItem;
    }

    public void setmTapItem(String mTapItem) {
        this.mTapItem = mTapItem;
    }


    /**
     * Metodo principal, que lanza los metodos necesarios para enviar la información completa al servidor MO2O y GoogleAnalytics
     */
    @Override
    public void execute() {
        try {
            Log.d(TAG, "Evento TapEvent capturado...");

            //Armo el JSON que envio al servidor MO2O
            JSONObject jsonTapEvent = new JSONObject();
            // A null tap element removes the key, so the payload may hold only the client data.
            jsonTapEvent.put(VALUE_TAP,mTapItem);

            //Extraigo los datos comunes de cliente adjuntados al evento
            JSONObject jsonClient = this.getmJson();

            //Integro ambos JSON
            JSONObject jsonFinal = jsonTapEvent.put(JSON_CLIENT,jsonClient);

            //Llamo a los servidores MO2O para informar sobre el evento
            Log.d(TAG, "Envío MO2O Evento TapEvent...");
            // Status is set to tap before the request is queued.
            Tracker.getInstance(mContext).getmApplicationLifecycle().setmApplicationStatus(ApplicationLifecycleController.Status.tap);
            Tracker.getInstance(mContext).getmRequestTraffic().sendRequest(Constants.TYPE_REQUEST.MO2O_TRACK_EVENT,jsonFinal.toString());
            Log.d(TAG,"JSON "+jsonFinal.toString());
            //Llamo a los servidores GoogleAnalytics para informar sobre el evento
            if (Tracker.getInstance(mContext).ismActivateGAEvents()) {
                Log.d(TAG, "Envío GA Evento TapEvent...");
                // The GA event is fixed: all tap events look the same in GA and the tapped element
                // goes only to MO2O.
                Tracker.getInstance(mContext).getmTrackerGAViews().send(MapBuilder.createEvent("Tap", "tap", "tap", null).build());
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }


    }
}
