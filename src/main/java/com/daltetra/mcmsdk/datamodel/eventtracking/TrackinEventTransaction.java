package com.daltetra.mcmsdk.datamodel.eventtracking;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.analytics.tracking.android.MapBuilder;
import com.daltetra.mcmsdk.controllers.ApplicationLifecycleController;
import com.daltetra.mcmsdk.controllers.Tracker;
import com.daltetra.mcmsdk.utils.Constants;
import com.daltetra.mcmsdk.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clase que representa el evento Tracking cuando se lleva a cabo una transacccion
 *
 */
public class TrackinEventTransaction extends TrackingEvent {


    public static final String TAG = TrackinEventTransaction.class.getSimpleName();

    public static final String VALUE_SELL_TRACK_ID= "trackid";
    public static final String VALUE_SELL_TRACK_AFFILITATION = "affiliation";
    public static final String VALUE_SELL_TRACK_TAX= "tax";
    public static final String VALUE_SELL_TRACK_CURRENCY = "currency";
    public static final String VALUE_SELL_TRACK_COST = "cost";

    public static final String VALUE_SELL_NOTIFICATION_ID = "notificationId";
    public static final String VALUE_SELL_NOTIFICATION_TRACKING_ID = "trackingId";


    private String mTrackingId;
    private String mAffiliation;
    private Double mTax;
    private String mCurrency;
    private Double mCost;


    /**
     *
     * @param type Tipo de evento lanzado
     * @param context Contexto del evento lanzado
     */
    public TrackinEventTransaction (ApplicationLifecycleController.Status type, Context context) {
        super(type, context);
    }

    public String getmTrackingId() {
        return mTrackingId;
    }

    public void setmTrackingId(String mTrackingId) {
        this.mTrackingId = mTrackingId;
    }

    public Double getmTax() {
        return mTax;
    }

    public void setmTax(Double mTax) {
        this.mTax = mTax;
    }

    public String getmCurrency() {
        return mCurrency;
    }

    public void setmCurrency(String mCurrency) {
        this.mCurrency = mCurrency;
    }

    public Double getmCost() {
        return mCost;
    }

    public void setmCost(Double mCost) {
        this.mCost = mCost;
    }

    public String getmAffiliation() {
        return mAffiliation;
    }

    public void setmAffiliation(String mAffiliation) {
        this.mAffiliation = mAffiliation;
    }


    /**
     * Metodo principal, que lanza los metodos necesarios para enviar la información completa al servidor MO2O y GoogleAnalytics
     */
    @Override
    public void execute() {
        // Every step runs inside one try, so a JSONException from any put() skips both the MO2O
        // request and the GA send.
        try {
            Log.d(TAG, "Evento TapTransaction capturado...");

            //Armo el JSON que envio al servidor MO2O
            JSONObject jsonTransactionEvent = new JSONObject();
            // JSONObject.put with a null value removes the key, so any unset field is simply
            // absent from the JSON rather than sent as null.
            jsonTransactionEvent.put(VALUE_SELL_TRACK_ID,mTrackingId);
            jsonTransactionEvent.put(VALUE_SELL_TRACK_AFFILITATION,mAffiliation);
            jsonTransactionEvent.put(VALUE_SELL_TRACK_TAX,mTax);
            jsonTransactionEvent.put(VALUE_SELL_TRACK_CURRENCY,mCurrency);
            jsonTransactionEvent.put(VALUE_SELL_TRACK_COST,mCost);

            //Añado la notificacion guardada, si existe
            SharedPreferences sharedPreferences = mContext.getSharedPreferences("mo2o_config",Context.MODE_PRIVATE);

            // The saved notification is read with a null default so that "absent" and "empty" both
            // fail the check below; trackingId defaults to "" because it is only sent alongside a
            // notificationId.
            String notificationId = sharedPreferences.getString(VALUE_SELL_NOTIFICATION_ID,null);
            String trackingId = sharedPreferences.getString(VALUE_SELL_NOTIFICATION_TRACKING_ID,"");

            // Attribution is one-shot: the pair is attached to this sale and then removed, so a
            // second transaction without a new notification carries neither key.
            if(null!=notificationId && notificationId.length()>0){
                jsonTransactionEvent.put(VALUE_SELL_NOTIFICATION_ID,notificationId);
                jsonTransactionEvent.put(VALUE_SELL_NOTIFICATION_TRACKING_ID,trackingId);

                //Borro el valor del notificationId
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.remove(VALUE_SELL_NOTIFICATION_ID);
                editor.remove(VALUE_SELL_NOTIFICATION_TRACKING_ID);
                // commit() writes synchronously, so the keys are gone before the request is sent
                // and a later event on another thread cannot reattach them.
                editor.commit();

            }


            //Extraigo los datos comunes de cliente adjuntados al evento
            JSONObject jsonClient = this.getmJson();

            //Integro ambos JSON
            JSONObject jsonFinal = jsonTransactionEvent.put(JSON_CLIENT,jsonClient);


            //Llamo a los servidores MO2O para informar sobre el evento
            Log.d(TAG, "Envío MO2O Evento TapTransaction...");
            // The lifecycle status is set to sell before the request is queued, in case the
            // request side reads the current status.
            Tracker.getInstance(mContext).getmApplicationLifecycle().setmApplicationStatus(ApplicationLifecycleController.Status.sell);
            // MO2O_TRACK_EVENT is the same first argument every event type passes to sendRequest.
            Tracker.getInstance(mContext).getmRequestTraffic().sendRequest(Constants.TYPE_REQUEST.MO2O_TRACK_EVENT,jsonFinal.toString());

            //Llamo a los servidores GoogleAnalytics para informar sobre el evento
            if (Tracker.getInstance(mContext).ismActivateGAEvents()) {
                Log.d(TAG, "Envío GA Evento TapTransaction...");
                // The GA screen dimension is the class name of the current activity; this throws
                // if no activity is present.
                Tracker.getInstance(mContext).getmTrackerGAViews().set("&cd", Tracker.getInstance(mContext).getmApplicationLifecycle().getmActivityPresent().getClass().getName());
                // The GA transaction passes mCost as revenue, mTax as tax and no shipping.
                Tracker.getInstance(mContext).getmTrackerGAViews().send(MapBuilder
                        .createTransaction(mTrackingId, //(String) transactionId,
                                mAffiliation, //(String) affiliation,
                                mCost, // (Double) revenue,
                                mTax, //(Double) tax,
                                0.0, //(Double) shipping,
                                mCurrency) //(String) currencyCode
                        .build());
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }


    }


}
