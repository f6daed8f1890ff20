/*
 * Links a Facebook identity to an existing site account, then loads the app configuration and
 * moves on to the next screen. initComponents reads the Facebook profile JSON from the launching
 * intent and binds the views, so it has to run before setActionListeners, which uses btnLogin. A
 * valid tap sends an "fblogin" task through SmartWebManager and, on status 200, saves the user
 * data and the request in shared preferences. Only then does loadGlobalConfigurations send an
 * "applicationConfig" task, apply its settings to JomConfigurations and cache the menus. The cache
 * callback finally chooses which activity to open and finishes this one.
 */
package com.soltadex.src;

import android.content.ContentValues;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;

import com.soltadex.deeplinkin.JomConfigurations;
import com.soltadex.deeplinkin.JomHomeActivity;
import com.soltadex.deeplinkin.R;
import com.smart.caching.SmartCaching;
import com.smart.common.IjoomerScreenHolder;
import com.smart.customviews.SmartButton;
import com.smart.customviews.SmartEditText;
import com.smart.framework.SmartApplication;
import com.smart.framework.SmartUtils;
import com.smart.webservice.SmartWebManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SoltadexFacebookExistingUser extends SoltadexCoreMaster {
	
	private SmartEditText edtUserName;
	private SmartEditText edtPassword;
	private TextInputLayout tilUserName;
	private TextInputLayout tilPassword;
	private SmartButton btnLogin;
	/**
	 * Facebook profile parsed from the intent; it stays null when the extra is absent or not valid
	 * JSON.
	 */
	private JSONObject facebook = null;
	private SmartCaching smartCaching;
	/**
	 * Chooses the navigation branch taken after the menus are cached; it defaults to false when
	 * the intent has no such extra.
	 */
	private boolean IS_VIRTUEMART_LOGIN = false;
	
	@Override
	public void initComponents() {
		super.initComponents();

		// Runs before the views are bound, so facebook and IS_VIRTUEMART_LOGIN are set before any
		// click can read them.
		getIntentData();

		// Kept in a field because loadGlobalConfigurations uses it later to cache moods and menus.
		smartCaching = new SmartCaching(this);
		tilUserName = (TextInputLayout) findViewById(R.id.tilUserName);
		edtUserName = (SmartEditText) findViewById(R.id.edtUserName);
		
		tilPassword = (TextInputLayout) findViewById(R.id.tilPassword);
		edtPassword = (SmartEditText) findViewById(R.id.edtPassword);
		
		btnLogin = (SmartButton) findViewById(R.id.btnLogin);
	}

	@Override
	public void setActionListeners() {
		super.setActionListeners();

		btnLogin.setOnClickListener(new View.OnClickListener() 
		{	
			public void onClick(View v) 
			{
				SmartUtils.hideSoftKeyboard(SoltadexFacebookExistingUser.this);
				
				// Both fields are checked on their own rather than stopping at the first failure,
				// so empty username and password show both errors at once.
				boolean isValidAll = true;

				if (TextUtils.isEmpty(edtUserName.getText().toString())) {
					tilUserName.setError(getString(R.string.validation_value_required));
					isValidAll = false;
				}

				if (TextUtils.isEmpty(edtPassword.getText().toString())) {
					tilPassword.setError(getString(R.string.validation_value_required));
					isValidAll = false;
				}

				if (isValidAll) 
				{
					// Cookies are removed before the login request, so the request does not carry
					// an earlier session.
					SmartUtils.removeCookie();
					
					SmartUtils.showLoadingDialog(SoltadexFacebookExistingUser.this);
					HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> parameters = new HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object>();
					parameters.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, SoltadexFacebookExistingUser.this);
					parameters.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
					parameters.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "performLogin");
					parameters.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);
					// Declared final because the response listener below edits and stores this
					// same object after the request completes.
					final JSONObject paramsObj = new JSONObject();
					
					try 
					{
						paramsObj.put("task", "fblogin");
						JSONObject taskDataOBJ = new JSONObject();
						
						try {
							// If facebook is null or lacks "name", the exception is absorbed by
							// the Throwable catch and taskData is sent without any of the fields
							// below this point.
							taskDataOBJ.put("name", facebook.getString("name"));
							taskDataOBJ.put("username", edtUserName.getText().toString().trim());
							taskDataOBJ.put("password", edtPassword.getText().toString().trim());
							taskDataOBJ.put("email",facebook.getString("email"));
							
							try {
								taskDataOBJ.put("bigpic", "");
							} catch (Exception e) {
								e.printStackTrace();
							}
						
							// The Facebook id, together with the typed username and password, is
							// the data this request sends to link the two accounts.
							taskDataOBJ.put("fbid", facebook.getString("id"));
							taskDataOBJ.put("regopt", "1");
							taskDataOBJ.put("type", "android");
							// Falls back to an empty token when no "gcmRegId" preference has been
							// written.
							taskDataOBJ.put("devicetoken", SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("gcmRegId", ""));
							taskDataOBJ.put("lat",SmartUtils.getLatitude());
							taskDataOBJ.put("long",SmartUtils.getLongitude());
							
						} catch (Throwable e) 
						{
						}
						
						paramsObj.put("taskData", taskDataOBJ);
					} catch (JSONException e) {
						e.printStackTrace();
					}

					parameters.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, paramsObj);
					parameters.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {

						public void onResponseReceived(JSONObject response,	boolean success, int statusCode) 
						{
							// Hides the dialog before any branch, so it closes whether the status
							// is 200 or not.
							SmartUtils.hideLoadingDialog();
							if (statusCode == 200) 
							{
								try {
									// A missing "userData" key is only logged, and the flow still
									// goes on to save the request and load the configuration.
									JSONObject userData = response.getJSONObject("userData");
									SmartApplication.REF_SMART_APPLICATION.writeSharedPreferences("loggedInUserData",userData.toString());
								} catch (Exception e) {
									{
										e.printStackTrace();
									}
								}
								
								try {
									// Kept without the password.
									paramsObj.getJSONObject("taskData").remove("password");
									SmartApplication.REF_SMART_APPLICATION.writeSharedPreferences("loginReqObject",paramsObj.toString());
									SmartApplication.REF_SMART_APPLICATION.writeSharedPreferences("username", edtUserName.getText().toString().trim());
									SmartApplication.REF_SMART_APPLICATION.writeSharedPreferences("isLoggedOut", false);

								} catch (Exception e) {
									e.printStackTrace();
								}
								
								// The configuration request starts only after a 200 login
								// response, so its settings apply to the session just opened.
								loadGlobalConfigurations();
							}else{
								// Any status other than 200, including other 2xx codes, is treated
								// as bad credentials.
								SmartUtils.tong(SoltadexFacebookExistingUser.this, "Please provide Valid credentials");
							}
						}

						public void onResponseError() 
						{
							SmartUtils.hideLoadingDialog();
						}
					});

					// Puts the request on the SmartWebManager queue, so the outcome arrives later
					// through the listener rather than as a return value.
					SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueMultipart(parameters,null, "", false);
				}
			}
		});
	}

	private void getIntentData()
	{
		try 
		{
			// Any failure here is only logged, which leaves facebook null.
			facebook = new JSONObject(getIntent().getStringExtra("IN_FACEBOOK_DATA"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		IS_VIRTUEMART_LOGIN = getIntent().getBooleanExtra("IS_VIRTUEMART_LOGIN", false);
	}

	/**
	 * Asks the server for application configuration for this device's screen density. It applies
	 * global, jomsocial and report settings to JomConfigurations, caches moods and menus, and only
	 * then navigates.
	 */
	private void loadGlobalConfigurations() 
	{
		// Passed to cacheResponse with the menus array, together with the "menus" key and the
		// parse listener.
		final String[] unNormalizedFields = { 
				"menu",
				"sliders",
				"menuitem",
				"options",
				"privacy",
				"screens"};

		HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> parameters = new HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object>();

		parameters.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT,this);
		parameters.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES,SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
		parameters.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG,"getConfiguration");
		parameters.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL,SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);

		JSONObject paramsObj = new JSONObject();
		try 
		{
			paramsObj.put( "task", "applicationConfig");

			JSONObject taskDataOBJ = new JSONObject();
			try {
				taskDataOBJ.put("device", "android");
				taskDataOBJ.put("application", "2");
				// Maps the density bucket to a name, so a 320 dpi device (DENSITY_XHIGH) sends
				// "xhdpi". A density not listed, such as 400 dpi, leaves "type" out of taskData.
				switch (getResources().getDisplayMetrics().densityDpi) 
				{
				case DisplayMetrics.DENSITY_LOW:
					taskDataOBJ.put("type", "ldpi");
					break;
				case DisplayMetrics.DENSITY_MEDIUM:
					taskDataOBJ.put("type", "mdpi");
					break;
				case DisplayMetrics.DENSITY_HIGH:
					taskDataOBJ.put("type", "hdpi");
					break;
				case DisplayMetrics.DENSITY_XHIGH:
					taskDataOBJ.put("type", "xhdpi");
					break;
				case DisplayMetrics.DENSITY_XXHIGH:
					taskDataOBJ.put("type", "xxhdpi");
					break;
				case DisplayMetrics.DENSITY_XXXHIGH:
					taskDataOBJ.put("type", "xxxhdpi");
					break;
				}

			} catch (Throwable e) {
			}

			paramsObj.put("taskData", taskDataOBJ);

		} catch (JSONException e) 
		{
			e.printStackTrace();
		}

		parameters.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS,paramsObj);
		parameters.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER,new SmartWebManager.OnResponseReceivedListener() 
		{
			public void onResponseReceived(JSONObject response,boolean success, int statusCode) 
			{
				// Closes the dialog on every response, including non-200 ones, which then do
				// nothing more.
				SmartUtils.hideProgressDialog();

				if (statusCode == 200) 
				{
					try 
					{
						// A missing global config or time zone skips the rest of the global settings
						try {
							// A missing "configuration", "globalconfig" or "offsetLocation" key
							// jumps to the empty catch below, skipping avatars and the landing
							// screen. The jomsocial, report, mood and menu sections still run.
							JSONObject globalConfig = response.getJSONObject("configuration").getJSONObject("globalconfig");
							JomConfigurations.setServerTimeZone(globalConfig.getString("offsetLocation"));

							try {
								JomConfigurations.setDefaultAvatar(globalConfig.getString("defaultAvatar"));
								JomConfigurations.setDefaultAvatarFemale(globalConfig.getString("defaultAvatarFemale"));
							} catch (Exception e) {
							}

							try 
							{
								// "default_landing_screen" is optional; without it, the stored
								// "defaultLandingScreen" and "lastActivityIntent" keep whatever
								// values they had before.
								if(globalConfig.has("default_landing_screen"))
								{
									JSONObject defaultLandingScreen = globalConfig.getJSONObject("default_landing_screen");

									// The "itemview" value is looked up in
									// IjoomerScreenHolder.originalScreens, and the result is
									// stored as the class name that navigation later passes to
									// setClassName.
									SmartApplication.REF_SMART_APPLICATION.writeSharedPreferences("defaultLandingScreen", IjoomerScreenHolder.originalScreens.get(defaultLandingScreen.getString("itemview")));

									SmartApplication.REF_SMART_APPLICATION.writeSharedPreferences("lastActivityIntent", defaultLandingScreen.toString());
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						} catch (Exception e) {
						}

						try 
						{
							// Each jomsocial key is required in turn; the first missing one stops
							// the rest of this block, but settings applied before it stay set.
							JSONObject jomSocialConfig = response.getJSONObject("configuration").getJSONObject("extentionconfig").getJSONObject("jomsocial");
							JomConfigurations.setCreateEvent(jomSocialConfig.getString("createEvent"));
							JomConfigurations.setCreateGroup(jomSocialConfig.getString("createGroup"));

							JomConfigurations.setIsVideoUpload(jomSocialConfig.getString("isVideoUpload"));
							// Read with getInt, so a size sent as a non-numeric string throws and
							// skips the later photo and terms settings.
							JomConfigurations.setVideoUploadSize(jomSocialConfig.getInt("videoUploadSize"));

							JomConfigurations.setIsPhotoUpload(jomSocialConfig.getString("isPhotoUpload"));
							JomConfigurations.setPhotoUploadSize(jomSocialConfig.getInt("PhotoUploadSize"));

							JomConfigurations.setIsEnableTerms(jomSocialConfig.getString("isEnableTerms"));
						} catch (Exception e) {
							e.printStackTrace();
						}

						try 
						{
							JSONArray reportArray = response.getJSONObject("configuration").getJSONArray("reportType");
							ArrayList<String> reportTypes = new ArrayList<String>();
							// Keeps only each entry's "value", in array order; an empty array sets
							// an empty list.
							for (int i = 0; i < reportArray.length(); i++) {
								reportTypes.add(reportArray.getJSONObject(i).get("value").toString());
							}
							JomConfigurations.setReportTypes(reportTypes);
						} catch (Throwable e) {
							e.printStackTrace();
						}

						//Moods Details
						try 
						{
							// Mood caching is wrapped on its own, so a missing "MoodDetails" does
							// not stop the menu caching that drives navigation. A missing
							// "configuration" or "menus" on the menus call goes to the outer
							// JSONException catch, so no navigation happens.
							smartCaching.cacheResponse(response.getJSONObject("configuration").getJSONArray("MoodDetails"), "moods");
						} catch (Throwable e) {
							e.printStackTrace();
						}

						//DashBoard Options
						smartCaching.cacheResponse(response.getJSONObject("configuration").getJSONArray("menus"),"menus", true, new SmartCaching.OnResponseParsedListener() {
							@Override
							public void onParsed(HashMap<String, ArrayList<ContentValues>> parsedArrayMap) 
							{
								// Runs once menu parsing is done, so the next screen opens with
								// the menus already cached.
								if(IS_VIRTUEMART_LOGIN)
								{
									// An activity class name queued in preferences; it is cleared
									// before use, so it is launched only once.
									String instance = SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("launchActivityIntent", "");

									if(!TextUtils.isEmpty(instance))
									{
										SmartApplication.REF_SMART_APPLICATION.writeSharedPreferences("launchActivityIntent","");

										Intent intent = new Intent();
										intent.setClassName(SoltadexFacebookExistingUser.this,instance);
										startActivity(intent);
										supportFinishAfterTransition();
									}
									else
									{
										supportFinishAfterTransition();
									}
								}
								else
								{
									try
									{
										// Opens the stored landing screen and passes the stored
										// landing JSON as "TO_INSTANCE". An empty or unknown class
										// name makes startActivity throw, which falls through to
										// the catch.
										Intent mIntent = new Intent();
										mIntent.setClassName(SoltadexFacebookExistingUser.this, SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("defaultLandingScreen",""));
										// FLAG_ACTIVITY_CLEAR_TOP closes activities above the
										// landing screen if it is already in the task instead of
										// stacking another copy.
										mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										mIntent.putExtra("TO_INSTANCE", SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("lastActivityIntent",""));
										startActivity(mIntent);
									}catch(Exception e)
									{
										// Fallback screen used when the stored landing screen
										// cannot be started.
										Intent intent = new Intent(SoltadexFacebookExistingUser.this,JomHomeActivity.class);
										startActivity(intent);
									}
								}

								supportFinishAfterTransition();
							}
						}, unNormalizedFields);
					} catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
			}

			public void onResponseError() {
				SmartUtils.hideProgressDialog();

			}
		});

		SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueMultipart(parameters,null, "", false);

	}

	@Override
	public void manageAppBar(ActionBar actionBar, Toolbar toolbar,
			ActionBarDrawerToggle actionBarDrawerToggle) {
		// Shows the up arrow; the navigation listener below makes it finish this screen instead of
		// following the default up behaviour.
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDefaultDisplayHomeAsUpEnabled(true);
		toolbar.setTitle(getString(R.string.facebook_existing_site_member));
		
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				supportFinishAfterTransition();
			}
		});
	}

	@Override
	public int getLayoutID() {
		// The layout must define tilUserName, edtUserName, tilPassword, edtPassword and btnLogin,
		// with the widget types they are cast to in initComponents.
		return R.layout.soltadex_facebook_existing_site_user;
	}
}
