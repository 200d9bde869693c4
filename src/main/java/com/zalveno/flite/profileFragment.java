/*
 * Shows the account screen, choosing one of two layouts each time the view is created: a login and
 * sign-up form when no Parse keys are stored or no email-verified user is signed in, and otherwise
 * the user's linked controllers in a list. onCreateView first initializes Parse through
 * MainActivity with the keys kept in the "pref" SharedPreferences, then getCurrentUser sets
 * userLoggedIn and userName, which decide the layout. Login, sign-up, password reset, logout,
 * account delete and controller linking each run a background Parse call behind a spinner dialog
 * and report through showAlert or a toast. Keys are entered through a chain of three dialogs that
 * ends by restarting the process, after which the next onCreateView initializes Parse with them.
 */
package com.zalveno.flite;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.LogInCallback;
import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseRelation;
import com.parse.ParseUser;
import com.parse.RequestPasswordResetCallback;
import com.parse.SaveCallback;
import com.parse.SignUpCallback;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * View fields come from whichever of the two layouts onCreateView inflated, and the other layout's
 * fields stay null. The list methods such as readFliteControllers are reached only from the
 * profile layout, so they can use its fields.
 */
public class profileFragment extends Fragment {

    private ImageView apiKeyImage;

    /**
     * Set on every branch of getCurrentUser: true only for a signed-in user whose emailVerified
     * flag is set. onCreateView reads it right after that call to choose the layout.
     */
    private Boolean userLoggedIn;
    /**
     * Username of the verified user, written only when userLoggedIn becomes true and shown by
     * readFliteControllers.
     */
    private String userName;
    private EditText logInUserName;
    private EditText logInPassword;
    private Button logInButton;
    private Button forgotButton;

    private EditText signUpEmail;
    private EditText signUpUserName;
    private EditText signUpPassword;
    private EditText signUpRePassword;
    private Button signUpButton;
    private TextView privacyButton;

    private TextView userNameText;
    private FloatingActionButton addControllerButton;
    private ImageView deleteAccountButton;
    private TextView deleteAccountText;
    private ImageView logOutButton;
    private TextView logOutText;
    CardView cv;
    public RecyclerView rv;
    SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Rows handed to RVAdapterController. It is created in onCreateView before the first load and
     * cleared and refilled by readFliteControllers, so it must exist before that method runs.
     */
    public List<FliteController> fliteControllerList;
    /**
     * Raw result of the last relation query, from which the rows above are built.
     */
    public List<ParseObject> parseControllerList;

    /**
     * The fragment framework uses a public no-argument constructor to re-create the fragment, so
     * all setup happens in onCreateView instead.
     */
    public profileFragment(){
    }

    /**
     * Factory used in place of the constructor. It takes no arguments because all state is read
     * from SharedPreferences and the Parse session.
     */
    public static profileFragment newInstance(){
        return new profileFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    /**
     * Runs on every view creation. Parse is initialized first, with the stored keys or with blank
     * strings when either key is empty, because getCurrentUser and checkNetworkConnection both go
     * through Parse. The result of getCurrentUser then picks fragment_profile, wired for the
     * controller list and account actions, or fragment_nouser, wired for key entry, login, sign-up
     * and reset. Each branch returns its own inflated view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){


        //Check API key before loging in
        if (APIValid()){
            //initialize parse with new API
            ((MainActivity)getActivity()).initializeParse(getApplicationID(),getAPIKey());
        } else {
            //initialize parse with blank API
            ((MainActivity)getActivity()).initializeParse("","");
        }

        //Get user information
        getCurrentUser();

        //Check if user is logged in
        if (userLoggedIn) {


            //inflate user view
            View view = inflater.inflate(R.layout.fragment_profile, container, false);

            //initialize variables
            userNameText = view.findViewById(R.id.text_profileName);
            addControllerButton = view.findViewById(R.id.btn_addController);
            deleteAccountButton = view.findViewById(R.id.btn_deleteAccount);
            deleteAccountText = view.findViewById(R.id.txt_deleteAccount);
            logOutButton = view.findViewById(R.id.btn_logOut);
            logOutText = view.findViewById(R.id.txt_logOut);
            cv = view.findViewById(R.id.cv_profileList);
            rv = view.findViewById(R.id.recyclerViewProfile);
            swipeRefreshLayout = view.findViewById(R.id.simpleSwipeRefreshLayout);

            //set click listeners for buttons
            addControllerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    addControllerSelected(view);
                }
            });

            // The icon and the text label both open the same log-out confirmation. Account delete
            // uses the same pairing below.
            logOutButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    logOutSelected();
                }
            });

            logOutText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    logOutSelected();
                }
            });

            deleteAccountButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    deleteAccountSelected();
                }
            });

            deleteAccountText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    deleteAccountSelected();
                }
            });

            //set refresh
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // The progress dialog that readFliteControllers shows stays up until the
                    // reload has finished.
                    readFliteControllers(view);
                    // Only the swipe indicator is stopped here, right after the reload is started,
                    // because the query result arrives later in its callback.
                    swipeRefreshLayout.setRefreshing(false);
                }
            });

            //Check network connection
            fliteControllerList = new ArrayList<FliteController>();
            // The list is created before this check so readFliteControllers can clear it. With no
            // active network, neither the list nor its adapter is loaded and only a toast is
            // shown.
            if (checkNetworkConnection()){
                readFliteControllers(view);
            } else {
                Toast.makeText(Parse.getApplicationContext(),"No network connection!", Toast.LENGTH_LONG).show();
            }
            return view;

        } else {

            //inflate new user view
            View view = inflater.inflate(R.layout.fragment_nouser, container, false);

            //Login objects
            logInUserName = view.findViewById(R.id.txt_signin_username);
            logInPassword = view.findViewById(R.id.txt_signin_password);
            logInButton = view.findViewById(R.id.btn_login);
            forgotButton = view.findViewById(R.id.btn_forgot);
            // The key icon is where the user stores the Parse application ID and API key, which
            // every action in this layout needs.
            apiKeyImage = view.findViewById(R.id.apiKeyImage);

            //Sign up objects
            signUpEmail = view.findViewById(R.id.txt_email);
            signUpUserName = view.findViewById(R.id.txt_signup_username);
            signUpPassword = view.findViewById(R.id.txt_signup_password);
            signUpRePassword = view.findViewById(R.id.txt_signup_repassword);
            signUpButton = view.findViewById(R.id.btn_signup);

            privacyButton = view.findViewById(R.id.txt_viewPrivacyPolicy);

            // Starts the three-step chain saveAppIDPopup, then saveAPIKeyPopup, then restartPopup.
            apiKeyImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    saveAppIDPopup();
                }
            });

            //Setup click listeners
            logInButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each action here checks APIValid first, because Parse was initialized with
                    // blank keys when either stored key is empty. Without keys, an alert points
                    // the user to the key icon and no request is made.
                    if (APIValid()){
                        loginUser(logInUserName.getText().toString(),logInPassword.getText().toString());
                    } else {
                        showAlert("Error Logging In","API keys missing, tap the key to set API keys");
                    }


                }
            });
            forgotButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (APIValid()){
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("Enter email to send password reset");
                        // The typed address is read only when Send is pressed and passed to
                        // passwordReset, which lowercases it.
                        final EditText emailText = new EditText(Parse.getApplicationContext());
                        builder.setView(emailText);
                        builder.setPositiveButton("Send", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                passwordReset(String.valueOf(emailText.getText()));
                            }
                        });
                        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        builder.show();
                    } else{
                        showAlert("Error Retrieving Credentials","API keys missing, tap the key to set API keys");
                    }
                }
            });
            signUpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (APIValid()){
                        // Passwords are compared as exact strings, and on a mismatch no request is
                        // sent. Example: "abc1" and "Abc1" differ, so the alert is shown.
                        if (signUpPassword.getText().toString().equals(signUpRePassword.getText().toString())) {
                            createUser(signUpUserName.getText().toString(),signUpPassword.getText().toString(),signUpEmail.getText().toString());
                        } else {
                            showAlert("Error","Passwords don't match!");
                        }
                    } else {
                        showAlert("Error Signing Up","API keys missing, tap the key to set API keys");
                    }

                }
            });

            privacyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the privacy policy page in whatever app handles ACTION_VIEW for a web
                    // address.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.app-vendor.example/privacy-policy"));
                    startActivity(browserIntent);
                }
            });

            return view;
        }
    }

    /**
     * Hands control back to MainActivity.goToProfile once the Parse session has changed; login,
     * logout and account delete all end here.
     */
    public void navToProfile(){

        ((MainActivity)getActivity()).goToProfile();

    }

    /**
     * Asks for a controller ID and passes the text unchanged, including an empty string, to
     * addControllerToUser along with the view used for the reload.
     */
    public void addControllerSelected(final View view){

        //Launch popup for adding controller to user
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Add Controller");
        builder.setMessage("Enter your controller ID");
        final EditText input = new EditText(getContext());
        builder.setView(input);
        builder.setPositiveButton("Add", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String guid = input.getText().toString();
                addControllerToUser(guid,view);
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();

    }

    /**
     * Links a controller to the signed-in user in both directions: the controller's userRelations
     * gains the user and the user's controllerRelations gains the controller. The steps are
     * chained so each save starts only after the previous one succeeded. A failure at any step
     * dismisses the spinner and shows a toast with the Parse message. A local session and a
     * verified email are checked first, and if either is missing an alert is shown and no request
     * is made.
     */
    public void addControllerToUser(String guid, View view){

        //send spinning progress bar
        View alertView = getActivity().getLayoutInflater().inflate(R.layout.progress, null);
        AlertDialog.Builder progressBuilder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.myDialog));
        progressBuilder.setView(alertView);
        final AlertDialog progress = progressBuilder.show();

        //check if user is logged in
        ParseUser currentUser = ParseUser.getCurrentUser();
        if (currentUser != null) {

            //check if user has valid email
            Boolean emailVerified = currentUser.getBoolean("emailVerified");
            // getBoolean yields false when the field is absent, so a user object without
            // emailVerified counts as unverified.
            if (emailVerified){

                //check parse server if entered controller is in DB
                ParseQuery<ParseObject> fliteControllerQuery = ParseQuery.getQuery("FliteController");
                // The ID must match GUID exactly. When no controller matches, the first-result
                // query ends with an exception and the retrieval error toast below is shown.
                fliteControllerQuery.whereEqualTo("GUID", guid);
                fliteControllerQuery.getFirstInBackground(new GetCallback<ParseObject>() {
                    public void done(final ParseObject object, ParseException e) {
                        if (e == null) {

                            //if found, get user relationships
                            ParseRelation<ParseUser> userRelation = object.getRelation("userRelations");

                            //add current user to controller relationship
                            userRelation.add(ParseUser.getCurrentUser());
                            // The controller side is saved first. If the user save that follows
                            // fails, the controller keeps the user in its relation.
                            object.saveInBackground(new SaveCallback() {
                                @Override
                                public void done(ParseException e) {
                                    if (e == null) {

                                        //get controller relationships in current user
                                        ParseRelation<ParseObject> controllerRelation = ParseUser.getCurrentUser().getRelation("controllerRelations");

                                        //add the found controller to the user
                                        controllerRelation.add(object);
                                        ParseUser.getCurrentUser().saveInBackground(new SaveCallback() {
                                            @Override
                                            public void done(ParseException e) {
                                                if (e == null) {

                                                    // Uses the same field mapping as
                                                    // readFliteControllers to build one row from the
                                                    // saved controller.
                                                    String name = object.getString("name");
                                                    String objectId = object.getObjectId();
                                                    String guid = object.getString("GUID");
                                                    Date blackLastUpdate = object.getDate("blackLastUpdate");
                                                    Boolean hasBlack = object.getBoolean("hasBlack");
                                                    Boolean hasBlue = object.getBoolean("hasBlue");
                                                    Boolean hasRed = object.getBoolean("hasRed");
                                                    Boolean hasGreen = object.getBoolean("hasGreen");
                                                    Double blackLastLevel = object.getDouble("blackLastLevel");
                                                    Double blackLastTemp = object.getDouble("blackLastTemp");
                                                    Double blackLastPsi = object.getDouble("blackLastPSI");
                                                    Boolean metricEnabled = object.getBoolean("metricEnabled");

                                                    fliteControllerList.add(new FliteController(name,objectId,guid,blackLastUpdate,hasBlack,hasBlue,hasRed,hasGreen,blackLastLevel,blackLastTemp,blackLastPsi,metricEnabled));

                                                    // Reloads the whole list from the user's relation,
                                                    // which now includes the added controller, and
                                                    // attaches a fresh adapter.
                                                    readFliteControllers(view);
                                                    progress.dismiss();
                                                } else {
                                                    progress.dismiss();
                                                    Toast.makeText(Parse.getApplicationContext(),"Error adding controller, " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        });
                                    } else {
                                        progress.dismiss();
                                        Toast.makeText(Parse.getApplicationContext(),"Error adding controller, " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                        } else {
                            progress.dismiss();
                            Toast.makeText(Parse.getApplicationContext(),"Error retrieving controller from server, " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                });

            } else {
                progress.dismiss();
                showAlert("Error","User has not verified email!");
            }
        } else {
            progress.dismiss();
            showAlert("Error","No user logged in!");
        }

    }

    /**
     * Confirmation step: only the Log Out button reaches goLogOut, and Cancel leaves the session
     * intact.
     */
    public void logOutSelected(){

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Are you sure you want to log out?");
        builder.setPositiveButton("Log Out", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                goLogOut();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();

    }

    /**
     * Same confirmation pattern for deleteUser; the delete request is sent only from the Delete
     * button.
     */
    public void deleteAccountSelected(){

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Confirm account delete?");
        builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteUser();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();

    }

    /**
     * Static, and needs no context apart from Parse.getApplicationContext, so it relies on Parse
     * having been initialized, which onCreateView does before calling it. Returns false when there
     * is no active network at all or when the active one is not connected.
     */
    public static boolean checkNetworkConnection(){
        //check for network connection
        NetworkInfo activeNetwork = ((ConnectivityManager)Parse.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
        return isConnected;
    }

    /**
     * Clears the rows, shows a spinner and the stored username, then loads the user's controllers
     * through the controllerRelations relation. Whether the query succeeds or fails, the callback
     * attaches a fresh adapter and shows the card only when at least one row exists.
     */
    public void readFliteControllers(View view) {

        //clear array
        fliteControllerList.clear();

        //send spinning progress bar
        View alertView = getActivity().getLayoutInflater().inflate(R.layout.progress, null);
        AlertDialog.Builder progressBuilder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.myDialog));
        progressBuilder.setView(alertView);
        final AlertDialog progress = progressBuilder.show();

        //show user name
        userNameText.setText(userName);

        //check if user is logged in
        ParseUser currentUser = ParseUser.getCurrentUser();
        if (currentUser != null) {

            //check if user has verified email
            Boolean emailVerified = currentUser.getBoolean("emailVerified");
            if (emailVerified){

                //get controller relationship
                ParseRelation<ParseObject> controllerRelation = ParseUser.getCurrentUser().getRelation("controllerRelations");

                //perform search over all relationships
                // The query runs in the background. Its callback fills, attaches and shows the list
                // and closes the progress dialog. createdAt descending puts the newest controller
                // first.
                controllerRelation.getQuery().addDescendingOrder("createdAt").findInBackground(new FindCallback<ParseObject>() {
                    @Override
                    public void done(List<ParseObject> objects, ParseException e) {
                        if (e == null) {
                            // Rows are built in query order, so the adapter receives the newest
                            // controller first.
                            parseControllerList = objects;

                            // Each server object becomes one row. Missing numbers read as 0,
                            // missing flags as false and a missing date as null, so a controller
                            // without readings still yields a row.
                            for (int i = 0; i<parseControllerList.size(); i++){

                                String name = parseControllerList.get(i).getString("name");
                                String objectId = parseControllerList.get(i).getObjectId();
                                String guid = parseControllerList.get(i).getString("GUID");
                                Date blackLastUpdate = parseControllerList.get(i).getDate("blackLastUpdate");
                                Boolean hasBlack = parseControllerList.get(i).getBoolean("hasBlack");
                                Boolean hasBlue = parseControllerList.get(i).getBoolean("hasBlue");
                                Boolean hasRed = parseControllerList.get(i).getBoolean("hasRed");
                                Boolean hasGreen = parseControllerList.get(i).getBoolean("hasGreen");
                                Double blackLastLevel = parseControllerList.get(i).getDouble("blackLastLevel");
                                Double blackLastTemp = parseControllerList.get(i).getDouble("blackLastTemp");
                                Double blackLastPsi = parseControllerList.get(i).getDouble("blackLastPSI");
                                Boolean metricEnabled = parseControllerList.get(i).getBoolean("metricEnabled");

                                fliteControllerList.add(new FliteController(name,objectId,guid,blackLastUpdate,hasBlack,hasBlue,hasRed,hasGreen,blackLastLevel,blackLastTemp,blackLastPsi,metricEnabled));
                            }


                        } else {
                            // A failed query adds no controller, so the list stays empty from the
                            // clear above. The empty list is then attached and the card hidden.
                            progress.dismiss();
                            showAlert("Error Getting Flite Controllers!", "Error code: " + e.getLocalizedMessage());
                        }

                        //attach RV
                        attachFliteControllers();

                        //check length of list
                        if (fliteControllerList.size() == 0){
                            // INVISIBLE hides the card but keeps its space in the layout. Zero
                            // rows, including after a failed query, hide it.
                            cv.setVisibility(View.INVISIBLE);
                        } else {
                            cv.setVisibility(View.VISIBLE);
                        }

                        progress.dismiss();
                    }
                });
            } else {
                progress.dismiss();
                showAlert("Error","User has not verified email!");
            }
        } else {
            progress.dismiss();
            showAlert("Error","No user logged in!");
        }
    }

    /**
     * A new layout manager and a new adapter over fliteControllerList are set on every call, so
     * each reload replaces the previous adapter.
     */
    public void attachFliteControllers(){
        //attach recycler view
        rv.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        rv.setLayoutManager(llm);
        RVAdapterController adapter = new RVAdapterController(fliteControllerList, getActivity());
        rv.setAdapter(adapter);
    }

    /**
     * Logs in with the typed credentials, then admits only users whose emailVerified flag is set.
     * On success, the installation is tagged with the user's objectId before navigating, so the
     * installation names the signed-in user.
     */
    public void loginUser(String username, String password){

        //send spinning progress bar
        View alertView = getActivity().getLayoutInflater().inflate(R.layout.progress, null);
        AlertDialog.Builder progressBuilder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.myDialog));
        progressBuilder.setView(alertView);
        final AlertDialog progress = progressBuilder.show();

        ParseUser.logInInBackground(username, password, new LogInCallback() {
            @Override
            public void done(ParseUser user, ParseException e) {
                if(user != null){

                    //Check if email is verified
                    Boolean emailVerified = user.getBoolean("emailVerified");
                    // An unverified login is not ended here, but getCurrentUser treats that user
                    // as logged out, so the next view creation still shows the login form.
                    if (emailVerified) {
                        showAlert("Success!", "Welcome to Flite!");
                        hideKeyboard();
                        progress.dismiss();
                        updateInstallationId(ParseUser.getCurrentUser().getObjectId());
                        navToProfile();
                    } else{
                        progress.dismiss();
                        showAlert("Error Logging In", "Email has not been verified!");
                    }



                } else{
                    progress.dismiss();
                    // Parse reports a failed login with a null user, and the exception message is
                    // embedded in the alert.
                    showAlert("Error Logging In","We could not log into your account, " + e.getMessage() + " Please try again.");
                }
            }
        });

    }

    /**
     * The address is lowercased before the request, matching createUser, which stores emails in
     * lowercase. The alerts quote the address as typed.
     */
    public void passwordReset(final String email){

        //send spinning progress bar
        View alertView = getActivity().getLayoutInflater().inflate(R.layout.progress, null);
        AlertDialog.Builder progressBuilder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.myDialog));
        progressBuilder.setView(alertView);
        final AlertDialog progress = progressBuilder.show();

        ParseUser.requestPasswordResetInBackground(email.toLowerCase(), new RequestPasswordResetCallback(){
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    progress.dismiss();
                    showAlert("Success!","Password reset email sent to " + email);
                } else {
                    progress.dismiss();
                    showAlert("Error","We could not send password reset email to " + email + ". " + e.getMessage() + " Please try again.");
                }
            }
        });
    }

    /**
     * Ends the local session, then overwrites the installation's userId with "0" so it no longer
     * carries this user's objectId, then navigates back. The installation save is not waited for.
     */
    public void goLogOut(){

        ParseUser.logOut();
        updateInstallationId("0");
        navToProfile();

    }

    /**
     * Deletes the user object on the server behind a spinner. On failure the session is kept and
     * the Parse message is shown.
     */
    public void deleteUser(){

        //send spinning progress bar
        View alertView = getActivity().getLayoutInflater().inflate(R.layout.progress, null);
        AlertDialog.Builder progressBuilder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.myDialog));
        progressBuilder.setView(alertView);
        final AlertDialog progress = progressBuilder.show();

        final ParseUser currentUser = ParseUser.getCurrentUser();
        if (currentUser != null) {

            // Once the server has deleted the user, ends the session, resets the installation
            // userId and returns to the login form in the same way as goLogOut.
            currentUser.deleteInBackground(new DeleteCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null) {
                        showAlert("Success!","Your account has been deleted");
                        ParseUser.logOut();
                        updateInstallationId("0");
                        progress.dismiss();
                        navToProfile();
                    } else {
                        progress.dismiss();
                        showAlert("Error","We could not delete your account, " + e.getMessage() + " Please try again.");
                    }
                }
            });
        }


    }

    /**
     * Builds a new user from the typed username, the lowercased email and the current time as
     * joinDate, then signs up in the background.
     */
    public void createUser(String username, String password, String email){

        //send spinning progress bar
        View alertView = getActivity().getLayoutInflater().inflate(R.layout.progress, null);
        AlertDialog.Builder progressBuilder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.myDialog));
        progressBuilder.setView(alertView);
        final AlertDialog progress = progressBuilder.show();

        ParseUser user = new ParseUser();
        user.setUsername(username);
        user.setPassword(password);
        user.setEmail(email.toLowerCase());
        Date date = Calendar.getInstance().getTime();
        user.put("joinDate", date);

        user.signUpInBackground(new SignUpCallback() {
            public void done(ParseException e) {
                if (e == null) {
                    showAlert("Success!", "A user account has been created for " + username + ". Please check your email for verification.");
                    // Sign-up leaves the new user as the current session, so it is ended right
                    // away. The account must verify its email and log in through loginUser before
                    // the profile layout is used.
                    ParseUser.logOut();
                    hideKeyboard();
                    progress.dismiss();
                } else {
                    progress.dismiss();
                    // Sign up didn't succeed
                    showAlert("Error Creating Account","Your account could not be created, " + e.getMessage() + " Please try again.");
                }
            }
        });


    }

    /**
     * Plain message dialog. The OK button has no listener, so pressing it only closes the dialog.
     */
    public void showAlert(String title, String message){

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("OK", null);
        builder.create().show();

    }

    /**
     * Writes userId onto this device's Parse installation and saves without waiting for or
     * checking the result. Callers pass the objectId on login and "0" on logout and delete.
     */
    public void updateInstallationId(String userId){

        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        installation.put("userId", userId);
        installation.saveInBackground();


    }

    /**
     * Hides the soft keyboard for the view that currently holds focus in the activity; called
     * after a successful login or sign-up.
     */
    public void hideKeyboard(){
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
    }

    /**
     * Sets userLoggedIn to true only when both keys are stored, a session exists and its
     * emailVerified flag is set; every other path sets it to false. The key check comes first, so
     * ParseUser is not queried when Parse was initialized with blank keys.
     */
    public void getCurrentUser(){

        if (APIValid()){
            ParseUser currentUser = ParseUser.getCurrentUser();
            if (currentUser != null) {
                Boolean emailVerified = currentUser.getBoolean("emailVerified");
                if (emailVerified){

                    userLoggedIn = true;
                    userName = ParseUser.getCurrentUser().getUsername();

                } else {
                    userLoggedIn = false;
                }
            } else {
                userLoggedIn = false;
            }
        } else {
            userLoggedIn = false;
        }


    }

    /**
     * Both stored values must be non-empty. Example: appID "abc" with APIKey "" gives false, and
     * onCreateView then initializes Parse with blank strings.
     */
    public Boolean APIValid(){
        Boolean valid = false;
        if (!getApplicationID().equals("") && !getAPIKey().equals("")){
            valid = true;
        }

        return valid;

    }

    /**
     * Read afresh from the private "pref" preferences on each call, returning "" when nothing was
     * saved; APIValid and the key dialogs depend on that default.
     */
    public String getApplicationID(){
        String appID = "";

        SharedPreferences prefs = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE);
        appID = prefs.getString("appID", appID);

        return appID;
    }

    /**
     * Same lookup as getApplicationID under the key APIKey, also defaulting to "".
     */
    public String getAPIKey(){
        String APIKey = "";

        SharedPreferences prefs = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE);
        APIKey = prefs.getString("APIKey", APIKey);

        return APIKey;
    }

    /**
     * commit writes synchronously, so the value is stored before the next dialog opens and before
     * restartApp ends the process.
     */
    public void saveAppID(String appID){
        SharedPreferences.Editor editor = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE).edit();
        editor.putString("appID", appID);
        editor.commit();
    }

    /**
     * First dialog of the key chain, prefilled with the stored ID. Save stores the ID and opens
     * the API key dialog; Cancel ends the chain without touching the stored API key.
     */
    public void saveAppIDPopup(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Application ID");
        builder.setMessage("Save Application ID?");
        final EditText input = new EditText(getContext());
        input.setText(getApplicationID());
        builder.setView(input);
        builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String appID = input.getText().toString();
                saveAppID(appID);
                saveAPIKeyPopup();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Same synchronous commit as saveAppID, for the API key.
     */
    public void saveAPIKey(String apiKey){
        SharedPreferences.Editor editor = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE).edit();
        editor.putString("APIKey", apiKey);
        editor.commit();
    }

    /**
     * Second dialog, prefilled with the stored key. Save stores it and offers a restart. An ID
     * saved in the first dialog stays saved even if this one is cancelled.
     */
    public void saveAPIKeyPopup(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("API Key");
        builder.setMessage("Save API Key?");
        final EditText input = new EditText(getContext());
        input.setText(getAPIKey());
        builder.setView(input);
        builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String apiKey = input.getText().toString();
                saveAPIKey(apiKey);
                restartPopup();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Last dialog of the chain. The new keys are read only when onCreateView runs, and Restart
     * makes that happen in a new process. Cancel leaves both keys stored without restarting.
     */
    public void restartPopup(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Restart Required");
        builder.setMessage("Restart App To Save Changes?");
        builder.setPositiveButton("Restart", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                restartApp();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Schedules MainActivity to launch 100 ms from now through AlarmManager, then ends the process
     * with System.exit(0). The alarm outlives the process and starts a fresh one that reads the
     * saved keys. FLAG_CANCEL_CURRENT replaces any pending intent left with the same request code.
     */
    public void restartApp(){
        Intent mStartActivity = new Intent(Parse.getApplicationContext(), MainActivity.class);
        int mPendingIntentId = 123456;
        PendingIntent mPendingIntent = PendingIntent.getActivity(Parse.getApplicationContext(), mPendingIntentId,    mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager)Parse.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
        System.exit(0);
    }
}
