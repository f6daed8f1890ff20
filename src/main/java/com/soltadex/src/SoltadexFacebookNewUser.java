/*
 * Runs a sign-up screen that finishes creating an account from a profile JSON passed in the
 * intent. initComponents reads that profile and the IS_VIRTUEMART_LOGIN flag, binds the form and
 * builds the clickable terms text; prepareViews fills the form from the profile; the create button
 * validates the form and then calls authenticateUserWithFacebook. A 200 reply to that "fblogin"
 * request saves the login in shared preferences and then calls loadGlobalConfigurations. That
 * method fetches "applicationConfig", pushes its values into JomConfigurations and the cache,
 * opens the next screen and closes this one. The progress dialog shown before the first request
 * stays up across both requests; the second reply or either error path hides it.
 */
package com.soltadex.src;

import android.content.ContentValues;
import android.content.Intent;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soltadex.deeplinkin.JomConfigurations;
import com.soltadex.deeplinkin.JomGroupsActivity;
import com.soltadex.deeplinkin.R;
import com.smart.caching.SmartCaching;
import com.smart.common.IjoomerScreenHolder;
import com.smart.common.IjoomerSpannable;
import com.smart.common.IjoomerWebClientActivity;
import com.smart.customviews.SmartButton;
import com.smart.customviews.SmartCheckBox;
import com.smart.customviews.SmartEditText;
import com.smart.customviews.SmartTextView;
import com.smart.framework.SmartApplication;
import com.smart.framework.SmartUtils;
import com.smart.webservice.SmartWebManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen whose layout comes from getLayoutID. initComponents, prepareViews and setActionListeners
 * override hooks of SoltadexCoreMaster and each calls the super version first; manageAppBar does
 * not call super.
 */
public class SoltadexFacebookNewUser extends SoltadexCoreMaster {
    private LinearLayout lnrTermsNCondition;
    private SmartCheckBox chkTermsNCondition;
    private SmartTextView txtTermsNCondition;
    private SmartEditText edtName, edtUserName, edtEmail;
    private TextInputLayout tilEmail, tilUserName;
    private SmartButton btnCreate;
    /**
     * Profile parsed from the IN_FACEBOOK_DATA extra. It stays null when the extra is missing or
     * is not valid JSON; prepareViews then throws on its first getString and its catch leaves the
     * form empty.
     */
    private JSONObject facebook = null;
    /**
     * Read only when the configuration load ends, to choose between a class name stored in
     * launchActivityIntent and the default landing screen.
     */
    private boolean IS_VIRTUEMART_LOGIN = false;
    /**
     * Created in initComponents and used only inside the configuration reply, to cache the "moods"
     * and "menus" arrays.
     */
    private SmartCaching smartCaching;


    /**
     * Reads the intent data first, then binds every form view and sets up the terms row before any
     * listener is attached.
     */
    @Override
    public void initComponents() {
        super.initComponents();
        // Fills facebook and IS_VIRTUEMART_LOGIN from the intent before the views are touched.
        getIntentData();
        smartCaching = new SmartCaching(this);
        edtName = (SmartEditText) findViewById(R.id.edtName);
        tilUserName = (TextInputLayout) findViewById(R.id.tilUserName);
        tilEmail = (TextInputLayout) findViewById(R.id.tilEmail);
        edtUserName = (SmartEditText) findViewById(R.id.edtUserName);
        edtEmail = (SmartEditText) findViewById(R.id.edtEmail);
        //terms&condiitons
        lnrTermsNCondition = (LinearLayout) findViewById(R.id.lnrTermsNCondition);
        txtTermsNCondition = (SmartTextView) findViewById(R.id.txtTermsNCondition);
        chkTermsNCondition = (SmartCheckBox) findViewById(R.id.chkTermsNCondition);
        btnCreate = (SmartButton) findViewById(R.id.btnCreate);
        lnrTermsNCondition = (LinearLayout) findViewById(R.id.lnrTermsNCondition);
        txtTermsNCondition = (SmartTextView) findViewById(R.id.txtTermsNCondition);
        // LinkMovementMethod passes taps to the span that addClickablePart adds; without it the
        // linked text is drawn but does not respond.
        txtTermsNCondition.setMovementMethod(new LinkMovementMethod());
        // The two terms strings are joined with a space gap and parsed as HTML, then the second
        // string is made clickable. BufferType.SPANNABLE keeps the spans on the displayed text.
        txtTermsNCondition.setText(addClickablePart(Html.fromHtml(getString(R.string.terms_n_condition_first) + "  " + getString(R.string.terms_n_condition_second))), TextView.BufferType.SPANNABLE);

        // The terms row becomes visible only when the config flag equals "1", ignoring case. The
        // create button checks the checkbox only while this row is VISIBLE, so with the flag off
        // sign-up needs no consent.
        if (JomConfigurations.isEnableTerms().equalsIgnoreCase("1")) {
            lnrTermsNCondition.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fills the form from the profile. Any missing key or a null profile is caught by the outer
     * handler, and the fields set up to that point keep their values.
     */
    @Override
    public void prepareViews() {
        super.prepareViews();

        try {
            edtName.setText(facebook.getString("name"));
            edtUserName.setText(facebook.getString("name"));
            // The username field ends up empty, so the user must type a username; the create
            // button rejects an empty one.
            edtUserName.setText("");
            // When the profile has no "email", getString throws and the outer catch skips the rest
            // of this block.
            edtEmail.setText(facebook.getString("email"));
            try {
                if (edtEmail.getText().toString().trim().length() > 0) {
                } else {
                    edtEmail.setEnabled(false);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Attaches the create button handler, which validates the form and starts the login request
     * only when every check passes.
     */
    @Override
    public void setActionListeners() {
        super.setActionListeners();
        btnCreate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Username empty, email empty and email format form one else-if chain, so at most
                // one field error appears per tap. The terms check runs separately. Example: empty
                // username, valid email and the terms row visible but unchecked gives the username
                // error plus the snackbar, and no request is sent.
                boolean isValidated = true;


                if (TextUtils.isEmpty(edtUserName.getText().toString())) {
                    isValidated = false;
                    tilUserName.setError(getString(R.string.validation_value_required));
                } else if (TextUtils.isEmpty(edtEmail.getText().toString())) {
                    isValidated = false;
                    tilEmail.setError(getString(R.string.validation_value_required));
                } else if (!SmartUtils.emailValidator(edtEmail.getText().toString())) {
                    isValidated = false;
                    tilEmail.setError(getString(R.string.validation_invalid_email));
                }
                if ((lnrTermsNCondition.getVisibility() == View.VISIBLE) && !chkTermsNCondition.isChecked()) {
                    SmartUtils.showSnackBar(SoltadexFacebookNewUser.this, getString(R.string.accept_terms_and_condition), Snackbar.LENGTH_SHORT);
                    isValidated = false;
                }
                // The same facebook field is passed on, so name and id come from the profile while
                // username and email come from what the user typed.
                if (isValidated)
                    authenticateUserWithFacebook(facebook);
            }
        });
    }

    /**
     * A missing or unparsable extra is logged and leaves facebook null. The flag defaults to false
     * when the intent lacks it.
     */
    private void getIntentData() {
        try {
            facebook = new JSONObject(getIntent().getStringExtra("IN_FACEBOOK_DATA"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        final Intent fromInstance = getIntent();
        IS_VIRTUEMART_LOGIN = fromInstance.getBooleanExtra("IS_VIRTUEMART_LOGIN", false);
    }

    /**
     * Builds the "fblogin" request: "task" names the action and "taskData" holds the profile and
     * form values, the device token and the current coordinates. The listener below decides
     * whether the configuration load follows.
     */
    private void authenticateUserWithFacebook(JSONObject facebook) {
        // The dialog is not hidden on a 200 reply, so it keeps covering the screen until
        // loadGlobalConfigurations gets its reply.
        SmartUtils.showProgressDialog(this, getString(R.string.dialog_loading_please_wait), true);
        final HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> requestHashMap = new HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object>();
        requestHashMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, this);
        requestHashMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
        requestHashMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "performFacebookLogin");
        requestHashMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);
        final JSONObject requestParams = new JSONObject();
        try {
            requestParams.put("task", "fblogin");
            JSONObject taskData = new JSONObject();
            try {
                taskData.put("name", facebook.getString("name"));
                taskData.put("username", edtUserName.getText().toString());
                taskData.put("password", facebook.getString("id"));
                taskData.put("email", edtEmail.getText().toString());
                try {
                    taskData.put("bigpic", "");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                taskData.put("fbid", facebook.getString("id"));
                taskData.put("regopt", "2");
                taskData.put("type", "android");
                // Device token is read from the gcmRegId preference; it is an empty string when
                // none has been stored.
                taskData.put("devicetoken", SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("gcmRegId", ""));
                taskData.put("lat", SmartUtils.getLatitude());
                taskData.put("long", SmartUtils.getLongitude());

            } catch (Throwable throwable) {
            }
            requestParams.put("taskData", taskData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        requestHashMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, requestParams);
        requestHashMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
            // Only responseCode 200 counts as success; isValidResponse is not checked. Any other
            // code just hides the dialog and leaves the user on the form with no message.
            @Override
            public void onResponseReceived(JSONObject response, boolean isValidResponse, int responseCode) {
                if (responseCode == 200) {
                    try {
                        // A reply without "userData" is logged, and the preference writes in the
                        // next block still run because they have their own try.
                        JSONObject userData = response.getJSONObject("userData");
                        SmartApplication.REF_SMART_APPLICATION.writeSharedPreferences("loggedInUserData", userData.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        // Stores the full request JSON and the trimmed username, and marks the
                        // user as logged in by setting isLoggedOut to false.
                        SmartApplication.REF_SMART_APPLICATION.writeSharedPreferences("loginReqObject", requestParams.toString());
                        SmartApplication.REF_SMART_APPLICATION.writeSharedPreferences("username", edtUserName.getText().toString().trim());
                        SmartApplication.REF_SMART_APPLICATION.writeSharedPreferences("isLoggedOut", false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Runs only after the login preferences are written, with the progress dialog
                    // still showing.
                    loadGlobalConfigurations();
                } else {
                    SmartUtils.hideProgressDialog();
                }
            }

            @Override
            public void onResponseError() {
                SmartUtils.hideProgressDialog();
            }
        });
        SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueMultipart(requestHashMap, null, "", true);

    }

    /**
     * Asks the server for the application configuration, stores its parts in JomConfigurations,
     * shared preferences and SmartCaching, then leaves this screen. Navigation happens only after
     * the "menus" array has been cached and parsed.
     */
    private void loadGlobalConfigurations() {
        // Section names passed as the last argument to cacheResponse for the menus array.
        final String arrConfigurationsToNormalize[] = {"menu", "sliders", "menuitem", "options", "privacy", "screens"};

        final HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> requestHashMap = new HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object>();
        requestHashMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, this);
        requestHashMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
        requestHashMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "getConfiguration");
        requestHashMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);
        final JSONObject requestParams = new JSONObject();
        try {
            requestParams.put("task", "applicationConfig");
            JSONObject taskData = new JSONObject();
            try {
                taskData.put("device", "android");
                taskData.put("application", "2");
                // Maps the screen density bucket to a name the server expects. A density with no
                // case here, such as DENSITY_TV, adds no "type" key at all.
                switch (getResources().getDisplayMetrics().densityDpi) {
                    case DisplayMetrics.DENSITY_LOW:
                        taskData.put("type", "ldpi");
                        break;
                    case DisplayMetrics.DENSITY_MEDIUM:
                        taskData.put("type", "mdpi");
                        break;
                    case DisplayMetrics.DENSITY_HIGH:
                        taskData.put("type", "hdpi");
                        break;
                    case DisplayMetrics.DENSITY_XHIGH:
                        taskData.put("type", "xhdpi");
                        break;
                    case DisplayMetrics.DENSITY_XXHIGH:
                        taskData.put("type", "xxhdpi");
                        break;
                    case DisplayMetrics.DENSITY_XXXHIGH:
                        taskData.put("type", "xxxhdpi");
                        break;
                }
            } catch (Throwable throwable) {
            }
            requestParams.put("taskData", taskData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        requestHashMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, requestParams);
        requestHashMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
            // The dialog is hidden before the code is checked. A non-200 reply does nothing else,
            // and the login preferences already written stay in place.
            @Override
            public void onResponseReceived(JSONObject response, boolean isValidResponse, int responseCode) {
                SmartUtils.hideProgressDialog();
                if (responseCode == 200) {
                    try {
                        try {
                            // Each configuration section is read in its own try, so a missing
                            // section skips only its own setters. Example: a reply without
                            // "reportType" leaves report types unset while moods and menus still
                            // load.
                            JSONObject globalConfigObject = response.getJSONObject("configuration").getJSONObject("globalconfig");
                            // If offsetLocation is missing, the outer catch also skips the avatar
                            // and landing-screen steps that follow.
                            JomConfigurations.setServerTimeZone(globalConfigObject.getString("offsetLocation"));
                            try {
                                JomConfigurations.setDefaultAvatar(globalConfigObject.getString("defaultAvatar"));
                                JomConfigurations.setDefaultAvatarFemale(globalConfigObject.getString("defaultAvatarFemale"));
                            } catch (Exception e) {

                            }
                            try {
                                if (globalConfigObject.has("default_landing_screen")) {
                                    JSONObject defLandingObject = globalConfigObject.getJSONObject("default_landing_screen");
                                    // The server's "itemview" value is looked up in
                                    // IjoomerScreenHolder.originalScreens, and the result is
                                    // stored as the landing class name read later for navigation.
                                    // The whole landing object is kept under lastActivityIntent
                                    // and sent on as TO_INSTANCE.
                                    SmartApplication.REF_SMART_APPLICATION.writeSharedPreferences("defaultLandingScreen", IjoomerScreenHolder.originalScreens.get(defLandingObject.getString("itemview")));
                                    SmartApplication.REF_SMART_APPLICATION.writeSharedPreferences("lastActivityIntent", defLandingObject.toString());
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } catch (Exception e) {
                        }
                        try {
                            // getInt throws when a size is missing or not numeric, and the setters
                            // called before it keep their values. Example: with videoUploadSize
                            // missing, createEvent, createGroup and isVideoUpload are set and the
                            // rest are not.
                            JSONObject extensionJomsocial = response.getJSONObject("configuration").getJSONObject("extentionconfig").getJSONObject("jomsocial");
                            JomConfigurations.setCreateEvent(extensionJomsocial.getString("createEvent"));
                            JomConfigurations.setCreateGroup(extensionJomsocial.getString("createGroup"));
                            JomConfigurations.setIsVideoUpload(extensionJomsocial.getString("isVideoUpload"));
                            JomConfigurations.setVideoUploadSize(extensionJomsocial.getInt("videoUploadSize"));
                            JomConfigurations.setIsPhotoUpload(extensionJomsocial.getString("isPhotoUpload"));
                            JomConfigurations.setPhotoUploadSize(extensionJomsocial.getInt("PhotoUploadSize"));
                            JomConfigurations.setIsEnableTerms(extensionJomsocial.getString("isEnableTerms"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            JSONArray array = response.getJSONObject("configuration").getJSONArray("reportType");
                            ArrayList<String> reportTypes = new ArrayList<>();
                            int length = array.length();
                            // Gathers each entry's "value" as a string, in array order.
                            for (int i = 0; i < length; i++) {
                                reportTypes.add(array.getJSONObject(i).get("value").toString());
                            }
                            JomConfigurations.setReportTypes(reportTypes);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        try {
                            smartCaching.cacheResponse(response.getJSONObject("configuration").getJSONArray("MoodDetails"), "moods");
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        // Unlike the sections above, a missing "menus" array throws to the outer
                        // JSONException catch. No navigation happens then, and the screen stays
                        // open with the dialog already hidden.
                        final JSONArray jsonArray = response.getJSONObject("configuration").getJSONArray("menus");
                        smartCaching.cacheResponse(jsonArray, "menus", true, new SmartCaching.OnResponseParsedListener() {
                            // Called once the menus have been cached; this is where the screen
                            // chooses its next activity.
                            @Override
                            public void onParsed(HashMap<String, ArrayList<ContentValues>> cacheableData) {
                                // When the flag is set and a class name was saved in
                                // launchActivityIntent, that screen is opened. Otherwise this
                                // screen just finishes and returns to whatever started it.
                                if (IS_VIRTUEMART_LOGIN) {
                                    final String intent=   SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("launchActivityIntent", "");
                                    if (!TextUtils.isEmpty(intent)) {

                                        // The stored class name is cleared before it is used, so
                                        // it is followed once only.
                                        SmartApplication.REF_SMART_APPLICATION.writeSharedPreferences("launchActivityIntent", "");

                                        Intent refreshIntent = new Intent();
                                        refreshIntent.setClassName(SoltadexFacebookNewUser.this, intent);
                                        startActivity(refreshIntent);
                                        supportFinishAfterTransition();
                                    } else {
                                        supportFinishAfterTransition();
                                    }
                                } else {
                                    try {
                                        Log.v("@#$333"," Not in IS Virtumart Login ");
                                        Intent refreshIntent = new Intent();
                                        // Opens the class name saved as defaultLandingScreen. If
                                        // it is empty or names no activity, startActivity throws
                                        // and the catch opens JomGroupsActivity instead.
                                        refreshIntent.setClassName(SoltadexFacebookNewUser.this, SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("defaultLandingScreen", ""));

                                        if( SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("defaultLandingScreen", "") == null)
                                        {
                                            Log.v("@#$333"," SP Default Lannding SCreen Value  Giving Null value ");
                                        }

                                        Log.v("@#$333"," SP Default Lannding SCreen Value  "+SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("defaultLandingScreen", ""));


                                        // CLEAR_TOP removes any activities above an existing
                                        // instance of the landing screen, so the back stack does
                                        // not keep older copies above it.
                                        refreshIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        // Sends on the landing JSON saved while reading the
                                        // configuration, or an empty string when the reply had no
                                        // default_landing_screen.
                                        refreshIntent.putExtra("TO_INSTANCE", SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("lastActivityIntent", ""));
                                        startActivity(refreshIntent);
                                    } catch (Exception e) {
                                        Intent intentNextPage = new Intent(SoltadexFacebookNewUser.this, JomGroupsActivity.class);
                                        startActivity(intentNextPage);
                                    }
                                }
                                // Finishes this screen after the next one is started, so Back does
                                // not return to the sign-up form.
                                supportFinishAfterTransition();

                            }
                        }, arrConfigurationsToNormalize);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onResponseError() {
                SmartUtils.hideProgressDialog();
            }
        });
        SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueMultipart(requestHashMap, null, "", false);
    }

    /**
     * Finds the first place the second terms string occurs in the parsed text and puts a clickable
     * span over exactly that range. Example: if it starts at index 12 and is 5 characters long,
     * the span covers 12 up to 17, end exclusive. If HTML parsing changes that string so contains
     * fails, no span is added and the text stays plain.
     */
    private SpannableStringBuilder addClickablePart(Spanned str) {
        String result = str.toString();
        SpannableStringBuilder ssb = new SpannableStringBuilder(str);

        if (result.contains(getString(R.string.terms_n_condition_second))) {
            ssb.setSpan(new IjoomerSpannable(getResources().getColor(R.color.accent), true) {
                            // A tap shows the loading dialog and posts the terms request. A 200
                            // reply opens IjoomerWebClientActivity with the returned terms content
                            // and a header title.
                            @Override
                            public void onClick(View widget) {
                                try {
                                    SmartUtils.showLoadingDialog(SoltadexFacebookNewUser.this);
                                    final HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> requestHashMap = new HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object>();
                                    requestHashMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, SoltadexFacebookNewUser.this);
                                    requestHashMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
                                    requestHashMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "getTermsCondition");
                                    requestHashMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);
                                    // The request body is parsed from the string JomConfigurations
                                    // returns. If parsing fails, the outer catch logs it and no
                                    // request is sent.
                                    requestHashMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, new JSONObject(JomConfigurations.getTermsObject()));
                                    requestHashMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
                                        // The dialog is hidden for every reply. A non-200 code or
                                        // a reply without "termsNcondition" opens nothing.
                                        @Override
                                        public void onResponseReceived(JSONObject response, boolean isValidResponse, int responseCode) {
                                            SmartUtils.hideLoadingDialog();
                                            if (responseCode == 200) {
                                                try {
                                                    Intent intentWebViewer = new Intent(SoltadexFacebookNewUser.this, IjoomerWebClientActivity.class);
                                                    intentWebViewer.putExtra("IN_CONTENT", response.getString("termsNcondition"));
                                                    intentWebViewer.putExtra("IN_HEADER_TITLE", getString(R.string.header_terms_n_condition));
                                                    startActivity(intentWebViewer);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }

                                        @Override
                                        public void onResponseError() {
                                            SmartUtils.hideLoadingDialog();
                                        }
                                    });
                                    SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueMultipart(requestHashMap, null, "", false);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        }, result.indexOf(getString(R.string.terms_n_condition_second)),
                    result.indexOf(getString(R.string.terms_n_condition_second)) + getString(R.string.terms_n_condition_second).length(), 0);
        }
        return ssb;
    }

    /**
     * Turns on the up arrow and makes the toolbar navigation icon finish this screen, with the
     * same result as pressing Back.
     */
    @Override
    public void manageAppBar(ActionBar supportActionBar, Toolbar appToolBar, ActionBarDrawerToggle titleEnableToggle) {
        supportActionBar.setDisplayHomeAsUpEnabled(true);
        supportActionBar.setDefaultDisplayHomeAsUpEnabled(true);
        appToolBar.setTitle(getString(R.string.facebook_new_member));
        appToolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                supportFinishAfterTransition();
            }
        });
    }

    /**
     * Layout that holds every view id looked up in initComponents.
     */
    @Override
    public int getLayoutID() {
        return R.layout.soltadex_facebook_new_user;
    }


}
