/*
 * Lets the user attach a video by its URL. The screen loads video categories from the server into
 * one spinner, fills a privacy spinner from a string array and prefills a location field. Spinner
 * listeners keep the chosen ids in fields, and the map icon, after a fine-location permission
 * check, opens a map screen whose result replaces the location text. The upload menu action checks
 * the link, geocodes the location text and calls startVideoLinking, which posts a createVideo
 * request carrying the ids read from the launching intent; a 200 reply closes the screen with
 * RESULT_OK.
 */
package com.soltadex.deeplinkin;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.smart.common.IjoomerMapAddress;
import com.smart.customviews.SmartEditText;
import com.smart.customviews.SmartSpinner;
import com.smart.framework.SmartApplication;
import com.smart.framework.SmartUtils;
import com.smart.webservice.SmartWebManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JomVideoLinkActivity extends JomMasterActivity {
    private TextInputLayout inputLayoutLink;
    private SmartEditText edtVideoLink, edtVideoLocation;
    private ImageView imgMap;
    private SmartSpinner spnVideoCategory, spnVideoPrivacy;

    /**
     * Set once by getIntentData. Each holds "0" when the intent lacks that extra, and a "0" group
     * or event id is left out of the upload request.
     */
    private String IN_GROUP_ID, IN_EVENT_ID, IN_POST_TYPE;
    /**
     * Holds the server's category objects in the same order as the category spinner's adapter, so
     * a spinner position indexes this array directly. It stays empty until a 200 reply arrives.
     */
    private JSONArray categories = new JSONArray();
    private List<String> privacyArray = new ArrayList<>();
    /**
     * Request code that links the map screen launch to its result in onActivityResult.
     */
    private final int GET_ADDRESS_FROM_MAP = 1;
    /**
     * Both ids are sent as they are with the upload. They stay empty until the matching spinner
     * listener sets them, so an upload made before any selection sends empty values.
     */
    private String selectedCategoryId = "";
    private String selectedPrivacyId = "";

    @Override
    public int getLayoutID() {
        return R.layout.jom_link_video;
    }

    @Override
    public void initComponents() {
        super.initComponents();
        // The intent ids are read here, before any upload request can be built from them.
        getIntentData();
        inputLayoutLink = (TextInputLayout) findViewById(R.id.inputLayoutLink);
        edtVideoLink = (SmartEditText) findViewById(R.id.edtVideoLink);
        edtVideoLocation = (SmartEditText) findViewById(R.id.edtVideoLocation);
        imgMap = (ImageView) findViewById(R.id.imgMap);
        spnVideoCategory = (SmartSpinner) findViewById(R.id.spnVideoCategory);
        spnVideoPrivacy = (SmartSpinner) findViewById(R.id.spnVideoPrivacy);

        // Starts the network load as soon as the views exist; the category spinner has no adapter
        // until the reply comes back.
        getCategories();
    }

    @Override
    public void prepareViews() {
        // The address lookup runs on a worker thread, and its result is posted back through
        // runOnUiThread because view text may only be changed on the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {

                    // Looks up coordinates 0.0, 0.0. If the lookup throws, or returns null so that
                    // getSubAdminArea throws, the empty catch below swallows it and the field
                    // keeps its text.
                    final String address = SmartUtils.getAddressFromLatLong(JomVideoLinkActivity.this, 0.0, 0.0).getSubAdminArea();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            edtVideoLocation.setText(address);
                        }
                    });
                } catch (Throwable e) {

                }
            }
        }).start();

        // Arrays.asList gives a fixed-size list backed by the resource array. These labels are the
        // strings that getPrivacyCode later receives.
        privacyArray = Arrays.asList(getResources().getStringArray(R.array.wall_post_type));
        ArrayAdapter<String> spinnerCustomAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, privacyArray);
        spinnerCustomAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnVideoPrivacy.setAdapter(spinnerCustomAdapter);
    }

    @Override
    public void setActionListeners() {
        imgMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without the permission a request is made instead, and onRequestPermissionsResult
                // opens the map once it is granted.
                if (isFineLocationPermitted()) {
                    Intent intent = new Intent(JomVideoLinkActivity.this, IjoomerMapAddress.class);
                    startActivityForResult(intent, GET_ADDRESS_FROM_MAP);
                } else
                    requestFineLocation();
            }
        });

        spnVideoCategory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // A bad position or a missing id is only logged, and the previous
                    // selectedCategoryId stays in place.
                    JSONObject cat = categories.getJSONObject(position);
                    selectedCategoryId = cat.getString("id");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spnVideoPrivacy.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The shown label, not the position, is turned into the code that is sent with the
                // upload.
                selectedPrivacyId = getPrivacyCode(spnVideoPrivacy.getSelectedItem().toString());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        edtVideoLink.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Clears the required-value error that the upload action sets, as soon as the link
                // has non-blank text. Removing the text does not set the error again here.
                if (edtVideoLink.getText().toString().trim().length() > 0)
                    inputLayoutLink.setError(null);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are dropped here and never reach super.
        if (resultCode == RESULT_OK) {
            if (requestCode == GET_ADDRESS_FROM_MAP) {
                // The map screen returns a serialized HashMap under MAP_ADDRESSS_DATA. Its address
                // entry becomes the location text, which the upload action geocodes later.
                edtVideoLocation.setText(((HashMap<String, String>) data.getSerializableExtra("MAP_ADDRESSS_DATA")).get("address"));
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    private void getCategories() {
        // The dialog is shown before the request is queued; the listener hides it both on a reply
        // and on an error.
        SmartUtils.showLoadingDialog(this);
        HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> params = new HashMap<>();
        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, this);
        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.SHOW_SNACKBAR, false);
        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "getVideoCategories");
        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);

        JSONObject jsonBody = new JSONObject();
        try {
            // These three keys name the server task. taskData is sent as an empty object because
            // the category list needs no arguments.
            jsonBody.put("extName", "jomsocial");
            jsonBody.put("extView", "media");
            jsonBody.put("extTask", "videoCategories");

            JSONObject taskData = new JSONObject();

            jsonBody.put("taskData", taskData);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, jsonBody);
        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(JSONObject jobj, boolean isCache, int responseCode) {

                // Only 200 replaces the categories, but the loading dialog is hidden on every
                // response and on error.
                if (responseCode == 200) {
                    try {
                        // The reply's categories array replaces the field and also feeds the
                        // adapter. This keeps spinner positions aligned with the array that the
                        // category listener reads.
                        categories = jobj.getJSONArray("categories");

                        SmartUtils.MyCustomAdapter spinnerCustomAdapter = SmartUtils.getSpinnerAdapter(JomVideoLinkActivity.this, categories);

                        spnVideoCategory.setAdapter(spinnerCustomAdapter);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                SmartUtils.hideLoadingDialog();
            }

            @Override
            public void onResponseError() {
                SmartUtils.hideLoadingDialog();
            }
        });
        SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueMultipart(params, null, "", false);
    }

    private void getIntentData() {
        // A missing extra becomes "0". For example, with no IN_GROUP_ID extra the field holds "0",
        // and startVideoLinking then sends no groupID.
        IN_GROUP_ID = (getIntent().getStringExtra("IN_GROUP_ID") == null) ? "0" : getIntent().getStringExtra("IN_GROUP_ID");
        IN_EVENT_ID = (getIntent().getStringExtra("IN_EVENT_ID") == null) ? "0" : getIntent().getStringExtra("IN_EVENT_ID");
        IN_POST_TYPE = (getIntent().getStringExtra("IN_POST_TYPE") == null) ? "0" : getIntent().getStringExtra("IN_POST_TYPE");
    }

    private void startVideoLinking(String linkURL, double lat, double lon, final String categoryId, final String privacyType) {
        SmartUtils.showProgressDialog(JomVideoLinkActivity.this, getString(R.string.dialog_loading_please_wait), true);

        HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> params = new HashMap<>();
        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, this);
        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.SHOW_SNACKBAR, false);
        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "uploadVideoLink");
        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);

        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("extName", "jomsocial");
            jsonBody.put("extView", "media");
            jsonBody.put("extTask", "createVideo");

            JSONObject taskData = new JSONObject();
            // Any failure while filling taskData is swallowed, so a partly filled taskData is
            // still sent.
            try {
                taskData.put("creatorType", IN_POST_TYPE);
                taskData.put("videoLinkUrl", linkURL);
                taskData.put("is_video_upload", "0");
                taskData.put("category_id", categoryId);
                // The group and event ids are added only when the intent supplied one.
                if (!IN_GROUP_ID.equals("0"))
                    taskData.put("groupID", IN_GROUP_ID);
                if (!IN_EVENT_ID.equals("0"))
                    taskData.put("eventID", IN_EVENT_ID);
                // The coordinates are sent as strings built by concatenation. For example 0.0
                // becomes "0.0", which is also what is sent when geocoding failed.
                taskData.put("lat", lat + "");
                taskData.put("long", lon + "");
                taskData.put("permissions", privacyType);
            } catch (Throwable th) {

            }

            jsonBody.put("taskData", taskData);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, jsonBody);
        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(JSONObject jobj, boolean isCache, int responseCode) {
                SmartUtils.hideProgressDialog();

                // Only a 200 reply marks data for reload, returns RESULT_OK to the caller and
                // closes the screen.
                if (responseCode == 200) {
                    SmartUtils.setIsReloadRequired(true);
                    setResult(RESULT_OK);
                    finish();
                }

                // A 202 reply also marks data for reload but keeps the screen open and sets no
                // result. Any other code only hides the dialog.
                if (responseCode == 202) {
                    SmartUtils.setIsReloadRequired(true);
                }
            }

            @Override
            public void onResponseError() {
                SmartUtils.hideProgressDialog();
            }
        });
        SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueMultipart(params, null, "", true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_upload, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_upload) {
            try {
                SmartUtils.hideSoftKeyboard(JomVideoLinkActivity.this);
                // An empty link shows the error on the input layout, and nothing is sent.
                if(TextUtils.isEmpty(edtVideoLink.getText().toString())) {
                    inputLayoutLink.setError(getString(R.string.validation_value_required));
                } else {
                    // Geocodes the typed location. When no Address is found, both coordinates fall
                    // back to 0.0.
                    Address address = SmartUtils.getLatLongFromAddress(this, edtVideoLocation.getText().toString().trim());
                    startVideoLinking(edtVideoLink.getText().toString().trim(), address != null ? address.getLatitude() : 0.0, address != null ? address.getLongitude() : 0.0, selectedCategoryId, selectedPrivacyId);
                }
            } catch (Exception e) {
                // Exceptions are only logged, and the item still counts as handled.
                e.printStackTrace();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void manageAppBar(ActionBar actionBar, Toolbar toolbar, ActionBarDrawerToggle toggle) {
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.drawable.ic_window_close_white_24dp);
        toolbar.setTitle(getString(R.string.link_video));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The close icon ends the screen without setting a result, so the caller does not
                // get RESULT_OK.
                supportFinishAfterTransition();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        if (requestCode == FINE_PERMISSION_CODE) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(JomVideoLinkActivity.this, IjoomerMapAddress.class);
                startActivityForResult(intent, GET_ADDRESS_FROM_MAP);
            }
            Log.v("@@@TTT", "onRequest PErmission Ressult MASter Activity ");
        }
    }
}
