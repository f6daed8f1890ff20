/*
 * Fetches one video's details, shows them, and opens either the video or its editor from two
 * buttons. getVideoDetail runs from prepareViews and again after the editor returns RESULT_OK. Its
 * reply replaces the shared video field that both button handlers read. The toolbar starts with
 * the IN_VIDEO_TITLE extra and switches to the caption once details arrive, and a 204 reply closes
 * the screen.
 */
package com.soltadex.deeplinkin;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.smart.customviews.SmartButton;
import com.smart.customviews.SmartTextView;
import com.smart.caching.SmartCaching;
import com.smart.framework.SmartUtils;
import com.smart.webservice.SmartWebManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One video (extra IN_VIDEO_ID): its picture, details, the video itself, and editing for its
 * owner (a result reloads it).
 */
public class JomVideoDetailsActivity extends JomMasterActivity {

    /**
     * Request code matched in onActivityResult to reload after editing.
     */
    private static final int EDIT_VIDEO = 1;

    private String IN_VIDEO_ID;
    /**
     * Null until the first 200 reply, then replaced by each reload; both buttons read it when
     * pressed.
     */
    private ContentValues video;
    private ImageView imgVideoThumb;
    private SmartTextView txtVideoCaption, txtVideoInfo, txtVideoDescription;
    private SmartButton btnVideoPlay, btnVideoEdit;
    private Toolbar toolbar;

    @Override
    public int getLayoutID() {
        return R.layout.jom_video_details;
    }

    @Override
    public void initComponents() {
        super.initComponents();
        // Defaults to "0" when the extra is missing.
        IN_VIDEO_ID = getIntent().getStringExtra("IN_VIDEO_ID") == null ? "0" : getIntent().getStringExtra("IN_VIDEO_ID");
        imgVideoThumb = (ImageView) findViewById(R.id.imgVideoThumb);
        txtVideoCaption = (SmartTextView) findViewById(R.id.txtVideoCaption);
        txtVideoInfo = (SmartTextView) findViewById(R.id.txtVideoInfo);
        txtVideoDescription = (SmartTextView) findViewById(R.id.txtVideoDescription);
        btnVideoPlay = (SmartButton) findViewById(R.id.btnVideoPlay);
        btnVideoEdit = (SmartButton) findViewById(R.id.btnVideoEdit);
    }

    @Override
    public void prepareViews() {
        getVideoDetail();
    }

    @Override
    public void setActionListeners() {
        btnVideoPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = video.getAsString("url");
                String youtubeId = SmartUtils.getYoutubeId(url);
                // Chooses the address to open. When getYoutubeId finds an id, a YouTube watch URL
                // is built from it. When it finds none and the value isn't an http link, the value
                // itself is taken as the id, so a stored "abc123" opens watch?v=abc123. Any other
                // URL is opened as it is.
                if (youtubeId.length() == 0 && !url.startsWith("http")) {
                    youtubeId = url;
                }
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(youtubeId.length() > 0 ? "https://www.youtube.com/watch?v=" + youtubeId : url)));
            }
        });
        btnVideoEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The editor receives the video as a one-element list, together with its group and
                // event ids.
                ArrayList<ContentValues> details = new ArrayList<>();
                details.add(video);
                Intent intent = new Intent(JomVideoDetailsActivity.this, JomVideoEditVideoActivity.class);
                intent.putExtra("IN_VIDEO_DETAILS", details);
                intent.putExtra("IN_GROUPID", video.getAsString("groupID"));
                intent.putExtra("IN_EVENT_ID", video.getAsString("eventID"));
                startActivityForResult(intent, EDIT_VIDEO);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a saved edit reloads; a cancelled editor leaves the shown details in place.
        if (requestCode == EDIT_VIDEO && resultCode == RESULT_OK) {
            getVideoDetail();
        }
    }

    @Override
    public void manageAppBar(ActionBar actionBar, Toolbar toolbar, ActionBarDrawerToggle drawerToggle) {
        super.manageAppBar(actionBar, toolbar, drawerToggle);
        this.toolbar = toolbar;
        toolbar.setTitle(getIntent().getStringExtra("IN_VIDEO_TITLE"));
    }

    private void getVideoDetail() {
        SmartUtils.showLoadingDialog(this);
        JSONObject taskData = new JSONObject();
        try {
            taskData.put("videoID", IN_VIDEO_ID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueMultipart(mediaRequest("getVideoDetail", "videoDetail", taskData, new SmartWebManager.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(JSONObject response, boolean isValidResponse, int responseCode) {
                SmartUtils.hideLoadingDialog();
                if (responseCode == 200) {
                    try {
                        // The single "video" object is wrapped in an array so that parseResponse
                        // can turn it into rows; element 0 of the "video" table is then the parsed
                        // video.
                        JSONArray rows = new JSONArray();
                        rows.put(response.getJSONObject("video"));
                        video = new SmartCaching(JomVideoDetailsActivity.this).parseResponse(rows, "video").get("video").get(0);
                        txtVideoCaption.setText(video.getAsString("caption"));
                        // Reads as user name, date, category name and view count, separated by " -
                        // ", with the txt_hits text appended directly after the count.
                        txtVideoInfo.setText(video.getAsString("user_name") + " - " + video.getAsString("date") + " - " + video.getAsString("categoryName")
                                + " - " + video.getAsString("viewCount") + getString(R.string.txt_hits));
                        txtVideoDescription.setText(video.getAsString("description"));
                        // Only the value "1" shows the edit button; any other value, including a
                        // missing canEdit, hides it.
                        btnVideoEdit.setVisibility("1".equals(video.getAsString("canEdit")) ? View.VISIBLE : View.GONE);
                        new AQuery(JomVideoDetailsActivity.this).id(imgVideoThumb).image(video.getAsString("thumb"), true, true);
                        // The toolbar may not be stored yet when the reply arrives, in which case
                        // the title from the intent stays.
                        if (toolbar != null) {
                            toolbar.setTitle(video.getAsString("caption"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (responseCode == 204) {
                    supportFinishAfterTransition();
                }
            }

            @Override
            public void onResponseError() {
                SmartUtils.hideLoadingDialog();
            }
        }), null, "", true);
    }
}
