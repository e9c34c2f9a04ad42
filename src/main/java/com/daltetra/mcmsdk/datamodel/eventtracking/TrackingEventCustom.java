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
 * Clase que representa el evento Tracking Custom
 *
 */
public class TrackingEventCustom extends TrackingEvent {

    /**
     * TAG is taken from TrackingEventPage, so custom-event logs appear under that tag.
     */
    public static final String TAG = TrackingEventPage.class.getSimpleName();

    public static final String VALUE_NAME = "name";
    public static final String VALUE_ACTION = "action";
    public static final String VALUE_DESC = "label";


    private String mNameEvent;
    private String mActionEvent;
    private String mDescriptionEvent;


    /**
     *
     * @param type Tipo de evento lanzado
     * @param context Contexto del evento lanzado
     */
    public TrackingEventCustom (ApplicationLifecycleController.Status type, Context context) {
        super(type,context);
    }

    public String getmNameEvent() {
        return mNameEvent;
    }

    public void setmNameEvent(String mNameEvent) {
        this.mNameEvent = mNameEvent;
    }

    public String getmActionEvent() {
        return mActionEvent;
    }

    public void setmActionEvent(String mActionEvent) {
        this.mActionEvent = mActionEvent;
    }

    public String getmDescriptionEvent() {
        return mDescriptionEvent;
    }

    public void setmDescriptionEvent(String mDescriptionEvent) {
        this.mDescriptionEvent = mDescriptionEvent;
    }


    /**
     * Metodo principal, que lanza los metodos necesarios para enviar la información completa al servidor MO2O y GoogleAnalytics
     */
    @Override
    public void execute() {
        try {
            Log.d(TAG, "Evento Custom capturado...");

            //Armo el JSON que envio al servidor MO2O
            JSONObject jsonCustomEvent = new JSONObject();
            // A null name, action or label removes that key instead of writing null.
            jsonCustomEvent.put(VALUE_NAME,mNameEvent);
            jsonCustomEvent.put(VALUE_ACTION,mActionEvent);
            jsonCustomEvent.put(VALUE_DESC, mDescriptionEvent);

            //Extraigo los datos comunes de cliente adjuntados al evento
            JSONObject jsonClient = this.getmJson();

            //Integro ambos JSON
            JSONObject jsonFinal = jsonCustomEvent.put(JSON_CLIENT,jsonClient);

            //Llamo a los servidores MO2O para informar sobre el evento
            Log.d(TAG, "Envío MO2O Evento Custom...");
            // Status is set to custom before the MO2O request, matching the order in the other
            // event types.
            Tracker.getInstance(mContext).getmApplicationLifecycle().setmApplicationStatus(ApplicationLifecycleController.Status.custom);
            Tracker.getInstance(mContext).getmRequestTraffic().sendRequest(Constants.TYPE_REQUEST.MO2O_TRACK_EVENT,jsonFinal.toString());
            Log.d(TAG,"JSON "+jsonFinal.toString());
            //Llamo a los servidores GoogleAnalytics para informar sobre el evento
            if (Tracker.getInstance(mContext).ismActivateGAEvents()) {
                Log.d(TAG, "Envío GA Evento Custom...");
                // Unlike search and tap, the GA event carries the caller's name, action and label
                // as category, action and label, with no value.
                Tracker.getInstance(mContext).getmTrackerGAViews().send(MapBuilder.createEvent(mNameEvent, mActionEvent, mDescriptionEvent, null).build());
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }


    }
}
