/*
 * Lets the user log in and then sends them to the screen they came for. A click on Login checks
 * the email and password fields and shows a spinner. It then runs a POST_Authentication request on
 * a new thread, and a Handler created on the UI thread reacts to the "status" string in the
 * message it receives. On success, the "origin" and "rid" extras read in onCreate decide where the
 * user goes next. An unconfirmed registration goes to LoginManager, a missing nickname opens the
 * nickname screen, and failures show a dialog. Two more controls open the sign-up and
 * password-reset screens.
 */
package it.selnenex.orabasta;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.daltetra.mcmsdk.activities.TrackingActivity;

import it.selnenex.orabasta.rest.AsyncRequest;
import it.selnenex.orabasta.rest.POST_Authentication;
import it.selnenex.orabasta.utils.LoginManager;

public class A_login extends TrackingActivity {

    private static String CATTAG="A_login";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // CONFIG
        
        // request custom actionbar title
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        
        // load the layout
        setContentView(R.layout.a_login);
        
        // set the custom actionbar title
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_action_bar);
        // The title view lives in custom_action_bar, so it can only be found after setFeatureInt
        // has put that layout into the window. The requestWindowFeature call had to come before
        // setContentView, because Android rejects feature requests once content has been set.
        TextView title=(TextView)findViewById(R.id.title);
        title.setText(R.string.title_a_login);
        
        // keep the soft keyboard hidden when the screen opens
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // These fields are only read inside the click listener, so each click sees what is typed
        // at that moment, not what was there when the screen opened.
        final EditText a_login__email = (EditText)findViewById(R.id.a_login__email);
        final EditText a_login__password = (EditText)findViewById(R.id.a_login__password);
        
        // get the origin parameter
        Intent i = getIntent();
        Bundle extras=i.getExtras();
        // With no extras, or extras without these keys, origin stays "" and rid stays 0. An empty
        // origin later sends a successful login to the home screen.
        String origin="";
        int rid=0;
        if (extras!=null) {
            // A bundle without the "origin" key keeps the empty default as well.
            origin=extras.getString("origin", origin);
            rid=extras.getInt("rid",0);
        }
        // The anonymous listeners and handler below can only capture final locals, so origin and
        // rid are copied into final variables they can use.
        final int frid=rid;
        final String forigin=origin;
        
        // login button
        Button a_login__login = (Button)findViewById(R.id.a_login__login);
        // The checks run in order, and the first one that fails shows its dialog and stops the
        // click. Only input that passes all three reaches the network request.
        a_login__login.setOnClickListener(new View.OnClickListener() {
            @Override
            
            public void onClick(View v) {
                // click on "Login" button
                
                String email=a_login__email.getText().toString();
                String password=a_login__password.getText().toString();
                
                // check if there an email address provided
                if (email.equals("")) {
                    // email address field is empty
                    
                    // create the dialog
                    final AlertDialog.Builder builder = new AlertDialog.Builder(A_login.this);
                    builder.setTitle(getResources().getString(R.string.common__oops));
                    builder.setMessage(getResources().getString(R.string.a_login__email_address_field_empty));
                    builder.setPositiveButton(getResources().getString(R.string.common__proceed), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }           
                    });
                    // show the dialog
                    AlertDialog ad = builder.create();
                    ad.show();
                } else if (password.equals("")) {
                    // password field is empty
                    
                    // create the dialog
                    final AlertDialog.Builder builder = new AlertDialog.Builder(A_login.this);
                    builder.setTitle(getResources().getString(R.string.common__oops));
                    builder.setMessage(getResources().getString(R.string.a_login__password_field_is_empty));
                    builder.setPositiveButton(getResources().getString(R.string.common__proceed), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }           
                    });
                    // show the dialog
                    AlertDialog ad = builder.create();
                    ad.show();
                } else if (password.length()<=2) {
                    // password is too short
                    
                    // create the dialog
                    final AlertDialog.Builder builder = new AlertDialog.Builder(A_login.this);
                    // This branch runs when the password has one or two characters, since the
                    // empty case was caught above. For example "ab" (length 2) lands here, while
                    // "abc" (length 3) goes on to the request.
                    builder.setTitle(getResources().getString(R.string.common__oops));
                    builder.setMessage(getResources().getString(R.string.a_login__password_is_too_short));
                    builder.setPositiveButton(getResources().getString(R.string.common__proceed), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }           
                    });
                    // show the dialog
                    AlertDialog ad = builder.create();
                    ad.show();
                } else {
                    
                    // call the AsyncRequest service
                    final ProgressDialog pd = new ProgressDialog(A_login.this);
                    // The spinner is shown before the thread starts and is dismissed first thing
                    // in handleMessage, whatever status comes back.
                    pd.setMessage(getResources().getString(R.string.common__connecting));
                    pd.setIndeterminate(true);
                    pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    pd.show();

                    // create a handler to deal with the asynchronous response
                    Handler handler=new Handler() {
                        // A Handler built without a Looper argument binds to the looper of the
                        // thread that creates it, here the UI thread. That is why handleMessage
                        // can dismiss the spinner and build dialogs directly.
                        @Override
                        public void handleMessage(Message msg) {
                            pd.dismiss();
                            
                            // check the connection status
                            if (msg.getData().getString("status").equals("SUCCESS")) {
                                
                                // successfully logged in
                                // prompt the user
                                final AlertDialog.Builder builder = new AlertDialog.Builder(A_login.this);
                                builder.setTitle(getResources().getString(R.string.a_login__you_are_logged_in));
                                // The greeting is the welcome string, then ", ", then the nickname
                                // from the message data, then "...". For a nickname "Ann" it reads
                                // "<welcome>, Ann...".
                                builder.setMessage(getResources().getString(R.string.a_login__welcome_back)+", "+msg.getData().getString("nickname")+"...");
                                builder.setPositiveButton(getResources().getString(R.string.common__proceed), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                        // Navigation waits until the user presses Proceed, so the
                                        // success dialog is seen before the screen changes.
                                        if (!forigin.equals("")) {
                                            // there is an origin parameter
                                            if (forigin.equals("complaint")) {
                                                // perform the 'complaint' action
                                                
                                                // defind the intent and add flags
                                                Intent i = new Intent("it.selnenex.orabasta.COMPLAINT");
                                                // FLAG_ACTIVITY_CLEAR_TOP makes Android finish any
                                                // activities above an existing instance of the
                                                // target in the task, instead of stacking a second
                                                // copy.
                                                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                
                                                // prepare the extras
                                                Bundle extras=new Bundle();
                                                // The rid from the launching intent is handed on
                                                // unchanged. It is 0 when none was given.
                                                extras.putInt("rid", frid);
                                                
                                                // attach extras to the intent
                                                i.putExtras(extras);
                                                
                                                // start the activity
                                                A_login.this.startActivity(i);
                                            }
                                            // This is a separate if, not an else-if, but one
                                            // origin string can match only one of the two names,
                                            // so at most one activity starts. Any other non-empty
                                            // origin starts nothing and leaves the login screen
                                            // showing.
                                            if (forigin.equals("action_proposal")) {
                                                // perform the 'action_proposal' action
                                                
                                                // defind the intent and add flags
                                                Intent i = new Intent("it.selnenex.orabasta.ACTION_PROPOSAL");
                                                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                
                                                // prepare the extras
                                                Bundle extras=new Bundle();
                                                extras.putInt("rid", frid);
                                                
                                                // attach extras to the intent
                                                i.putExtras(extras);
                                                
                                                // start the activity
                                                A_login.this.startActivity(i);
                                            }
                                        } else {
                                            // An empty origin goes to A_home by explicit class,
                                            // while the two origin routes use action strings.
                                            Intent intent = new Intent (A_login.this,A_home.class);
                                            
                                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            
                                            // call the next activity
                                            A_login.this.startActivity(intent);
                                        }
                                    }           
                                });
                                // show the dialog
                                AlertDialog ad = builder.create();
                                ad.show();              
                            } else if (msg.getData().getString("status").equals("REGISTRATION_NOT_CONFIRMED")) {
                                // registration not confirmed
                                
                                // handle it with the LoginManager
                                LoginManager.handle_registration_not_confirmed(A_login.this, email);
                            } else if (msg.getData().getString("status").equals("NO_NICKNAME")) {
                                // no nickname
                                
                                // call the nickname activity
                                Intent intent = new Intent (A_login.this,A_enter_nickname.class);
                                // Origin and rid are passed on as they came in, so the route
                                // chosen when login was opened also reaches the nickname screen.
                                intent.putExtra("origin", forigin);
                                intent.putExtra("rid", frid);
                                A_login.this.startActivity(intent);
                            } else if (msg.getData().getString("status").equals("FAILED") && msg.getData().getString("details").equals("NO_NETWORK_CONNECTION")) {
                                // no network connection
                                
                                // create the dialog
                                final AlertDialog.Builder builder = new AlertDialog.Builder(A_login.this);
                                builder.setTitle(getResources().getString(R.string.common__oops));
                                builder.setMessage(getResources().getString(R.string.common__no_network_connection));
                                builder.setPositiveButton(getResources().getString(R.string.common__proceed), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }           
                                });
                                // show the dialog
                                AlertDialog ad = builder.create();
                                ad.show();
                            } else {
                                // failed
                                
                                // display the error message
                                final AlertDialog.Builder builder = new AlertDialog.Builder(A_login.this);
                                // This is the fallback for every status not matched above,
                                // including FAILED with other details.
                                builder.setTitle(getResources().getString(R.string.common__oops));
                                builder.setMessage(getResources().getString(R.string.a_login__could_not_log_you_in));
                                builder.setPositiveButton(getResources().getString(R.string.common__proceed), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }           
                                });
                                // show the dialog
                                AlertDialog ad = builder.create();
                                ad.show();
                            }
                        }
                    };
                    
                    // create the async request
                    AsyncRequest asyncRequest= new POST_Authentication(A_login.this, handler, email, password);
                    // A plain Thread runs the request, so AsyncRequest is a Runnable. The network
                    // work stays off the UI thread, and the handler deals with the outcome once a
                    // message reaches it.
                    Thread t = new Thread(asyncRequest);
                    t.start();
                }
            }
        });     
        
        // sign up button
        Button a_login__sign_up = (Button)findViewById(R.id.a_login__sign_up);
        // Sign-up is opened by its action string, with no extras and no flags.
        a_login__sign_up.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // sign up
                A_login.this.startActivity(new Intent("it.selnenex.orabasta.SIGNUP"));
            }
        });     
        
        // forgotten password
        TextView a_login__forgotten_password = (TextView)findViewById(R.id.a_login__forgotten_password);
        // The password-reset screen is opened by action string. The typed email is not passed to
        // it.
        a_login__forgotten_password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked_view) {
                // handle the click on "Forgotten password?" text
                
                // define the intent
                Intent i = new Intent("it.selnenex.orabasta.RESET_PASSWORD");
                
                // call the intent
                A_login.this.startActivity(i);
            }       
        });
    }

    /**
     * This method is public, returns void and takes one View, which is the shape an XML
     * android:onClick handler needs. It returns to HOME with CLEAR_TOP so screens above an
     * existing home are closed.
     */
    public void ocuClicked(View v) {
        // a_login action bar has been clicked
        
        // defind the intent and add flags
        Intent i = new Intent("it.selnenex.orabasta.HOME");
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        
        // start the activity
        startActivity(i);
    }
}
