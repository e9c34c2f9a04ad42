/*
 * Home screen activity: it starts background fetches of lawyer data and defendant categories,
 * reads the stored user through LoginManager, and wires each menu button to log a comScore page
 * view and open another screen by intent action. Each onResume reads the login state again and
 * moves the block views between the grid cells to fit it. When a user is logged in, onResume also
 * starts the notifications loader and a notifications fetch, and onLoadFinished turns the loaded
 * counts into badge images. Location updates are registered in onResume and removed in onPause,
 * and the listener callbacks only log.
 */
package it.selnenex.orabasta;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.comscore.analytics.comScore;
import com.daltetra.mcmsdk.activities.TrackingFragmentActivity;

import it.selnenex.orabasta.rest.AsyncRequest;
import it.selnenex.orabasta.rest.GET_Defendant_categories;
import it.selnenex.orabasta.rest.GET_Lawyers_data;
import it.selnenex.orabasta.rest.GET_Notifications;
import it.selnenex.orabasta.utils.ComScoreConstants;
import it.selnenex.orabasta.utils.LoginManager;

import java.util.HashMap;

/**
 * The activity is its own loader callback and location listener, so `this` is what gets passed to
 * initLoader and requestLocationUpdates.
 */
public class A_home extends TrackingFragmentActivity implements LoaderManager.LoaderCallbacks<Cursor>, LocationListener {
    /**
     * Grid slots from the layout; onResume changes only cell_2, cell_5 and cell_6, and the others
     * keep whatever the layout puts in them.
     */
    RelativeLayout cell_1;
    RelativeLayout cell_2;
    RelativeLayout cell_3;
    RelativeLayout cell_4;
    RelativeLayout cell_5;
    RelativeLayout cell_6;
    /**
     * Menu blocks that onResume detaches and re-adds among the cells; block_actions goes into
     * cell_2 when logged out and into cell_5 when logged in.
     */
    RelativeLayout block_all_complaints;
    RelativeLayout block_my_activities;
    RelativeLayout block_50_lawyers;
    RelativeLayout block_my_rights;
    RelativeLayout block_actions;
    RelativeLayout block_settings;
    private Button a_home__log_in;
    private Button a_home__make_complaint;
    private Button a_home__all_complaints;
    private Button a_home__actions;
    private Button a_home__50_lawyers;
    private Button a_home__my_rights;
    private Button a_home__my_activities;
    private TextView a_home__more_information;
    private ImageView a_home__my_activities_badge;
    private ImageView a_home__our_actions_badge;
    private Button a_home__settings;
    /**
     * Log tag for every Log.i call in this activity.
     */
    private static String CATTAG =  "A_Home";
    /**
     * Loader id; onCreateLoader and onLoadFinished handle only this id and ignore any other.
     */
    private static final int LOADER_NOTIFICATIONS = 0;
    /**
     * Set in onCreate and set again on every onResume; the click listeners read the field at click
     * time, so they follow the latest resume.
     */
    boolean logged_in = false;
    /**
     * OAuth token from the stored user, passed to the GET_Notifications request.
     */
    private String token;
    /**
     * Starts empty and is sent as the comScore "email" label only on the logged-in paths.
     */
    private String email_address = "";
    /**
     * Stays -1 if the package lookup in onCreate fails, and then every "version" label carries
     * "-1".
     */
    private int version_code = -1;
    /**
     * Both are set at the end of onCreate and used by onResume and onPause to register and remove
     * the listener.
     */
    private LocationManager location_manager;
    private String location_provider;

    /*=========================================================================*/
    /*= LIFECYCLE METHODS =*/
    /*=========================================================================*/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each request runs on its own plain thread and no reference is kept, so nothing here
        // waits for it, cancels it or reads a result from it.
        AsyncRequest async_GET_Lawyers_data = new GET_Lawyers_data(getBaseContext());
        Thread thread_GET_Lawyers_data = new Thread(async_GET_Lawyers_data);
        thread_GET_Lawyers_data.start();
        AsyncRequest async_GET_Defendant_categories = new GET_Defendant_categories(getBaseContext());
        Thread thread_GET_Defendant_categories = new Thread(async_GET_Defendant_categories);
        thread_GET_Defendant_categories.start();
        /* Set up the custom action bar */
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        // The custom-title window feature must be requested before setContentView, and the title
        // layout can only be installed with setFeatureInt after the content view is set.
        setContentView(R.layout.a_home);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_action_bar_home);
        /* get the user */
        Bundle user_bundle = LoginManager.get_user(this.getContentResolver());
        if (user_bundle != null) {
            logged_in = true;
            this.token = user_bundle.getString("oauth_token");
            this.email_address = user_bundle.getString("email_address");
        }
        /* get version code */
        try {
            // A lookup failure is only logged, so version_code keeps its -1 default.
            this.version_code = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.i(CATTAG, "--[EXCEPTION]-- >>" + e.toString());
        }
        /* bind to view controls */
        cell_1 = (RelativeLayout) findViewById(R.id.a_home__cell_1);
        cell_2 = (RelativeLayout) findViewById(R.id.a_home__cell_2);
        cell_3 = (RelativeLayout) findViewById(R.id.a_home__cell_3);
        cell_4 = (RelativeLayout) findViewById(R.id.a_home__cell_4);
        cell_5 = (RelativeLayout) findViewById(R.id.a_home__cell_5);
        cell_6 = (RelativeLayout) findViewById(R.id.a_home__cell_6);
        // These blocks are the child views that onResume moves into cell_2, cell_5 and cell_6.
        block_all_complaints = (RelativeLayout) findViewById(R.id.a_home__block_all_complaints);
        block_my_activities = (RelativeLayout) findViewById(R.id.a_home__block_my_activities);
        block_50_lawyers = (RelativeLayout) findViewById(R.id.a_home__block_50_lawyers);
        block_my_rights = (RelativeLayout) findViewById(R.id.a_home__block_my_rights);
        block_actions = (RelativeLayout) findViewById(R.id.a_home__block_actions);
        block_settings = (RelativeLayout) findViewById(R.id.a_home__block_settings);
        a_home__log_in = (Button) findViewById(R.id.a_home__log_in);
        a_home__make_complaint = (Button) findViewById(R.id.a_home__make_complaint);
        a_home__all_complaints = (Button) findViewById(R.id.a_home__all_complaints);
        a_home__actions = (Button) findViewById(R.id.a_home__actions);
        a_home__50_lawyers = (Button) findViewById(R.id.a_home__50_lawyers);
        a_home__my_rights = (Button) findViewById(R.id.a_home__my_rights);
        a_home__my_activities = (Button) findViewById(R.id.a_home__my_activities);
        a_home__settings = (Button) findViewById(R.id.a_home__settings);
        a_home__my_activities_badge = (ImageView) findViewById(R.id.a_home__my_activities_badge);
        a_home__our_actions_badge = (ImageView) findViewById(R.id.a_home__our_actions_badge);
        /* Display "More information about the app" only before the user logs in */
        a_home__more_information = (TextView) findViewById(R.id.a_home__more_information);
        // The resource text is wrapped in a <u> tag so that Html.fromHtml renders it underlined,
        // like a link.
        String more_info_html = "<u>" + getResources().getString(R.string.a_home__more_info_about_app) + "</u>";
        a_home__more_information.setText(Html.fromHtml(more_info_html));
        // INVISIBLE rather than GONE, so the text keeps its space in the layout while hidden.
        if (logged_in) a_home__more_information.setVisibility(View.INVISIBLE);
        else a_home__more_information.setVisibility(View.VISIBLE);
        // open the more information screen on click
        a_home__more_information.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Every screen is opened by a custom action string, so each one depends on a
                // matching intent filter for that action.
                Intent intent_more_information = new Intent("it.selnenex.orabasta.MORE_INFORMATION");
                startActivity(intent_more_information);
            }
        });
        /* onClickListeners */
        a_home__log_in.setOnClickListener( new Button.OnClickListener() {
            public void onClick( View clicked_view ) {
                Intent intent_log_in = new Intent("it.selnenex.orabasta.LOGIN");
                startActivity(intent_log_in);
            }
        });
        a_home__make_complaint.setOnClickListener( new Button.OnClickListener() {
            public void onClick( View clicked_view ) {
                // Only a logged-in user reaches the complaint screen; otherwise a dialog offers to
                // go to login.
                if (logged_in) {
                    // Tag PAGE VIEW event comscore.
                    HashMap<String, String> labels = new HashMap<String, String>();
                    labels.put("name", ComScoreConstants.NEW_COMPLAINT);
                    labels.put("email", email_address);
                    labels.put("version", String.valueOf(version_code));
                    comScore.view(labels);

                    Intent intent_make_complaint = new Intent("it.selnenex.orabasta.MAKE_COMPLAINT");
                    startActivity(intent_make_complaint);
                } else {
                    LayoutInflater inflater = LayoutInflater.from(A_home.this);
                    // Inflated with a null root because the dialog, not a parent view, hosts this
                    // layout.
                    View dialog_view = inflater.inflate(R.layout.d_proceed_with_login, null);
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder( A_home.this );
                    alertDialogBuilder.setView(dialog_view);
                    // The user can't dismiss the dialog with Back or an outside tap and must
                    // choose OK or Cancel.
                    alertDialogBuilder.setCancelable(false);
                    alertDialogBuilder.setPositiveButton( A_home.this.getResources().getString(R.string.common__ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            Intent intent_log_in = new Intent("it.selnenex.orabasta.LOGIN");
                            // With NO_HISTORY the login screen isn't kept in the back stack once
                            // the user leaves it, and this home screen is finished right after, so
                            // neither stays behind the login flow.
                            intent_log_in.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            A_home.this.startActivity(intent_log_in);
                            /* close the current activity */
                            A_home.this.finish();
                        }
                    } );
                    // Cancel only closes the dialog and leaves the home screen as it is.
                    alertDialogBuilder.setNegativeButton( A_home.this.getResources().getString(R.string.common__cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    } );
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
            }
        });
        // Logged-out users are still tagged, but with only the name and version labels and no
        // email.
        a_home__all_complaints.setOnClickListener( new Button.OnClickListener() {
            public void onClick( View clicked_view ) {
                if (logged_in) {
                    // Tag PAGE VIEW event comscore.
                    HashMap<String, String> labels = new HashMap<String, String>();
                    labels.put("name", ComScoreConstants.ALL_COMPLAINTS);
                    labels.put("email", email_address);
                    labels.put("version", String.valueOf(version_code));
                    comScore.view(labels);
                } else {
                    HashMap<String, String> labels = new HashMap<String, String>();
                    labels.put("name", ComScoreConstants.ALL_COMPLAINTS);
                    labels.put("version", String.valueOf(version_code));
                    comScore.view(labels);
                }
                Intent intent_all_complaints = new Intent("it.selnenex.orabasta.ALL_COMPLAINTS");
                // CLEAR_TOP: if the complaints screen is already in the task, the activities above
                // it are removed instead of stacking a new copy on top.
                intent_all_complaints.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent_all_complaints);
            }
        });
        // Same tagging pattern as the complaints button: with email when logged in, without it
        // otherwise.
        a_home__actions.setOnClickListener( new Button.OnClickListener() {
            public void onClick( View clicked_view ) {
                if (logged_in) {
                    // Tag PAGE VIEW event comscore.
                    HashMap<String, String> labels = new HashMap<String, String>();
                    labels.put("name", ComScoreConstants.OUR_ACTIONS);
                    labels.put("email", email_address);
                    labels.put("version", String.valueOf(version_code));
                    comScore.view(labels);
                } else {
                    HashMap<String, String> labels = new HashMap<String, String>();
                    labels.put("name", ComScoreConstants.OUR_ACTIONS);
                    labels.put("version", String.valueOf(version_code));
                    comScore.view(labels);
                }
                Intent intent_actions = new Intent("it.selnenex.orabasta.ACTIONS");
                startActivity(intent_actions);
            }
        });
        // Same two-branch tagging, using the LAWYERS name label.
        a_home__50_lawyers.setOnClickListener( new Button.OnClickListener() {
            public void onClick( View clicked_view ) {
                if (logged_in) {
                    // Tag PAGE VIEW event comscore.
                    HashMap<String, String> labels = new HashMap<String, String>();
                    labels.put("name", ComScoreConstants.LAWYERS);
                    labels.put("email", email_address);
                    labels.put("version", String.valueOf(version_code));
                    comScore.view(labels);
                } else {
                    HashMap<String, String> labels = new HashMap<String, String>();
                    labels.put("name", ComScoreConstants.LAWYERS);
                    labels.put("version", String.valueOf(version_code));
                    comScore.view(labels);
                }
                Intent intent_50_lawyers = new Intent("it.selnenex.orabasta.50_LAWYERS");
                startActivity(intent_50_lawyers);
            }
        });
        // Same two-branch tagging, using the FIRST_HELP name label.
        a_home__my_rights.setOnClickListener( new Button.OnClickListener() {
            public void onClick( View clicked_view ) {
                // Tag PAGE VIEW event comscore.
                if (logged_in) {
                    HashMap<String, String> labels = new HashMap<String, String>();
                    labels.put("name", ComScoreConstants.FIRST_HELP);
                    labels.put("email", email_address);
                    labels.put("version", String.valueOf(version_code));
                    comScore.view(labels);
                } else {
                    HashMap<String, String> labels = new HashMap<String, String>();
                    labels.put("name", ComScoreConstants.FIRST_HELP);
                    labels.put("version", String.valueOf(version_code));
                    comScore.view(labels);
                }
                Intent intent_my_rights = new Intent("it.selnenex.orabasta.MY_RIGHTS");
                startActivity(intent_my_rights);
            }
        });
        // Here only the logged-in path sends a page view; a logged-out click opens the screen
        // without any tag.
        a_home__my_activities.setOnClickListener( new Button.OnClickListener() {
            public void onClick( View clicked_view ) {
                if (logged_in) {
                    // Tag PAGE VIEW event comscore.
                    HashMap<String, String> labels = new HashMap<String, String>();
                    labels.put("name", ComScoreConstants.MY_ACTIVITIES);
                    labels.put("email", email_address);
                    labels.put("version", String.valueOf(version_code));
                    comScore.view(labels);
                }
                Intent intent_my_activities = new Intent("it.selnenex.orabasta.MY_ACTIVITIES");
                startActivity(intent_my_activities);
            }
        });
        // This is the only button that neither checks logged_in nor logs a page view.
        a_home__settings.setOnClickListener( new Button.OnClickListener() {
            public void onClick( View clicked_view ) {
                /* no Tag PAGE VIEW event for SETTINGS activity */
                Intent intent_settings = new Intent("it.selnenex.orabasta.SETTINGS");
                startActivity(intent_settings);
            }
        });
        /* pick the location provider */
        location_manager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        // An empty Criteria sets no accuracy or power needs, and enabledOnly=false lets
        // getBestProvider return a provider even if it is currently disabled.
        Criteria criteria = new Criteria();
        location_provider = location_manager.getBestProvider(criteria, false);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Updates are requested with at least 1000 ms and 100 m between them, and onPause removes
        // them, so the listener is active only while the screen is in the foreground.
        Log.i(CATTAG, "--[onResume]--" );
        /* start listening for user position */
        location_manager.requestLocationUpdates(location_provider, 1000L, 100.0F, this);
        /* get the user */
        Bundle user_bundle = LoginManager.get_user(this.getContentResolver());
        // Login is read again on each resume, so coming back from the login screen rebuilds the
        // layout for the new state; when no user is found, token and email keep their earlier
        // values.
        logged_in = user_bundle != null;
        if (user_bundle != null) {
            token = user_bundle.getString("oauth_token");
            email_address = user_bundle.getString("email_address");
        }
        /* build the interface according to logged-in status */
        if (!logged_in) {
            // A view with a parent can't be added to another parent, so cell_5 must be emptied
            // before block_actions, which may still sit there from a logged-in layout, is added to
            // cell_2.
            a_home__log_in.setVisibility(Button.VISIBLE);
            cell_2.removeAllViews();
            cell_5.removeAllViews();
            cell_2.addView( block_actions );
            cell_5.setVisibility(RelativeLayout.GONE);
            cell_6.setVisibility(RelativeLayout.GONE);
        } else {
            // Clearing cell_2 first frees block_actions before it is added to cell_5; clearing all
            // three cells also lets this branch run on every resume without adding any block
            // twice.
            cell_2.removeAllViews();
            cell_5.removeAllViews();
            cell_6.removeAllViews();
            cell_2.addView( block_my_activities );
            cell_5.addView( block_actions );
            cell_6.addView( block_settings );
            cell_5.setVisibility(RelativeLayout.VISIBLE);
            cell_6.setVisibility(RelativeLayout.VISIBLE);
            a_home__log_in.setVisibility(Button.GONE);
        }
        /* Init Activity loaders */
        if (logged_in) {
            // This content URI is passed in the args bundle to onCreateLoader, which parses it
            // into the CursorLoader.
            String uri = "content://it.selnenex.orabasta/user/notifications";
            Bundle args = new Bundle();
            args.putString("uri", uri);
            // initLoader reuses an existing loader with the same id, so later resumes keep the
            // current loader and deliver its data again instead of creating a new one.
            getSupportLoaderManager().initLoader(LOADER_NOTIFICATIONS, args, this);
            /* invoke the REST services */
            AsyncRequest async_GET_Notifications = new GET_Notifications(this.getBaseContext(), this.token);
            Thread thread_GET_Notifications = new Thread(async_GET_Notifications);
            thread_GET_Notifications.start();
        }
        /* Display "More information about the app" only before the user logs in */
        if (logged_in) a_home__more_information.setVisibility(View.INVISIBLE);
        else a_home__more_information.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onPause() {
        // Unregisters the listener that onResume registered, so no updates arrive while paused.
        super.onPause();
        /* stop listening for user position */
        location_manager.removeUpdates(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /*=========================================================================*/
    /*= BUTTON CLICKED EVENTS =*/
    /*=========================================================================*/
    public void ocuClicked( View view ) {
    }

    /*=========================================================================*/
    /*= LoaderManager-related methods =*/
    /*=========================================================================*/
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Any id other than LOADER_NOTIFICATIONS falls through to default and returns null; args
        // must hold the "uri" key or Uri.parse receives null.
        Loader<Cursor> loader = null;
        String uri = args.getString("uri");
        switch (id) {
            case LOADER_NOTIFICATIONS:
                loader = new CursorLoader(this, Uri.parse(uri), null, null, null, null);
                break;
            default:
                break;
        }
        return loader;
    }

    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // A null or empty cursor changes nothing, so the badges keep whatever state they already
        // had.
        if ( cursor != null && cursor.getCount() > 0 ) {
            switch (loader.getId()) {
                case LOADER_NOTIFICATIONS:
                    /* get total notifications */
                    cursor.moveToFirst();
                    // Only the first row is read, and the counts are taken by fixed column index:
                    // 7 and 6 feed the actions badge, 8 and 9 feed the activities badge.
                    int nb_new_action_proposals = cursor.getInt(7);
                    int nb_new_action_reports = cursor.getInt(6);
                    int nb_updated_complaints_you_supported = cursor.getInt(8);
                    int nb_updated_complaints_you_created = cursor.getInt(9);
                    /* draw the badges */
                    switch (nb_new_action_proposals + nb_new_action_reports) {
                        // The sum picks the drawable: 0 hides the badge, 1 to 9 show badge_1 to
                        // badge_9, and any other value uses badge_9plus; for example 3 proposals
                        // plus 8 reports gives 11, which falls to default.
                        case 0:
                            a_home__our_actions_badge.setVisibility(View.INVISIBLE);
                            break;
                        case 1:
                            a_home__our_actions_badge.setImageResource(R.drawable.badge_1);
                            a_home__our_actions_badge.setVisibility(View.VISIBLE);
                            break;
                        case 2:
                            a_home__our_actions_badge.setImageResource(R.drawable.badge_2);
                            a_home__our_actions_badge.setVisibility(View.VISIBLE);
                            break;
                        case 3:
                            a_home__our_actions_badge.setImageResource(R.drawable.badge_3);
                            a_home__our_actions_badge.setVisibility(View.VISIBLE);
                            break;
                        case 4:
                            a_home__our_actions_badge.setImageResource(R.drawable.badge_4);
                            a_home__our_actions_badge.setVisibility(View.VISIBLE);
                            break;
                        case 5:
                            a_home__our_actions_badge.setImageResource(R.drawable.badge_5);
                            a_home__our_actions_badge.setVisibility(View.VISIBLE);
                            break;
                        case 6:
                            a_home__our_actions_badge.setImageResource(R.drawable.badge_6);
                            a_home__our_actions_badge.setVisibility(View.VISIBLE);
                            break;
                        case 7:
                            a_home__our_actions_badge.setImageResource(R.drawable.badge_7);
                            a_home__our_actions_badge.setVisibility(View.VISIBLE);
                            break;
                        case 8:
                            a_home__our_actions_badge.setImageResource(R.drawable.badge_8);
                            a_home__our_actions_badge.setVisibility(View.VISIBLE);
                            break;
                        case 9:
                            a_home__our_actions_badge.setImageResource(R.drawable.badge_9);
                            a_home__our_actions_badge.setVisibility(View.VISIBLE);
                            break;
                        default:
                            a_home__our_actions_badge.setImageResource(R.drawable.badge_9plus);
                            a_home__our_actions_badge.setVisibility(View.VISIBLE);
                            break;
                    }
                    // Same mapping for the activities badge; for example 2 supported plus 0
                    // created gives 2, which shows badge_2.
                    switch (nb_updated_complaints_you_supported + nb_updated_complaints_you_created) {
                        case 0:
                            a_home__my_activities_badge.setVisibility(View.INVISIBLE);
                            break;
                        case 1:
                            a_home__my_activities_badge.setImageResource(R.drawable.badge_1);
                            a_home__my_activities_badge.setVisibility(View.VISIBLE);
                            break;
                        case 2:
                            a_home__my_activities_badge.setImageResource(R.drawable.badge_2);
                            a_home__my_activities_badge.setVisibility(View.VISIBLE);
                            break;
                        case 3:
                            a_home__my_activities_badge.setImageResource(R.drawable.badge_3);
                            a_home__my_activities_badge.setVisibility(View.VISIBLE);
                            break;
                        case 4:
                            a_home__my_activities_badge.setImageResource(R.drawable.badge_4);
                            a_home__my_activities_badge.setVisibility(View.VISIBLE);
                            break;
                        case 5:
                            a_home__my_activities_badge.setImageResource(R.drawable.badge_5);
                            a_home__my_activities_badge.setVisibility(View.VISIBLE);
                            break;
                        case 6:
                            a_home__my_activities_badge.setImageResource(R.drawable.badge_6);
                            a_home__my_activities_badge.setVisibility(View.VISIBLE);
                            break;
                        case 7:
                            a_home__my_activities_badge.setImageResource(R.drawable.badge_7);
                            a_home__my_activities_badge.setVisibility(View.VISIBLE);
                            break;
                        case 8:
                            a_home__my_activities_badge.setImageResource(R.drawable.badge_8);
                            a_home__my_activities_badge.setVisibility(View.VISIBLE);
                            break;
                        case 9:
                            a_home__my_activities_badge.setImageResource(R.drawable.badge_9);
                            a_home__my_activities_badge.setVisibility(View.VISIBLE);
                            break;
                        default:
                            a_home__my_activities_badge.setImageResource(R.drawable.badge_9plus);
                            a_home__my_activities_badge.setVisibility(View.VISIBLE);
                            break;
                    }
                    // Ends the LOADER_NOTIFICATIONS case after both badges have been drawn.
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Nothing is released here because onLoadFinished copies the counts into local ints and keeps
     * no reference to the cursor.
     */
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /*=========================================================================*/
    /*= LocationListeners methods =*/
    /*=========================================================================*/
    @Override
    public void onLocationChanged(Location location) {
        // The coordinates are only logged and aren't stored in any field or used elsewhere in this
        // activity.
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        Log.i(CATTAG, "--[onLocationChanged]-- latitude=" + latitude + ", longitude=" + longitude);
    }

    @Override
    public void onProviderDisabled(String provider) {
        // The provider callbacks only log and don't change the registration made in onResume.
        Log.i(CATTAG, "--[onProviderDisabled]--");
    }

    @Override
    public void onProviderEnabled(String provider) {
        Log.i(CATTAG, "--[onProviderEnabled]--");
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // The provider, the status and the extras bundle are only written to the log.
        Log.i(CATTAG, "--[onStatusChanged]-- provider=" + provider + ", status=" + status + ", extras=" + extras.toString());
    }
}
