/*
 * Shows one chat thread and lets the user reply with text, a photo, a file or a voice clip. The
 * launch intent supplies the chat id, the mute flag and the member ids. initComponents reads them,
 * sets up the reversed RecyclerView and, when storage and microphone permissions are held, the
 * send button and recorder. prepareViews loads the thread through getConversations. Each server
 * call builds a JSON body of extName, extView, extTask and taskData, puts it in a parameter map
 * and queues it on SmartWebManager, whose listener updates the list or opens another screen. A
 * pending attachment lives in selectedFilePath with isPhotothere, isFilethere and isAudioStart,
 * which sendMessage reads and resetView clears.
 */
package com.soltadex.deeplinkin;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.google.gson.Gson;
import com.soltadex.model.ChatConversationAdapter;
import com.soltadex.model.ChatResponse;
import com.soltadex.model.Message;
import com.soltadex.model.itemClick;
import com.smart.caching.SmartCaching;
import com.smart.common.IjoomerPagingProvider;
import com.smart.customviews.AudioRecordView;
import com.smart.customviews.SmartTextView;
import com.smart.framework.AlertMagnatic;
import com.smart.framework.SmartApplication;
import com.smart.framework.SmartUtils;
import com.smart.webservice.SmartWebManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

/**
 * Implements the recording callbacks of AudioRecordView. setRecoreder registers this activity as
 * the listener, so the onRecording methods below start, stop or cancel the MediaRecorder that this
 * class owns.
 */
public class JomMessageConversations extends JomMasterActivity implements AudioRecordView.RecordingListener {

    /**
     * Request code for both image choosers. onActivityResult treats any result under it as a
     * photo, whether it came from a camera app or the gallery.
     */
    private static final int SELECT_PICTURE = 1;
    private IjoomerPagingProvider pagingProvider;
    private ChatConversationAdapter recyclerViewAdapter;
    private RecyclerView rvConversations, recyclerViewMessages;
    private LinearLayoutManager layoutManager;
    private SmartCaching smartCaching;

    /**
     * Chat id from the launch intent, or "0" when the extra is absent. It is sent as chat_id by
     * every task that reads it.
     */
    private String IN_CHAT_ID;
    /**
     * Mute flag from the launch intent, or "0" when absent. "1" means muted, which picks the
     * unmute title in the menu and makes the mute request send "0".
     */
    private String IN_IS_MUTE;
    private AQuery aQuery;
    /**
     * Path of the current voice clip. Each setRecoreder call replaces it with a new timestamped
     * name, and sendMessage attaches it while isAudioStart is true.
     */
    private String outputFile = null;
    /**
     * True from onRecordingStarted until the clip is sent, dropped as too short, or canceled.
     * While it is true, sendMessage attaches outputFile instead of selectedFilePath.
     */
    private boolean isAudioStart = false;

    private ImageView btnPostPhoto, btnCancel, btnUploadFile, btnRemoveFile;
    private SmartTextView txtFileName;
    private ImageView imgPhotoPreview;
    private FrameLayout frmPhotoPreview;
    /**
     * Recording start time in whole seconds since the epoch. onRecordingCompleted subtracts it
     * from the current time to get the clip length.
     */
    private long time;
    private AudioRecordView audioRecordView;
    private CardView lrnUploadFile;
    /**
     * Member ids, passed on to the add-member screen and to the restarted activity after a mute
     * change. getIntentData replaces this list with the extra, which is null when the extra is
     * missing.
     */
    private ArrayList<String> IN_USER_IDS = new ArrayList<>();
    /**
     * Chat type. It starts as "single" and is replaced by the user_type of the first loaded
     * message. Any other non-empty value shows the leave and add-people menu items.
     */
    private String userType = "single";
    /**
     * String flags, "1" or "0", that mark a picked image or file. They are changed through the two
     * setters below.
     */
    private String IS_CONTAINS_IMAGE = "0";
    private String IS_CONTAINS_FILE = "0";
    private boolean isCalling = true;
    /**
     * Recorder for the current clip. After a clip completes or is canceled it is null until
     * setRecoreder builds the next one.
     */
    MediaRecorder myAudioRecorder;
    /**
     * Path of the picked photo or file. sendMessage sends it unless a clip is pending; it is
     * cleared after a successful send and by cancel, remove and resetView.
     */
    private String selectedFilePath = "";

    /**
     * Static, so every instance of this activity shares this photo flag. It is set when the photo
     * button is tapped and cleared by cancel or resetView.
     */
    public static boolean isPhotothere = false;
    /**
     * Request code for the generic file picker that btnUploadFile opens.
     */
    private final int PICK_FILE_REQUEST_CODE = 3;
    /**
     * Set when a file is picked. Together with isPhotothere or non-empty text, it lets the send
     * button send.
     */
    boolean isFilethere = false;
    /**
     * Id of the signed-in user, read from stored JSON and given to the adapter. It stays empty
     * when that JSON cannot be parsed.
     */
    String loggedUserID = "";
    /**
     * Action of the local broadcast that makes this screen reload the thread.
     */
    public final String BROADCAST_ACTION = "REFRESH_MESSAGE_CONVERSATION";


    public void setContainsImage(String value) {
        IS_CONTAINS_IMAGE = value;
    }

    public void setContainsFile(String value) {
        IS_CONTAINS_FILE = value;
    }

    /**
     * RemoveFolder runs first, which deletes leftovers in the app folder before this session's
     * recorder creates its Audio folder. getIntentData then sets IN_CHAT_ID before any request
     * uses it.
     */
    @Override
    public void initComponents() {
        super.initComponents();

        RemoveFolder();
        getIntentData();

        // The receiver is registered here and unregistered in onDestroy. A failure in either place
        // is only logged.
        try {
            LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter(BROADCAST_ACTION));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The stored value defaults to an empty string, on which the JSONObject constructor
        // throws. The exception is logged and loggedUserID stays empty.
        String loggedInUserData = SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("loggedInUserData", "");
        try {
            JSONObject loggedInUser = new JSONObject(loggedInUserData);
            loggedUserID = loggedInUser.getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        aQuery = new AQuery(this);
        smartCaching = new SmartCaching(this);
        pagingProvider = new IjoomerPagingProvider(this);
        rvConversations = findViewById(R.id.rvConversations);
        layoutManager = new LinearLayoutManager(this);
        // With a reversed layout, adapter item 0 sits at the bottom of the list next to the input
        // area, and later items stack above it.
        layoutManager.setReverseLayout(true);
        rvConversations.setLayoutManager(layoutManager);
        // Adds 8 pixels above and below every row.
        rvConversations.addItemDecoration(new SpacesItemDecoration(8));
        // The adapter reports row actions by a type string, and only DELETE is handled. The row
        // position is passed along so that deleteMessage can remove exactly that row once the
        // server accepts.
        recyclerViewAdapter = new ChatConversationAdapter(this, loggedUserID, new itemClick<Message>() {
            @Override
            public void onClick(Message object, String type, int position) {
                if (type.equals("DELETE")) {
                    deleteMessage(object.getId(), object.getChatId(), false, position);
                }
            }
        });
        rvConversations.setAdapter(recyclerViewAdapter);
        audioRecordView = findViewById(R.id.recordingView);
        btnPostPhoto = findViewById(R.id.btnPostPhoto);
        frmPhotoPreview = findViewById(R.id.frmPhotoPreview);
        imgPhotoPreview = findViewById(R.id.imgPhotoPreview);
        btnCancel = findViewById(R.id.btnCancel);
        btnUploadFile = findViewById(R.id.btnUploadFile);
        // Starts hidden, and no line in this class makes it visible again.
        btnUploadFile.setVisibility(View.GONE);
        lrnUploadFile = findViewById(R.id.lrnUploadFile);
        txtFileName = findViewById(R.id.txtFileName);
        btnRemoveFile = findViewById(R.id.btnRemoveFile);


        // The send listener and recorder are set up only when all three permissions are held.
        // Otherwise they wait for onRequestPermissionsResult with code 1010, which closes the
        // screen if any permission is refused.
        if (CheckingPermissionIsEnabledOrNot()) {
            setListener();
            setRecoreder();

        } else {
            RequestMultiplePermission();
        }

    }

    /**
     * Returns true only when write storage, read storage and record audio are all granted.
     */
    public boolean CheckingPermissionIsEnabledOrNot() {

        int FirstPermissionResult = ContextCompat.checkSelfPermission(getApplicationContext(), WRITE_EXTERNAL_STORAGE);
        int SecondPermissionResult = ContextCompat.checkSelfPermission(getApplicationContext(), READ_EXTERNAL_STORAGE);
        int ThirdPermissionResult = ContextCompat.checkSelfPermission(getApplicationContext(), RECORD_AUDIO);
        return FirstPermissionResult == PackageManager.PERMISSION_GRANTED &&
                SecondPermissionResult == PackageManager.PERMISSION_GRANTED &&
                ThirdPermissionResult == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Requests the permissions in the order audio, read, write under code 1010.
     * onRequestPermissionsResult reads grantResults by these same positions.
     */
    private void RequestMultiplePermission() {

        ActivityCompat.requestPermissions(this, new String[]
                {
                        RECORD_AUDIO,
                        READ_EXTERNAL_STORAGE,
                        WRITE_EXTERNAL_STORAGE
                }, 1010);

    }

    /**
     * Builds a new, unprepared MediaRecorder that records the microphone as 3GPP with AMR
     * narrowband audio. The .mp3 suffix is only part of the file name. It runs once at setup and
     * again on every recording start, so each clip gets its own file; onRecordingStarted calls
     * prepare and start.
     */
    private void setRecoreder() {
        final String timeStamp = String.valueOf(Calendar.getInstance().getTimeInMillis());
        String appName = getResources().getString(R.string.app_name).replace(" ", "");
        // The folder is the app name with spaces removed, under external storage; for example, "My
        // App" gives MyApp/Audio. mkdirs also creates the parent folder if it is missing.
        File dir = new File(Environment.getExternalStorageDirectory() + "/" + appName, "Audio");
        if (!dir.exists()) {
            dir.mkdirs();
        }

        // The file name is the current time in milliseconds plus _rec.mp3, for example
        // 12345_rec.mp3 in that Audio folder.
        outputFile = dir.getAbsolutePath() + "/" + timeStamp + "_rec.mp3";
        myAudioRecorder = new MediaRecorder();
        myAudioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        myAudioRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        myAudioRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        myAudioRecorder.setOutputFile(outputFile);
        audioRecordView.setRecordingListener(this);
    }

    /**
     * The send button reads the trimmed text and clears the box, then sends only if a photo or
     * file is pending or the text is non-empty. Whitespace-only text with no attachment sends
     * nothing, but the box is still cleared.
     */
    private void setListener() {
        audioRecordView.getSendView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String message = audioRecordView.getMessageView().getText().toString().trim();
                audioRecordView.getMessageView().setText("");
                if (isFilethere || isPhotothere || !TextUtils.isEmpty(message)) {
                    sendMessage(IN_CHAT_ID, message);
                }
            }
        });
    }

    /**
     * Puts the same gap above and below each item, so two neighbouring rows are 2 × space apart.
     * With the 8 used here, that is 16 pixels.
     */
    public class SpacesItemDecoration extends RecyclerView.ItemDecoration {

        private int space;

        public SpacesItemDecoration(int space) {
            this.space = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {
            outRect.bottom = space;
            outRect.top = space;
        }
    }

    /**
     * Turns off the side menu for this screen and loads the thread with the loading dialog shown.
     */
    @Override
    public void prepareViews() {
        super.prepareViews();

        disableSideMenu();
        Log.v("@@@WWE", "");
        getConversations(true);
    }

    @Override
    public int getLayoutID() {
        return R.layout.jom_messages_converstions;
    }

    /**
     * Wires the photo, file, cancel and remove buttons. Each one changes the pending-attachment
     * state that the send button and sendMessage read.
     */
    @Override
    public void setActionListeners() {
        super.setActionListeners();
        btnPostPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is set before the chooser opens and stays true until cancel or
                // resetView clears it.
                isPhotothere = true;
                if (CheckPermissionForWriteStorage()) {
                    if (CheckPermissionForWriteStorage()) {
                        OpenImageChooser();
                    }
                }
            }
        });
        btnUploadFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Makes the send view of the recording bar visible before the picker opens.
                audioRecordView.imageViewSend.setVisibility(View.VISIBLE);
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("*/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);

                try {
                    // Start the Intent
                    startActivityForResult(Intent.createChooser(intent, getString(R.string.jom_chooser_file_message)), PICK_FILE_REQUEST_CODE);
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(JomMessageConversations.this, getString(R.string.please_install_a_file_manager), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Cancel drops a picked photo: both flags go to "0", the preview is emptied and hidden,
        // and resetView then clears the rest of the attachment state.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setContainsFile("0");
                setContainsImage("0");
                imgPhotoPreview.setBackground(null);
                isPhotothere = false;
                selectedFilePath = "";
                frmPhotoPreview.setVisibility(View.GONE);
                resetView();
            }
        });
        // Removes a picked file and hides its card. Unlike cancel, it does not call resetView, so
        // isFilethere and the recording bar keep their current state.
        btnRemoveFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setContainsFile("0");
                setContainsImage("0");
                txtFileName.setText(null);
                selectedFilePath = "";
                lrnUploadFile.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] grantResults) {
        // This handles WRITE_STORAGE_PERMISSION_CODE. When it is granted, the chooser matching the
        // API level is opened.
        if (code == WRITE_STORAGE_PERMISSION_CODE && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (CheckPermissionForWriteStorage()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    OpenImageChooser();
                } else {
                    OpenImageChooserBeforeLollypop();
                }
            }
        } else if (code == 1010 && grantResults.length > 0) {

            // Indexes follow the request order in RequestMultiplePermission: 0 is audio, 1 is
            // read, 2 is write. All three must be granted to set up sending and recording, which
            // happen only here after a request; refusing any one shows a toast and finishes the
            // activity.
            boolean recordAudioPermission = grantResults[0] == PackageManager.PERMISSION_GRANTED;
            boolean readStoragePermission = grantResults[1] == PackageManager.PERMISSION_GRANTED;
            boolean writeStoragePermission = grantResults[2] == PackageManager.PERMISSION_GRANTED;
            if (recordAudioPermission && readStoragePermission && writeStoragePermission) {
                setListener();
                setRecoreder();
            } else {
                Toast.makeText(this, "Permission Required for audio recoding", Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    /**
     * Offers camera, gallery or cancel in a list dialog and matches the tapped item by its
     * displayed string. The camera intent writes to the uri from setImageUri, and the gallery
     * returns a content uri. Both results come back under SELECT_PICTURE.
     */
    private void OpenImageChooserBeforeLollypop() {
        final CharSequence[] items = {getString(R.string.take_photo), getString(R.string.choose_from_gallery), getString(R.string.friend_cancel)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.add_photo));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (items[item].equals(getString(R.string.take_photo))) {
                    try {
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, setImageUri());
                        // Any error while starting the camera is swallowed, so the dialog closes
                        // without a picture.
                        startActivityForResult(intent, SELECT_PICTURE);
                    } catch (Exception e) {

                    }
                } else if (items[item].equals(getString(R.string.choose_from_gallery))) {
                    Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    i.setType("image/*");
                    startActivityForResult(Intent.createChooser(i,
                            getString(R.string.select_file)),
                            SELECT_PICTURE);
                } else if (items[item].equals(getString(R.string.friend_cancel))) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();


    }


    /**
     * On API 21 and later this builds one chooser: the gallery GET_CONTENT intent is the main
     * target, and each installed camera app gets an explicit capture intent that saves to
     * setImageUri(). Older versions fall back to the list dialog.
     */
    private void OpenImageChooser() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            List<Intent> cameraIntents = new ArrayList<>();
            Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            PackageManager packageManager = getPackageManager();
            List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
            for (ResolveInfo res : listCam) {
                String packageName = res.activityInfo.packageName;
                Intent intent = new Intent(captureIntent);
                intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                intent.setPackage(packageName);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, setImageUri());
                cameraIntents.add(intent);
            }
            Intent galleryIntent = new Intent();
            galleryIntent.setType("image/*");
            galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
            Intent chooserIntent = Intent.createChooser(galleryIntent, getString(R.string.select_source));
            // EXTRA_INITIAL_INTENTS adds the per-camera intents to the chooser as extra entries
            // next to the gallery targets.
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[cameraIntents.size()]));
            startActivityForResult(chooserIntent, SELECT_PICTURE);
            Log.v("Api upper than ", " Lollipop");
        } else {
            OpenImageChooserBeforeLollypop();
            Log.v("Api equals ", " Lollipop");
        }
    }

    /**
     * Missing chat id and mute extras become "0". The user id list is taken as it is, so it is
     * null when the extra is missing.
     */
    private void getIntentData() {
        IN_CHAT_ID = getIntent().getStringExtra("IN_CHAT_ID") == null ? "0" : getIntent().getStringExtra("IN_CHAT_ID");
        IN_IS_MUTE = getIntent().getStringExtra("IN_IS_MUTE") == null ? "0" : getIntent().getStringExtra("IN_IS_MUTE");
        IN_USER_IDS = getIntent().getStringArrayListExtra("IN_USER_IDS");
        Log.v("@@@WWE", "USERIDS : " + IN_USER_IDS);
        Log.v("@@@WWE", "CHAT_ID : " + IN_CHAT_ID);
    }

    /**
     * Stops and releases the adapter's media player, if it has one, so playback ends with the
     * screen. It then unregisters the refresh receiver before the base teardown. Any exception,
     * for example from stop on a player in the wrong state, is logged and teardown continues.
     */
    @Override
    protected void onDestroy() {
        try {
            if (recyclerViewAdapter != null) {
                MediaPlayer mediaPlayer = recyclerViewAdapter.getMediaPlayer();
                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                    mediaPlayer.release();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Requests the last chat for IN_CHAT_ID with the getLastChat task. The loading dialog is shown
     * and later hidden only when isShowProgress is true, so background reloads after a send stay
     * silent.
     */
    private void getConversations(final boolean isShowProgress) {
        if (isShowProgress) {
            SmartUtils.showLoadingDialog(JomMessageConversations.this);
        }
        // Passed to SmartCaching.parseResponse together with the table name when the messages are
        // cached.
        final String[] unNormalizedFieldsIJ = new String[]{"attachment"};
        HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> params = new HashMap<>();
        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, JomMessageConversations.this);
        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "getConversations");
        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);
        JSONObject reqObeject = new JSONObject();
        try {
            reqObeject.put("extName", "jomsocial");
            reqObeject.put("extView", "message");
            reqObeject.put("extTask", "getLastChat");
            JSONObject taskDate = new JSONObject();
            try {
                taskDate.put("chat_id", IN_CHAT_ID);
            } catch (Throwable ignored) {
            }
            reqObeject.put("taskData", taskDate);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, reqObeject);
        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(JSONObject json, boolean isFromCache, int responseCode) {
                if (responseCode == 200) {
                    isCalling = false;
                    try {
                        // If the messages array is missing, getJSONArray throws into the outer
                        // catch, and both the cache and the list keep their old contents.
                        JSONArray conversationArray = json.getJSONArray("messages");
                        smartCaching.parseResponse(conversationArray, "messageConversationsTable", unNormalizedFieldsIJ);
                        try {
                            // Gson maps the whole response onto ChatResponse for the adapter. With
                            // an empty messages array, the list is still set to empty, but
                            // getJSONObject(0) then throws, so userType keeps its previous value.
                            ChatResponse response = new Gson().fromJson(json.toString(), ChatResponse.class);
                            if (recyclerViewAdapter != null) {
                                recyclerViewAdapter.setList(response.getMessages());
                            }
                            JSONObject firstMessage = json.getJSONArray("messages").getJSONObject(0);
                            userType = firstMessage.getString("user_type");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // On 204 a no-conversation snackbar appears, and 2500 ms later the activity
                // finishes with its exit transition.
                if (responseCode == 204) {
                    SmartUtils.showSnackBar(JomMessageConversations.this, getString(R.string.no_conversation), Snackbar.LENGTH_SHORT);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            supportFinishAfterTransition();
                        }
                    }, 2500);

                }
                // Runs for every response code, not only 200 and 204, so the dialog never stays up
                // after a reply to a call that showed it.
                if (isShowProgress) {
                    SmartUtils.hideLoadingDialog();
                }
            }

            @Override
            public void onResponseError() {
                if (isShowProgress) {
                    SmartUtils.hideLoadingDialog();
                }
            }
        });
        // This read request is queued with no attachment path.
        SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueMultipart(params, null, "", true);
    }

    /**
     * Sends the text with the addChat task, always behind a loading dialog. The attachment is
     * outputFile while a clip is pending and selectedFilePath otherwise; that path is empty or
     * null when nothing is attached.
     */
    private void sendMessage(String chat_id, String message) {
        SmartUtils.showLoadingDialog(this);
        HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> params = new HashMap<>();
        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, JomMessageConversations.this);
        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "sendMessage");
        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);
        JSONObject reqObeject = new JSONObject();
        try {
            reqObeject.put("extName", "jomsocial");
            reqObeject.put("extView", "message");
            reqObeject.put("extTask", "addChat");
            JSONObject taskDate = new JSONObject();
            try {
                taskDate.put("chat_id", chat_id);
                taskDate.put("message", message);

            } catch (Throwable ignored) {
            }
            reqObeject.put("taskData", taskDate);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, reqObeject);
        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(JSONObject json, boolean isFromCache, int responseCode) {
                // On 200 the attachment state is cleared and the thread is reloaded without a
                // dialog, so the sent message appears. On 705 resetView still clears the
                // attachment, but the thread is not reloaded. Other codes leave the attachment in
                // place for another try.
                if (responseCode == 200) {
                    selectedFilePath = "";
                    resetView();
                    getConversations(false);
                } else if (responseCode == 705) {
                    resetView();
                }
                SmartUtils.hideLoadingDialog();
            }

            @Override
            public void onResponseError() {
                SmartUtils.hideLoadingDialog();
            }
        });
        // isAudioStart is cleared before the clip is queued, so the next message does not carry
        // the same recording again.
        if (isAudioStart) {
            isAudioStart = false;
            SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueMultipart(params, outputFile, "", true);
        } else {
            SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueMultipart(params, selectedFilePath, "", true);
        }
    }

    /**
     * Asks for confirmation, then sends removeChat with msgID, chat_id and full set from the all
     * parameter. The only caller passes false, so full is "0". Declining does nothing.
     */
    private void deleteMessage(String messageId, String chat_id, boolean all, final int position) {
        SmartUtils.getConfirmDialog(this, getString(R.string.delete_message), getString(R.string.are_you_sure_delete_message), getString(R.string.yes), getString(R.string.no), true, new AlertMagnatic() {
            @Override
            public void PositiveMethod(DialogInterface dialog, int id1) {
                SmartUtils.showLoadingDialog(JomMessageConversations.this);
                HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> params = new HashMap<>();
                params.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, JomMessageConversations.this);
                params.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
                params.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "removeMessage");
                params.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);
                JSONObject reqObeject = new JSONObject();
                try {
                    reqObeject.put("extName", "jomsocial");
                    reqObeject.put("extView", "message");
                    reqObeject.put("extTask", "removeChat");
                    JSONObject taskDate = new JSONObject();
                    try {
                        taskDate.put("msgID", messageId);
                        taskDate.put("chat_id", chat_id);
                        taskDate.put("full", all ? "1" : "0");
                    } catch (Throwable ignored) {
                    }
                    reqObeject.put("taskData", taskDate);
                    Log.e("reqObeject", reqObeject + "-");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                params.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, reqObeject);
                params.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
                    @Override
                    public void onResponseReceived(JSONObject json, boolean isFromCache, int responseCode) {
                        if (responseCode == 200) {
                            // On 200 the row at the position captured when it was tapped is
                            // removed from the adapter's list, and the whole list is redrawn.
                            recyclerViewAdapter.getList().remove(position);
                            recyclerViewAdapter.notifyDataSetChanged();
                        }
                        SmartUtils.hideLoadingDialog();
                    }

                    @Override
                    public void onResponseError() {
                        SmartUtils.hideLoadingDialog();
                    }
                });
                SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueMultipart(params, null, "", true);
            }

            @Override
            public void NegativeMethod(DialogInterface dialog, int id) {
            }
        });
    }

    /**
     * Uses the same removeChat task as deleteMessage but without msgID; the menu passes all as
     * true, so full is "1". On 200 it opens JomHomeActivity without finishing this activity.
     */
    private void deleteConversation(String id, boolean all) {
        SmartUtils.getConfirmDialog(this, getString(R.string.delete_message), getString(R.string.are_you_sure_delete_message), getString(R.string.yes), getString(R.string.no), true, new AlertMagnatic() {
            @Override
            public void PositiveMethod(DialogInterface dialog, int id1) {
                SmartUtils.showLoadingDialog(JomMessageConversations.this);
                HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> params = new HashMap<>();
                params.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, JomMessageConversations.this);
                params.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
                params.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "removeMessage");
                params.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);
                JSONObject reqObeject = new JSONObject();
                try {
                    reqObeject.put("extName", "jomsocial");
                    reqObeject.put("extView", "message");
                    reqObeject.put("extTask", "removeChat");
                    JSONObject taskDate = new JSONObject();
                    try {
                        taskDate.put("chat_id", id);
                        taskDate.put("full", all ? "1" : "0");
                    } catch (Throwable ignored) {
                    }
                    reqObeject.put("taskData", taskDate);
                    Log.e("reqObeject", reqObeject + "-");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                params.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, reqObeject);
                params.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
                    @Override
                    public void onResponseReceived(JSONObject json, boolean isFromCache, int responseCode) {
                        if (responseCode == 200) {
                            Intent intent = new Intent(JomMessageConversations.this, JomHomeActivity.class);
                            startActivity(intent);
                        }
                        SmartUtils.hideLoadingDialog();
                    }

                    @Override
                    public void onResponseError() {
                        SmartUtils.hideLoadingDialog();
                    }
                });
                SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueMultipart(params, null, "", true);
            }

            @Override
            public void NegativeMethod(DialogInterface dialog, int id) {
            }
        });
    }


    /**
     * Clears the pending attachment: the path becomes null, the preview and file card are emptied
     * and hidden, both boolean flags go false, and setupRecording is called on the recording bar.
     * IS_CONTAINS_IMAGE, IS_CONTAINS_FILE and isAudioStart keep their values.
     */
    private void resetView() {
        selectedFilePath = null;
        imgPhotoPreview.setBackground(null);
        txtFileName.setText((CharSequence) null);
        lrnUploadFile.setVisibility(View.GONE);
        frmPhotoPreview.setVisibility(View.GONE);
        isPhotothere = false;
        isFilethere = false;
        audioRecordView.setupRecording();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_jom_conversation_detail, menu);
        return true;
    }


    /**
     * The mute title follows IN_IS_MUTE: "1" offers unmute, and any other non-empty value offers
     * mute. The item set follows userType: "single" hides leave and add-people, while any other
     * non-empty type shows them.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        if (IN_IS_MUTE != null && IN_IS_MUTE.length() > 0) {
            if (IN_IS_MUTE.equalsIgnoreCase("1")) {
                menu.findItem(R.id.action_mute_notification).setTitle(getString(R.string.message_conversation_unmute_notification));
            } else {
                menu.findItem(R.id.action_mute_notification).setTitle(getString(R.string.message_conversation_mute_notification));
            }
        }
        if (userType != null && userType.length() > 0) {
            if (userType.equalsIgnoreCase("single")) {
                menu.findItem(R.id.action_mute_notification).setVisible(true);
                menu.findItem(R.id.action_leave_group).setVisible(false);
                menu.findItem(R.id.action_add_people).setVisible(false);
            } else {
                menu.findItem(R.id.action_mute_notification).setVisible(true);
                menu.findItem(R.id.action_leave_group).setVisible(true);
                menu.findItem(R.id.action_add_people).setVisible(true);
            }
            // Delete is shown whenever userType is non-empty, which holds from the start because
            // it defaults to "single".
            menu.findItem(R.id.action_delete_chat).setVisible(true);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each id is checked on its own, and at most one can match. Add-people passes the chat id
        // and member list to JomConversationAddMember, and delete asks to remove the whole chat.
        int id = item.getItemId();

        if (R.id.action_mute_notification == id) {
            muteUnMuteConversation();
        }
        if (R.id.action_leave_group == id) {
            leaveChat();
        }
        if (R.id.action_add_people == id) {
            Intent intent = new Intent(this, JomConversationAddMember.class);
            intent.putExtra("IN_CHAT_ID", IN_CHAT_ID);
            intent.putStringArrayListExtra("IN_USER_IDS", IN_USER_IDS);
            startActivity(intent);
        }
        if (R.id.action_delete_chat == id) {
            deleteConversation(IN_CHAT_ID, true);
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are handled; a canceled picker leaves the current attachment as
        // it was.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == SELECT_PICTURE) {
                boolean isCamera = false;
                // Camera apps given EXTRA_OUTPUT may return no data, so a missing intent or uri is
                // taken as a camera result. A returned action equal to ACTION_IMAGE_CAPTURE also
                // counts as camera, and a uri with no action counts as gallery.
                if (data == null || data.getData() == null) {
                    isCamera = true;
                } else {
                    String action = data.getAction();
                    if (action == null) {
                        isCamera = false;
                    } else {
                        try {
                            isCamera = action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                setContainsImage("1");
                if (isCamera) {
                    // For a camera result, the path comes from getImagePath, not from the returned
                    // intent.
                    selectedFilePath = getImagePath();
                    // A path counts as valid only if it is non-null, non-empty and not the literal
                    // text "null". Otherwise a snackbar reports an invalid image and no preview is
                    // shown.
                    if (selectedFilePath != null && !selectedFilePath.equalsIgnoreCase("") && !selectedFilePath.equalsIgnoreCase("null")) {
                        lrnUploadFile.setVisibility(View.GONE);
                        frmPhotoPreview.setVisibility(View.VISIBLE);
                        scaleImage(selectedFilePath);
                        // AQuery loads the file into the preview at the device width, then
                        // setupRecording is called on the recording bar, as resetView does.
                        aQuery.id(imgPhotoPreview).image(new File(selectedFilePath), getDeviceWidth());
                        audioRecordView.setupRecording();
                    } else {
                        SmartUtils.showSnackBar(JomMessageConversations.this, getResources().getString(R.string.not_valid_image), Snackbar.LENGTH_LONG);
                    }
                } else {
                    // For a gallery pick, the uri is turned into a file path, and the path must
                    // also pass isImage before it is shown.
                    selectedFilePath = getAbsolutePath(data.getData());
                    if (selectedFilePath != null && !selectedFilePath.equalsIgnoreCase("") && !selectedFilePath.equalsIgnoreCase("null") && isImage(selectedFilePath)) {
                        lrnUploadFile.setVisibility(View.GONE);
                        frmPhotoPreview.setVisibility(View.VISIBLE);
                        // The path is replaced by the one getRightAngleImage returns before
                        // scaling and preview, so later steps and sendMessage use that file.
                        selectedFilePath = getRightAngleImage(selectedFilePath);
                        scaleImage(selectedFilePath);
                        aQuery.id(imgPhotoPreview).image(new File(selectedFilePath), getDeviceWidth());
                        audioRecordView.setupRecording();
                    } else {
                        SmartUtils.showSnackBar(JomMessageConversations.this, getResources().getString(R.string.not_valid_image), Snackbar.LENGTH_LONG);
                    }
                }
            } else if (requestCode == PICK_FILE_REQUEST_CODE) {
                // The file flags are set, and isFilethere becomes true, before the path is
                // resolved.
                setContainsFile("1");
                setContainsImage("0");
                Uri path = data.getData();
                isFilethere = true;
                selectedFilePath = getAbsolutePath(path);
                if (selectedFilePath != null && !selectedFilePath.equalsIgnoreCase("") && !selectedFilePath.equalsIgnoreCase("null")) {
                    Log.d("@@@FILE", "File Path: " + selectedFilePath);
                    // The name is the text after the last slash; for example,
                    // /storage/Docs/report.pdf gives report.pdf. A path with no slash gives
                    // itself, because lastIndexOf returns -1 and substring then starts at 0.
                    String fileName = selectedFilePath.substring(selectedFilePath.lastIndexOf("/") + 1);
                    lrnUploadFile.setVisibility(View.VISIBLE);
                    frmPhotoPreview.setVisibility(View.GONE);
                    txtFileName.setText(fileName);
                } else {
                    SmartUtils.showSnackBar(JomMessageConversations.this, getResources().getString(R.string.not_valid_File), Snackbar.LENGTH_LONG);
                }
            }
        }
    }

    @Override
    public void manageAppBar(ActionBar actionBar, Toolbar toolbar, ActionBarDrawerToggle t) {
        // Both the up arrow and the navigation click close the screen with its exit transition.
        actionBar.setDisplayHomeAsUpEnabled(true);
        toolbar.setTitle("Conversations");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                supportFinishAfterTransition();
            }
        });
    }

    /**
     * Asks for confirmation, then sends leaveGroupChat for IN_CHAT_ID. On 200 it opens
     * JomHomeActivity with IN_LEAVE_GROUP set to "1".
     */
    private void leaveChat() {
        SmartUtils.getConfirmDialog(this, getString(R.string.leave_chat), getString(R.string.are_you_sure_leave_chat), getString(R.string.yes), getString(R.string.no), true, new AlertMagnatic() {
            @Override
            public void PositiveMethod(DialogInterface dialog, int id1) {
                SmartUtils.showLoadingDialog(JomMessageConversations.this);
                HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> params = new HashMap<>();
                params.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, JomMessageConversations.this);
                params.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
                params.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "removeMessage");
                params.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);
                JSONObject reqObeject = new JSONObject();
                try {
                    reqObeject.put("extName", "jomsocial");
                    reqObeject.put("extView", "message");
                    reqObeject.put("extTask", "leaveGroupChat");
                    JSONObject taskDate = new JSONObject();
                    try {
                        taskDate.put("chat_id", IN_CHAT_ID);
                    } catch (Throwable ignored) {
                    }
                    reqObeject.put("taskData", taskDate);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                params.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, reqObeject);
                params.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
                    @Override
                    public void onResponseReceived(JSONObject json, boolean isFromCache, int responseCode) {
                        if (responseCode == 200) {
                            Intent intent = new Intent(JomMessageConversations.this, JomHomeActivity.class);
                            intent.putExtra("IN_LEAVE_GROUP", "1");
                            startActivity(intent);
                        }
                        SmartUtils.hideLoadingDialog();
                    }

                    @Override
                    public void onResponseError() {
                        SmartUtils.hideLoadingDialog();
                    }
                });
                SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueMultipart(params, null, "", true);
            }

            @Override
            public void NegativeMethod(DialogInterface dialog, int id) {
            }
        });
    }

    /**
     * Asks for confirmation, then sends muteUnmuteChat with mute set to the opposite of
     * IN_IS_MUTE: "1" sends "0", and any other non-empty value sends "1". An empty flag sends no
     * mute key.
     */
    private void muteUnMuteConversation() {
        SmartUtils.getConfirmDialog(this, getString(R.string.mute_unmute_notification), getString(R.string.mute_unmute_notification_msg), getString(R.string.yes), getString(R.string.no), true, new AlertMagnatic() {
            @Override
            public void PositiveMethod(DialogInterface dialog, int id1) {
                SmartUtils.showLoadingDialog(JomMessageConversations.this);
                HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> params = new HashMap<>();
                params.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, JomMessageConversations.this);
                params.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
                params.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "removeMessage");
                params.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);
                JSONObject reqObeject = new JSONObject();
                try {
                    reqObeject.put("extName", "jomsocial");
                    reqObeject.put("extView", "message");
                    reqObeject.put("extTask", "muteUnmuteChat");
                    JSONObject taskDate = new JSONObject();
                    try {
                        taskDate.put("chat_id", IN_CHAT_ID);
                        if (IN_IS_MUTE != null && IN_IS_MUTE.length() > 0) {
                            if (IN_IS_MUTE.equalsIgnoreCase("1")) {
                                taskDate.put("mute", "0");
                            } else {
                                taskDate.put("mute", "1");
                            }
                        }

                    } catch (Throwable ignored) {
                    }
                    reqObeject.put("taskData", taskDate);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                params.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, reqObeject);
                params.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
                    @Override
                    public void onResponseReceived(JSONObject json, boolean isFromCache, int responseCode) {
                        if (responseCode == 200) {
                            // On 200 the activity relaunches itself with the same chat and members
                            // and the flipped IN_IS_MUTE, so the new instance builds its menu
                            // title from the new state; this instance then finishes with its
                            // transition.
                            Intent intent = new Intent(JomMessageConversations.this, JomMessageConversations.class);
                            intent.putExtra("IN_CHAT_ID", IN_CHAT_ID);
                            intent.putStringArrayListExtra("IN_USER_IDS", IN_USER_IDS);
                            if (IN_IS_MUTE != null && IN_IS_MUTE.length() > 0) {
                                if (IN_IS_MUTE.equalsIgnoreCase("1")) {
                                    intent.putExtra("IN_IS_MUTE", "0");
                                } else {
                                    intent.putExtra("IN_IS_MUTE", "1");
                                }

                            }
                            startActivity(intent);
                            finishAfterTransition();
                        }
                        SmartUtils.hideLoadingDialog();
                    }

                    @Override
                    public void onResponseError() {
                        SmartUtils.hideLoadingDialog();
                    }
                });
                SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueMultipart(params, null, "", true);
            }

            @Override
            public void NegativeMethod(DialogInterface dialog, int id) {
            }
        });
    }


    boolean playing = false;


    /**
     * Stores the start time in seconds and marks a clip as pending, then builds a new recorder and
     * file before prepare and start. If either throws, the error is only logged and isAudioStart
     * stays true.
     */
    @Override
    public void onRecordingStarted() {
        time = System.currentTimeMillis() / 1000;
        try {
            isAudioStart = true;
            // A new recorder is needed here because completion and cancel both set myAudioRecorder
            // to null.
            setRecoreder();
            myAudioRecorder.prepare();
            myAudioRecorder.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRecordingLocked() {
        // Locking only writes a log line; the recorder keeps running.
        debug("locked");
    }


    @Override
    public void onRecordingCompleted() {
        try {
            debug("completed");
            // Elapsed time is in whole seconds, so a clip is sent only when more than 2 seconds
            // have passed. For example, a start at 100 s and a completion at 102 s gives 2 and is
            // not sent, while 103 s gives 3 and is sent; a clip not sent is not attached to the
            // next message either. The recorder is stopped and released either way, and it is
            // set to null so that a new one must be built by setRecoreder.
            int recordingTime = (int) (System.currentTimeMillis() / 1000 - time);
            myAudioRecorder.stop();
            myAudioRecorder.release();
            myAudioRecorder = null;
            if (recordingTime > 2) {
                // Sends empty text; sendMessage attaches outputFile because isAudioStart is still
                // true at this point.
                sendMessage(IN_CHAT_ID, "");
            } else {
                isAudioStart = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRecordingCanceled() {
        // Clearing the flag first keeps the canceled clip out of the next sendMessage.
        isAudioStart = false;
        debug("canceled");
        // The recorder is stopped and released, as on completion, so the microphone is free.
        if (myAudioRecorder != null) {
            try {
                // stop is wrapped on its own because MediaRecorder.stop throws when no valid audio
                // was captured, and release must still run afterwards.
                myAudioRecorder.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            myAudioRecorder.release();
            myAudioRecorder = null;
        }
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    private void debug(String s) {
        Log.d("debug", s);
    }

    /**
     * Any broadcast with the refresh action reloads the thread with the loading dialog shown.
     * Registering in initComponents and unregistering in onDestroy tie it to this activity's life.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {

                getConversations(true);

            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Deletes each direct entry of the app folder on external storage, named after the app with
     * spaces removed. File.delete removes only files and empty folders, so a subfolder such as
     * Audio that still holds clips stays with its contents. Errors are logged.
     */
    private void RemoveFolder() {
        try {
            String appName = getResources().getString(R.string.app_name).replace(" ", "");
            File dir = new File(Environment.getExternalStorageDirectory() + "/" + appName);
            if (dir.isDirectory()) {
                String[] children = dir.list();

                for (String child : children) {
                    new File(dir, child).delete();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
