/*
 * Shows the signed-in user's nickname, email and forum image, and lets them replace the image,
 * open info screens or log out. User data is read through LoginManager from the content resolver;
 * with no user the activity goes home and finishes, both at creation and on every resume. On
 * resume it watches the user URI and runs GET_Profile on a plain thread, and the observer redraws
 * nickname and image when that data changes until onPause unregisters it. Changing the image is a
 * chain of results: camera or picker, then doCrop, then the CROP result. That result is shown,
 * written as JPEG to external storage and uploaded by POST_Profile_image on another thread.
 * imageUri links these steps and is carried through instance state.
 */
package it.selnenex.orabasta;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.daltetra.mcmsdk.activities.TrackingActivity;

import it.selnenex.orabasta.rest.AsyncRequest;
import it.selnenex.orabasta.rest.GET_Profile;
import it.selnenex.orabasta.rest.POST_Profile_image;
import it.selnenex.orabasta.utils.ImageManager;
import it.selnenex.orabasta.utils.LoginManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

public class A_settings extends TrackingActivity 
{
	private static String CATTAG = "A_settings";

	// user
    private String nickname = "";
    /**
     * Empty defaults stay in place when no user is stored.
     */
    private String email_address = "";
	/**
	 * OAuth token sent with the image upload; onResume reads its own copy for GET_Profile.
	 */
	private String token = "";
	/**
	 * A name, not a path: ImageManager.fileExists and getPath resolve it to a file.
	 */
	private String forum_image = "";
	
	// layouts
    private ImageView a_settings__image;
    private TextView a_settings__nickname;
    private TextView a_settings__email_address;
    
    // camera stuff
    private static final int USE_CAMERA = 1;
    /**
     * Request codes that onActivityResult switches on to tell the three results apart.
     */
    private static final int PICK_FROM_FILE = 2;
    private static final int CROP = 3;
    /**
     * Holds the image being cropped and is shared across the camera, pick and crop results; the
     * camera's file is deleted after the crop step. Kept in the instance state.
     */
    private Uri imageUri;

    // shows the nickname and image again once GET_Profile has stored them
    private ContentObserver user_observer = new ContentObserver(new Handler())
    {
    	// The Handler is created during construction on the main thread, so this callback runs
    	// there and may touch views; only nickname and image are refreshed, not the email.
    	public void onChange(boolean selfChange)
    	{
    		Bundle user_bundle = LoginManager.get_user(getContentResolver());
    		if (user_bundle != null)
    		{
    			a_settings__nickname.setText(user_bundle.getString("nickname"));
    			forum_image = user_bundle.getString("forum_image");
    			// When the named file is missing the current image is left as it is.
    			if (ImageManager.fileExists(A_settings.this, forum_image))
    				a_settings__image.setImageBitmap(BitmapFactory.decodeFile(ImageManager.getPath(A_settings.this, forum_image)));
    		}
    	}
    };

    protected void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	// the camera or crop app may outlive this instance; its image comes back to the new one
    	if (savedInstanceState != null)
    		imageUri = savedInstanceState.getParcelable("imageUri");
    	// Must come before setContentView, as the custom title feature cannot be requested
    	// afterwards.
    	requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.a_settings);
        
        // title
 		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_action_bar);
 		TextView tv = (TextView) findViewById(R.id.title);
 		tv.setText(R.string.title_a_settings);
        
        // pick user data for the current user
 		Bundle user_bundle = LoginManager.get_user(getContentResolver());
 		if (user_bundle != null)
 		{
 			token = user_bundle.getString("oauth_token");
			nickname = user_bundle.getString("nickname");
	        email_address = user_bundle.getString("email_address");
	        forum_image = user_bundle.getString("forum_image");
 		}
 		else
 		{
 			// finish does not end onCreate, so the views below are still set up, using the empty
 			// defaults.
 			startActivity(new Intent("it.selnenex.orabasta.HOME"));
 			finish();
 		}
        
 		// layouts
        a_settings__image = (ImageView) findViewById(R.id.a_settings__image);
        a_settings__nickname = (TextView) findViewById(R.id.a_settings__nickname);
        a_settings__email_address = (TextView) findViewById(R.id.a_settings__email_address);
        a_settings__nickname.setText(nickname);
        a_settings__email_address.setText(email_address);
		if (ImageManager.fileExists(this, forum_image))
		{
			Bitmap bitmap = BitmapFactory.decodeFile(ImageManager.getPath(this, forum_image));
			a_settings__image.setImageBitmap(bitmap);
		}
		else
		{
			// Fallback avatar whenever the stored image file is not on disk.
			a_settings__image.setImageResource(R.drawable.default_avatar);
		}
        
    	// hook up button
        Button a_settings__change_image = (Button) findViewById(R.id.a_settings__change_image);
        a_settings__change_image.setOnClickListener(new View.OnClickListener() 
        {
			public void onClick(View v)
			{				
				String[] choices;
		  		// Array order fixes the switch below: index 0 is camera, 1 is picking a file.
		  		choices = new String[2];
		  		choices[0] = getResources().getString(R.string.a_settings__use_camera);
		  		choices[1] = getResources().getString(R.string.a_settings__pick_from_file);
				ListAdapter adapter = new ArrayAdapter<String>(A_settings.this, android.R.layout.select_dialog_item, choices);		
		  		AlertDialog.Builder builder = new AlertDialog.Builder(A_settings.this);
		  		builder.setTitle(getResources().getString(R.string.a_settings__change_image));
		  		builder.setAdapter(adapter, new DialogInterface.OnClickListener() 
		  		{	
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case 0:
								// use camera
								Intent intent0 = new Intent("android.media.action.IMAGE_CAPTURE");
								// Named tmp_<milliseconds>.jpg in the external storage root; this
								// prefix and directory are what the deletion check after cropping
								// matches.
								imageUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "tmp_" + String.valueOf(System.currentTimeMillis()) + ".jpg"));
								// EXTRA_OUTPUT makes the camera write the full image to this file,
								// so the USE_CAMERA result relies on imageUri rather than on the
								// returned intent.
								intent0.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
								try 
								{
									intent0.putExtra("return-data", true);
									startActivityForResult(intent0, USE_CAMERA);
								}
								catch (ActivityNotFoundException e)
								{
									// With no camera app only a stack trace is logged, though
									// imageUri has already been replaced.
									e.printStackTrace();
								}
								break;
							case 1:
								// pick from file
								Intent intent1 = new Intent();
								intent1.setType("image/*");
								intent1.setAction(Intent.ACTION_GET_CONTENT);
								// A chooser lets the user pick among every app that answers
								// GET_CONTENT for images.
								startActivityForResult(Intent.createChooser(intent1, "Complete action using"), PICK_FROM_FILE);
								break;								
						} 
					}
				});		  			  		
		  		AlertDialog dialog = builder.create();
				dialog.show();
			}
		});
        
        // hook up button
        Button a_settings__user_terms = (Button) findViewById(R.id.a_settings__user_terms);
        a_settings__user_terms.setOnClickListener(new View.OnClickListener() 
        {
			public void onClick(View v)
			{
				startActivity(new Intent("it.selnenex.orabasta.USER_TERMS"));
			}
		});
        
    	// hook up button
        Button a_settings__privacy = (Button) findViewById(R.id.a_settings__privacy);
        a_settings__privacy.setOnClickListener(new View.OnClickListener() 
        {
			public void onClick(View v)
			{
				startActivity(new Intent("it.selnenex.orabasta.PRIVACY"));
			}
		});
        
        // hook up button
        Button a_settings__see_demo = (Button) findViewById(R.id.a_settings__see_demo);
        a_settings__see_demo.setOnClickListener(new View.OnClickListener() 
        {
			public void onClick(View v)
			{
				startActivity(new Intent("it.selnenex.orabasta.DEMO"));
			}
		});
        
        // hook up button
        Button a_settings__more_information = (Button) findViewById(R.id.a_settings__more_information);
        a_settings__more_information.setOnClickListener(new View.OnClickListener() 
        {
			public void onClick(View v)
			{
				startActivity(new Intent("it.selnenex.orabasta.MORE_INFORMATION"));
			}
		});
        
        // hook up button
        Button a_settings__logout = (Button) findViewById(R.id.a_settings__logout);
        a_settings__logout.setOnClickListener(new View.OnClickListener() 
        {
        	public void onClick(View v)
        	{
        		LayoutInflater li = LayoutInflater.from(A_settings.this);
        		View promptsView = li.inflate(R.layout.d_proceed_with_logout, null);
        		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(A_settings.this);
        		alertDialogBuilder.setView(promptsView);
			 
        		// set dialog message
        		alertDialogBuilder.setCancelable(false);
        		alertDialogBuilder.setPositiveButton(getResources().getString(R.string.common__ok), new DialogInterface.OnClickListener() 
        		{
        			public void onClick(DialogInterface dialog,int id) 
        			{
        				dialog.cancel();
        				
        				// clear user from content provider
        				LoginManager.clear_user(getContentResolver());
        				
        				// clear user from facebook 
        				SharedPreferences preferences = getSharedPreferences("facebook", Context.MODE_PRIVATE);
        				if (preferences != null)
        				{
        					SharedPreferences.Editor editor = preferences.edit();
        					// Blanks the stored token and sets its expiry to 0 in the preferences
        					// file named "facebook".
        					editor.putString("token", "");
        					editor.putLong("expires", 0);
        					editor.commit();
        				}
        				
        				startActivity(new Intent("it.selnenex.orabasta.HOME"));
        				// Finishing after starting home keeps a logged-out settings screen off the
        				// back stack.
        				finish();
        			}
			  	});
			  	alertDialogBuilder.setNegativeButton(getResources().getString(R.string.common__cancel), new DialogInterface.OnClickListener() 
			  	{
					public void onClick(DialogInterface dialog,int id) 
					{
						dialog.cancel();
					}
			  	});		 
			  	// create alert dialog
			  	AlertDialog alertDialog = alertDialogBuilder.create();
			  	// show it
			  	alertDialog.show();
        	}
        });
    }
    
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Cancelled or failed results from any of the three steps are ignored.
		if (resultCode == RESULT_OK)
		{
			switch (requestCode)
			{
				case (USE_CAMERA):
					doCrop();
					break;
					
				case (PICK_FROM_FILE):
					// The picker returns a content Uri in the intent, which replaces any earlier
					// camera Uri before cropping.
					imageUri = data.getData();
					doCrop();
					break;
					
				case (CROP):
					// The bitmap arrives in the "data" extra because doCrop asks for return-data.
					Bundle extras = data.getExtras();
					if (extras != null) 
					{
						Bitmap photo = extras.getParcelable("data");
						a_settings__image.setImageBitmap(photo);
						
						// Shown until POST_Profile_image sends its handler any message, which
						// cancels it.
						ProgressDialog pd = new ProgressDialog(A_settings.this);
		        		pd.setMessage(getResources().getString(R.string.common__posting));
		        		pd.setIndeterminate(true);
		        		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		        		pd.show();
		        		
						Handler handler_POST_Profile_image = new Handler()
						{
							public void handleMessage(Message msg)
							{
								pd.cancel();
								switch (msg.what)
								{
								}
							}
						};
						
						// save cropped bitmap
						File cropped_f = new File(Environment.getExternalStorageDirectory(), "tmp_cropped_" + String.valueOf(System.currentTimeMillis()) + ".jpg");
						// Opened inside the try so that a failure to create or write the file is
						// swallowed and the stream is still closed in finally.
						FileOutputStream fos = null;
						try
						{
							cropped_f.createNewFile();
							
							ByteArrayOutputStream bos = new ByteArrayOutputStream();
							// Quality 40 of 100, applied to a bitmap the crop asked to be 200 by
							// 200.
							photo.compress(CompressFormat.JPEG, 40, bos);
							byte[] bytes = bos.toByteArray();
							fos = new FileOutputStream(cropped_f);
							fos.write(bytes);
						}
						catch (Exception e) {}
						finally
						{
							try { if (fos != null) fos.close(); } catch (Exception e) {}
						}
						
						// post image
	        			AsyncRequest async_POST_Profile_image = new POST_Profile_image(this, token, handler_POST_Profile_image, cropped_f.getPath());
						Thread thread_POST_Profile_image = new Thread(async_POST_Profile_image);
						thread_POST_Profile_image.start();
					}
					
					// delete temporary file: only the camera's capture, never a picked image
					File f = new File(imageUri.getPath());
					// A picked image's content Uri has no such file, so it fails the exists test;
					// the tmp_cropped_ file is never at imageUri and stays on disk.
					if (f.exists() && f.getName().startsWith("tmp_") && Environment.getExternalStorageDirectory().equals(f.getParentFile()))
					{
						f.delete();
					}					
					break;
			}		
		}
	}
	
	private void doCrop()
	{
		// Built first only to ask which apps handle the crop action; the data Uri is set
		// afterwards.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setType("image/*");
			        
        List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, 0);
		int size = list.size();
		// With no crop app a toast is shown and the chain ends, so the image stays unchanged.
		if (size == 0)
		{
			Toast.makeText(this, getResources().getString(R.string.a_settings__cannot_find_image_crop_app), Toast.LENGTH_SHORT).show();			
		} 
		else
		{
			intent.setData(imageUri);
            // Asks for a square 200 by 200 result with a 1:1 aspect and scaling allowed.
            intent.putExtra("outputX", 200);
            intent.putExtra("outputY", 200);
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("scale", true);
            intent.putExtra("return-data", true);
            
            // Copies the intent and targets the first matching app directly, so no chooser
            // appears.
            Intent i = new Intent(intent);
            ResolveInfo res	= list.get(0);           
            i.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            startActivityForResult(i, CROP);
	    }
	}
    
    /**
     * Goes back to the home screen.
     */
    public void ocuClicked(View v)
    {
    	Intent i = new Intent("it.selnenex.orabasta.HOME");
    	i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	startActivity(i);
    }

    protected void onSaveInstanceState(Bundle outState)
    {
    	super.onSaveInstanceState(outState);
    	// Stored for onCreate to restore when the camera or crop app outlives this instance; null
    	// is stored as is.
    	outState.putParcelable("imageUri", imageUri);
    }

    protected void onResume()
    {
    	super.onResume();
    	
    	// pick user data for the current user
 		Bundle user_bundle = LoginManager.get_user(getContentResolver());
 		// Also catches a logout that happened while this screen was in the background.
 		if (user_bundle == null)
 		{
 			startActivity(new Intent("it.selnenex.orabasta.HOME"));
 			finish();
 		}
 		else
 		{
 			// refresh the profile shown
 			getContentResolver().registerContentObserver(Uri.parse("content://it.selnenex.orabasta/user"), false, user_observer);
 			// Uses the token just read rather than the field, which onCreate may have left empty.
 			AsyncRequest async_GET_Profile = new GET_Profile(getBaseContext(), user_bundle.getString("oauth_token"));
 			Thread thread_GET_Profile = new Thread(async_GET_Profile);
 			thread_GET_Profile.start();
 		}
    }

    protected void onPause()
    {
    	super.onPause();
    	// Pairs with the registration in onResume so each resume adds exactly one registration.
    	getContentResolver().unregisterContentObserver(user_observer);
    }
}
