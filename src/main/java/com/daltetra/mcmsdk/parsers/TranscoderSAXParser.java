package com.daltetra.mcmsdk.parsers;

import android.content.Context;

import com.daltetra.mcmsdk.controllers.Tracker;
import com.daltetra.mcmsdk.datamodel.AlertVersionData;
import com.daltetra.mcmsdk.utils.Constants;
import com.daltetra.mcmsdk.utils.Log;

import org.json.JSONObject;

/**
 * Parser Transcoder. Parse Transcoder data tag in app node
 * 
 */
public class TranscoderSAXParser {

	/**
	 * Class tag name
	 */
	public static final String TAG = TranscoderSAXParser.class.getSimpleName();
	
	/**
	 * Transcoder String
	 */
	private String mTranscoder;
	
	/**
	 * Alert Version Data
	 */
	private AlertVersionData mAlertVersionData;
	
	/**
	 * Context
	 */
	private Context mContext;
	
	/**
	 * Constructor
	 */
	public TranscoderSAXParser (Context context){
		mContext = context;
	}
	
	/**
	 * Init parsing
	 * 
	 * @throws Exception
	 */
	public void parse() throws Exception {
		
		// Any failure, from the request, the JSON text or a wrong field type, is rethrown as is,
		// so fields set before the failure keep their values.
		try {			

			//Do config request 
			String jsonConfig = Tracker.getInstance(mContext).getmRequestTraffic().sendRequest(Constants.TYPE_REQUEST.TRANSCODER_CONFIG, null);
			
			Log.i("JSON RECIVED: " + jsonConfig);
			
			//Convert String to Json
			JSONObject jsonMain = new JSONObject(jsonConfig);
			
			//Parse app
			if (jsonMain.has("app")){

				//App
				JSONObject jsonApp = jsonMain.getJSONObject("app");
				
				//Transcoder
				if (jsonApp.has("transcoder") && !jsonApp.isNull("transcoder"))
					mTranscoder = jsonApp.getString("transcoder");	
				
				//Alert Version Data
				if (jsonApp.has("alert") && !jsonApp.isNull("alert")){
				
					JSONObject jsonAlert = jsonApp.getJSONObject("alert");
					
					// A fresh object is built on each parse and stored only when the "alert" node
					// exists, so an earlier result stays if a later reply has no alert.
					AlertVersionData alert = new AlertVersionData();
					
					
					//Active Alert
					if (jsonAlert.has("activeAlert") && !jsonAlert.isNull("activeAlert")){
						int active =  jsonAlert.getInt("activeAlert");
						// Only the value 1 counts as active; 0, 2 or any other integer gives
						// false.
						alert.setmActive(active == 1);
					}
					
					//App Version
					if (jsonAlert.has("appVersion") && !jsonAlert.isNull("appVersion"))
						alert.setmAppVersion(jsonAlert.getString("appVersion"));
					
					//Message Alert
					if (jsonAlert.has("messageAlert") && !jsonAlert.isNull("messageAlert"))
						alert.setmMessageAlert(jsonAlert.getString("messageAlert"));
					
					//Active Button Continue
					if (jsonAlert.has("activeButtonContinue") && !jsonAlert.isNull("activeButtonContinue")){
						int active =  jsonAlert.getInt("activeButtonContinue");
						alert.setmActiveButtonContinue(active == 1);
					}
					
					//Active Button Update
					if (jsonAlert.has("activeButtonUpdate") && !jsonAlert.isNull("activeButtonUpdate")){
						int active =  jsonAlert.getInt("activeButtonUpdate");
						alert.setmActiveButtonUpdate(active == 1);
					}	
					
					//URL Update
					if (jsonAlert.has("urlUpdate") && !jsonAlert.isNull("urlUpdate"))
						alert.setmURLUpdate(jsonAlert.getString("urlUpdate"));
				
					//Putting data alert version in alert version data
					mAlertVersionData = alert;
				}			
			}							
		} catch (Exception e) {			
			throw e;
		}
	}
	
	/**
	 * Get the transcoder value
	 * 
	 * @return
	 */
	public String getTranscoder(){
		// Null until a parse finds a non-null "transcoder" value under "app".
		return mTranscoder;
	}
	
	/**
	 * Get the alert version data
	 * 
	 * @return
	 */
	public AlertVersionData getAlertVersionData(){
		return mAlertVersionData;
	}
}
