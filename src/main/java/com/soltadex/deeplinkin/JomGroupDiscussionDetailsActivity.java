/*
 * Fetches one group post from the jomsocial group service and shows its title, author line, HTML
 * message and replies as plain lines. Three overridable methods supply the server task, the
 * taskData key for the post id and the intent extra holding that id, so a subclass can point the
 * same screen at another kind of post. The group id is sent as uniqueID, taken from the IN_GROUPID
 * extra. A 204 response closes the screen.
 */
package com.soltadex.deeplinkin;

import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.Html;

import com.smart.customviews.SmartTextView;
import com.smart.framework.SmartApplication;
import com.smart.framework.SmartUtils;
import com.smart.webservice.SmartWebManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * One group discussion (IN_DISCUSSION_ID of the group IN_GROUPID) with its replies.
 */
public class JomGroupDiscussionDetailsActivity extends JomMasterActivity {

    private SmartTextView txtPostTitle, txtPostAuthor, txtPostMessage, txtPostReplies;

    @Override
    public int getLayoutID() {
        return R.layout.jom_group_post_detail;
    }

    @Override
    public void initComponents() {
        super.initComponents();
        txtPostTitle = (SmartTextView) findViewById(R.id.txtPostTitle);
        txtPostAuthor = (SmartTextView) findViewById(R.id.txtPostAuthor);
        txtPostMessage = (SmartTextView) findViewById(R.id.txtPostMessage);
        txtPostReplies = (SmartTextView) findViewById(R.id.txtPostReplies);
    }

    @Override
    public void prepareViews() {
        getPost();
    }

    @Override
    public void manageAppBar(ActionBar actionBar, Toolbar toolbar, ActionBarDrawerToggle drawerToggle) {
        super.manageAppBar(actionBar, toolbar, drawerToggle);
        // The bar shows the group title passed in IN_GROUP_TITLE, not the post's title.
        toolbar.setTitle(getIntent().getStringExtra("IN_GROUP_TITLE"));
    }

    /**
     * Used both as the request tag and as extTask, so an override changes both.
     */
    protected String getTask() {
        return "discussionDetail";
    }

    /**
     * Key under which the post id goes into taskData, next to uniqueID.
     */
    protected String getIdKey() {
        return "discussionID";
    }

    /**
     * Name of the intent extra the post id is read from.
     */
    protected String getIdExtra() {
        return "IN_DISCUSSION_ID";
    }

    private void getPost() {
        SmartUtils.showLoadingDialog(this);
        HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> requestParams = new HashMap<>();
        requestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, this);
        requestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
        requestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, getTask());
        requestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);
        JSONObject requestJson = new JSONObject();
        try {
            requestJson.put("extName", "jomsocial");
            requestJson.put("extView", "group");
            requestJson.put("extTask", getTask());
            JSONObject taskData = new JSONObject();
            taskData.put("uniqueID", getIntent().getStringExtra("IN_GROUPID"));
            taskData.put(getIdKey(), getIntent().getStringExtra(getIdExtra()));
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
                        JSONObject data = response.getJSONObject("data");
                        txtPostTitle.setText(data.getString("title"));
                        // The started-by format receives the user name, and the date is then
                        // appended after a space.
                        txtPostAuthor.setText(String.format(getString(R.string.group_discussion_startedby), data.getString("user_name")) + " " + data.getString("date"));
                        // The message arrives as HTML and is rendered as styled text.
                        txtPostMessage.setText(Html.fromHtml(data.getString("message")));
                        StringBuilder replies = new StringBuilder();
                        JSONArray rows = data.getJSONArray("replies");
                        // Each reply becomes "name: message" on its own line. With replies from A
                        // and B the text is "A: hi\nB: ok" after trim drops the final newline, and
                        // an empty replies array leaves the text empty.
                        for (int i = 0; i < rows.length(); i++) {
                            replies.append(rows.getJSONObject(i).getString("user_name")).append(": ").append(rows.getJSONObject(i).getString("message")).append('\n');
                        }
                        txtPostReplies.setText(replies.toString().trim());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (responseCode == 204) {
                    // A 204 response closes the screen without showing anything.
                    supportFinishAfterTransition();
                }
            }

            @Override
            public void onResponseError() {
                SmartUtils.hideLoadingDialog();
            }
        });
        SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueMultipart(requestParams, null, "", true);
    }
}
