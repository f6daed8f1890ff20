/*
 * Loads one group's details from the jomsocial group detail task and shows its title, summary,
 * cover and avatar, then sends each button to a related screen along with the group id. The id and
 * title come from the launching intent, falling back to "0" and "" when absent. The response
 * replaces the title and stores the parsed row in group, which the info, discussions, members and
 * videos handlers read. The isAdmin and isMember flags in that row decide whether the invitations
 * and post buttons show, and a 204 response closes the screen.
 */
package com.soltadex.deeplinkin;

import android.content.ContentValues;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.smart.customviews.RoundedImageView;
import com.smart.customviews.SmartButton;
import com.smart.customviews.SmartTextView;
import com.smart.caching.SmartCaching;
import com.smart.framework.SmartApplication;
import com.smart.framework.SmartUtils;
import com.smart.webservice.SmartWebManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One group (extra IN_GROUP_ID) and the ways to what belongs under it: its info, discussions,
 * files, join requests, members, videos, albums, wall, an event of its own and invitations to it.
 */
public class JomGroupDetailActivity extends JomMasterActivity {

    /**
     * Sent to the server and forwarded to the child screens; it is "0" when the intent carries
     * none.
     */
    private String IN_GROUP_ID;
    /**
     * Starts as the intent's title and is replaced by the server's title once the detail arrives,
     * so screens opened after that receive the server's title.
     */
    private String IN_GROUP_TITLE;
    /**
     * Null until a 200 detail response is parsed. The info, discussions, members and videos
     * handlers read it, so they rely on that response having arrived.
     */
    private ContentValues group;

    private ImageView imgGroupCover;
    private RoundedImageView imgGroupAvatar;
    private SmartTextView txtGroupTitle, txtGroupSummary;
    private SmartButton btnGroupInfo, btnGroupDiscussions, btnGroupFiles, btnGroupInvitations, btnGroupMembers,
            btnGroupVideos, btnGroupAlbums, btnGroupPost, btnGroupCreateEvent, btnGroupEventInvite;
    /**
     * Kept from manageAppBar so the response can retitle the bar; it stays null if manageAppBar
     * hasn't run yet, which is why the response checks it.
     */
    private Toolbar toolbar;

    @Override
    public int getLayoutID() {
        return R.layout.jom_group_detail;
    }

    @Override
    public void initComponents() {
        super.initComponents();
        IN_GROUP_ID = getIntent().getStringExtra("IN_GROUP_ID") == null ? "0" : getIntent().getStringExtra("IN_GROUP_ID");
        IN_GROUP_TITLE = getIntent().getStringExtra("IN_GROUP_TITLE") == null ? "" : getIntent().getStringExtra("IN_GROUP_TITLE");
        imgGroupCover = (ImageView) findViewById(R.id.imgGroupCover);
        imgGroupAvatar = (RoundedImageView) findViewById(R.id.imgGroupAvatar);
        txtGroupTitle = (SmartTextView) findViewById(R.id.txtGroupTitle);
        txtGroupSummary = (SmartTextView) findViewById(R.id.txtGroupSummary);
        btnGroupInfo = (SmartButton) findViewById(R.id.btnGroupInfo);
        btnGroupDiscussions = (SmartButton) findViewById(R.id.btnGroupDiscussions);
        btnGroupFiles = (SmartButton) findViewById(R.id.btnGroupFiles);
        btnGroupInvitations = (SmartButton) findViewById(R.id.btnGroupInvitations);
        btnGroupMembers = (SmartButton) findViewById(R.id.btnGroupMembers);
        btnGroupVideos = (SmartButton) findViewById(R.id.btnGroupVideos);
        btnGroupAlbums = (SmartButton) findViewById(R.id.btnGroupAlbums);
        btnGroupPost = (SmartButton) findViewById(R.id.btnGroupPost);
        btnGroupCreateEvent = (SmartButton) findViewById(R.id.btnGroupCreateEvent);
        btnGroupEventInvite = (SmartButton) findViewById(R.id.btnGroupEventInvite);
    }

    @Override
    public void prepareViews() {
        getGroupDetail();
    }

    @Override
    public void setActionListeners() {
        btnGroupInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<ContentValues> details = new ArrayList<>();
                // The info screen receives the single group row wrapped in a one-element list
                // under IN_GROUP_DETAILS.
                details.add(group);
                startActivity(new Intent(JomGroupDetailActivity.this, JomGroupInfoActivity.class).putExtra("IN_GROUP_DETAILS", details));
            }
        });
        btnGroupDiscussions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = groupIntent(JomGroupDiscussionsActivity.class);
                // The membership flag is passed unchanged as permission to create a discussion,
                // and file upload is passed as "0".
                intent.putExtra("IN_CREATE_DISCUSSION", group.getAsString("isMember"));
                intent.putExtra("IN_CREATE_DISCUSSION_FILE_UPLOAD", "0");
                startActivity(intent);
            }
        });
        btnGroupFiles.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(groupIntent(JomGroupAllFilesActivity.class));
            }
        });
        btnGroupInvitations.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(groupIntent(JomGroupInvitationsActivity.class));
            }
        });
        btnGroupMembers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The members screen gets the membership flag under IN_GROUP_IS_JOIN.
                startActivity(groupIntent(JomGroupBannedMembersActivity.class).putExtra("IN_GROUP_IS_JOIN", group.getAsString("isMember")));
            }
        });
        btnGroupVideos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike groupIntent, this passes the id under IN_GROUP_ID and adds the membership
                // flag as IN_GROUP_ADD_VIDEO.
                Intent intent = new Intent(JomGroupDetailActivity.this, JomGroupVideosActivity.class);
                intent.putExtra("IN_GROUP_ID", IN_GROUP_ID);
                intent.putExtra("IN_GROUP_TITLE", IN_GROUP_TITLE);
                intent.putExtra("IN_GROUP_ADD_VIDEO", group.getAsString("isMember"));
                startActivity(intent);
            }
        });
        btnGroupAlbums.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(JomGroupDetailActivity.this, JomAlbumsActivity.class).putExtra("IN_GROUP_ID", IN_GROUP_ID));
            }
        });
        btnGroupPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The post screen is told the post belongs to a group through IN_POST_TYPE
                // "group".
                startActivity(new Intent(JomGroupDetailActivity.this, JomWallAudioActivity.class).putExtra("IN_POST_TYPE", "group").putExtra("IN_GROUP_ID", IN_GROUP_ID));
            }
        });
        btnGroupCreateEvent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(JomGroupDetailActivity.this, JomEditEventActivity.class).putExtra("IN_GROUP_ID", IN_GROUP_ID));
            }
        });
        btnGroupEventInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The event-invite screen takes the group id under the IN_UNIQUEID key.
                startActivity(new Intent(JomGroupDetailActivity.this, JomGroupEventInviteFriendsActivity.class).putExtra("IN_UNIQUEID", IN_GROUP_ID));
            }
        });
    }

    @Override
    public void manageAppBar(ActionBar actionBar, Toolbar toolbar, ActionBarDrawerToggle drawerToggle) {
        super.manageAppBar(actionBar, toolbar, drawerToggle);
        this.toolbar = toolbar;
        // The first title comes from the intent; the detail response may replace it later.
        toolbar.setTitle(IN_GROUP_TITLE);
    }

    /**
     * Screens opened through this helper get the id under IN_GROUPID, not IN_GROUP_ID, together
     * with the current title. The key must match what the receiving screen reads.
     */
    private Intent groupIntent(Class<?> screen) {
        return new Intent(this, screen).putExtra("IN_GROUPID", IN_GROUP_ID).putExtra("IN_GROUP_TITLE", IN_GROUP_TITLE);
    }

    private void getGroupDetail() {
        // The dialog stays up until the response listener or the error listener hides it.
        SmartUtils.showLoadingDialog(this);
        HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> requestParams = new HashMap<>();
        requestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, this);
        requestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
        requestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "getGroupDetail");
        requestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);
        JSONObject requestJson = new JSONObject();
        try {
            requestJson.put("extName", "jomsocial");
            requestJson.put("extView", "group");
            requestJson.put("extTask", "detail");
            JSONObject taskData = new JSONObject();
            taskData.put("groupID", IN_GROUP_ID);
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
                        // parseResponse takes an array, so the single group object is wrapped in a
                        // one-element array and the first row of its "group" table is read back.
                        JSONArray rows = new JSONArray();
                        rows.put(response.getJSONObject("group"));
                        group = new SmartCaching(JomGroupDetailActivity.this).parseResponse(rows, "group").get("group").get(0);
                        // Overwrites the intent's title, so both the toolbar and intents built
                        // later carry the server's title.
                        IN_GROUP_TITLE = group.getAsString("title");
                        txtGroupTitle.setText(IN_GROUP_TITLE);
                        txtGroupSummary.setText(group.getAsString("summary"));
                        AQuery aQuery = new AQuery(JomGroupDetailActivity.this);
                        aQuery.id(imgGroupCover).image(group.getAsString("cover"), true, true);
                        aQuery.id(imgGroupAvatar).image(group.getAsString("avatar"), true, true);
                        // Invitations show only when isAdmin is "1", and posting only when
                        // isMember is "1"; any other value, or a missing flag, hides the button.
                        btnGroupInvitations.setVisibility("1".equals(group.getAsString("isAdmin")) ? View.VISIBLE : View.GONE);
                        btnGroupPost.setVisibility("1".equals(group.getAsString("isMember")) ? View.VISIBLE : View.GONE);
                        if (toolbar != null) {
                            toolbar.setTitle(IN_GROUP_TITLE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (responseCode == 204) {
                    // A 204 response closes the screen.
                    supportFinishAfterTransition();
                }
            }

            @Override
            public void onResponseError() {
                // On error the dialog goes away and the screen stays up, with its views empty and
                // group still null.
                SmartUtils.hideLoadingDialog();
            }
        });
        SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueMultipart(requestParams, null, "", true);
    }
}
