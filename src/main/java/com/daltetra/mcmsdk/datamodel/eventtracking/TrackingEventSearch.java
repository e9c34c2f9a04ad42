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
 * Clase que representa el evento Tracking Search
 *
 */
public class TrackingEventSearch extends TrackingEvent {


    public static final String TAG = TrackingEventSearch.class.getSimpleName();

    /**
     * Private and non-static unlike the other key constants, so other classes cannot reference the
     * search key.
     */
    private final String VALUE_SEARCH = "searchterm";
    private String mSearchTerm;


    /**
     *  @param type Tipo de evento lanzado
     * @param context Contexto del evento lanzado
     */
    public TrackingEventSearch (ApplicationLifecycleController.Status type, Context context) {
        super(type,context);
    }

    public String getmSearchTerm() {
        return mSearchTerm;
    }

    public void setmSearchTerm(String mSearchTerm) {
        this.mSearchTerm = mSearchTerm;
    }


    /**
     * Metodo principal, que lanza los metodos necesarios para enviar la información completa al servidor MO2O y GoogleAnalytics
     */
    @Override
    public void execute() {
        try {
            Log.d(TAG, "Evento SearchEvent capturado...");

            //Armo el JSON que envio al servidor MO2O
            JSONObject jsonSearchEvent = new JSONObject();
            // A null search term removes the key, leaving only the client data in the payload.
            jsonSearchEvent.put(VALUE_SEARCH,mSearchTerm);

            //Extraigo los datos comunes de cliente adjuntados al evento
            JSONObject jsonClient = this.getmJson();

            //Integro ambos JSON
            JSONObject jsonFinal = jsonSearchEvent.put(JSON_CLIENT,jsonClient);


            //Llamo a los servidores MO2O para informar sobre el evento
            Log.d(TAG, "Envío MO2O Evento SearchEvent...");
            // Status is set to search before the request is queued.
            Tracker.getInstance(mContext).getmApplicationLifecycle().setmApplicationStatus(ApplicationLifecycleController.Status.search);
            Tracker.getInstance(mContext).getmRequestTraffic().sendRequest(Constants.TYPE_REQUEST.MO2O_TRACK_EVENT,jsonFinal.toString());
            Log.d(TAG,"JSON "+jsonFinal.toString());
            //Llamo a los servidores GoogleAnalytics para informar sobre el evento
            if (Tracker.getInstance(mContext).ismActivateGAEvents()) {
                Log.d(TAG, "Envío GA Evento SearchEvent...");
                // The GA event uses fixed strings, so the search term itself reaches only MO2O and
                // never Google Analytics.
                Tracker.getInstance(mContext).getmTrackerGAViews().send(
                        MapBuilder.createEvent("Search","search","search", null)
                                .build()
                );
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }


    }
}
