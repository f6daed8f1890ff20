/*
 * Builds a wall-post screen where the user attaches an audio file and can add a mood, a location,
 * a privacy level and a category before posting it to the server's "jomsocial" wall task. The
 * initComponents, prepareViews and setActionListeners hooks bind the views, load the cached moods
 * and request the category list. Each user choice lands in a shared field (selectedPrivacy,
 * selectedMoodId, addressData, selectedCategoryId, videoData) that the request builders read
 * later. A file path reaches edtVideoFile in one of two ways: from a picker result in
 * onActivityResult, or from SmartUtils.PATH_AUDIO set by the recording screen and read in
 * onResume. The post menu action sends a multipart request carrying that path, and the screen
 * finishes with RESULT_OK after a 200 reply and a dismissed confirmation dialog.
 */
package com.soltadex.deeplinkin;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.androidquery.AQuery;
import com.smart.caching.SmartCaching;
import com.smart.common.IjoomerMapAddress;
import com.smart.customviews.SmartButton;
import com.smart.customviews.SmartEditText;
import com.smart.customviews.SmartSpinner;
import com.smart.customviews.SmartTextView;
import com.smart.framework.AlertNeutral;
import com.smart.framework.PrivacyListener;
import com.smart.framework.SmartApplication;
import com.smart.framework.SmartUtils;
import com.smart.webservice.SmartWebManager;
import com.smart.webservice.SmartWebManager.OnResponseReceivedListener;
import com.smart.webservice.SmartWebManager.REQUEST_METHOD_PARAMS;
import com.smart.webservice.SmartWebManager.REQUEST_TYPE;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Overrides the JomMasterActivity hooks getLayoutID, initComponents, prepareViews,
 * setActionListeners and manageAppBar to supply this screen's layout, views and toolbar.
 */
public class JomWallAudioActivity extends JomMasterActivity {
    /**
     * Filled from intent extras in getIntentData, each defaulting to "0" when the extra is absent;
     * IN_POST_TYPE chooses which of the other three is sent as the request "target".
     */
    private String IN_GROUP_ID, IN_EVENT_ID, IN_USERID, IN_POST_TYPE;
    private ImageView btnWhoCanSee, imgUser, imgSelectedMood;
    private SmartTextView txtWhoCanSee, btnPostMood, txtSelectedMoodLocation, btnPostLocation;
    private SmartEditText edtWhatsOnMind, edtVideoLink, edtVideoFile;
    private ImageView imgWhoCanSee;
    private AQuery aQuery;
    private TextInputLayout inputLayoutLink;
    private RecyclerView rvMoodDetails;
    private LinearLayout lnrSelectedMoodLocation, lnrCategoryView, lnrVideoUpload;
    private SmartCaching smartCaching;
    /**
     * Replaced in initComponents by the cached "moods" rows; the adapter reads rows by position
     * and uses their mood_id, mood_title, mood_description and mood_image values.
     */
    private ArrayList<ContentValues> moodsList = new ArrayList<>();
    private CardView cardVideoView;
    private ImageView imgVideo;
    private SmartTextView txtVideoTitle, txtVideoDesc;
    private SmartSpinner spnVideoCategory;
    private SmartButton btnCancel, btnBrowse;
    private GridLayoutManager gridLayoutManager;
    private RecyclerViewAdapter recyclerViewAdapter;
    /**
     * Filled by fetchVideoData from the crawl response's data.video object and read by
     * startVideoLinking for id, url, thumb, caption and description; btnCancel resets it to an
     * empty object.
     */
    private JSONObject videoData = new JSONObject();
    /**
     * Its index matches the spinner position, so onItemSelected reads the category id by position;
     * each successful category or crawl response replaces it along with the spinner adapter.
     */
    private JSONArray categories = new JSONArray();
    /**
     * Map from the map screen with keys address, latitude and longitude; an empty or null map
     * means no location, so both request builders add "location" only when it holds entries.
     */
    private HashMap<String, String> addressData = new HashMap<>();
    /**
     * selectedPrivacy starts at "0", the code the privacy listener maps to the public icon; the
     * empty strings mean nothing is chosen and are sent as they are in the attachment.
     */
    private String selectedCategoryId = "", selectedMoodId = "", selectedMood = "", selectedLocation = "", selectedPrivacy = "0", selectedVideoPath = "";
    /**
     * Request codes for startActivityForResult; onActivityResult dispatches on them and hands any
     * other code to the superclass. The audio pickers return under PICK_VIDEO.
     */
    private final int SELECT_VIDEO = 3, GET_ADDRESS_FROM_MAP = 2, TAKE_VIDEO = 0, PICK_VIDEO = 1;
    private boolean isValidYoutubeUrl = false;

    @Override
    public int getLayoutID() {
        return R.layout.activity_jom_wall_audio;
    }

    @Override
    public void initComponents() {
        super.initComponents();
        // Runs before any request builder reads the IN_* fields, so they never hold null.
        getIntentData();
        aQuery = new AQuery(this);
        smartCaching = new SmartCaching(this);

        btnWhoCanSee = (ImageView) findViewById(R.id.btnWhoCanSee);
        imgWhoCanSee = (ImageView) findViewById(R.id.imgWhoCanSee);
        txtWhoCanSee = (SmartTextView) findViewById(R.id.txtWhoCanSee);
        edtWhatsOnMind = (SmartEditText) findViewById(R.id.edtWhatsOnMind);
        imgUser = (ImageView) findViewById(R.id.imgUser);
        inputLayoutLink = (TextInputLayout) findViewById(R.id.inputLayoutLink);
        edtVideoLink = (SmartEditText) findViewById(R.id.edtVideoLink);
        lnrSelectedMoodLocation = (LinearLayout) findViewById(R.id.lnrSelectedMoodLocation);
        imgSelectedMood = (ImageView) findViewById(R.id.imgSelectedMood);
        txtSelectedMoodLocation = (SmartTextView) findViewById(R.id.txtSelectedMoodLocation);
        lnrCategoryView = (LinearLayout) findViewById(R.id.lnrCategoryView);
        cardVideoView = (CardView) findViewById(R.id.cardVideoView);
        imgVideo = (ImageView) findViewById(R.id.imgVideo);
        txtVideoTitle = (SmartTextView) findViewById(R.id.txtVideoTitle);
        txtVideoDesc = (SmartTextView) findViewById(R.id.txtVideoDesc);
        lnrVideoUpload = (LinearLayout) findViewById(R.id.lnrVideoUpload);
        edtVideoFile = (SmartEditText) findViewById(R.id.edtVideoFile);
        btnBrowse = (SmartButton) findViewById(R.id.btnBrowse);
        spnVideoCategory = (SmartSpinner) findViewById(R.id.spnVideoCategory);
        btnPostMood = (SmartTextView) findViewById(R.id.btnPostMood);
        btnPostLocation = (SmartTextView) findViewById(R.id.btnPostLocation);
        btnCancel = (SmartButton) findViewById(R.id.btnCancel);

        rvMoodDetails = (RecyclerView) findViewById(R.id.rvMoodDetails);
        // Three columns per row; setHasFixedSize lets RecyclerView skip re-measuring itself when
        // items change.
        rvMoodDetails.setHasFixedSize(true);
        gridLayoutManager = new GridLayoutManager(this, 3);
        rvMoodDetails.setLayoutManager(gridLayoutManager);

        // Rows come from the cache's "moods" table; the result may be null or empty, which
        // prepareViews checks before attaching an adapter.
        moodsList = smartCaching.getDataFromCache("moods", "select * from moods");
    }

    @Override
    public void prepareViews() {
        super.prepareViews();

        // A missing avatar key or user object lands in the catch, and the screen continues without
        // an avatar.
        try {
            JSONObject loggedUserDetail = getLoggedUserDetail();
            aQuery.id(imgUser).image(loggedUserDetail.getString("user_avatar"), true, true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The hint shows the same configured upload size, in MB, that onActivityResult checks
        // picked files against.
        edtVideoFile.setHint(String.format(getString(R.string.audios_select_file), JomConfigurations.getVideoUploadSize()));

        // The category request starts while the screen is prepared, with a loading dialog that
        // stays up until a response or an error arrives.
        getCategories();

        // The adapter is attached only when at least one mood is cached; otherwise the mood grid
        // stays empty.
        if (moodsList != null && moodsList.size() > 0) {
            recyclerViewAdapter = new RecyclerViewAdapter();
            rvMoodDetails.setAdapter(recyclerViewAdapter);
        }
    }

    @Override
    public void setActionListeners() {
        super.setActionListeners();

        btnWhoCanSee.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog returns the chosen label, getPrivacyCode maps it to a code, and codes
                // 0, 20, 30 and 40 each pick an icon; any other code keeps the previous icon but
                // is still stored for the request.
                SmartUtils.ShowPrivacyDialog(JomWallAudioActivity.this, new PrivacyListener() {
                    @Override
                    public void onClick(String strPrivacy) {
                        txtWhoCanSee.setText(strPrivacy);
                        selectedPrivacy = getPrivacyCode(strPrivacy);

                        if (selectedPrivacy.equals("0"))
                            imgWhoCanSee.setBackgroundResource(R.drawable.soltadex_privacy_public);
                        else if (selectedPrivacy.equals("20"))
                            imgWhoCanSee.setBackgroundResource(R.drawable.soltadex_privacy_sitemember);
                        else if (selectedPrivacy.equals("30"))
                            imgWhoCanSee.setBackgroundResource(R.drawable.soltadex_privacy_friend);
                        else if (selectedPrivacy.equals("40"))
                            imgWhoCanSee.setBackgroundResource(R.drawable.soltadex_privacy_onlyme);
                    }
                });
            }
        });

        // Runs after every edit of the link field, so each edit that still yields a YouTube id
        // sends a new crawl request.
        edtVideoLink.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // Blank text skips everything, including the error reset and the menu refresh.
                if (edtVideoLink.getText().toString().trim().length() > 0) {
                    inputLayoutLink.setError(null);

                    if (!TextUtils.isEmpty(SmartUtils.getYoutubeId(edtVideoLink.getText().toString())))
                        fetchVideoData(edtVideoLink.getText().toString());

                    // Makes the framework call onPrepareOptionsMenu again.
                    invalidateOptionsMenu();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        btnBrowse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The source dialog opens only when CheckPermissionForWriteStorage returns true;
                // after a grant, onRequestPermissionsResult shows an equivalent dialog.
                if (CheckPermissionForWriteStorage()) {
                    String[] items = getResources().getStringArray(R.array.select_audio_type);
                    AlertDialog.Builder builder = new AlertDialog.Builder(JomWallAudioActivity.this);

                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    SmartUtils.PATH_AUDIO = "";
                                    Intent intent = new Intent(JomWallAudioActivity.this, JomWallAudioRecordingActivity.class);
                                    startActivity(intent);
                                    break;

                                case 1:
                                    SmartUtils.PATH_AUDIO = "";
                                    Intent intentMedia = new Intent();
                                    intentMedia.setType("audio/*");
                                    intentMedia.setAction(Intent.ACTION_GET_CONTENT);
                                    // The result is handled in the PICK_VIDEO branch of
                                    // onActivityResult, which accepts only mp3 files.
                                    startActivityForResult(Intent.createChooser(intentMedia, getString(R.string.select_audio)), PICK_VIDEO);
                                    break;
                            }
                        }
                    });

                    builder.show();
                }
            }
        });

        spnVideoCategory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // The position indexes categories; if that fails, for example when the index
                    // is past the end, the catch keeps the previous selectedCategoryId.
                    JSONObject jsonObject = categories.getJSONObject(position);
                    selectedCategoryId = jsonObject.getString("id");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        btnPostMood.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap flips the mood grid between shown and hidden.
                if (rvMoodDetails.getVisibility() == View.VISIBLE)
                    rvMoodDetails.setVisibility(View.GONE);
                else
                    rvMoodDetails.setVisibility(View.VISIBLE);
            }
        });

        btnPostLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // askLocation triggers checkLocationSettings. The map screen opens at once only if
                // fine location is already permitted; otherwise requestFineLocation runs, and the
                // FINE_PERMISSION_CODE branch of onRequestPermissionsResult opens the map after a
                // grant.
                askLocation();

                if (isFineLocationPermitted()) {
                    Intent intentMap = new Intent(JomWallAudioActivity.this,IjoomerMapAddress.class);
                    startActivityForResult(intentMap, GET_ADDRESS_FROM_MAP);

                }else {
                    requestFineLocation();

                }
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the message text and collapsing the mood grid come first because they
                // do not depend on any other row being shown.
                edtWhatsOnMind.setText(null);

                if (rvMoodDetails.getVisibility() == View.VISIBLE)
                    rvMoodDetails.setVisibility(View.GONE);

                // Mood and location share one label row, so both are cleared together and the row
                // is hidden.
                if (lnrSelectedMoodLocation.getVisibility() == View.VISIBLE) {
                    selectedMood = "";
                    selectedMoodId = "";
                    addressData = new HashMap<>();

                    imgSelectedMood.setImageDrawable(null);
                    txtSelectedMoodLocation.setText(null);

                    lnrSelectedMoodLocation.setVisibility(View.GONE);
                }

                // The preview card and the category row are hidden together, and the empty
                // videoData leaves startVideoLinking with no fetch data.
                if (cardVideoView.getVisibility() == View.VISIBLE) {
                    videoData = new JSONObject();
                    cardVideoView.setVisibility(View.GONE);
                    lnrCategoryView.setVisibility(View.GONE);
                }

                // Only the visible field is cleared; startUploadVideo reads its path from this
                // field rather than from selectedVideoPath.
                if (lnrVideoUpload.getVisibility() == View.VISIBLE)
                    edtVideoFile.setText(null);
            }
        });
    }

    /**
     * Each getStringExtra result that is null becomes "0"; otherwise the extra is read a second
     * time and stored.
     */
    private void getIntentData() {
        this.IN_GROUP_ID = getIntent().getStringExtra("IN_GROUP_ID") == null ? "0" : getIntent().getStringExtra("IN_GROUP_ID");
        this.IN_EVENT_ID = getIntent().getStringExtra("IN_EVENT_ID") == null ? "0" : getIntent().getStringExtra("IN_EVENT_ID");
        this.IN_USERID = getIntent().getStringExtra("IN_USERID") == null ? "0" : getIntent().getStringExtra("IN_USERID");
        this.IN_POST_TYPE = getIntent().getStringExtra("IN_POST_TYPE") == null ? "0" : getIntent().getStringExtra("IN_POST_TYPE");
    }

    /**
     * Asks the server for the category list with an empty taskData and sends no file. A 200 reply
     * shows the category row and fills the spinner; the loading dialog is hidden on every outcome.
     */
    private void getCategories() {
        SmartUtils.showLoadingDialog(JomWallAudioActivity.this);

        HashMap<REQUEST_METHOD_PARAMS, Object> params = new HashMap<>();
        params.put(REQUEST_METHOD_PARAMS.CONTEXT, JomWallAudioActivity.this);
        params.put(REQUEST_METHOD_PARAMS.SHOW_SNACKBAR, false);
        params.put(REQUEST_METHOD_PARAMS.REQUEST_TYPES, REQUEST_TYPE.JSON_OBJECT);
        params.put(REQUEST_METHOD_PARAMS.TAG, "getVideoCategories");
        // Every request in this screen posts to DOMAIN_NAME; the server task is chosen by extName,
        // extView and extTask in the body.
        params.put(REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);

        JSONObject obj = new JSONObject();
        try {
            obj.put("extName", "jomsocial");
            obj.put("extView", "media");
            obj.put("extTask", "videoCategories");
            obj.put("taskData", new JSONObject());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        params.put(REQUEST_METHOD_PARAMS.PARAMS, obj);
        params.put(REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(JSONObject response, boolean fromCache, int respStatusCode) {
                if (respStatusCode == 200) {
                    try {
                        // The row is made visible before parsing, so a reply without "categories"
                        // throws into the catch and leaves the row shown with the spinner
                        // unchanged.
                        lnrCategoryView.setVisibility(View.VISIBLE);

                        categories = response.getJSONArray("categories");
                        SmartUtils.MyCustomAdapter myCustomAdapter = SmartUtils.getSpinnerAdapter(JomWallAudioActivity.this, categories);
                        spnVideoCategory.setAdapter(myCustomAdapter);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Runs for every status code, not only 200, so a failed lookup never leaves the
                // dialog up.
                SmartUtils.hideLoadingDialog();
            }

            @Override
            public void onResponseError() {
                SmartUtils.hideLoadingDialog();
            }
        });
        SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueMultipart(params, null, "", false);
    }

    /**
     * Sends the link to the crawl_url task with is_forvideo "1". On a 200 reply it expects
     * data.video, holding thumb, caption and description, plus data.categories; it shows the
     * preview card and rebuilds the category spinner from that reply.
     */
    private void fetchVideoData(String videoURL) {
        SmartUtils.showLoadingDialog(JomWallAudioActivity.this);

        HashMap<REQUEST_METHOD_PARAMS, Object> params = new HashMap<>();
        params.put(REQUEST_METHOD_PARAMS.CONTEXT, JomWallAudioActivity.this);
        params.put(REQUEST_METHOD_PARAMS.SHOW_SNACKBAR, false);
        params.put(REQUEST_METHOD_PARAMS.REQUEST_TYPES, REQUEST_TYPE.JSON_OBJECT);
        params.put(REQUEST_METHOD_PARAMS.TAG, "crawlLink");
        params.put(REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);

        JSONObject obj = new JSONObject();
        try {
            obj.put("extName", "jomsocial");
            obj.put("extView", "wall");
            obj.put("extTask", "crawl_url");

            JSONObject taskData = new JSONObject();
            // Errors from these puts are swallowed, so taskData may go out without the url.
            try {
                taskData.put("url", videoURL);
                taskData.put("is_forvideo", "1");
            } catch (Throwable e) {
            }

            obj.put("taskData", taskData);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        params.put(REQUEST_METHOD_PARAMS.PARAMS, obj);
        params.put(REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(JSONObject response, boolean fromCache, int respStatusCode) {
                if (respStatusCode == 200) {
                    try {
                        // Set before parsing, so it stays true even if the keys below are missing.
                        isValidYoutubeUrl = true;
                        cardVideoView.setVisibility(View.VISIBLE);

                        JSONObject data  = response.getJSONObject("data");
                        videoData = data.getJSONObject("video");
                        aQuery.id(imgVideo).image(videoData.getString("thumb"), true, true, getDeviceWidth(), 0);
                        txtVideoTitle.setText(videoData.getString("caption"));
                        txtVideoDesc.setText(videoData.getString("description"));

                        invalidateOptionsMenu();

                        lnrCategoryView.setVisibility(View.VISIBLE);

                        // The crawl reply replaces the category list, so spinner positions now
                        // index this new array.
                        categories = data.getJSONArray("categories");
                        SmartUtils.MyCustomAdapter myCustomAdapter = SmartUtils.getSpinnerAdapter(JomWallAudioActivity.this, categories);
                        spnVideoCategory.setAdapter(myCustomAdapter);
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
        SmartWebManager.getInstance(JomWallAudioActivity.this).addToRequestQueueMultipart(params, null, "", true);
    }

    /**
     * Posts a wall activity whose attachment has type "video" and a five-item fetch array built
     * from videoData. On a 200 reply it sets RESULT_OK, finishes and flags a reload; the progress
     * dialog is hidden on every outcome.
     */
    private void startVideoLinking() {
        SmartUtils.showProgressDialog(JomWallAudioActivity.this, getString(R.string.dialog_loading_please_wait), true);

        HashMap<REQUEST_METHOD_PARAMS, Object> params = new HashMap<>();
        params.put(REQUEST_METHOD_PARAMS.CONTEXT, JomWallAudioActivity.this);
        params.put(REQUEST_METHOD_PARAMS.SHOW_SNACKBAR, false);
        params.put(REQUEST_METHOD_PARAMS.REQUEST_TYPES, REQUEST_TYPE.JSON_OBJECT);
        params.put(REQUEST_METHOD_PARAMS.TAG, "uploadVideoLink");
        params.put(REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);

        JSONObject obj = new JSONObject();
        try {
            obj.put("extName", "jomsocial");
            obj.put("extView", "wall");
            obj.put("extTask", "generateActivity");

            JSONObject taskData = new JSONObject();
            try {
                taskData.put("message", edtWhatsOnMind.getText().toString());

                JSONObject attachment = new JSONObject();
                attachment.put("type", "video");

                // Mapping is case-insensitive: profile gives "profile"/IN_USERID, group gives
                // "groups"/IN_GROUP_ID, event gives "events"/IN_EVENT_ID. Any other IN_POST_TYPE,
                // including the default "0", adds neither element nor target.
                if (IN_POST_TYPE.equalsIgnoreCase("profile"))
                    attachment.put("element", "profile");
                else if (IN_POST_TYPE.equalsIgnoreCase("group"))
                    attachment.put("element", "groups");
                else if (IN_POST_TYPE.equalsIgnoreCase("event"))
                    attachment.put("element", "events");

                if (IN_POST_TYPE.equalsIgnoreCase("profile"))
                    attachment.put("target", IN_USERID);
                else if (IN_POST_TYPE.equalsIgnoreCase("group"))
                    attachment.put("target", IN_GROUP_ID);
                else if (IN_POST_TYPE.equalsIgnoreCase("event"))
                    attachment.put("target", IN_EVENT_ID);

                JSONArray fetch = new JSONArray();
                // The order id, url, thumb, caption, description is positional. If videoData is
                // empty, as after cancel, getString throws; the inner catch swallows it and
                // taskData is sent with only "message", without an attachment.
                fetch.put(videoData.getString("id"));
                fetch.put(videoData.getString("url"));
                fetch.put(videoData.getString("thumb"));
                fetch.put(videoData.getString("caption"));
                fetch.put(videoData.getString("description"));

                attachment.put("fetch", fetch);
                attachment.put("categoryId", selectedCategoryId);
                attachment.put("privacy", selectedPrivacy);
                attachment.put("mood", selectedMoodId);

                // The location array is positional: address, latitude, longitude.
                if (addressData != null && addressData.size() > 0) {
                    JSONArray jsonArrayLocation = new JSONArray();
                    jsonArrayLocation.put(addressData.get("address"));
                    jsonArrayLocation.put(addressData.get("latitude"));
                    jsonArrayLocation.put(addressData.get("longitude"));

                    attachment.put("location", jsonArrayLocation);
                }

                taskData.put("attachment", attachment);
            } catch (Throwable e) {
            }

            obj.put("taskData", taskData);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        params.put(REQUEST_METHOD_PARAMS.PARAMS, obj);
        params.put(REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(JSONObject response, boolean fromCache, int respStatusCode) {
                // Hidden before the status check, so a reply other than 200 leaves the screen open
                // for another attempt.
                SmartUtils.hideProgressDialog();

                if (respStatusCode == 200) {
                    setResult(Activity.RESULT_OK);
                    supportFinishAfterTransition();
                    SmartUtils.setIsReloadRequired(true);
                }
            }

            @Override
            public void onResponseError() {
                SmartUtils.hideProgressDialog();
            }
        });
        SmartWebManager.getInstance(JomWallAudioActivity.this).addToRequestQueueMultipart(params, null, "", true);
    }

    /**
     * Reads the path from the field, so a path filled by onResume or typed by hand is the one
     * uploaded. The attachment has type "file" with is_video_upload "1" and no fetch array. On a
     * 200 reply an OK dialog appears, and the screen finishes only after it is dismissed.
     */
    private void startUploadVideo() {
        selectedVideoPath = edtVideoFile.getText().toString().trim();
        SmartUtils.showProgressDialog(JomWallAudioActivity.this, getString(R.string.dialog_loading_please_wait), true);

        HashMap<REQUEST_METHOD_PARAMS, Object> params = new HashMap<>();
        params.put(REQUEST_METHOD_PARAMS.CONTEXT, JomWallAudioActivity.this);
        params.put(REQUEST_METHOD_PARAMS.SHOW_SNACKBAR, false);
        params.put(REQUEST_METHOD_PARAMS.REQUEST_TYPES, REQUEST_TYPE.JSON_OBJECT);
        params.put(REQUEST_METHOD_PARAMS.TAG, "uploadVideoLink");
        params.put(REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);

        JSONObject obj = new JSONObject();
        try {
            obj.put("extName", "jomsocial");
            obj.put("extView", "wall");
            obj.put("extTask", "generateActivity");

            JSONObject taskData = new JSONObject();
            try {
                taskData.put("message", edtWhatsOnMind.getText().toString());

                JSONObject attachment = new JSONObject();
                attachment.put("type", "file");

                if (IN_POST_TYPE.equalsIgnoreCase("profile"))
                    attachment.put("element", "profile");
                else if (IN_POST_TYPE.equalsIgnoreCase("group"))
                    attachment.put("element", "groups");
                else if (IN_POST_TYPE.equalsIgnoreCase("event"))
                    attachment.put("element", "events");

                if (IN_POST_TYPE.equalsIgnoreCase("profile"))
                    attachment.put("target", IN_USERID);
                else if (IN_POST_TYPE.equalsIgnoreCase("group"))
                    attachment.put("target", IN_GROUP_ID);
                else if (IN_POST_TYPE.equalsIgnoreCase("event"))
                    attachment.put("target", IN_EVENT_ID);

                attachment.put("categoryId", selectedCategoryId);
                attachment.put("privacy", selectedPrivacy);
                attachment.put("mood", selectedMoodId);

                if (addressData != null && addressData.size() > 0) {
                    JSONArray jsonArrayLocation = new JSONArray();
                    jsonArrayLocation.put(addressData.get("address"));
                    jsonArrayLocation.put(addressData.get("latitude"));
                    jsonArrayLocation.put(addressData.get("longitude"));

                    attachment.put("location", jsonArrayLocation);
                }
                // Set after the location so it is sent even when no location was chosen.
                attachment.put("is_video_upload", "1");

                taskData.put("attachment", attachment);
            } catch (Throwable e) {
            }

            obj.put("taskData", taskData);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        params.put(REQUEST_METHOD_PARAMS.PARAMS, obj);
        params.put(REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(JSONObject response, boolean fromCache, int respStatusCode) {
                SmartUtils.hideProgressDialog();

                if (respStatusCode == 200) {
                    SmartUtils.getOKDialog(JomWallAudioActivity.this, getString(R.string.app_name),
                            getString(R.string.audio_confimation_uploaded_msg), getString(R.string.jom_okay_dialog_caption), false, new AlertNeutral() {
                                @Override
                                public void NeutralMathod(DialogInterface dialog, int which) {
                                    setResult(Activity.RESULT_OK);
                                    supportFinishAfterTransition();
                                    SmartUtils.setIsReloadRequired(true);
                                }
                            });
                }
            }

            @Override
            public void onResponseError() {
                SmartUtils.hideProgressDialog();
            }
        });
        // The path is passed as the file argument of the multipart request; the other requests
        // here pass null.
        SmartWebManager.getInstance(JomWallAudioActivity.this).addToRequestQueueMultipart(params, selectedVideoPath, "", true);
    }

    private void OpenVideoChooser() {
        List<Intent> cameraIntents = new ArrayList<Intent>();
        final Intent captureIntent = new Intent(android.provider.MediaStore.ACTION_VIDEO_CAPTURE);

        PackageManager packageManager = getPackageManager();
        List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
        for (ResolveInfo res : listCam) {
            final String packageName = res.activityInfo.packageName;
            final Intent intent = new Intent(captureIntent);
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intent.setPackage(packageName);
            // setImageUri is called once per camera entry to supply the EXTRA_OUTPUT value.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, setImageUri());
            cameraIntents.add(intent);
        }

        Intent galleryIntent = new Intent();
        galleryIntent.setType("video/*");
        galleryIntent.setAction(Intent.ACTION_GET_CONTENT);

        Intent chooserIntent = Intent.createChooser(galleryIntent, getString(R.string.select_source));
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[cameraIntents.size()]));

        startActivityForResult(chooserIntent, SELECT_VIDEO);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // On a grant for WRITE_STORAGE_PERMISSION_CODE, this shows the same source chooser as the
        // browse button.
        if (requestCode == WRITE_STORAGE_PERMISSION_CODE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            String[] items = getResources().getStringArray(R.array.select_audio_type);
            AlertDialog.Builder builder = new AlertDialog.Builder(JomWallAudioActivity.this);

            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            SmartUtils.PATH_AUDIO = "";
                            Intent intent = new Intent(JomWallAudioActivity.this, JomWallAudioRecordingActivity.class);
                            startActivity(intent);
                            break;

                        case 1:
                            SmartUtils.PATH_AUDIO = "";
                            // This branch picks from the external audio store with ACTION_PICK,
                            // while the browse button uses ACTION_GET_CONTENT; both return under
                            // PICK_VIDEO.
                            Intent intentMedia = new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
                            startActivityForResult(Intent.createChooser(intentMedia, getString(R.string.select_audio)), PICK_VIDEO);
                            break;
                    }
                }
            });
            builder.show();
        }

        // A separate check, not an else, so both request codes are tested on every callback; the
        // map opens only on a grant, and the log line is written either way.
        if (requestCode == FINE_PERMISSION_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(JomWallAudioActivity.this, IjoomerMapAddress.class);
                startActivityForResult(intent, GET_ADDRESS_FROM_MAP);
            }
            Log.v("@@@TTT","onRequest PErmission Ressult MASter Activity ");
        }
    }

    /**
     * Only RESULT_OK results are handled, so cancelled results for any code, including ones the
     * superclass would get, are ignored. A null data Intent throws inside the outer try and is
     * only printed.
     */
    protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            try {
                if (requestCode == SELECT_VIDEO) {
                    String selectedImagePath;
                    Uri selectedImageUri = data.getData();
                    // getAbsolutePath turns the returned Uri into a file path, which then feeds
                    // File for the size check.
                    selectedImagePath = getAbsolutePath(selectedImageUri);
                    selectedVideoPath = selectedImagePath;
                    File file = new File(selectedVideoPath);

                    // file size in MB against the configured upload limit
                    if ((file.length() / 1048576) > JomConfigurations.getVideoUploadSize()) {
                        // On OK the dialog clears the field, but selectedVideoPath keeps the
                        // rejected path.
                        SmartUtils.getOKDialog(JomWallAudioActivity.this, getString(R.string.uplod_audio),
                                String.format(getString(R.string.max_file_size_msg_audio), String.valueOf(JomConfigurations.getVideoUploadSize())), getString(R.string.ok), false, new AlertNeutral() {
                                    @Override
                                    public void NeutralMathod(DialogInterface dialog, int which) {
                                        edtVideoFile.setText(null);
                                    }
                                });
                    } else {
                        edtVideoFile.setText(selectedVideoPath);
                    }

                    invalidateOptionsMenu();
                } else if (requestCode == GET_ADDRESS_FROM_MAP) {
                    // If the extra is missing, addressData becomes null, and both request builders
                    // skip "location" because of their null check.
                    addressData = (HashMap<String, String>) data.getSerializableExtra("MAP_ADDRESSS_DATA");

                    if (addressData != null && addressData.size() > 0) {
                        lnrSelectedMoodLocation.setVisibility(View.VISIBLE);
                        selectedLocation = addressData.get("address");

                        // Example: with mood "happy" and address "Main St" the label reads " -
                        // happy - at Main St"; with no mood it reads " - at Main St" and the mood
                        // icon is hidden.
                        if (TextUtils.isEmpty(selectedMood)) {
                            imgSelectedMood.setVisibility(View.GONE);
                            txtSelectedMoodLocation.setText(" - at " + selectedLocation);
                        } else {
                            imgSelectedMood.setVisibility(View.VISIBLE);
                            txtSelectedMoodLocation.setText(" - " + selectedMood + " - at " + selectedLocation);
                        }
                    }
                } else if (requestCode == PICK_VIDEO) {
                    selectedVideoPath = getAbsolutePath(data.getData());
                    Log.v("@@@@->Video path:", selectedVideoPath);
                    // The extension is the text after the last dot; a path without a dot makes
                    // lastIndexOf return -1, so the whole path is taken and fails the mp3 test.
                    String extension = selectedVideoPath.substring(selectedVideoPath.lastIndexOf(".") + 1);
                    Log.v("Extenction", extension);

                    try {
                        // Only "mp3", in any letter case, is accepted; anything else shows the
                        // format message and returns before the size check.
                        if (extension.equalsIgnoreCase("mp3")) {
                            edtVideoFile.setText(selectedVideoPath);
                        } else {
                            SmartUtils.ting(this, getString(R.string.msg_supported_audio_format));
                            return;
                        }

                        // A configured limit of 0 reports an error but leaves the path already
                        // placed in the field.
                        if (JomConfigurations.getVideoUploadSize() == 0) {
                            SmartUtils.ting(this, getString(R.string.error_occured));
                        } else {
                            File file = new File(selectedVideoPath);

                            // Integer division by 1048576 truncates: with a limit of 5, a file of
                            // 6186598 bytes gives 5 and passes, while one of 6291456 bytes gives 6
                            // and brings up the dialog.
                            if ((file.length() / 1048576) > JomConfigurations.getVideoUploadSize()) {
                                SmartUtils.getOKDialog(JomWallAudioActivity.this, getString(R.string.uplod_audio),
                                        String.format(getString(R.string.max_file_size_msg_audio), String.valueOf(JomConfigurations.getVideoUploadSize())), getString(R.string.ok), false, new AlertNeutral() {
                                            @Override
                                            public void NeutralMathod(DialogInterface dialog, int which) {
                                                edtVideoFile.setText(null);
                                            }
                                        });
                            } else {
                                edtVideoFile.setText(selectedVideoPath);
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (requestCode == TAKE_VIDEO) {
                    // Same size rule as PICK_VIDEO, but with no extension check.
                    selectedVideoPath = getAbsolutePath(data.getData());

                    if (JomConfigurations.getVideoUploadSize()==0){
                        SmartUtils.ting(this, getString(R.string.error_occured));
                    }else{
                        try {
                            File file = new File(selectedVideoPath);

                            if ((file.length() / 1048576) > JomConfigurations.getVideoUploadSize()) {
                                SmartUtils.getOKDialog(JomWallAudioActivity.this, getString(R.string.uplod_audio), String.format(getString(R.string.max_file_size_msg_audio),
                                        String.valueOf(JomConfigurations.getVideoUploadSize())), getString(R.string.ok), false, new AlertNeutral() {
                                    @Override
                                    public void NeutralMathod(DialogInterface dialog, int which) {
                                        edtVideoFile.setText(null);
                                    }
                                });
                            } else {
                                edtVideoFile.setText(selectedVideoPath);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // Reached only for request codes this screen does not own, and only with
                    // RESULT_OK.
                    super.onActivityResult(requestCode, resultCode, data);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * onPrepareOptionsMenu then makes action_post visible each time the menu is prepared,
     * including after invalidateOptionsMenu.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_wall_post, menu);
        return true;
    }

    /**
     * Posting checks only that the file field is not blank; message, mood, location and category
     * are optional and are sent as they stand.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_post) {
            try {
                if (!edtVideoFile.getText().toString().trim().isEmpty())
                    startUploadVideo();
                else
                    SmartUtils.showSnackBar(this, getString(R.string.audios_select_file), Snackbar.LENGTH_SHORT);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.action_post).setVisible(true);
        return true;
    }

    @Override
    public void manageAppBar(ActionBar actionBar, Toolbar toolbar, ActionBarDrawerToggle mDrawerToggle) {
        // The toolbar shows a close icon whose click finishes the screen with its exit transition,
        // the same call used after a successful post.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDefaultDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.drawable.ic_window_close_white_24dp);
        toolbar.setTitle(getString(R.string.post_audio_wall));

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                supportFinishAfterTransition();
            }
        });
    }

    /**
     * Delegates to checkLocationSettings before the location button checks permission.
     */
    public void askLocation() {
        checkLocationSettings();
    }

    @Override
    protected void onResume() {
        // Also runs when returning from a picker, but the pickers clear PATH_AUDIO before
        // launching, so this does not overwrite a picked path.
        super.onResume();

        // pick up the file produced by the recording screen
        if (SmartUtils.PATH_AUDIO != null && !SmartUtils.PATH_AUDIO.trim().isEmpty())
            edtVideoFile.setText(SmartUtils.PATH_AUDIO);
    }

    /**
     * Binds the cached moods to the grid; a tap on an item sets or clears the selected mood and
     * rebuilds the shared mood and location label.
     */
    private class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.jom_moods_list_item, parent, false);
            return new ViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder dataObject, final int position) {
            ViewHolder moodHolder = (ViewHolder) dataObject;

            // The position indexes moodsList directly, so the grid order follows the cache query
            // order.
            final ContentValues moodContentVal = moodsList.get(position);
            aQuery.id(moodHolder.imgMood).image(moodContentVal.getAsString("mood_image"), true, true);
            moodHolder.txtMood.setText(moodContentVal.getAsString("mood_title"));

            moodHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A row with an empty mood_id acts as "no mood": it hides the grid and clears
                    // the mood. It also resets addressData and hides the label row, which removes
                    // the location from the request too.
                    if (moodContentVal.getAsString("mood_id").equals("")) {
                        rvMoodDetails.setVisibility(View.GONE);

                        selectedMoodId = "";
                        selectedMood = "";
                        addressData = new HashMap<>();

                        imgSelectedMood.setImageDrawable(null);
                        txtSelectedMoodLocation.setText(null);

                        lnrSelectedMoodLocation.setVisibility(View.GONE);
                    } else {
                        rvMoodDetails.setVisibility(View.GONE);
                        // The id goes into the request's "mood" key, and the description is used
                        // only in the label.
                        selectedMoodId = moodContentVal.getAsString("mood_id");
                        selectedMood = moodContentVal.getAsString("mood_description");

                        lnrSelectedMoodLocation.setVisibility(View.VISIBLE);
                        aQuery.id(imgSelectedMood).image(moodContentVal.getAsString("mood_image"), true, true);

                        // Example: mood "happy" with no location reads " - happy"; with address
                        // "Main St" it reads " - happy - at Main St".
                        if (TextUtils.isEmpty(selectedLocation)) {
                            txtSelectedMoodLocation.setText(" - " + selectedMood);
                        } else {
                            txtSelectedMoodLocation.setText(" - " + selectedMood + " - at " + selectedLocation);
                        }
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // Matches moodsList, which prepareViews has already checked is non-null before
            // creating this adapter.
            return moodsList.size();
        }

        /**
         * Holds the icon and title views looked up once per inflated item, so binding only sets
         * their content.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public SmartTextView txtMood;
            public ImageView imgMood;

            public ViewHolder(View itemView) {
                super(itemView);

                imgMood = (ImageView) itemView.findViewById(R.id.imgMood);
                txtMood = (SmartTextView) itemView.findViewById(R.id.txtMood);
            }
        }
    }
}
