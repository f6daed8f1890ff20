/*
 * Shows a single stream item in the layout of a stream list row, opened either from a
 * notification's ACTIVITY_ID or from a video's IN_VIDEO_ID. prepareViews sends the activityDetail
 * request with both ids, giving any missing one as an empty string. The response fills in the
 * user, date, message, place and the like and comment counts. The id taken from that response is
 * what the comments and likes buttons pass on as IN_WALL_ID to their screens. A 204 answer shows
 * an error and closes the screen.
 */
package com.soltadex.deeplinkin;

import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.androidquery.AQuery;
import com.smart.customviews.RoundedImageView;
import com.smart.customviews.SmartButton;
import com.smart.customviews.SmartTextView;
import com.smart.framework.SmartApplication;
import com.smart.framework.SmartUtils;
import com.smart.webservice.SmartWebManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * One stream item opened from a notification (ACTIVITY_ID) or from a video's (IN_VIDEO_ID),
 * with its comments and likes.
 */
public class JomNotificationsDetailsActivity extends JomMasterActivity {

    private RoundedImageView imgActivityUser;
    private SmartTextView txtActivityUser, txtActivityDate, txtActivityMessage, txtActivityPlace;
    private SmartButton btnActivityLike, btnActivityLikes, btnActivityComments;
    /**
     * Set from the response's activity id rather than from the intent, so an item opened by video
     * id still passes a stream id to comments and likes; it stays null until the response arrives.
     */
    private String activityId;

    @Override
    public int getLayoutID() {
        // The stream row layout serves as the whole screen.
        return R.layout.jom_activity_list_item;
    }

    @Override
    public void initComponents() {
        super.initComponents();
        imgActivityUser = (RoundedImageView) findViewById(R.id.imgActivityUser);
        txtActivityUser = (SmartTextView) findViewById(R.id.txtActivityUser);
        txtActivityDate = (SmartTextView) findViewById(R.id.txtActivityDate);
        txtActivityMessage = (SmartTextView) findViewById(R.id.txtActivityMessage);
        txtActivityPlace = (SmartTextView) findViewById(R.id.txtActivityPlace);
        btnActivityLike = (SmartButton) findViewById(R.id.btnActivityLike);
        btnActivityLikes = (SmartButton) findViewById(R.id.btnActivityLikes);
        btnActivityComments = (SmartButton) findViewById(R.id.btnActivityComments);
        // The row layout's like button is hidden; this screen shows only the counts.
        btnActivityLike.setVisibility(View.GONE);
    }

    @Override
    public void prepareViews() {
        getActivityDetail();
    }

    @Override
    public void setActionListeners() {
        btnActivityComments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(JomNotificationsDetailsActivity.this, JomWallOrActivityComments.class).putExtra("IN_WALL_ID", activityId));
            }
        });
        btnActivityLikes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(JomNotificationsDetailsActivity.this, JomWallOrActivityLikes.class).putExtra("IN_WALL_ID", activityId));
            }
        });
    }

    @Override
    public void manageAppBar(ActionBar actionBar, Toolbar toolbar, ActionBarDrawerToggle drawerToggle) {
        super.manageAppBar(actionBar, toolbar, drawerToggle);
        toolbar.setTitle(getString(R.string.activity_details));
    }

    private void getActivityDetail() {
        SmartUtils.showLoadingDialog(this);
        HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> requestParams = new HashMap<>();
        requestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, this);
        requestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
        requestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "getActivityDetail");
        requestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);
        JSONObject requestJson = new JSONObject();
        try {
            requestJson.put("extName", "jomsocial");
            requestJson.put("extView", "wall");
            requestJson.put("extTask", "activityDetail");
            JSONObject taskData = new JSONObject();
            // Missing extras become "", so both keys are always present and the id that was not
            // given goes out as an empty value.
            taskData.put("activityID", getIntent().getStringExtra("ACTIVITY_ID") == null ? "" : getIntent().getStringExtra("ACTIVITY_ID"));
            taskData.put("videoID", getIntent().getStringExtra("IN_VIDEO_ID") == null ? "" : getIntent().getStringExtra("IN_VIDEO_ID"));
            requestJson.put("taskData", taskData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        requestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, requestJson);
        requestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(JSONObject response, boolean isValidResponse, int responseCode) {
                SmartUtils.hideLoadingDialog();
                if (responseCode == 200) {
                    try {
                        JSONObject activity = response.getJSONObject("activity");
                        // Fields are read in order with getString, which throws on a missing key,
                        // so a missing field leaves that field and every later one unset.
                        activityId = activity.getString("id");
                        new AQuery(JomNotificationsDetailsActivity.this).id(imgActivityUser).image(activity.getString("user_avatar"), true, true);
                        txtActivityUser.setText(activity.getString("user_name"));
                        txtActivityDate.setText(activity.getString("date"));
                        txtActivityMessage.setText(activity.getString("message"));
                        txtActivityPlace.setText(activity.getString("location"));
                        // An empty location hides the place line rather than leaving a blank row.
                        txtActivityPlace.setVisibility(activity.getString("location").length() > 0 ? View.VISIBLE : View.GONE);
                        // The count string is joined to the resource text as it is, for example
                        // likeCount "3" followed by the txt_likes text.
                        btnActivityLikes.setText(activity.getString("likeCount") + getString(R.string.txt_likes));
                        btnActivityComments.setText(activity.getString("commentCount") + getString(R.string.txt_comments));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (responseCode == 204) {
                    SmartUtils.tong(JomNotificationsDetailsActivity.this, getString(R.string.error_occured));
                    supportFinishAfterTransition();
                }
            }

            @Override
            public void onResponseError() {
                // A failed request only hides the dialog; the screen stays open with empty views.
                SmartUtils.hideLoadingDialog();
            }
        });
        SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueMultipart(requestParams, null, "", true);
    }
}
