/*
 * Builds the tracking event objects the SDK records, with one static method per kind of event.
 * Each method creates the matching event subclass with its ApplicationLifecycleController.Status
 * constant (pageview, sell, search, tap or custom) and the caller's Context. It copies the
 * arguments onto the event through setters and returns it typed as the base TrackingEvent. The
 * factory keeps no state, so calls are independent and may come in any order.
 */
package com.daltetra.mcmsdk.controllers;

import android.content.Context;

import com.daltetra.mcmsdk.datamodel.eventtracking.TrackinEventTransaction;
import com.daltetra.mcmsdk.datamodel.eventtracking.TrackingEvent;
import com.daltetra.mcmsdk.datamodel.eventtracking.TrackingEventCustom;
import com.daltetra.mcmsdk.datamodel.eventtracking.TrackingEventPage;
import com.daltetra.mcmsdk.datamodel.eventtracking.TrackingEventSearch;
import com.daltetra.mcmsdk.datamodel.eventtracking.TrackingEventTap;
import com.daltetra.mcmsdk.utils.Constants;

import org.json.JSONObject;

public class TrackingEventFactory {

    /**
     * The page string is stored as the event's activity name, and no other field is set.
     */
    public static TrackingEvent initWithPage(String mPage, Context context){
        TrackingEventPage trackingEvent = new TrackingEventPage(ApplicationLifecycleController.Status.pageview, context);
        trackingEvent.setmActivity(mPage);
        return trackingEvent;
    }

    public static TrackingEvent initWithTransactionWithId(String mTransactionId,
                                                        Double mTax,
                                                        Double mTotalCost,
                                                        String mCurrency,
                                                        String mStoreName,
                                                        JSONObject mJson,
                                                        Context context){
        // Every argument except the currency is passed through as given, nulls included. The
        // transaction id goes into the tracking id field, the total into the cost field and the
        // store name into the affiliation field.
        TrackinEventTransaction trackingEvent = new TrackinEventTransaction(ApplicationLifecycleController.Status.sell, context);
        trackingEvent.setmTrackingId(mTransactionId);
        trackingEvent.setmTax(mTax);
        // A null currency falls back to Constants.DEFAULT_CURRENCY, so a transaction event always
        // leaves with a currency. Any non-null value, even an empty string, is kept as given.
        if(mCurrency != null){
            trackingEvent.setmCurrency(mCurrency);
        }else{
            trackingEvent.setmCurrency(Constants.DEFAULT_CURRENCY);
        }
        trackingEvent.setmCost(mTotalCost);
        trackingEvent.setmAffiliation(mStoreName);
        trackingEvent.setmJson(mJson);
        return trackingEvent;
    }

    public static TrackingEvent initWithSearchTerm(String mSearchTerm, JSONObject mJson, Context context){
        TrackingEventSearch eventSearch = new TrackingEventSearch(ApplicationLifecycleController.Status.search, context);
        eventSearch.setmSearchTerm(mSearchTerm);
        eventSearch.setmJson(mJson);
        return eventSearch;
    }

    public static TrackingEvent initWithTappedAction(String mTappedItem, JSONObject mJson,Context context){
        TrackingEventTap eventTap = new TrackingEventTap(ApplicationLifecycleController.Status.tap, context);
        eventTap.setmTapItem(mTappedItem);
        eventTap.setmJson(mJson);
        return eventTap;
    }

    public static TrackingEvent initWithName(String mName, String mAction, String mDescription, JSONObject mJson, Context context){
        // The setters write separate fields, so the order in which they run after construction
        // does not matter.
        TrackingEventCustom eventCustom = new TrackingEventCustom(ApplicationLifecycleController.Status.custom, context);
        eventCustom.setmActionEvent(mAction);
        eventCustom.setmNameEvent(mName);
        eventCustom.setmDescriptionEvent(mDescription);
        eventCustom.setmJson(mJson);
        return eventCustom;
    }

}
