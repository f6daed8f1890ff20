/*
 * Shows the comment thread of one wall or activity item and lets the user add, edit, remove, like
 * and play comments. The thread loads page by page from the server, and the user can post text,
 * photo or recorded-audio comments and play audio comments inline. initComponents wires the views,
 * and once audio, read and write storage permissions are granted it also wires the send button and
 * the recorder; prepareViews then fetches the first page, which builds the adapter. The scroll
 * listener appends later pages behind a null placeholder row that renders as a loading footer.
 * commentsData is the shared list: fetches replace or extend it, the adapter reads it by position,
 * and the remove and like handlers change it. The compose flags decide which request a send makes,
 * and resetView clears them afterwards.
 */
package com.soltadex.deeplinkin;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.Utils.RecordButtonUtil;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.smart.caching.SmartCaching;
import com.smart.common.IjoomerPagingProvider;
import com.smart.customviews.AudioRecord.AudioRecordViewComment;
import com.smart.customviews.RoundedImageView;
import com.smart.customviews.SmartTextView;
import com.smart.customviews.TouchImageView;
import com.smart.framework.AlertMagnatic;
import com.smart.framework.SmartApplication;
import com.smart.framework.SmartSuperMaster;
import com.smart.framework.SmartUtils;
import com.smart.webservice.SmartWebManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

/**
 * Implements RecordingListener so the recording view can report start, lock, completion and
 * cancel; setRecoreder registers this activity as that listener.
 */
public class JomWallOrActivityComments extends JomCoreMasterActivity implements AudioRecordViewComment.RecordingListener {

    /**
     * Request code for the image chooser; onActivityResult handles only results that carry it.
     */
    private static final int SELECT_PICTURE = 1;
    /**
     * Static, so one value is shared by every instance; the photo button sets it, and both the
     * cancel button and resetView clear it.
     */
    public static boolean isPhotothere = false;
    /**
     * URL of the audio comment whose play button was tapped last; startPlaying reads it as the
     * data source.
     */
    String recordingUri;
    /**
     * One player field serves every row; the seek bar listener, the progress runnable, stopPlaying
     * and onDestroy all work on whatever it holds at the time.
     */
    MediaPlayer mediaPlayer;
    /**
     * Built by setRecoreder, then stopped, released and set to null on completion or cancel, so a
     * fresh recorder must be built before each recording; onRecordingStarted does that.
     */
    MediaRecorder myAudioRecorder;
    private SmartCaching smartCaching;
    private IjoomerPagingProvider pagingProvider;
    /**
     * Taken from the intent, or "0" when the extra is absent; it is sent as wallID when fetching
     * and as id when posting a new comment.
     */
    private String IN_WALL_ID;
    /**
     * Id of the comment being edited; the edit button sets it and resetView sets it back to null.
     */
    private String IN_COMMENT_ID;
    /**
     * Read from the intent with default 0 and handed back unchanged in the result set by
     * onBackPressed and onPause.
     */
    private int IN_WALL_POSITION;
    private LinearLayoutManager linearLayoutManager;
    /**
     * Recording start in whole seconds since the epoch; onRecordingCompleted subtracts it from the
     * end time to get the length.
     */
    private long time;
    /**
     * Row holder last passed to seekUpdation; the progress runnable reuses it on each tick, so
     * only that one row's seek bar and labels advance.
     */
    private RecyclerViewCommentsAdapter.ViewHolder holder1;
    /**
     * Created during construction on the main thread, so runnables posted here run on the UI
     * thread and may touch views.
     */
    public Handler mHandler = new Handler();
    private AudioRecordViewComment audioRecordView;
    private RecyclerView recyclerView;
    private RecyclerViewCommentsAdapter recyclerViewAdapter;
    /**
     * Path of the current recording file, with a new timestamped name on every setRecoreder call;
     * writeComment uploads it while isAudioStart is true.
     */
    private String outputFile = null;
    /**
     * True from recording start until writeComment consumes it or the recording is discarded or
     * cancelled; it decides whether writeComment uploads the audio file or selectedImagePath.
     */
    private boolean isAudioStart = false;
    boolean isFilethere = false;
    /**
     * Guards paging: while true the scroll listener starts no new page request. It starts true so
     * nothing is requested before the first page arrives; a 200 response or a failed page request clears it.
     */
    private boolean isCalling = true;
    /**
     * Position of the row whose play button was tapped last, or -1 before any tap; the play
     * handler compares it with the tapped row to choose between stopping and switching.
     */
    private int last_index = -1;
    private AQuery aQuery;
    /**
     * Null entries are loading placeholders that getItemViewType maps to the footer type;
     * getCommentList swaps in a new list object rather than clearing this one.
     */
    private ArrayList<ContentValues> commentsData = new ArrayList<ContentValues>();
    private ImageView btnPostPhoto, btnCancel;
    private FrameLayout frmPhotoPreview;
    /**
     * Starts as "" and becomes null after resetView or after a cancel in edit mode;
     * TextUtils.isEmpty treats both as empty when the send logic chooses image_change.
     */
    private String selectedImagePath = "";
    private ImageView imgPhotoPreview;
    /**
     * Set by a row's edit button; while true, both send paths call editComment instead of
     * writeComment.
     */
    private boolean isEditComment = false;
    /**
     * Set only by the cancel button in edit mode; together with an empty selectedImagePath it
     * makes the edit send image_change "-1".
     */
    private boolean isCommentPhotoRemoved = false;

    @Override
    public int getLayoutID() {
        return R.layout.jom_wall_activity_comments_list;
    }

    /**
     * Sets up caching, paging, the recycler and the photo preview views. The recycler gets no
     * adapter here; getCommentList attaches one when the first page arrives. Without all three
     * permissions, wiring the send button and recorder waits for onRequestPermissionsResult with
     * code 1010.
     */
    @Override
    public void initComponents() {
        ((Activity) JomWallOrActivityComments.this).getWindow().getDecorView().setBackgroundColor(Color.BLACK);
        // Runs first so IN_WALL_ID and IN_WALL_POSITION are set before any request reads them.
        getIntentData();
        smartCaching = new SmartCaching(this);
        pagingProvider = new IjoomerPagingProvider(this);
        aQuery = new AQuery(this);
        audioRecordView = (AudioRecordViewComment) findViewById(R.id.recordingView);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        // Tells the recycler that adapter changes never resize the recycler view itself.
        recyclerView.setHasFixedSize(true);
        linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        SmartSuperMaster.SpacesItemDecoration decoration = new SmartSuperMaster.SpacesItemDecoration(8);
        recyclerView.addItemDecoration(decoration);

        btnPostPhoto = (ImageView) findViewById(R.id.btnPostPhoto);
        frmPhotoPreview = (FrameLayout) findViewById(R.id.frmPhotoPreview);
        imgPhotoPreview = (ImageView) findViewById(R.id.imgPhotoPreview);
        btnCancel = (ImageView) findViewById(R.id.btnCancel);

        // Wires send and recording only when audio and both storage permissions are already
        // granted; otherwise it asks for all three at once.
        if (CheckingPermissionIsEnabledOrNot()) {
            setListener();
            setRecoreder();
        } else {
            RequestMultiplePermission();
        }
    }

    /**
     * Starts the first page load, which also creates and attaches the adapter.
     */
    @Override
    public void prepareViews() {
        getCommentList();
    }

    @Override
    public void setActionListeners() {

        // Marks that a photo is being added and opens the chooser at once if storage access is
        // already granted. Otherwise the chooser opens later, from onRequestPermissionsResult with
        // WRITE_STORAGE_PERMISSION_CODE, only if that grant succeeds.
        btnPostPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isPhotothere = true;
                if (CheckPermissionForWriteStorage())
                    OpenImageChooser();
            }
        });

        // Drops the chosen or existing photo. While editing, only the photo goes, so the edit
        // sends image_change "-1"; otherwise resetView clears the whole compose state.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isPhotothere = false;
                imgPhotoPreview.setBackground(null);
                frmPhotoPreview.setVisibility(View.GONE);
                if (isEditComment) {
                    isCommentPhotoRemoved = true;
                    selectedImagePath = null;
                } else {
                    resetView();
                }
            }
        });

        // Loads further pages as the user reaches the bottom of the list, one request at a time,
        // guarded by isCalling.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(final RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(final RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int pastVisiblesItems, visibleItemCount, totalItemCount;
                visibleItemCount = linearLayoutManager.getChildCount();
                totalItemCount = linearLayoutManager.getItemCount();
                pastVisiblesItems = linearLayoutManager.findFirstVisibleItemPosition();
                // Fires when the last item is on screen. With the first visible item at 10, 5
                // children and 15 items, 10 + 5 >= 15 triggers a load. Lists of 0 or 1 rows never
                // page.
                if ((pastVisiblesItems + visibleItemCount) >= totalItemCount && totalItemCount > 1) {
                    if (!isCalling) {
                        if (pagingProvider.hasNextPage()) {
                            // Set before the request goes out so later scroll callbacks, which
                            // arrive many times per fling, do not start a duplicate request.
                            isCalling = true;

                            // A null entry becomes the footer row with a spinner; both response
                            // callbacks remove the last element, relying on this placeholder still
                            // being last.
                            commentsData.add(null);
                            try {
                                // The insert notification is posted so it runs after this scroll
                                // callback returns, not while the recycler is in the middle of its
                                // scroll pass.
                                recyclerView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        //Notify adapter with appropriate notify methods
                                        recyclerViewAdapter.notifyItemInserted(commentsData.size() - 1);
                                    }
                                });
                            } catch (Exception ee) {
                                ee.printStackTrace();
                            }


                            // Builds the same request as getCommentList; only the page number
                            // differs, and the last argument of the queue call is true here.
                            HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> parametersMap = new HashMap<>();
                            parametersMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, JomWallOrActivityComments.this);
                            parametersMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
                            parametersMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "getWallOrActivitiesComments");
                            parametersMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);

                            JSONObject tempJsonObject = new JSONObject();
                            try {
                                tempJsonObject.put("extName", "jomsocial");
                                tempJsonObject.put("extView", "wall");
                                tempJsonObject.put("extTask", "getComments");

                                JSONObject taskData = new JSONObject();
                                try {
                                    // The page number comes from pagingProvider, which
                                    // setPagingParams updates after every successful page.
                                    taskData.put("pageNO", pagingProvider.getPageNo());
                                    taskData.put("wallID", IN_WALL_ID);
                                } catch (Throwable t) {
                                }
                                tempJsonObject.put("taskData", taskData);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            parametersMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, tempJsonObject);
                            parametersMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
                                @Override
                                public void onResponseReceived(JSONObject responseObject, boolean isFromCache, int responseCode) {
                                    // Removes the footer first, so the new rows are appended right
                                    // after the real comments. The removed index equals the new
                                    // size: with 20 comments plus the footer, the size drops from
                                    // 21 to 20 and row 20 is removed.
                                    commentsData.remove(commentsData.size() - 1);
                                    recyclerViewAdapter.notifyItemRemoved(commentsData.size());

                                    if (responseCode == 200) {
                                        // Paging reopens on success or a network error. Any other
                                        // code leaves isCalling true, so no further page is
                                        // requested.
                                        isCalling = false;
                                        try {
                                            pagingProvider.setPagingParams(responseObject.getInt("pageLimit"), responseObject.getInt("total"));
                                            // Parses the comments array into ContentValues rows
                                            // under the table key, and the next line pulls them
                                            // back out by the same key.
                                            HashMap<String, ArrayList<ContentValues>> parsedHashmap = smartCaching.parseResponse(responseObject.getJSONArray("comments"), "wallOrActivitiesCommentsTable");
                                            ArrayList<ContentValues> tempArrayList = parsedHashmap.get("wallOrActivitiesCommentsTable");
                                            commentsData.addAll(tempArrayList);

                                            // Resets is_playing on every non-null row, old rows
                                            // included, so each row rebinds with the play icon;
                                            // the null check skips any placeholder.
                                            for (int i = 0; i < commentsData.size(); i++) {
                                                if (!(commentsData.get(i) == null))
                                                    commentsData.get(i).put("is_playing", false);
                                            }
                                            // A full refresh because rows were appended and
                                            // existing flags changed in the same step.
                                            recyclerViewAdapter.notifyDataSetChanged();
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }

                                @Override
                                public void onResponseError() {
                                    commentsData.remove(commentsData.size() - 1);
                                    recyclerViewAdapter.notifyItemRemoved(commentsData.size());
                                    isCalling = false;
                                }
                            });
                            SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueMultipart(parametersMap, null, "", true);
                        }
                    }
                }
            }
        });
        // Handles the keyboard's send action with the same routing as the send button in
        // setListener. It is registered even when permissions are missing and setListener has not
        // run.
        audioRecordView.getMessageView().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    SmartUtils.hideSoftKeyboard(JomWallOrActivityComments.this);
                    if (isEditComment) {
                        // Nothing is sent while the text box is empty, so a photo alone is never
                        // posted or saved from this path.
                        if (!TextUtils.isEmpty(audioRecordView.getMessageView().getText().toString())) {
                            if (!TextUtils.isEmpty(selectedImagePath)) {
                                // image_change tells the server what to do with the photo: "1"
                                // means a new file is attached, "-1" means the photo was removed,
                                // "0" means keep it. For example, editing a photo comment and
                                // tapping cancel sets the path to null and the removed flag to
                                // true, which gives "-1".
                                editComment(IN_COMMENT_ID, "1");
                            } else {
                                if (TextUtils.isEmpty(selectedImagePath) && isCommentPhotoRemoved) {
                                    editComment(IN_COMMENT_ID, "-1");
                                } else {
                                    editComment(IN_COMMENT_ID, "0");
                                }
                            }
                        }
                    } else {
                        if (!TextUtils.isEmpty(audioRecordView.getMessageView().getText().toString())) {
                            writeComment();
                        }
                    }
                    // Only the send action is consumed; any other editor action returns false and
                    // gets its default handling.
                    handled = true;
                }
                return handled;
            }
        });
    }

    /**
     * The wall id falls back to "0" and the position to 0 when the caller omits the extras.
     */
    private void getIntentData() {
        IN_WALL_ID = getIntent().getStringExtra("IN_WALL_ID") == null ? "0" : getIntent().getStringExtra("IN_WALL_ID");
        IN_WALL_POSITION = getIntent().getIntExtra("IN_WALL_POSITION", 0);
    }

    /**
     * Loads the first page and replaces the whole list with a new adapter. It runs when the screen
     * opens and again after a successful write or edit, which also resets the per-adapter
     * isPlaying flag.
     */
    private void getCommentList() {
        // Paging settings are restored before getPageNo is read, so the page number sent comes
        // from the restored state.
        pagingProvider.restorePagingSettings();
        // Blocks scroll paging until this load succeeds; only a 200 below clears it.
        isCalling = true;
        SmartUtils.showLoadingDialog(this);
        HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> parametersMap = new HashMap<>();
        parametersMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, this);
        parametersMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
        parametersMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "getWallOrActivitiesComments");
        parametersMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);

        JSONObject tempJsonObject = new JSONObject();
        try {
            tempJsonObject.put("extName", "jomsocial");
            tempJsonObject.put("extView", "wall");
            tempJsonObject.put("extTask", "getComments");

            JSONObject taskData = new JSONObject();
            try {
                taskData.put("pageNO", pagingProvider.getPageNo());
                taskData.put("wallID", IN_WALL_ID);
            } catch (Throwable t) {
            }
            tempJsonObject.put("taskData", taskData);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        parametersMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, tempJsonObject);
        parametersMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(JSONObject responseObject, boolean isFromCache, int responseCode) {

                if (responseCode == 200) {
                    isCalling = false;
                    try {
                        pagingProvider.setPagingParams(responseObject.getInt("pageLimit"), responseObject.getInt("total"));
                        HashMap<String, ArrayList<ContentValues>> parsedHashmap = smartCaching.parseResponse(responseObject.getJSONArray("comments"), "wallOrActivitiesCommentsTable");
                        // Replaces the list object outright; the new adapter reads the
                        // commentsData field, so it sees this list and not the old one.
                        commentsData = parsedHashmap.get("wallOrActivitiesCommentsTable");
                        for (int i = 0; i < commentsData.size(); i++) {
                            // Every fetched row gets is_playing false here, which setUpData and
                            // the play handler later read with getAsBoolean.
                            commentsData.get(i).put("is_playing", false);
                        }
                        recyclerViewAdapter = new RecyclerViewCommentsAdapter();
                        recyclerView.setAdapter(recyclerViewAdapter);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // The loading dialog is hidden for any response code, not only 200.
                SmartUtils.hideLoadingDialog();
            }

            @Override
            public void onResponseError() {
                SmartUtils.hideLoadingDialog();
            }
        });
        SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueMultipart(parametersMap, null, "", false);
    }

    /**
     * Posts a new comment with the trimmed text from the message box. The upload file is the
     * recording when isAudioStart is set, and otherwise selectedImagePath, which may be "" or null
     * when there is no photo. It is called from both send paths with non-empty text, and from
     * onRecordingCompleted, where the text may be empty.
     */
    private void writeComment() {
        SmartUtils.showLoadingDialog(this);
        HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> parametersMap = new HashMap<>();
        parametersMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, this);
        parametersMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
        parametersMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "writeWallOrActivitiesComments");
        parametersMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);

        JSONObject tempJsonObject = new JSONObject();
        try {
            tempJsonObject.put("extName", "jomsocial");
            tempJsonObject.put("extView", "wall");
            tempJsonObject.put("extTask", "streamAddComment");

            JSONObject taskData = new JSONObject();
            try {
                taskData.put("id", IN_WALL_ID);
                taskData.put("comment", audioRecordView.getMessageView().getText().toString().trim());
            } catch (Throwable t) {
            }
            tempJsonObject.put("taskData", taskData);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        parametersMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, tempJsonObject);
        parametersMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(JSONObject responseObject, boolean isFromCache, int responseCode) {
                SmartUtils.hideLoadingDialog();
                // On 200 the reload flag is set so the caller can refresh its count, and the list
                // reloads from page one; a 400 shows the code416 message. resetView runs below for
                // every response code, so the compose area is cleared even when the post fails.
                if (responseCode == 200) {
                    SmartUtils.setIsReloadRequired(true);
                    getCommentList();
                } else if (responseCode == 400) {
                    SmartUtils.showSnackBar(JomWallOrActivityComments.this, JomWallOrActivityComments.this.getResources().getString(R.string.code416), Snackbar.LENGTH_LONG);
                }
                resetView();
            }

            @Override
            public void onResponseError() {
                resetView();
                SmartUtils.hideLoadingDialog();
            }
        });
        // The flag is cleared before queuing, so the next text comment does not attach this
        // recording again.
        if (isAudioStart) {
            isAudioStart = false;
            SmartWebManager.getInstance(this).addToRequestQueueMultipart(parametersMap, outputFile, "", true);
            Log.e("commento", outputFile + "-");
        } else {
            SmartWebManager.getInstance(this).addToRequestQueueMultipart(parametersMap, selectedImagePath, "", true);
        }
        Log.e("commenti", selectedImagePath + "-");
    }

    /**
     * Builds a new recorder for every recording, because the previous one was released. The order
     * setRecoreder, prepare, start follows MediaRecorder's state rules: the output file must be
     * set before prepare, and prepare must come before start.
     */
    @Override
    public void onRecordingStarted() {
        time = System.currentTimeMillis() / 1000;
        try {
            isAudioStart = true;
            // Also gives outputFile a new timestamped name, so each recording goes to its own
            // file.
            setRecoreder();
            myAudioRecorder.prepare();
            myAudioRecorder.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Only logs; a locked recording keeps running until completion or cancel arrives.
     */
    @Override
    public void onRecordingLocked() {
        Log.e("locked", "locked");
    }

    /**
     * Stops and frees the recorder, then posts the recording as a comment when it is long enough.
     * The length uses whole seconds, so it can differ from real time by up to a second. A start at
     * 100.9 s stores 100; an end at 103.1 s gives 103, so the length is 3 and the clip is posted,
     * though only 2.2 s passed.
     */
    @Override
    public void onRecordingCompleted() {
        try {
            Log.e("completed", "completed");
            int recordingTime = (int) (System.currentTimeMillis() / 1000 - time);
            myAudioRecorder.stop();
            myAudioRecorder.release();
            myAudioRecorder = null;
            Log.e("recoding complete", "send req");
            // Recordings of two seconds or less are not posted, nor attached to the next comment.
            if (recordingTime > 2) {
                writeComment();
            } else {
                isAudioStart = false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Clearing isAudioStart keeps a cancelled recording from being uploaded with the next text
     * comment.
     */
    @Override
    public void onRecordingCanceled() {
        isAudioStart = false;
        // The recorder is stopped and released, as on completion, so the microphone is free.
        if (myAudioRecorder != null) {
            try {
                // stop has its own try because MediaRecorder throws when stopped before any audio
                // was captured; release and the null assignment still run after such a failure.
                myAudioRecorder.stop();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            myAudioRecorder.release();
            myAudioRecorder = null;
        }
    }


    /**
     * Opens a chooser with the gallery picker as its main choice and one capture intent per
     * installed camera activity added as extra choices. The result returns to onActivityResult
     * under SELECT_PICTURE.
     */
    private void OpenImageChooser() {
        List<Intent> yourIntentsList = new ArrayList<>();
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        List<ResolveInfo> listCam = getPackageManager().queryIntentActivities(captureIntent, 0);
        for (ResolveInfo res : listCam) {
            String packageName = res.activityInfo.packageName;
            Intent intent = new Intent(captureIntent);
            // Pinning each copy to one camera activity makes the chooser list every camera app as
            // its own entry.
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intent.setPackage(packageName);
            // Each camera intent asks for the photo to be written to the URI from setImageUri;
            // onActivityResult later reads the captured file through getImagePath, not from the
            // returned intent.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, setImageUri());
            yourIntentsList.add(intent);
        }
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);

        Intent chooserIntent = Intent.createChooser(intent, getString(R.string.select_source));
        // Add the camera options.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, yourIntentsList.toArray(new Parcelable[yourIntentsList.size()]));
        startActivityForResult(chooserIntent, SELECT_PICTURE);
    }

    /**
     * Code 1010 comes from RequestMultiplePermission, and its results arrive in the order of that
     * request: audio, read storage, write storage. Any denial closes the screen. An empty result
     * array, as when the request is interrupted, changes nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        if (requestCode == 1010) {
            if (grantResults.length > 0) {
                boolean recordAudioPermission = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                boolean readStoragePermission = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                boolean writeStoragePermission = grantResults[2] == PackageManager.PERMISSION_GRANTED;
                if (recordAudioPermission && readStoragePermission && writeStoragePermission) {
                    // The same wiring initComponents does when the permissions were granted up
                    // front.
                    setListener();
                    setRecoreder();
                } else {
                    Toast.makeText(this, "Permission Required for audio recoding", Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        } else if (requestCode == WRITE_STORAGE_PERMISSION_CODE) {
            // For WRITE_STORAGE_PERMISSION_CODE, the first result alone decides whether the chooser
            // opens.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                OpenImageChooser();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed picks leave the preview and selectedImagePath untouched.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == SELECT_PICTURE) {
                boolean isCamera = true;
                // A capture that wrote to EXTRA_OUTPUT commonly returns no intent or no URI, so
                // that case is taken as a camera result. A returned URI counts as camera only when
                // the action is ACTION_IMAGE_CAPTURE, and anything else, including no action,
                // counts as a gallery pick.
                if (data == null || data.getData() == null) {
                    isCamera = true;
                } else {
                    String action = data.getAction();
                    if (action != null) {
                        try {
                            isCamera = action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
                        } catch (Exception e) {
                            e.printStackTrace();
                            isCamera = false;
                        }
                    } else {
                        isCamera = false;
                    }
                }
                if (isCamera) {
                    // The camera path is read back with getImagePath, since the photo went to the
                    // output URI given in OpenImageChooser.
                    selectedImagePath = getImagePath();
                    // Rejects null, an empty string, and the literal text "null", which a string
                    // conversion of a null value produces.
                    if (selectedImagePath != null && !selectedImagePath.equalsIgnoreCase("") && !selectedImagePath.equalsIgnoreCase("null")) {
                        frmPhotoPreview.setVisibility(View.VISIBLE);
                        scaleImage(selectedImagePath);
                        aQuery.id(imgPhotoPreview).image(new File(selectedImagePath), getDeviceWidth());
                        audioRecordView.setupRecording();
                    } else {
                        SmartUtils.showSnackBar(this, getResources().getString(R.string.not_valid_image), Snackbar.LENGTH_LONG);
                    }
                } else {
                    // Gallery URIs are turned into a file path, and only paths that isImage
                    // accepts are shown and later uploaded.
                    selectedImagePath = getAbsolutePath(data.getData());
                    if (selectedImagePath != null && !selectedImagePath.equalsIgnoreCase("") && !selectedImagePath.equalsIgnoreCase("null") && isImage(selectedImagePath)) {
                        frmPhotoPreview.setVisibility(View.VISIBLE);
                        // The path is replaced with getRightAngleImage's result before scaling, so
                        // the preview and the upload both use that returned file.
                        selectedImagePath = getRightAngleImage(selectedImagePath);
                        scaleImage(selectedImagePath);
                        aQuery.id(imgPhotoPreview).image(new File(selectedImagePath), getDeviceWidth());
                        audioRecordView.setupRecording();
                    } else {
                        SmartUtils.showSnackBar(this, getResources().getString(R.string.not_valid_image), Snackbar.LENGTH_LONG);
                    }
                }
            }
        }
    }

    /**
     * Saves the edited text of comment cid and sends imageChange with it. selectedImagePath is
     * always attached as the file, even when it is null or "". On 200 the compose state resets and
     * the list reloads. On any other code only the dialog closes, so edit mode and the typed text
     * stay for another try.
     */
    private void editComment(String cid, String imageChange) {
        SmartUtils.showLoadingDialog(this);
        HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> parametersMap = new HashMap<>();
        parametersMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, this);
        parametersMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
        parametersMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "editWallOrActivitiesComments");
        parametersMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);

        JSONObject tempJsonObject = new JSONObject();
        try {
            tempJsonObject.put("extName", "jomsocial");
            tempJsonObject.put("extView", "wall");
            tempJsonObject.put("extTask", "editComment");

            JSONObject taskData = new JSONObject();
            try {
                taskData.put("id", cid);
                taskData.put("comment", audioRecordView.getMessageView().getText().toString().trim());
                taskData.put("image_change", imageChange);
            } catch (Throwable t) {
            }
            tempJsonObject.put("taskData", taskData);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        parametersMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, tempJsonObject);
        parametersMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(JSONObject responseObject, boolean isFromCache, int responseCode) {
                SmartUtils.hideLoadingDialog();
                if (responseCode == 200) {
                    // Leaves edit mode before reloading, so later sends create new comments.
                    resetView();
                    getCommentList();
                }
            }

            @Override
            public void onResponseError() {
                SmartUtils.hideLoadingDialog();
            }
        });

        SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueMultipart(parametersMap, selectedImagePath, "", true);
    }

    /**
     * Returns the compose area to new-comment mode: no edit target, no photo, empty text and a
     * hidden preview. isAudioStart is not touched here; writeComment and the recording callbacks
     * manage it.
     */
    private void resetView() {
        IN_COMMENT_ID = null;
        isEditComment = false;
        isCommentPhotoRemoved = false;
        isPhotothere = false;
        audioRecordView.getMessageView().setText(null);
        selectedImagePath = null;
        imgPhotoPreview.setBackground(null);
        frmPhotoPreview.setVisibility(View.GONE);
        audioRecordView.setupRecording();
    }


    /**
     * Renders comment rows and null placeholder rows. The play state lives in two places: the
     * adapter's isPlaying tells whether its player was started, and each row's is_playing flag
     * picks the icon and whether the progress loop runs.
     */
    private class RecyclerViewCommentsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private static final int TYPE_ITEM = 0;
        private static final int TYPE_FOOTER = 1;
        /**
         * Set by startPlaying, and cleared by stopPlaying and by the player's completion listener.
         */
        private boolean isPlaying = false;


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder;

            if (viewType == TYPE_ITEM) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.jom_comment_list_item, parent, false);
                viewHolder = new ViewHolder(view);
            } else {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.jom_footer, parent, false);
                viewHolder = new ProgressViewHolder(view);
            }

            return viewHolder;
        }

        @Override
        public int getItemViewType(int position) {

            // Null entries, added by the scroll listener while a page loads, become the footer
            // type.
            return commentsData.get(position) != null ? TYPE_ITEM : TYPE_FOOTER;
        }

        /**
         * A playing row shows the pause icon, the seek bar and both time labels, and starts the
         * progress loop. Other rows hide them but keep their space: the seek bar is GONE, the
         * labels INVISIBLE. The seek listener is attached on every bind.
         */
        private void setUpData(ViewHolder viewHolder, ContentValues cv) {
            if (cv.getAsBoolean("is_playing")) {
                viewHolder.btn_play.setImageResource(R.drawable.ic_pause_black);
                viewHolder.progressBar.setVisibility(View.VISIBLE);
                viewHolder.text_tot.setVisibility(View.VISIBLE);
                viewHolder.text_start.setVisibility(View.VISIBLE);
                seekUpdation(viewHolder);
            } else {
                viewHolder.btn_play.setImageResource(R.drawable.ic_play_arrow);
                viewHolder.progressBar.setVisibility(View.GONE);
                viewHolder.text_tot.setVisibility(View.INVISIBLE);
                viewHolder.text_start.setVisibility(View.INVISIBLE);
            }
            manageSeekBar(viewHolder);
        }

        /**
         * Seeks only for user drags; setProgress calls from seekUpdation report fromUser as false,
         * so the updates never feed back into seekTo.
         */
        public void manageSeekBar(ViewHolder viewHolder) {
            viewHolder.progressBar.setOnSeekBarChangeListener
                    (new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            try {
                                if (mediaPlayer != null && fromUser) {
                                    // The bar's max was set to the duration in milliseconds, so
                                    // progress is a position in milliseconds and can go straight
                                    // to seekTo.
                                    mediaPlayer.seekTo(progress);
                                }
                            } catch (IllegalStateException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });
        }

        /**
         * Copies the player's position and duration into the given row's bar and labels, then
         * schedules the runnable 100 ms later. The runnable calls back here while the player is
         * playing, so the row refreshes about ten times a second until playback stops.
         */
        public void seekUpdation(ViewHolder viewHolder) {
            // Kept in a field because the runnable has no parameters and needs to know which row
            // to refresh.
            holder1 = viewHolder;
            if (mediaPlayer != null) {
                try {
                    long totalDuration = mediaPlayer.getDuration();
                    long currentDuration = mediaPlayer.getCurrentPosition();
                    int mCurrentPosition = mediaPlayer.getCurrentPosition();
                    viewHolder.progressBar.setMax(mediaPlayer.getDuration());
                    viewHolder.progressBar.setProgress(mCurrentPosition);
                    viewHolder.text_tot.setText("" + RecordButtonUtil.milliSecondsToTimer(totalDuration));
                    viewHolder.text_start.setText("" + RecordButtonUtil.milliSecondsToTimer(currentDuration));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Scheduled even when there is no player; the runnable then only logs, and the loop
            // ends.
            mHandler.postDelayed(runnable, 100);
        }

        /**
         * One runnable per adapter. Before prepareAsync completes, isPlaying is false, so a tick
         * that early ends the loop, and the next bind of a playing row starts it again.
         */
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        Log.e("Called", "started media player");
                        seekUpdation(holder1);
                    } else {
                        Log.e("Called", "Null media player");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        /**
         * Picks one of three layouts for a comment: image, audio (a fileUrl with fileType
         * "multimedia"), or text only. It then sets the edit, remove, like and count controls from
         * the row's flags. The position is captured for the click handlers, so they act on the
         * index the row had at bind time.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            if (holder instanceof ViewHolder) {
                final ViewHolder viewHolder = (ViewHolder) holder;
                // Views are recycled, so the image is hidden first; only the image branch shows it
                // again.
                viewHolder.imgComment.setVisibility(View.GONE);
                final ContentValues cv = commentsData.get(position);

                // The two true arguments turn on AQuery's memory and file caches for the avatar.
                aQuery.id(viewHolder.imgCommentUserAvatar).image(cv.getAsString("user_avatar"), true, true);
                // Strips the contact markup before rendering as HTML: one or more "[" plus digits
                // plus ":contact:" is removed, and then every "]]". "Hi [[12:contact:guest]]"
                // becomes "Hi guest".
                viewHolder.txtCommentTitle.setText(Html.fromHtml(cv.getAsString("comment").replaceAll("\\[\\[+[0-9]+:contact:", "").trim().replaceAll("\\]\\]", "").trim()));
                viewHolder.txtCommentUserName.setText(cv.getAsString("user_name"));
                viewHolder.txtCommentDate.setText(cv.getAsString("date"));
                // A non-empty imageUrl wins over any audio file on the same row.
                if (cv.containsKey("imageUrl") && !TextUtils.isEmpty(cv.getAsString("imageUrl"))) {
                    viewHolder.txtCommentTitle.setVisibility(View.VISIBLE);
                    viewHolder.audio_layout.setVisibility(View.GONE);
                    viewHolder.pbrCommentImage.setVisibility(View.VISIBLE);
                    viewHolder.imgComment.setVisibility(View.VISIBLE);
                    // Loads at device width with no fallback image; the callback hides the row's
                    // spinner when the load finishes.
                    aQuery.id(viewHolder.imgComment).image(cv.getAsString("imageUrl"), true, true, getDeviceWidth(), 0, new BitmapAjaxCallback() {
                        @Override
                        protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
                            super.callback(url, iv, bm, status);
                            viewHolder.pbrCommentImage.setVisibility(View.GONE);
                        }
                    });
                } else if (cv.containsKey("fileUrl") && cv.getAsString("fileType").equals("multimedia")) {
                    viewHolder.txtCommentTitle.setVisibility(View.GONE);
                    viewHolder.pbrCommentImage.setVisibility(View.GONE);
                    viewHolder.imgComment.setVisibility(View.GONE);
                    viewHolder.audio_layout.setVisibility(View.VISIBLE);
                    String fileURlString = cv.getAsString("fileUrl");
                    // Shows only the part after the last '/': ".../Audio/123_rec.mp3" gives
                    // "123_rec.mp3". With no slash, lastIndexOf gives -1 and the whole string is
                    // kept.
                    String fileName = fileURlString.substring(fileURlString.lastIndexOf('/') + 1);
                    viewHolder.text.setText(fileName);
                    viewHolder.text.setSelected(false);
                    setUpData(viewHolder, cv);
                    viewHolder.btn_play.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                Log.e("position", position + "--");
                                recordingUri = cv.getAsString("fileUrl");

                                // When the adapter's player was started, playback is stopped
                                // first. Tapping the same row then just marks it paused. Tapping
                                // another row clears every row's flag, marks this one and starts
                                // its clip.
                                if (isPlaying) {
                                    stopPlaying();
                                    if (position == last_index) {
                                        commentsData.get(position).put("is_playing", false);
                                        stopPlaying();
                                        RecyclerViewCommentsAdapter.this.notifyItemChanged(position);
                                    } else {
                                        markAllPaused();
                                        commentsData.get(position).put("is_playing", true);
                                        RecyclerViewCommentsAdapter.this.notifyItemChanged(position);
                                        startPlaying(position);
                                        last_index = position;
                                    }
                                } else {
                                    // When nothing was started by this adapter, the row's own flag
                                    // decides: true means stop and mark paused, false means start
                                    // and mark playing.
                                    if (cv.getAsBoolean("is_playing")) {
                                        commentsData.get(position).put("is_playing", false);
                                        stopPlaying();
                                        Log.d("isPlayin", "True");
                                    } else {
                                        startPlaying(position);
                                        commentsData.get(position).put("is_playing", true);
                                        Log.d("isPlayin", "False");
                                    }
                                    RecyclerViewCommentsAdapter.this.notifyItemChanged(position);
                                    last_index = position;
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // Calling this with no player raises an exception that the catch absorbs,
                        // so it has no effect beyond clearing the fields.
                        private void stopPlaying() {
                            try {
                                mediaPlayer.release();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            mediaPlayer = null;
                            isPlaying = false;
                        }

                        // Plays recordingUri on the music stream. prepareAsync readies the source
                        // off the UI thread and the clip starts when it is ready. On completion
                        // the player is released and the row's flag and isPlaying are cleared.
                        private void startPlaying(int position) {
                            Log.e("***", "START Progress");
                            mediaPlayer = new MediaPlayer();
                            try {
                                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                mediaPlayer.setDataSource(JomWallOrActivityComments.this, Uri.parse(recordingUri));
                                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                    @Override
                                    public void onPrepared(MediaPlayer mp) {
                                        mp.start();
                                        // Sets the bar's range once the real duration is known;
                                        // before prepare completes, getDuration cannot give a
                                        // valid length.
                                        viewHolder.progressBar.setMax(mp.getDuration());
                                    }
                                });
                                mediaPlayer.prepareAsync();

                            } catch (Exception e) {
                                // A bad URL or unreadable source lands here, releases the player
                                // and tells the user the file is not valid audio.
                                e.printStackTrace();
                                mediaPlayer.release();
                                Toast.makeText(JomWallOrActivityComments.this, "Not Valid Audio file!", Toast.LENGTH_SHORT).show();
                                Log.e("LOG_TAG", "prepare() failed");
                            }

                            isPlaying = true;

                            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mp) {
                                    mp.release();
                                    isPlaying = false;

                                    commentsData.get(position).put("is_playing", false);

                                    RecyclerViewCommentsAdapter.this.notifyItemChanged(position);
                                }
                            });

                        }

                        // Clears is_playing on every row and refreshes the whole list, so only the
                        // row marked next shows the pause icon.
                        private void markAllPaused() {
                            for (int i = 0; i < commentsData.size(); i++) {
                                commentsData.get(i).put("is_playing", false);
                                commentsData.set(i, commentsData.get(i));
                            }
                            RecyclerViewCommentsAdapter.this.notifyDataSetChanged();
                        }
                    });
                } else {
                    // Text-only comments hide the image, spinner and audio controls that a
                    // recycled view may still show.
                    viewHolder.txtCommentTitle.setVisibility(View.VISIBLE);
                    viewHolder.audio_layout.setVisibility(View.GONE);
                    viewHolder.pbrCommentImage.setVisibility(View.GONE);
                    viewHolder.imgComment.setVisibility(View.GONE);
                }

                // Attached on every row, but it can only be tapped on image rows, the only ones
                // where imgComment is visible.
                viewHolder.imgComment.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showImageDialog(cv.getAsString("imageUrl"));
                    }
                });

                // Edit is offered only when user_id is "0" and the comment is not audio, so audio
                // comments never enter edit mode.
                if (cv.get("user_id").toString().trim().equals("0") && !cv.getAsString("fileType").equals("multimedia")) {
                    viewHolder.btnEdit.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.btnEdit.setVisibility(View.GONE);
                }

                // When deleteAllowed is not "0" this also shows the like button, but the
                // likeAllowed check just below decides its final visibility.
                if (cv.get("deleteAllowed").toString().trim().equals("0")) {
                    viewHolder.btnRemove.setVisibility(View.GONE);
                } else {
                    viewHolder.btnRemove.setVisibility(View.VISIBLE);
                    viewHolder.btnLikeUnlike.setVisibility(View.VISIBLE);
                }

                if (cv.get("likeAllowed").toString().trim().equals("0")) {
                    viewHolder.btnLikeUnlike.setVisibility(View.GONE);
                } else {
                    viewHolder.btnLikeUnlike.setVisibility(View.VISIBLE);
                }

                if (cv.get("liked").toString().trim().equals("1")) {
                    viewHolder.btnLikeUnlike.setText(getString(R.string.unlike));
                } else {
                    viewHolder.btnLikeUnlike.setText(getString(R.string.like));
                }

                // "0" hides the count but keeps its space; "1" uses the singular string and any
                // other value the plural string.
                if (!cv.getAsString("likeCount").equalsIgnoreCase("0")) {
                    viewHolder.txtCommentLikeCount.setVisibility(View.VISIBLE);
                    if (cv.getAsString("likeCount").equalsIgnoreCase("1")) {
                        viewHolder.txtCommentLikeCount.setText(cv.getAsString("likeCount") + getString(R.string.txt_like));
                    } else {
                        viewHolder.txtCommentLikeCount.setText(cv.getAsString("likeCount") + getString(R.string.txt_likes));
                    }
                } else {
                    viewHolder.txtCommentLikeCount.setVisibility(View.INVISIBLE);
                }

                // Opens the likes screen for this comment, passing its id as IN_COMMENT_ID.
                viewHolder.txtCommentLikeCount.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent likes = new Intent(JomWallOrActivityComments.this, JomWallOrActivityLikes.class);
                        likes.putExtra("IN_COMMENT_ID", cv.getAsString("id"));
                        startActivity(likes);
                    }
                });

                viewHolder.txtCommentUserName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Both the name and the avatar open a profile only when user_profile is
                        // "1".
                        if (cv.getAsString("user_profile").equals("1")) {
                            gotoProfile(cv.getAsString("user_id"));
                        }
                    }
                });

                viewHolder.imgCommentUserAvatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (cv.getAsString("user_profile").equals("1")) {
                            gotoProfile(cv.getAsString("user_id"));
                        }
                    }
                });

                // Likes and unlikes are shown before the server answers. The button is disabled,
                // the label and count change, and the request goes out. On 200 the new state is
                // stored in the row; on any other code the display is restored from the unchanged
                // row. onResponseError only hides the dialog.
                viewHolder.btnLikeUnlike.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (cv.getAsString("liked").equals("1")) {
                            SmartUtils.showLoadingDialog(JomWallOrActivityComments.this);
                            viewHolder.btnLikeUnlike.setClickable(false);
                            viewHolder.btnLikeUnlike.setText(getString(R.string.like));
                            // The count shown is one lower: "3" becomes 2 and uses the plural
                            // label, while "1" becomes 0 and hides the count.
                            final int likesCount = (Integer.parseInt(cv.getAsString("likeCount")) - 1);
                            if (likesCount == 1) {
                                viewHolder.txtCommentLikeCount.setText(likesCount + getString(R.string.txt_like));
                            } else if (likesCount > 1) {
                                viewHolder.txtCommentLikeCount.setText(likesCount + getString(R.string.txt_likes));
                            } else {
                                viewHolder.txtCommentLikeCount.setVisibility(View.INVISIBLE);
                            }
                            HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> parametersMap = new HashMap<>();
                            parametersMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, JomWallOrActivityComments.this);
                            parametersMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
                            parametersMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "unlikeComment");
                            parametersMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);

                            JSONObject tempJsonObject = new JSONObject();
                            try {
                                tempJsonObject.put("extName", "jomsocial");
                                tempJsonObject.put("extView", "wall");
                                tempJsonObject.put("extTask", "unlike");

                                JSONObject taskData = new JSONObject();
                                try {
                                    taskData.put("uniqueID", cv.getAsString("id"));
                                    taskData.put("type", "comment");
                                } catch (Throwable t) {
                                }
                                tempJsonObject.put("taskData", taskData);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            parametersMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, tempJsonObject);
                            parametersMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
                                @Override
                                public void onResponseReceived(JSONObject responseObject, boolean isFromCache, int responseCode) {
                                    if (responseCode == 200) {
                                        // Stored as strings because the bind and click code
                                        // compare these fields with equals against "0" and "1".
                                        cv.put("liked", "0");
                                        cv.put("likeCount", String.valueOf(likesCount));
                                    } else {
                                        // The row still holds the old liked and likeCount values,
                                        // so they rebuild the display as it was.
                                        viewHolder.btnLikeUnlike.setText(getString(R.string.unlike));
                                        if (!cv.getAsString("likeCount").equalsIgnoreCase("0")) {
                                            if (cv.getAsString("likeCount").equalsIgnoreCase("1")) {
                                                viewHolder.txtCommentLikeCount.setText(cv.get("likeCount") + getString(R.string.txt_like));
                                            } else {
                                                viewHolder.txtCommentLikeCount.setText(cv.get("likeCount") + getString(R.string.txt_likes));
                                            }
                                        } else {
                                            viewHolder.txtCommentLikeCount.setVisibility(View.INVISIBLE);
                                        }
                                    }
                                    viewHolder.btnLikeUnlike.setClickable(true);
                                    SmartUtils.hideLoadingDialog();
                                }

                                @Override
                                public void onResponseError() {
                                    SmartUtils.hideLoadingDialog();
                                }
                            });
                            SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueMultipart(parametersMap, null, "", true);
                        } else {
                            SmartUtils.showLoadingDialog(JomWallOrActivityComments.this);
                            viewHolder.btnLikeUnlike.setClickable(false);
                            viewHolder.btnLikeUnlike.setText(getString(R.string.unlike));
                            // The count shown is one higher: "0" becomes 1 with the singular
                            // label, and "5" becomes 6 with the plural label.
                            final int likesCount = (Integer.parseInt(cv.getAsString("likeCount")) + 1);
                            if (likesCount == 1) {
                                viewHolder.txtCommentLikeCount.setText(likesCount + getString(R.string.txt_like));
                            } else if (likesCount > 1) {
                                viewHolder.txtCommentLikeCount.setText(likesCount + getString(R.string.txt_likes));
                            }
                            // A count hidden at zero must be shown again now that it is at least
                            // 1.
                            if (viewHolder.txtCommentLikeCount.getVisibility() == View.INVISIBLE) {
                                viewHolder.txtCommentLikeCount.setVisibility(View.VISIBLE);
                            }
                            HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> parametersMap = new HashMap<>();
                            parametersMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, JomWallOrActivityComments.this);
                            parametersMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
                            parametersMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "likeComment");
                            parametersMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);

                            JSONObject tempJsonObject = new JSONObject();
                            try {
                                tempJsonObject.put("extName", "jomsocial");
                                tempJsonObject.put("extView", "wall");
                                tempJsonObject.put("extTask", "addlike");

                                JSONObject taskData = new JSONObject();
                                try {
                                    taskData.put("uniqueID", cv.getAsString("id"));
                                    taskData.put("type", "comment");
                                } catch (Throwable t) {
                                }
                                tempJsonObject.put("taskData", taskData);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            parametersMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, tempJsonObject);
                            parametersMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
                                @Override
                                public void onResponseReceived(JSONObject responseObject, boolean isFromCache, int responseCode) {
                                    if (responseCode == 200) {
                                        cv.put("liked", "1");
                                        cv.put("likeCount", String.valueOf(likesCount));
                                    } else {
                                        viewHolder.btnLikeUnlike.setText(getString(R.string.like));
                                        if (!cv.getAsString("likeCount").equalsIgnoreCase("0")) {
                                            if (cv.getAsString("likeCount").equalsIgnoreCase("1")) {
                                                viewHolder.txtCommentLikeCount.setText(cv.get("likeCount") + getString(R.string.txt_like));
                                            } else {
                                                viewHolder.txtCommentLikeCount.setText(cv.get("likeCount") + getString(R.string.txt_likes));
                                            }
                                        } else {
                                            viewHolder.txtCommentLikeCount.setVisibility(View.INVISIBLE);
                                        }
                                    }
                                    viewHolder.btnLikeUnlike.setClickable(true);
                                    SmartUtils.hideLoadingDialog();
                                }

                                @Override
                                public void onResponseError() {
                                    SmartUtils.hideLoadingDialog();
                                }
                            });
                            SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueMultipart(parametersMap, null, "", true);
                        }
                    }
                });

                viewHolder.btnEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Edit mode starts here: later sends call editComment for this id until
                        // resetView or a successful remove clears the flag.
                        IN_COMMENT_ID = cv.getAsString("id");
                        isEditComment = true;

                        audioRecordView.getMessageView().setText(getPlainText(cv.getAsString("comment")));

                        // Shows the existing image from its URL; selectedImagePath is left alone,
                        // so the image_change sent depends on whether the user then picks a new
                        // photo or taps cancel.
                        if (!TextUtils.isEmpty(cv.getAsString("imageUrl"))) {
                            frmPhotoPreview.setVisibility(View.VISIBLE);
                            aQuery.id(imgPhotoPreview).image(cv.getAsString("imageUrl"), true, true, getDeviceWidth(), 0);
                        }
                    }
                });

                viewHolder.btnRemove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passes the position captured at bind time; removeComment drops the row
                        // at that index on success.
                        removeComment(cv.getAsString("id"), position);
                    }
                });
            } else {
                ((ProgressViewHolder) holder).progressBar.setIndeterminate(true);
            }
        }

        @Override
        public int getItemCount() {
            // Counts placeholder rows too, which keeps the footer on screen while a page loads.
            return commentsData.size();
        }


        /**
         * Holds the footer spinner; onBindViewHolder makes it indeterminate because page progress
         * is unknown.
         */
        public class ProgressViewHolder extends RecyclerView.ViewHolder {
            public ProgressBar progressBar;

            public ProgressViewHolder(View view) {
                super(view);
                progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
            }
        }

        /**
         * Caches one comment row's child views; progressBar here is the audio SeekBar, not a
         * spinner.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {

            public RelativeLayout audio_layout;
            public TextView text, text_tot, text_start;
            public RoundedImageView imgCommentUserAvatar;
            public SeekBar progressBar;
            public ImageView imgComment, btn_play;
            public ProgressBar pbrCommentImage;
            public SmartTextView txtCommentUserName, txtCommentDate, txtCommentTitle, txtCommentLikeCount, btnLikeUnlike, btnEdit, btnRemove;

            public ViewHolder(View view) {
                super(view);

                imgCommentUserAvatar = (RoundedImageView) view.findViewById(R.id.imgCommentUserAvatar);
                audio_layout = (RelativeLayout) view.findViewById(R.id.audio_layout);
                btn_play = (ImageView) view.findViewById(R.id.play_pause);
                text_start = (TextView) view.findViewById(R.id.txt_start);
                text_tot = (TextView) view.findViewById(R.id.txt_tot);
                text = (TextView) view.findViewById(R.id.textView);
                progressBar = (SeekBar) view.findViewById(R.id.ProgressBar);
                pbrCommentImage = (ProgressBar) view.findViewById(R.id.pbrCommentImage);
                txtCommentUserName = (SmartTextView) view.findViewById(R.id.txtCommentUserName);
                txtCommentDate = (SmartTextView) view.findViewById(R.id.txtCommentDate);
                txtCommentTitle = (SmartTextView) view.findViewById(R.id.txtCommentTitle);
                imgComment = (ImageView) view.findViewById(R.id.imgComment);
                txtCommentLikeCount = (SmartTextView) view.findViewById(R.id.txtCommentLikeCount);
                btnLikeUnlike = (SmartTextView) view.findViewById(R.id.btnLikeUnlike);
                btnEdit = (SmartTextView) view.findViewById(R.id.btnEdit);
                btnRemove = (SmartTextView) view.findViewById(R.id.btnRemove);

            }
        }
    }

    /**
     * Asks for confirmation before sending the remove request; choosing no does nothing. On 200
     * the row at the captured position is dropped locally without refetching, and the reload flag
     * is set for the caller. On 400 the server's message is shown, or permission_denied when it is
     * empty.
     */
    private void removeComment(final String cid, final int position) {
        SmartUtils.getConfirmDialog(this, getString(R.string.wall_remove), getString(R.string.are_you_sure), getString(R.string.yes), getString(R.string.no), true, new AlertMagnatic() {
            @Override
            public void PositiveMethod(DialogInterface dialog, int id) {
                SmartUtils.showLoadingDialog(JomWallOrActivityComments.this);
                HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> parametersMap = new HashMap<>();
                parametersMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, JomWallOrActivityComments.this);
                parametersMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
                parametersMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "removeWallOrActivitiesComments");
                parametersMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);

                JSONObject tempJsonObject = new JSONObject();
                try {
                    tempJsonObject.put("extName", "jomsocial");
                    tempJsonObject.put("extView", "wall");
                    tempJsonObject.put("extTask", "streamRemoveComment");

                    JSONObject taskData = new JSONObject();
                    try {
                        taskData.put("id", cid);
                    } catch (Throwable t) {
                    }
                    tempJsonObject.put("taskData", taskData);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                parametersMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, tempJsonObject);
                parametersMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
                    @Override
                    public void onResponseReceived(JSONObject response, boolean isFromCache, int responseCode) {
                        if (responseCode == 200) {
                            // Only the edit flag and the text are cleared here; the rest of the
                            // state that resetView would clear is kept.
                            isEditComment = false;
                            audioRecordView.getMessageView().setText("");
                            SmartUtils.setIsReloadRequired(true);
                            commentsData.remove(position);
                            recyclerViewAdapter.notifyDataSetChanged();
                        } else if (responseCode == 400) {
                            String message = "";
                            try {
                                // A response without "message" throws JSONException, which leaves
                                // message as "" when it is shown.
                                message = (response.getString("message") != null && response.getString("message").length() > 0) ? response.getString("message") : getString(R.string.permission_denied);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            SmartUtils.tong(JomWallOrActivityComments.this, message);
                        }
                        SmartUtils.hideLoadingDialog();
                    }

                    @Override
                    public void onResponseError() {
                        SmartUtils.hideLoadingDialog();
                    }
                });

                SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueMultipart(parametersMap, null, "", true);
            }

            @Override
            public void NegativeMethod(DialogInterface dialog, int id) {
            }
        });
    }


    /**
     * Sets the same result in both branches: IN_COMMENT_COUNT and IN_WALL_POSITION. The reload
     * flag is only cleared when it was set. The count is commentsData.size(), so it includes a
     * loading placeholder if one is present.
     */
    @Override
    public void onBackPressed() {
        if (SmartUtils.isReloadRequired()) {
            SmartUtils.setIsReloadRequired(false);
            Intent data = new Intent();
            data.putExtra("IN_COMMENT_COUNT", commentsData.size());
            data.putExtra("IN_WALL_POSITION", IN_WALL_POSITION);
            setResult(RESULT_OK, data);
        } else {
            Intent data = new Intent();
            data.putExtra("IN_COMMENT_COUNT", commentsData.size());
            data.putExtra("IN_WALL_POSITION", IN_WALL_POSITION);
            setResult(RESULT_OK, data);
        }
        super.onBackPressed();
    }

    /**
     * Releases the comment player, so a clip does not play on after the screen is gone.
     */
    @Override
    protected void onDestroy() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }

    /**
     * Sets the same result as onBackPressed, so the caller also gets the count when the screen is
     * left some other way.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (SmartUtils.isReloadRequired()) {
            SmartUtils.setIsReloadRequired(false);
            Intent data = new Intent();
            data.putExtra("IN_COMMENT_COUNT", commentsData.size());
            data.putExtra("IN_WALL_POSITION", IN_WALL_POSITION);
            setResult(RESULT_OK, data);
        } else {
            Intent data = new Intent();
            data.putExtra("IN_COMMENT_COUNT", commentsData.size());
            data.putExtra("IN_WALL_POSITION", IN_WALL_POSITION);
            setResult(RESULT_OK, data);
        }
    }

    /**
     * Shows the image at imageUrl in a dialog with a zoomable TouchImageView, loaded at device width.
     */
    private void showImageDialog(String imageUrl) {
        final Dialog dialog = new Dialog(this);
        // Drops the dialog title so the image fills the dialog.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.comment_image_details);
        TouchImageView img = (TouchImageView) dialog.findViewById(R.id.fetchThumbImage);
        aQuery.id(img).image(imageUrl, true, true, super.getDeviceWidth(), 0);
        dialog.show();

    }

    /**
     * Prepares a recorder that writes to external storage under <app name without
     * spaces>/Audio/<milliseconds>_rec.mp3; an app name "My App" gives the folder "MyApp". The
     * setters follow MediaRecorder's required order: audio source, then output format, then
     * encoder and output file. It also registers this activity as the recording listener.
     */
    private void setRecoreder() {

        String timeStamp = String.valueOf(Calendar.getInstance().getTimeInMillis());
        String Folder_name = getResources().getString(R.string.app_name).replace(" ", "");
        String mpath = Environment.getExternalStorageDirectory() + "/" + Folder_name;
        File recordingDirectory = new File(mpath, "Audio");
        if (!recordingDirectory.exists()) {
            // Creates the app folder and its Audio subfolder in one call when they are missing.
            recordingDirectory.mkdirs();
        }
        outputFile = recordingDirectory.getAbsolutePath() + "/" + timeStamp + "_rec.mp3";
        myAudioRecorder = new MediaRecorder();
        myAudioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        myAudioRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        myAudioRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        myAudioRecorder.setOutputFile(outputFile);
        audioRecordView.setRecordingListener(JomWallOrActivityComments.this);
    }

    private void setListener() {

        // Routes the send button like the keyboard's send action: an edit with an image_change
        // code in edit mode, otherwise a new comment, and nothing when the text is empty.
        audioRecordView.getSendView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SmartUtils.hideSoftKeyboard(JomWallOrActivityComments.this);
                if (isEditComment) {
                    if (!TextUtils.isEmpty(audioRecordView.getMessageView().getText().toString())) {
                        if (!TextUtils.isEmpty(selectedImagePath)) {
                            editComment(IN_COMMENT_ID, "1");
                        } else {
                            if (TextUtils.isEmpty(selectedImagePath) && isCommentPhotoRemoved) {
                                editComment(IN_COMMENT_ID, "-1");
                            } else {
                                editComment(IN_COMMENT_ID, "0");
                            }
                        }
                    }
                } else {
                    if (!TextUtils.isEmpty(audioRecordView.getMessageView().getText().toString())) {
                        writeComment();
                    }
                }
            }
        });
    }
    /**
     * Returns true only when all three permissions the recorder and file upload use are already
     * granted.
     */
    public boolean CheckingPermissionIsEnabledOrNot() {

        int firstPermissionResult = ContextCompat.checkSelfPermission(getApplicationContext(), RECORD_AUDIO);
        int SecondPermissionResult = ContextCompat.checkSelfPermission(getApplicationContext(), READ_EXTERNAL_STORAGE);
        int thirdPermissionResult = ContextCompat.checkSelfPermission(getApplicationContext(), WRITE_EXTERNAL_STORAGE);
        return firstPermissionResult == PackageManager.PERMISSION_GRANTED &&
                SecondPermissionResult == PackageManager.PERMISSION_GRANTED &&
                thirdPermissionResult == PackageManager.PERMISSION_GRANTED;
    }
    /**
     * The request code 1010 and the order of this array must match onRequestPermissionsResult,
     * which reads the results at indexes 0, 1 and 2.
     */
    private void RequestMultiplePermission() {

        // Creating String Array with Permissions.
        ActivityCompat.requestPermissions(this, new String[]
                {
                        RECORD_AUDIO, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE
                }, 1010);

    }
}
