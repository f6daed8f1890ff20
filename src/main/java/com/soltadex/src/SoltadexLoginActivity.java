/*
 * Runs the app's sign-in screen, with two ways in: a username and password form, and a Facebook
 * account. Either way a JSON request goes through SmartWebManager. On success the user data and
 * login request are saved to shared preferences, and loadGlobalConfigurations is called. That call
 * fetches the app configuration, applies it to JomConfigurations, caches moods and menus through
 * SmartCaching, and then opens the next screen. For Facebook, preOnCreate must register the
 * callback before the button is used, because onActivityResult hands the SDK result to that
 * callback. The callback then calls GetUserProfile, which calls performFacebookLogin.
 */
package com.soltadex.src;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.soltadex.deeplinkin.JomConfigurations;
import com.soltadex.deeplinkin.JomHomeActivity;
import com.soltadex.deeplinkin.R;
import com.smart.caching.SmartCaching;
import com.smart.common.IjoomerScreenHolder;
import com.smart.customviews.SmartButton;
import com.smart.customviews.SmartEditText;
import com.smart.customviews.SmartTextView;
import com.smart.framework.SmartActivity;
import com.smart.framework.SmartApplication;
import com.smart.framework.SmartUtils;
import com.smart.webservice.SmartWebManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-in activity built on SoltadexCoreMaster. The setup hooks it overrides (preOnCreate,
 * initComponents, setActionListeners) prepare the Facebook callback, the views and the click
 * handlers. The progress dialog opened for a login request stays up through the follow-up
 * configuration request and is hidden in that request's listener.
 */
public class SoltadexLoginActivity extends SoltadexCoreMaster {

    private SmartEditText edtUserName;
    private TextInputLayout tilUserName;
    private SmartButton btnLogin;
    private SmartTextView btnFbLogin;
    private SmartButton btnSignUp;
    private SmartTextView btnForgetPassword;
    private SmartEditText edtPassword;
    private SmartTextView btnForgetUserName;
    private SmartTextView btnResendActivationCode;
    private TextInputLayout tilPassword;
    /**
     * Taken from the IN_PROD_ID intent extra in getIntentData; it is an empty string when the
     * extra is absent.
     */
    private String IN_PROD_ID;

    /**
     * Shows a long-lived error bar on the given activity's snackbar container, restyled with the
     * textPrimary background and defaultTextColor text at size 15. The context must be a
     * SmartActivity, or the cast throws ClassCastException. The snackbar is handed back through
     * setSnackbar after it is shown.
     */
    public static void showErrorSnackBar(Context context,String string,int length){
        SmartActivity activity = (SmartActivity) context;
        Snackbar snackbar = Snackbar.make(activity.getSnackBarContainer(), string, length);
        View snackbarView = snackbar.getView();
        snackbarView.setBackgroundColor(ContextCompat.getColor(context, R.color.textPrimary));
        // The message view is found by the support library's own snackbar_text id, because
        // Snackbar offers no direct setter for text size or color.
        TextView snackbarText = (TextView) snackbarView.findViewById(android.support.design.R.id.snackbar_text);
        snackbarText.setTextSize(15);
        snackbarText.setTextColor(ContextCompat.getColor(context, R.color.defaultTextColor));
        snackbar.show();
        activity.setSnackbar(snackbar);
    }
    /**
     * Created in initComponents and used only after a configuration response arrives, to cache the
     * mood and menu arrays.
     */
    private SmartCaching smartCaching;
    public String profileType = "";
    /**
     * Sent as its string form in the profiletype extra when the sign-up screen is opened.
     */
    JSONArray profileTypeArr;
    /**
     * Result code set on this activity after a successful username and password login.
     */
    private int OKAY = 1;

    /**
     * Read from the IS_VIRTUEMART_LOGIN extra. It decides whether a finished login returns to a
     * pending launchActivityIntent or goes to the default landing screen, and it is passed on to
     * the Facebook user screen.
     */
    private boolean IS_VIRTUEMART_LOGIN = false;
    /**
     * Created in preOnCreate and fed in onActivityResult. The Facebook LoginManager delivers its
     * result to the registered callback only through this object.
     */
    private CallbackManager callbackManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Both window settings come before super.onCreate because Android rejects
        // requestWindowFeature once content has been added to the window.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);

        try {
            // Any cached Facebook session is cleared on every start. So
            // AccessToken.getCurrentAccessToken is null on the first Facebook button press and the
            // full login dialog appears. Only a token obtained later in this activity's life is
            // reused.
            LoginManager.getInstance().logOut();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void preOnCreate() {
        super.preOnCreate();

        // The manager must exist before the callback is registered on the next line.
        // onActivityResult also depends on it being non-null.
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // The token is kept in mAccessToken, then used at once to fetch the user's Graph
                // profile. That profile drives the server-side Facebook login.
                mAccessToken = loginResult.getAccessToken();
                GetUserProfile(mAccessToken);
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException e) {
                // SDK failures are shown as a snackbar with the exception message. A cancelled
                // login just returns to the form.
                SmartUtils.showSnackBar(SoltadexLoginActivity.this, e.getMessage(), Snackbar.LENGTH_LONG);
            }
        });
    }

    @Override
    public int getLayoutID() {
        // The soltadex_login layout supplies every view id looked up in initComponents.
        return R.layout.soltadex_login;
    }

    @Override
    public void prepareViews() {

    }

    @Override
    public void initComponents() {

        // Intent extras are read first so the flags are set before any listener can use them.
        getIntentData();
        smartCaching=new SmartCaching(this);
        tilUserName = (TextInputLayout) findViewById(R.id.tilUserName);
        edtUserName = (SmartEditText) findViewById(R.id.edtUserName);
        tilPassword = (TextInputLayout) findViewById(R.id.tilPassword);
        edtPassword = (SmartEditText) findViewById(R.id.edtPassword);
        btnLogin = (SmartButton) findViewById(R.id.btnLogin);
        btnSignUp = (SmartButton) findViewById(R.id.btnSignUp);
        btnForgetPassword = (SmartTextView) findViewById(R.id.btnForgetPassword);
        btnForgetUserName = (SmartTextView) findViewById(R.id.btnForgetUserName);
        btnResendActivationCode = (SmartTextView) findViewById(R.id.btnResendActivationCode);
        btnFbLogin = (SmartTextView) findViewById(R.id.btnFbLogin);
        // Prefills the username saved after the last successful login. The default is an empty
        // string when none has been saved.
        edtUserName.setText(SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("username",""));

    }

    @Override
    public void setActionListeners() {

        //region Forgot Username Actions
        btnForgetUserName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent fui = new Intent(SoltadexLoginActivity.this, SoltadexForgotUsername.class);
                startActivity(fui);
            }
        });
        //endregion

        //region Forgot Password Actions
        btnForgetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent fpi = new Intent(SoltadexLoginActivity.this, SoltadexForgotPassword.class);
                startActivity(fpi);
            }
        });
        //endregion

        //region Resend Activation Code Actions
        btnResendActivationCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent rai = new Intent(SoltadexLoginActivity.this, SoltadexResendActivation.class);
                startActivity(rai);
            }
        });
        //endregion

        //region Username Field Actions
        edtUserName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                // The field error is cleared only when the field becomes empty. Typing text over
                // an error leaves it showing until the next login attempt re-validates.
                if (TextUtils.isEmpty(edtUserName.getText().toString())) {
                    tilUserName.setError(null);
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {


            }
        });
        //endregion

        //region Password Field Actions
        edtPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                // Same rule as the username field: the required-value error disappears only once
                // the password is emptied.
                if (TextUtils.isEmpty(edtPassword.getText().toString())) {
                    tilPassword.setError(null);
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {


            }
        });
        //endregion

        //region Sign Up button Actions
        btnSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent rsi = new Intent(SoltadexLoginActivity.this, SoltadexRegistrationStep1Activity.class);
                // String.valueOf turns the JSON array into its text form, so the registration
                // screen receives a string extra rather than an object.
                rsi.putExtra("profiletype",String.valueOf(profileTypeArr));
                startActivity(rsi);
            }
        });
        //endregion

        //region Login button Actions
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The keyboard is hidden first so the validation errors and the progress dialog
                // are not covered.
                SmartUtils.hideSoftKeyboard(SoltadexLoginActivity.this);

                boolean isValid = true;

                // Both fields are checked without an early return, so an empty username and an
                // empty password show their errors together.
                if (TextUtils.isEmpty(edtUserName.getText().toString())) {
                    tilUserName.setError(getString(R.string.validation_value_required));
                    isValid = false;
                }

                if (TextUtils.isEmpty(edtPassword.getText().toString())) {
                    tilPassword.setError(getString(R.string.validation_value_required));
                    isValid = false;
                }

                if (isValid) {

                    // This dialog stays open on success until loadGlobalConfigurations gets its
                    // response. It is closed here only on a non-200 reply or a request error.
                    SmartUtils.showProgressDialog(SoltadexLoginActivity.this, getString(R.string.dialog_loading_please_wait), true);

                    HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> hmParams = new HashMap<>();
                    hmParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, SoltadexLoginActivity.this);
                    hmParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
                    hmParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "performLogin");
                    hmParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);
                    // The request body has the form {"task":"login","taskData":{...}}. The same
                    // envelope shape is used by the configuration and Facebook requests below.
                    JSONObject jobj=new JSONObject();
                    try {
                        jobj.put("task","login");
                        JSONObject jsonObject=new JSONObject();
                        try {
                            // The empty check above uses the untrimmed text, but trimmed values
                            // are what get sent and stored.
                            jsonObject.put("username", edtUserName.getText().toString().trim());
                            jsonObject.put("password", edtPassword.getText().toString().trim());
                            jsonObject.put("lat",SmartUtils.getLatitude());
                            jsonObject.put("long",SmartUtils.getLongitude());
                            // The stored GCM registration id goes with the login as the device
                            // token. An empty string is sent when none is saved.
                            jsonObject.put("devicetoken",SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("gcmRegId",""));
                            jsonObject.put("type", "android");
                        }catch (Throwable e){

                        }
                        jobj.put("taskData",jsonObject);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    hmParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, jobj);
                    hmParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
                        @Override
                        public void onResponseReceived(JSONObject responseJsonObject, boolean parsingComplete, int httpStatusCode) {

                            if (httpStatusCode == 200) {

                                // OKAY (1) becomes this activity's result, so a caller that
                                // started it for a result can tell that a login succeeded.
                                setResult(OKAY);

                                try {
                                    // The userData object is saved as text under loggedInUserData.
                                    // If the response has no userData, the save is skipped but the
                                    // rest of the login still runs.
                                    JSONObject jsonObject = responseJsonObject.getJSONObject("userData");
                                    SmartApplication.REF_SMART_APPLICATION.writeSharedPreferences("loggedInUserData", jsonObject.toString());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                try {
                                    // Kept without the password.
                                    jobj.getJSONObject("taskData").remove("password");
                                    // The request object is saved after the removal above, so
                                    // loginReqObject holds the username, location, device token
                                    // and type, with no password.
                                    SmartApplication.REF_SMART_APPLICATION.writeSharedPreferences("loginReqObject", jobj.toString());
                                    SmartApplication.REF_SMART_APPLICATION.writeSharedPreferences("username", edtUserName.getText().toString().trim());
                                    // isLoggedOut is set to false alongside the saved request and
                                    // username.
                                    SmartApplication.REF_SMART_APPLICATION.writeSharedPreferences("isLoggedOut", false);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // Configuration loading chains on the same progress dialog.
                                // Navigation away from this screen happens only after that second
                                // request is parsed.
                                loadGlobalConfigurations();

                            } else {
                                Log.v("@@@WWE", "response " + responseJsonObject);
                                String msg = "";
                                try {
                                    // On a failed login, the message field of the response is
                                    // shown. If the field is missing, msg stays empty and an empty
                                    // error bar is shown.
                                    msg = responseJsonObject.getString("message");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                SmartUtils.hideProgressDialog();
                                showErrorSnackBar(SoltadexLoginActivity.this,msg,Snackbar.LENGTH_LONG);
                            }

                        }

                        @Override
                        public void onResponseError() {

                            // A transport failure only closes the dialog, leaving the form as it
                            // was with no message.
                            SmartUtils.hideProgressDialog();
                        }
                    });

                    SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueMultipart(hmParams, null, "", true);
                }
            }
        });
        //endregion

        btnFbLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // An existing token is reused so the Graph profile can be fetched without showing
                // the Facebook login dialog again.
                mAccessToken = AccessToken.getCurrentAccessToken();

                if(mAccessToken != null){
                    GetUserProfile(mAccessToken);
                }else {

                    // This asks for the public_profile, email and user_friends permissions. The
                    // outcome comes back through onActivityResult to the callback registered in
                    // preOnCreate.
                    LoginManager.getInstance().logInWithReadPermissions(SoltadexLoginActivity.this, Arrays.asList("public_profile", "email", "user_friends"));
                }
            }
        });
    }

    @Override
    public void manageAppBar(ActionBar actionBar, Toolbar toolbar, ActionBarDrawerToggle actionBarDrawer) {

    }


    private void getIntentData() {

        // getStringExtra returns null when the extra is absent, so the ternary maps that case to
        // an empty string.
        IN_PROD_ID = (getIntent().getStringExtra("IN_PROD_ID")==null)?"":getIntent().getStringExtra("IN_PROD_ID");
        IS_VIRTUEMART_LOGIN = getIntent().getBooleanExtra("IS_VIRTUEMART_LOGIN",false);
    }


    //region Load Global Configurations
    private void loadGlobalConfigurations() {

        // These six field names go to SmartCaching.cacheResponse with the menus array below.
        final String[] notNormalizedFieldNames = new String[]{"menu","sliders","menuitem","options","privacy","screens"};

        HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> hmParams = new HashMap<>();
        hmParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, SoltadexLoginActivity.this);
        hmParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
        hmParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "getConfiguration");
        hmParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);

        JSONObject jobj=new JSONObject();
        try {

            // The request has the form
            // {"task":"applicationConfig","taskData":{"device":"android","application":"2","type":<density
            // bucket>}}.
            jobj.put("task","applicationConfig");

            JSONObject jsonObject=new JSONObject();
            try {
                jsonObject.put("device", "android");
                jsonObject.put("application", "2");
                // Only exact density constants match. A 240 dpi screen sends "hdpi", but a screen
                // at an in-between density such as 420 or 560 dpi matches no case, and the request
                // goes out with no type field.
                switch (getResources().getDisplayMetrics().densityDpi) {
                    case DisplayMetrics.DENSITY_LOW:
                        jsonObject.put("type", "ldpi");
                        break;
                    case DisplayMetrics.DENSITY_MEDIUM:
                        jsonObject.put("type", "mdpi");
                        break;
                    case DisplayMetrics.DENSITY_HIGH:
                        jsonObject.put("type", "hdpi");
                        break;
                    case DisplayMetrics.DENSITY_XHIGH:
                        jsonObject.put("type", "xhdpi");
                        break;
                    case DisplayMetrics.DENSITY_XXHIGH:
                        jsonObject.put("type", "xxhdpi");
                        break;
                    case DisplayMetrics.DENSITY_XXXHIGH:
                        jsonObject.put("type", "xxxhdpi");
                        break;
                }
            }catch (Throwable e){}
            jobj.put("taskData",jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        hmParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS,jobj);
        hmParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(JSONObject responseJsonObject, boolean parsingComplete, int httpStatusCode) {

                // The dialog left open by the login request is closed here before the response is
                // examined, whatever the status code.
                SmartUtils.hideProgressDialog();
                if (httpStatusCode == 200) {

                            try {

                                String serverTimeZone = "";

                                try {

                                    // offsetLocation is required in this block. If globalconfig or
                                    // offsetLocation is missing, the exception skips the avatar
                                    // and landing-screen steps as well, because they are nested
                                    // inside this try.
                                    JSONObject globalConfig = responseJsonObject.getJSONObject("configuration").getJSONObject("globalconfig");

                                    serverTimeZone = globalConfig.getString("offsetLocation");
                                    JomConfigurations.setServerTimeZone(serverTimeZone);

                                    try {
                                        // The two avatar values are optional. A missing one stops
                                        // only this pair, and the female avatar is set only if the
                                        // default avatar succeeded first.
                                        JomConfigurations.setDefaultAvatar(globalConfig.getString("defaultAvatar"));
                                        JomConfigurations.setDefaultAvatarFemale(globalConfig.getString("defaultAvatarFemale"));
                                    }catch (Exception e){}

                                    try {
                                        if(globalConfig.has("default_landing_screen")) {
                                            JSONObject defaultScreenObj = globalConfig.getJSONObject("default_landing_screen");
                                            // defaultLandingScreen gets the value found in
                                            // IjoomerScreenHolder.originalScreens for the landing
                                            // object's itemview. The whole landing object is saved
                                            // as lastActivityIntent, to be passed on as the
                                            // TO_INSTANCE extra.
                                            SmartApplication.REF_SMART_APPLICATION.writeSharedPreferences("defaultLandingScreen", IjoomerScreenHolder.originalScreens.get(defaultScreenObj.getString("itemview")));
                                            SmartApplication.REF_SMART_APPLICATION.writeSharedPreferences("lastActivityIntent", defaultScreenObj.toString());
                                        }
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }

                                } catch (Exception e) {
                                }

                                try {

                                    // The jomsocial settings are applied in order. A missing or
                                    // mistyped key stops the remaining setters, but the values
                                    // already set are kept.
                                    JSONObject jomExtentionObj = responseJsonObject.getJSONObject("configuration").getJSONObject("extentionconfig").getJSONObject("jomsocial");

                                    JomConfigurations.setCreateEvent(jomExtentionObj.getString("createEvent"));
                                    JomConfigurations.setCreateGroup(jomExtentionObj.getString("createGroup"));
                                    JomConfigurations.setIsVideoUpload(jomExtentionObj.getString("isVideoUpload"));
                                    JomConfigurations.setVideoUploadSize(jomExtentionObj.getInt("videoUploadSize"));
                                    JomConfigurations.setIsPhotoUpload(jomExtentionObj.getString("isPhotoUpload"));
                                    JomConfigurations.setPhotoUploadSize(jomExtentionObj.getInt("PhotoUploadSize"));
                                    JomConfigurations.setIsEnableTerms(jomExtentionObj.getString("isEnableTerms"));


                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                try {
                                    JSONArray reportTypeArr = responseJsonObject.getJSONObject("configuration").getJSONArray("reportType");

                                    ArrayList<String> reportTypes = new ArrayList<String>();

                                    // The value field of each report-type entry is collected as a
                                    // string, in server order. A failing entry drops the whole
                                    // list, since the setter below is skipped.
                                    for (int i = 0; i < reportTypeArr.length(); i++) {

                                        reportTypes.add(reportTypeArr.getJSONObject(i).get("value").toString());

                                    }

                                    JomConfigurations.setReportTypes(reportTypes);
                                }catch (Throwable e){
                                    e.printStackTrace();
                                }

                                try{
                                    // Mood details are optional; their absence is logged and
                                    // loading continues.
                                    smartCaching.cacheResponse(responseJsonObject.getJSONObject("configuration").getJSONArray("MoodDetails"),"moods");
                                }catch (Throwable t){
                                    t.printStackTrace();
                                }

                                // This lookup is outside the inner try blocks. A response with no
                                // menus array raises a JSONException that the outer catch
                                // swallows, so onParsed never runs and the user stays on the login
                                // screen with the dialog already closed.
                                smartCaching.cacheResponse(responseJsonObject.getJSONObject("configuration").getJSONArray("menus"),"menus",true, new SmartCaching.OnResponseParsedListener() {
                                    @Override
                                    public void onParsed(HashMap<String, ArrayList<ContentValues>> response) {

                                        // When the login came from another flow, a pending
                                        // launchActivityIntent is started once and then cleared.
                                        // Otherwise this activity just finishes and returns to the
                                        // screen that opened it.
                                        if(IS_VIRTUEMART_LOGIN){
                                            String intentName = SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("launchActivityIntent", "");
                                            if (!TextUtils.isEmpty(intentName)) {
                                                // The stored class name is cleared before starting
                                                // it, so a later login does not reopen the same
                                                // screen.
                                                SmartApplication.REF_SMART_APPLICATION.writeSharedPreferences("launchActivityIntent", "");
                                                Intent intent = new Intent();
                                                intent.setClassName(SoltadexLoginActivity.this, intentName);
                                                startActivity(intent);
                                                supportFinishAfterTransition();
                                            }else {
                                                supportFinishAfterTransition();
                                            }
                                        }else {
                                            try {

                                                Intent intent = new Intent();
                                                // The landing screen is started by class name, and
                                                // CLEAR_TOP removes any copy already above it in the
                                                // back stack.
                                                intent.setClassName(SoltadexLoginActivity.this, SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("defaultLandingScreen", ""));
                                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                intent.putExtra("TO_INSTANCE",SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("lastActivityIntent", ""));
                                                startActivity(intent);

                                            } catch (Exception e){
                                                Intent intent = new Intent(SoltadexLoginActivity.this, JomHomeActivity.class);
                                                startActivity(intent);
                                            }
                                        }

                                        // The login activity is finished after the next screen
                                        // starts, so Back does not return to the form.
                                        supportFinishAfterTransition();

                                    }
                                },notNormalizedFieldNames);

                            } catch (JSONException e) {

                                e.printStackTrace();
                            }
                }
            }

            @Override
            public void onResponseError() {

                // A transport failure leaves the user on the login form with the saved login data
                // in place.
                SmartUtils.hideProgressDialog();
            }
        });

        // Unlike the login request, this call passes false as its last argument.
        SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueMultipart(hmParams, null, "", false);
    }
    //endregion

    private AccessToken mAccessToken;


    private void GetUserProfile(AccessToken currentAccessToken){

        // The callback runs when the asynchronous Graph request finishes, and passes the profile
        // JSON straight to the server login.
        GraphRequest request = GraphRequest.newMeRequest(currentAccessToken, new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                Log.v("@@@UserResponse:::",object.toString());
                performFacebookLogin(object);

            }
        });
        Bundle parameters = new Bundle();
        // Only these fields are requested. The server login below reads name, id and email from
        // them.
        parameters.putString("fields", "id,name,email,picture.width(200)");
        request.setParameters(parameters);
        request.executeAsync();
    }


    //region Perform Facebook Login
    private void performFacebookLogin(JSONObject facebook) {

        // This dialog stays open on success until loadGlobalConfigurations gets its response. It
        // is closed here for a 703 status, for other errors and for a transport failure.
        SmartUtils.showProgressDialog(this, getString(R.string.dialog_loading_connect_facebook), true);

        HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> hmParams = new HashMap<>();
        hmParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, SoltadexLoginActivity.this);
        hmParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
        hmParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "performFacebookLogin");
        hmParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);

        // Final so the response listener can capture the request and save it as loginReqObject.
        final JSONObject jobj=new JSONObject();
        try {
            jobj.put("task","fblogin");
            JSONObject jsonObject=new JSONObject();
            try {
                // If the profile has no email, for example when that permission was declined,
                // getString throws on the email line. The catch below then sends taskData with
                // only name, username and password.
                jsonObject.put("name", facebook.getString("name"));
                jsonObject.put("username", facebook.getString("name"));
                // The Facebook id is sent both as the password and as fbid. The username is the
                // display name.
                jsonObject.put("password", facebook.getString("id"));
                jsonObject.put("email",facebook.getString("email"));
                try {
                    jsonObject.put("bigpic", "");
                }catch (Exception e){
                    e.printStackTrace();
                }
                jsonObject.put("fbid", facebook.getString("id"));
                jsonObject.put("regopt", "0");
                jsonObject.put("type", "android");
                jsonObject.put("devicetoken", SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("gcmRegId", ""));
                jsonObject.put("lat", SmartUtils.getLatitude());
                jsonObject.put("long", SmartUtils.getLongitude());

            }catch (Throwable t){

            }
            jobj.put("taskData",jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        hmParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, jobj);
        hmParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(JSONObject responseJsonObject, boolean parsingComplete, int httpStatusCode) {

                // A status of 703 sends the user to the SoltadexFacebookUser screen with the raw
                // profile JSON and the IS_VIRTUEMART_LOGIN flag. This activity stays in the back
                // stack.
                if (httpStatusCode == 703) {

                    SmartUtils.hideProgressDialog();
                    final Intent intent = new Intent(SoltadexLoginActivity.this, SoltadexFacebookUser.class);
                    intent.putExtra("IN_FACEBOOK_DATA", facebook.toString());
                    intent.putExtra("IS_VIRTUEMART_LOGIN", IS_VIRTUEMART_LOGIN);
                    startActivity(intent);
                }else if(httpStatusCode == 200){

                            try {
                                JSONObject jsonObject = responseJsonObject.getJSONObject("userData");
                                // Success follows the same sequence as the password login: save
                                // the user data, the request and the login flags, then load the
                                // configuration. No result code is set on this path.
                                SmartApplication.REF_SMART_APPLICATION.writeSharedPreferences("loggedInUserData", jsonObject.toString());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            try {
                                SmartApplication.REF_SMART_APPLICATION.writeSharedPreferences("loginReqObject", jobj.toString());
                                // The username saved here is whatever the login form's username
                                // field holds, not the Facebook name sent in the request.
                                SmartApplication.REF_SMART_APPLICATION.writeSharedPreferences("username", edtUserName.getText().toString().trim());
                                SmartApplication.REF_SMART_APPLICATION.writeSharedPreferences("isLoggedOut", false);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            loadGlobalConfigurations();

                }else {

                    String msg="";
                    try {
                        msg = responseJsonObject.getString("message");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Only a non-empty server message is shown. Otherwise the dialog just closes
                    // with no feedback.
                    if(msg!=null && !msg.equalsIgnoreCase("")){
                        SmartUtils.showSnackBar(SoltadexLoginActivity.this,msg,Snackbar.LENGTH_LONG);
                    }
                    SmartUtils.hideProgressDialog();
                }

            }

            @Override
            public void onResponseError() {

                SmartUtils.hideProgressDialog();
            }
        });

        SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueMultipart(hmParams, null, "", false);
    }
    //endregion

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // super runs first so the base activity still sees every result. Only the Facebook login
        // request code is passed on to the callback manager.
        super.onActivityResult(requestCode, resultCode, data);

        // The SDK starts its login for result with this offset-derived request code, so only that
        // code is handed to the callback manager.
        if (requestCode == CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode()) {

            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

}
