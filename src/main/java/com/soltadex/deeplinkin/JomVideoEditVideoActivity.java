/*
 * Lets the user edit an existing video's title, description, location, category and privacy, and
 * save the changes to the server. The video's current values come from the launching intent and
 * fill the form. A separate request loads the category names for the picker. The map icon needs
 * location permission and fills the location field from the map screen's result. Save checks the
 * required fields and geocodes the location text into coordinates. It then posts everything as a
 * saveVideoInformation task and finishes the screen when the server answers 200.
 */
package com.soltadex.deeplinkin;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.smart.caching.SmartCaching;
import com.smart.common.IjoomerMapAddress;
import com.smart.customviews.SmartButton;
import com.smart.customviews.SmartEditText;
import com.smart.customviews.SmartTextView;
import com.smart.framework.SmartApplication;
import com.smart.framework.SmartUtils;
import com.smart.webservice.SmartWebManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for edit video of jomsocial.
 */

public class JomVideoEditVideoActivity extends JomMasterActivity {

	private TextInputLayout inputLayoutTitle, inputLayoutDesc;

	private SmartEditText edtVideoTitle;
	private SmartEditText edtVideoDesc;
	private SmartEditText edtVideoLocation;
	private SmartButton	btnSave, btnCancle;
	private ImageView imgMap, imgPrivacy, imgCategory;
	private SmartTextView txtPrivacy, txtCategory;
	/**
	 * VIDEO_CATEGORY_ID, IN_POST_TYPE and url are assigned or declared here but never read later
	 * in this class.
	 */
	private String VIDEO_CATEGORY_ID,IN_GROUPID,IN_EVENT_ID, IN_POST_TYPE,url;
	/**
	 * Holds the intent's video records; only index 0 is ever read, both to fill the form and for
	 * the id sent on save.
	 */
	private ArrayList<ContentValues> IN_ALL_VIDEO_DETAILS =new ArrayList<ContentValues>();
	/**
	 * categoryList and categoriesArray are parallel: the dialog position picked in categoriesArray
	 * is used as the index into categoryList to get the matching id.
	 */
	private ArrayList<ContentValues> categoryList= new ArrayList<ContentValues>();
	/**
	 * IN_CATEGORY_ID starts at "0", is replaced by the video's categoryId in prepareViews and by
	 * any category picked later, and is sent as category_id.
	 */
	private String categoriesArray[] = null, IN_CATEGORY_ID = "0";
	private String privacyArray[] = null;
	/**
	 * Request code shared by the map click, the permission callback and onActivityResult, so all
	 * three paths end in the same address handling.
	 */
	private final int GET_ADDRESS_FROM_MAP = 1;
	private SmartCaching smartCaching;

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void initComponents() {
		super.initComponents();
		// Intent data must be read before prepareViews, which reads IN_ALL_VIDEO_DETAILS.
		getIntentData();
		smartCaching=new SmartCaching(JomVideoEditVideoActivity.this);
		inputLayoutTitle = (TextInputLayout) findViewById(R.id.inputLayoutTitle);
		edtVideoTitle = (SmartEditText)findViewById(R.id.edtVideoTitle);
		inputLayoutDesc = (TextInputLayout) findViewById(R.id.inputLayoutDesc);
		edtVideoDesc = (SmartEditText)findViewById(R.id.edtVideoDesc);
		edtVideoLocation = (SmartEditText)findViewById(R.id.edtVideoLocation);
		btnCancle = (SmartButton)findViewById(R.id.btnCancle);
		btnSave = (SmartButton)findViewById(R.id.btnSave);
		imgMap = (ImageView)findViewById(R.id.imgMap);
		txtPrivacy = (SmartTextView) findViewById(R.id.txtPrivacy);
		imgPrivacy = (ImageView) findViewById(R.id.imgPrivacy);
		txtCategory = (SmartTextView) findViewById(R.id.txtCategory);
		imgCategory = (ImageView) findViewById(R.id.imgCategory);
		// Privacy choices come from a string array resource; the chosen label is turned back into
		// a code by getPrivacyCode at save time.
		privacyArray = getResources().getStringArray(R.array.wall_post_type);
		// Starts the category request at once, so the picker's names are ready if the response
		// arrives before the user opens it.
		getCategories();
	}

	@Override
	public void prepareViews() {
		super.prepareViews();
		Log.v("@#@#","Video Details "+IN_ALL_VIDEO_DETAILS.toString());
		// Expects the intent to carry at least one record; an empty list makes get(0) throw here.
		edtVideoTitle.setText(IN_ALL_VIDEO_DETAILS.get(0).getAsString("caption"));
		edtVideoDesc.setText(IN_ALL_VIDEO_DETAILS.get(0).getAsString("description"));
		edtVideoLocation.setText(IN_ALL_VIDEO_DETAILS.get(0).getAsString("location"));
		IN_CATEGORY_ID = IN_ALL_VIDEO_DETAILS.get(0).getAsString("categoryId");
		txtCategory.setText(IN_ALL_VIDEO_DETAILS.get(0).getAsString("categoryName"));
		// The stored permissions value is shown as a label through getPrivacyString.
		txtPrivacy.setText(getPrivacyString(IN_ALL_VIDEO_DETAILS.get(0).getAsString("permissions")));
		url = IN_ALL_VIDEO_DETAILS.get(0).getAsString("url");
		VIDEO_CATEGORY_ID = IN_ALL_VIDEO_DETAILS.get(0).getAsString(VIDEO_CATEGORY_ID);
	}

	@Override
	public void setActionListeners() {
		super.setActionListeners();
		imgMap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without fine location permission the map is not opened here;
				// onRequestPermissionsResult opens it once the permission is granted.
				if (isFineLocationPermitted()) {
					Intent in = new Intent(JomVideoEditVideoActivity.this,IjoomerMapAddress.class);
					startActivityForResult(in, GET_ADDRESS_FROM_MAP);
				} else requestFineLocation();
			}
		});
		edtVideoTitle.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}
			public void beforeTextChanged(CharSequence s, int start,int count, int after) {
			}
			public void onTextChanged(CharSequence s, int start, int before,int count) {
				if (edtVideoTitle.getText().toString().trim().length() == 0) {
					inputLayoutTitle.setError(null);
				}
			}
		});

		edtVideoDesc.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}
			public void beforeTextChanged(CharSequence s, int start,int count, int after) {
			}
			public void onTextChanged(CharSequence s, int start, int before,int count) {
				if (edtVideoDesc.getText().toString().trim().length() == 0) {
					inputLayoutDesc.setError(null);
				}
			}
		});

		imgCategory.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						JomVideoEditVideoActivity.this);
				// categoriesArray stays null until the category response has been parsed.
				builder.setItems(categoriesArray,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// The id is taken from the same position in categoryList, which
								// works because both arrays were filled in one loop in the same
								// order.
								IN_CATEGORY_ID = categoryList.get(which).getAsString("id");
								txtCategory.setText(categoriesArray[which]);
							}
						});
				builder.show();
			}
		});

		imgPrivacy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						JomVideoEditVideoActivity.this);
				builder.setItems(privacyArray,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
								int which) {
								// Only the label is kept; it is mapped to a permission code when
								// saving.
								txtPrivacy.setText(privacyArray[which]);
							}
						});
				builder.show();
			}
		});

		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isSuccess = true;
				// The description is checked only when the title is filled, so at most one error
				// is shown per tap. isEmpty does not trim, so text made only of spaces passes this
				// check.
				if (TextUtils.isEmpty(edtVideoTitle.getText().toString())) {
					inputLayoutTitle.setError(getString(R.string.validation_value_required));
					isSuccess = false;
				} else if (TextUtils.isEmpty(edtVideoDesc.getText().toString())) {
					inputLayoutDesc.setError(getString(R.string.validation_value_required));
					isSuccess = false;
				}

				if(isSuccess){
					// Geocodes the free-text location; a null Address leads editVideoDetails to
					// send 0.00 for both lat and long.
					Address address = SmartUtils.getLatLongFromAddress(JomVideoEditVideoActivity.this, edtVideoLocation.getText().toString().trim());
					editVideoDetails(address);
				}
			}
		});

		btnCancle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				supportFinishAfterTransition();
			}
		});
	}

	private void getIntentData() {
		// A missing extra gives an empty list rather than null.
		IN_ALL_VIDEO_DETAILS = getIntent().getSerializableExtra("IN_VIDEO_DETAILS") == null ? new ArrayList<ContentValues>() : (ArrayList<ContentValues>) getIntent().getSerializableExtra("IN_VIDEO_DETAILS");
		// Missing group or event ids become empty strings rather than null, so the
		// equalsIgnoreCase calls in editVideoDetails never throw.
		IN_GROUPID = getIntent().getStringExtra("IN_GROUPID")==null?"":getIntent().getStringExtra("IN_GROUPID");
		IN_EVENT_ID = getIntent().getStringExtra("IN_EVENT_ID")==null?"":getIntent().getStringExtra("IN_EVENT_ID");
	}

	private void getCategories() {
		SmartUtils.showLoadingDialog(JomVideoEditVideoActivity.this);
		final HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> request = new HashMap<>();
		request.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, this);
		// Snackbar display is turned off for this request, so a failure here shows no snackbar.
		request.put(SmartWebManager.REQUEST_METHOD_PARAMS.SHOW_SNACKBAR, false);
		request.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
		request.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "getVideoCategories");
		request.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);

		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("extName", "jomsocial");
			jsonObject.put("extView", "media");
			jsonObject.put("extTask", "videoCategories");
			// The server expects a taskData object even when the task takes no arguments, so an
			// empty one is sent.
			jsonObject.put("taskData",new JSONObject());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		request.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, jsonObject);
		request.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
			@Override
			public void onResponseReceived(JSONObject response, boolean isCachedResponse, int statusCode) {
				if(statusCode == 200) {
					try {
						// The categories JSON array is parsed into ContentValues rows keyed by the
						// table name, and the rows are read back under that same key.
						HashMap<String, ArrayList<ContentValues>> hashMap = smartCaching.parseResponse(response.getJSONArray("categories"),"videosCategoriesTable");
						categoryList = hashMap.get("videosCategoriesTable");
						categoriesArray = new String[categoryList.size()];
						// Builds the name list shown in the dialog, one name per row in the same
						// order as categoryList.
						for (int i = 0; i < categoryList.size(); i++)
							categoriesArray[i] = categoryList.get(i).getAsString("name");
					}
					catch (Exception e){e.printStackTrace();}
				}
				// The loading dialog is hidden whether or not the status is 200 or parsing
				// succeeded.
				SmartUtils.hideLoadingDialog();
			}
			@Override
			public void onResponseError() {
				SmartUtils.hideLoadingDialog();
			}
		});
		SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueMultipart(request, null, "", false);
	}


	private void editVideoDetails(Address address) {
		SmartUtils.showLoadingDialog(JomVideoEditVideoActivity.this);
		final HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> request = new HashMap<>();
		request.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, this);
		request.put(SmartWebManager.REQUEST_METHOD_PARAMS.SHOW_SNACKBAR, false);
		request.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
		request.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "editVideoDetails");
		request.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);

		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("extName", "jomsocial");
			jsonObject.put("extView", "media");
			jsonObject.put("extTask", "saveVideoInformation");

			JSONObject taskObject = new JSONObject();
			try{
				taskObject.put("id", IN_ALL_VIDEO_DETAILS.get(0).getAsString("id"));
				// groupID and eventID are left out only when their value is exactly "0", ignoring
				// case.
				if (!IN_GROUPID.equalsIgnoreCase("0")) taskObject.put("groupID", IN_GROUPID);
				if(!IN_EVENT_ID.equalsIgnoreCase("0")) taskObject.put("eventID",IN_EVENT_ID);
				taskObject.put("title",edtVideoTitle.getText().toString().trim());
				taskObject.put("description",edtVideoDesc.getText().toString().trim());
				taskObject.put("category_id",IN_CATEGORY_ID);
				// Example: an address geocoded to 3.1, 101.6 sends lat 3.1 and long 101.6; if no
				// address was found, both are 0.00.
				taskObject.put("lat", address != null ? address.getLatitude() : 0.00);
				taskObject.put("long", address != null ? address.getLongitude() : 0.00);
				taskObject.put("permission", getPrivacyCode(txtPrivacy.getText().toString()));
			}
			catch (Throwable t){}
			jsonObject.put("taskData",taskObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		request.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, jsonObject);
		request.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
			@Override
			public void onResponseReceived(JSONObject response, boolean isCachedResponse, int statusCode) {
				// Only a 200 reports RESULT_OK and marks the data for reload; any other status
				// closes the screen without setting a result.
				if(statusCode == 200){
					setResult(RESULT_OK);
					SmartUtils.setIsReloadRequired(true);
					supportFinishAfterTransition();
				}else{
					supportFinishAfterTransition();
				}
				SmartUtils.hideLoadingDialog();
			}
			@Override
			public void onResponseError() {
				// On a transport error the screen stays open with the user's edits, and only the
				// loading dialog is removed.
				SmartUtils.hideLoadingDialog();
			}
		});
		SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueMultipart(request, null, "", false);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results that are not RESULT_OK are dropped here and are not passed to the superclass.
		if (resultCode == RESULT_OK) {
			if (requestCode == GET_ADDRESS_FROM_MAP) {
				// The map screen returns a serializable HashMap whose "address" entry becomes the
				// location text.
				HashMap map = (HashMap) data.getSerializableExtra("MAP_ADDRESSS_DATA");
				edtVideoLocation.setText((CharSequence) map.get("address"));
			} else {
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	@Override
	public void manageAppBar(ActionBar actionBar, Toolbar toolbar, ActionBarDrawerToggle drawerToggle) {
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDefaultDisplayHomeAsUpEnabled(true);
		toolbar.setTitle(getString(R.string.nav_edit_video));
		// Toolbar navigation closes the screen the same way as the cancel button, without saving.
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				supportFinishAfterTransition();
			}
		});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the fine location request is handled, and the superclass is not called for other
		// codes.
		if (requestCode == FINE_PERMISSION_CODE) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// location permission granted, open the map picker
				startActivityForResult(new Intent(this, IjoomerMapAddress.class), GET_ADDRESS_FROM_MAP);
			}
			Log.v("@@@TTT", "onRequest PErmission Ressult MASter Activity ");
		}
	}

	@Override
	public int getDrawerLayoutID() {
		return 0;
	}

	@Override
	public int getLayoutID() {
		// The form's views are looked up by id in initComponents, so they must exist in this
		// layout.
		return R.layout.jom_edit_link_video;
	}
}
