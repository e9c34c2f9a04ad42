/*
 * Lets the user pick a nearby venue name and hands it back to the calling activity. On creation it
 * picks a coarse, no-cost location provider and reads its last known fix. With a fix it starts a
 * background search; without one it shows a dialog that cancels the activity. Each later fix
 * starts another search, and updates are only requested between onResume and onPause.
 * AskFoursquare sends a GET with the coordinates, client credentials and today's date, then fills
 * the list from the response's venues[].name. Tapping an item returns that name under "defendant"
 * with RESULT_OK.
 */
package it.selnenex.orabasta;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.daltetra.mcmsdk.activities.TrackingActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class A_select_defendant_fs extends TrackingActivity implements LocationListener
{  
	private static String CATTAG = "A_select_defendant_fs";

	// bean	
	private ArrayList<String> venues = new ArrayList<String>();
	/**
	 * Replaced on each response by a new array sized to the venue list.
	 */
	private String[] defendants = {};
	
	// location stuff
	private LocationManager locationManager;
	/**
	 * Chosen once in onCreate and reused by onResume when updates are registered again.
	 */
	private String provider;
	/**
	 * Overwritten on every fix just before a new search is started.
	 */
	private double latitude;
	private double longitude;
	
	// layouts
	private ListView a_select_defendant_fs__list;
    
    protected void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	// Custom title must be requested before setContentView, or the window rejects the feature.
    	requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.a_select_defendant_fs);
        
        // title
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_action_bar);
		TextView tv = (TextView) findViewById(R.id.title);
		tv.setText(R.string.title_a_select_defendant_fs);
        
        // layouts
        a_select_defendant_fs__list = (ListView) findViewById(R.id.a_select_defendant_fs__list);
        
        // location stuff
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        
        // Define the criteria how to select the location provider
        Criteria criteria = new Criteria();
        
        // Set criteria to coarse accuracy
        criteria.setAltitudeRequired(false);
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        criteria.setCostAllowed(false);
        
        // Passing false lets a disabled provider be returned, so the fix below may be missing even
        // when a provider name comes back.
        provider = locationManager.getBestProvider(criteria, false);
        // Null when the provider holds no cached fix, which leads to the dialog branch.
        Location location = locationManager.getLastKnownLocation(provider);
 
        // Initialize the location fields
        if (location != null) 
        {
          	latitude = location.getLatitude();
          	longitude = location.getLongitude();
          	// Argument order matters: doInBackground reads index 0 as latitude and index 1 as
          	// longitude.
          	new AskFoursquare().execute(latitude, longitude);
        }
        else
        {
        	// Cannot get the user's position -> GPS not activated
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setTitle(getResources().getString(R.string.a_select_defendant_fs__cannot_retrieve_position));
    		builder.setMessage(getResources().getString(R.string.a_select_defendant_fs__is_your_gps_activated));
    		builder.setPositiveButton(getResources().getString(R.string.common__continue), new DialogInterface.OnClickListener() 
    		{			      
    			public void onClick(DialogInterface dialog, int which) 
    			{
    				dialog.cancel();
    				Intent data = new Intent();
    				// Cancelled result with an empty intent tells the caller no venue was chosen.
    				setResult(RESULT_CANCELED, data);
    				finish();
    			}
    		});		      
    		AlertDialog ad = builder.create();
    		ad.show();
        }
        
        // Request updates
        locationManager.requestLocationUpdates(provider, 0, 0, this);
    }
    
	/**
	 * Every fix starts a new task and earlier tasks are not cancelled, so the list shows whichever
	 * response finishes last.
	 */
	public void onLocationChanged(Location location) 
	{
		if (location != null)
		{
			latitude = location.getLatitude();
			longitude = location.getLongitude();
          	new AskFoursquare().execute(latitude, longitude);
		}
	}
	
	/**
	 * Empty bodies only satisfy the LocationListener interface.
	 */
	public void onStatusChanged(String provider, int status, Bundle extras) {}
	public void onProviderEnabled(String provider) {}
	public void onProviderDisabled(String provider) {}
	
	protected void onResume() 
	{
		super.onResume();
		locationManager.requestLocationUpdates(provider, 0, 0, this);
	}
	
	protected void onPause() 
	{
		super.onPause();
		// Pairs with the registration in onResume so no fixes arrive while the screen is not
		// visible.
		locationManager.removeUpdates(this);
	}
    
	
    // -----------------------------------------
    // ---------------- activity methods--------
    // ----------------------------------------- 
	    
    /**
     * Goes back to the home screen.
     */
    public void ocuClicked(View v)
    {
    	// CLEAR_TOP reuses a home activity already in the task and drops everything above it.
    	Intent i = new Intent("it.selnenex.orabasta.HOME");
    	i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	startActivity(i);
    }

    
    // -----------------------------------------
    // ---------------- rest --------------------
    // ----------------------------------------- 
    
    private class AskFoursquare extends AsyncTask<Double, Void, String>
	{		
		/**
		 * Runs on the main thread, which is why the list adapter is built here rather than in
		 * doInBackground.
		 */
		@Override
		protected void onPostExecute(String string_response_venues)
		{
			// request failed
			if (string_response_venues == null)
			{
				// Null means the request threw or got no response; the list keeps whatever it
				// showed before.
				return;
			}
			try
			{				
				JSONObject response = new JSONObject(string_response_venues);
				JSONObject obj_response_venues = response.getJSONObject("response");
						
				JSONArray ja = obj_response_venues.getJSONArray("venues");
				// An empty venues array leaves the previous list unchanged.
				if (ja.length() != 0)
				{
					// The field is reused across responses, so old names must go before new ones
					// are added.
					venues.clear();
					for (int i = 0; i < ja.length(); i++)
					{
						JSONObject venue = ja.getJSONObject(i);
						venues.add(venue.getString("name").toString());
						Log.i(CATTAG, "--[askFourSquare]-- venue: " + venue.toString());
					}
					
					// The click listener reads this array at tap time, and the adapter is built
					// from the same array, so a tapped position always indexes the matching name.
					defendants = venues.toArray(new String[venues.size()]);					
					a_select_defendant_fs__list.setAdapter(new ArrayAdapter<String>(A_select_defendant_fs.this, android.R.layout.simple_list_item_1, defendants));
					a_select_defendant_fs__list.setOnItemClickListener(new AdapterView.OnItemClickListener() 
					{
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
						{
							Intent data = new Intent();
							Bundle extras = new Bundle();
							extras.putString("defendant", defendants[position]);
							data.putExtras(extras);
							setResult(RESULT_OK, data);
							finish();
						}
					});
				}
			}
			catch (JSONException e)
			{
				// server response not ok
				Log.e(CATTAG, "--[askFourSquare]-- unexpected response", e);
			}
    	}
		
		@Override
		protected String doInBackground(Double... latlon)
		{
			// A missing second argument would throw here, before any request is made.
			double latitude = latlon[0].doubleValue();
			double longitude = latlon[1].doubleValue();			
			
			// Local that shadows the outer venues list; holds the raw response body or stays null
			// on failure.
			String venues = null;

			String CLIENT_ID = "YOUR_FOURSQUARE_CLIENT_ID";
			String CLIENT_SECRET = "YOUR_FOURSQUARE_CLIENT_SECRET";
			String FS_ENDPOINT = getString(R.string.places_search_url);
			// Formats today as an eight-digit year-month-day string, sent as the v parameter.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
			String fdate = dateFormat.format(new Date());
			
			// Doubles are appended through Double.toString, so a latitude of 45 appears as "45.0".
			String url = FS_ENDPOINT + "?ll=" + latitude + "," + longitude + "&client_id=" + CLIENT_ID + "&client_secret=" + CLIENT_SECRET + "&v=" + fdate;
			
			HttpClient httpclient = new DefaultHttpClient();
	        HttpGet httpget = new HttpGet(url);
	        
	        httpget.addHeader("Accept", "application/json");
	        
	        try
	        {
	        	HttpResponse response = httpclient.execute(httpget);
	        	if (response != null)
	        	{
	        		HttpEntity resEntity = response.getEntity();
	        		// EntityUtils reads the whole body into one String, using the entity's charset
	        		// or ISO-8859-1 when none is declared.
	        		venues = EntityUtils.toString(resEntity);
	        	}
	        }
			catch (Exception e)
			{
				// Any failure, network or parsing of the entity, ends with a null return, and
				// onPostExecute then does nothing.
				Log.e(CATTAG, "--[askFourSquare]-- request failed", e);
			}
			
			return venues;
		}		
	}	
}
