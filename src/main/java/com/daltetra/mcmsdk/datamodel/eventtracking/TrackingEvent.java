package com.daltetra.mcmsdk.datamodel.eventtracking;

import android.content.Context;

import com.daltetra.mcmsdk.controllers.ApplicationLifecycleController;

import org.json.JSONObject;

/**
 * Clase abstracta que define el comportamiento que deben de tener los distintos eventos a capturar
 *
 */
public abstract class TrackingEvent {

    /**
     * Key under which each subclass nests the client data from getmJson() in its outgoing JSON.
     */
    public static  String JSON_CLIENT = "additional";

    /**
     * These keys are used by RequestMCM, not by the event classes.
     */
    public static  String MNC_VALUE    = "mnc";
    public static  String MCC_VALUE    = "mcc";
    public static  String WIFI_VALUE   = "wifi";
    public static  String PIXEL_WIDTH_VALUE  = "pixelWidth";
    public static  String PIXEL_HEIGHT_VALUE = "pixelHeight";

    private ApplicationLifecycleController.Status mType;

    /**
     * Client data merged into most events; may stay null if setmJson() is never called, and then
     * the "additional" key is omitted.
     */
    private JSONObject mJson;

    /**
     * Public and non-final: subclasses use it to reach the Tracker singleton and
     * SharedPreferences, so it must be set before execute().
     */
    public Context mContext;

    /**
     * Constructor principal de la clase TRackingEvent abstracta.
     *
     * @param type Tipo de evento lanzado
     * @param cnt Contexto del evento lanzado
     */
    public TrackingEvent(ApplicationLifecycleController.Status type, Context cnt) {
        mType = type;
        mContext = cnt;
    }

    public ApplicationLifecycleController.Status getmType() {
        return mType;
    }

    public JSONObject getmJson() {
        return mJson;
    }

    public void setmJson(JSONObject mJson) {
        this.mJson = mJson;
    }


    /**
     * Método abstracto que define el envío de los datos a los servidores correspondientes
     */
    public abstract void execute();
}
