/*
 * Loads one member's profile from the server, fills the screen with it, and routes each button to
 * another screen carrying the same user id. The id is fixed once in initComponents and then shared
 * by the request and every launched intent. getProfile runs from prepareViews and again whenever
 * the cover chooser returns RESULT_OK. Its reply sets userName, the texts, both images and, when
 * the toolbar is already stored, the title.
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
 * A member's profile (extra IN_USERID; ACTIVITY_ID from a notification; "0" = the viewer), with
 * the ways to the member's friends, albums, the members list and a post on the member's wall;
 * the viewer's own profile can change its cover.
 */
public class JomProfileActivity extends JomMasterActivity {

    /**
     * Sent unchanged to the server and in every launched intent, so each screen opened from here
     * refers to the same member.
     */
    private String IN_USERID;
    /**
     * Empty until a profile reply arrives, so the members button passes "" if it is pressed before
     * the load finishes.
     */
    private String userName = "";

    /**
     * Request code that lets onActivityResult tell the cover chooser's result apart from any
     * other.
     */
    private static final int CHANGE_COVER = 1;

    private android.widget.ImageView imgProfileCover;
    private RoundedImageView imgProfileAvatar;
    private SmartTextView txtProfileName, txtProfileFriendsCount;
    private SmartButton btnProfileFriends, btnProfileAlbums, btnProfileMembers, btnProfilePost, btnProfileCover;
    /**
     * Stored by manageAppBar so the profile reply can replace the generic title with the member's
     * name; null until then.
     */
    private Toolbar toolbar;

    @Override
    public int getLayoutID() {
        return R.layout.jom_profile;
    }

    @Override
    public void initComponents() {
        super.initComponents();
        // Falls back in order: IN_USERID, then ACTIVITY_ID, then "0". For example, an intent
        // carrying only ACTIVITY_ID "42" shows member 42, and one with neither extra shows the
        // viewer.
        IN_USERID = getIntent().getStringExtra("IN_USERID") != null ? getIntent().getStringExtra("IN_USERID")
                : getIntent().getStringExtra("ACTIVITY_ID") != null ? getIntent().getStringExtra("ACTIVITY_ID") : "0";
        imgProfileCover = (android.widget.ImageView) findViewById(R.id.imgProfileCover);
        imgProfileAvatar = (RoundedImageView) findViewById(R.id.imgProfileAvatar);
        txtProfileName = (SmartTextView) findViewById(R.id.txtProfileName);
        txtProfileFriendsCount = (SmartTextView) findViewById(R.id.txtProfileFriendsCount);
        btnProfileFriends = (SmartButton) findViewById(R.id.btnProfileFriends);
        btnProfileAlbums = (SmartButton) findViewById(R.id.btnProfileAlbums);
        btnProfileMembers = (SmartButton) findViewById(R.id.btnProfileMembers);
        btnProfilePost = (SmartButton) findViewById(R.id.btnProfilePost);
        btnProfileCover = (SmartButton) findViewById(R.id.btnProfileCover);
        // optString gives "" when the logged-in detail has no user_id, so the equals call below
        // never sees null.
        String viewer = getLoggedUserDetail().optString("user_id");
        // The cover can only be changed on the viewer's own profile, given either as the "0"
        // shorthand or as an id equal to the logged-in user's. On another member's profile the
        // button is removed from the layout with GONE.
        btnProfileCover.setVisibility("0".equals(IN_USERID) || viewer.equals(IN_USERID) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void prepareViews() {
        getProfile();
    }

    @Override
    public void setActionListeners() {
        btnProfileFriends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(JomProfileActivity.this, JomUserFriendsActivity.class).putExtra("IN_USERID", IN_USERID));
            }
        });
        btnProfileAlbums.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // IN_PROFILE_COVER "0" opens the albums for browsing. The cover button opens the
                // same screen with "1" and waits for a result.
                startActivity(new Intent(JomProfileActivity.this, JomUserAlbumsActivity.class).putExtra("IN_USERID", IN_USERID).putExtra("IN_PROFILE_COVER", "0"));
            }
        });
        btnProfileMembers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(JomProfileActivity.this, JomAllMemberFollowerActivity.class);
                intent.putExtra("IN_USERID", IN_USERID);
                intent.putExtra("IN_USERNAME", userName);
                intent.putExtra("IN_PROFILE", true);
                startActivity(intent);
            }
        });
        btnProfileCover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Started for a result so that a successful cover change (RESULT_OK) triggers a
                // fresh getProfile and the new cover appears.
                startActivityForResult(new Intent(JomProfileActivity.this, JomUserAlbumsActivity.class).putExtra("IN_USERID", IN_USERID).putExtra("IN_PROFILE_COVER", "1"), CHANGE_COVER);
            }
        });
        btnProfilePost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(JomProfileActivity.this, JomWallAudioActivity.class).putExtra("IN_POST_TYPE", "profile").putExtra("IN_USERID", IN_USERID));
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed cover change leaves the screen as it is; only RESULT_OK for
        // CHANGE_COVER reloads.
        if (requestCode == CHANGE_COVER && resultCode == RESULT_OK) {
            getProfile();
        }
    }

    @Override
    public void manageAppBar(ActionBar actionBar, Toolbar toolbar, ActionBarDrawerToggle drawerToggle) {
        super.manageAppBar(actionBar, toolbar, drawerToggle);
        this.toolbar = toolbar;
        toolbar.setTitle(getString(R.string.profile));
    }

    /**
     * Posts the jomsocial user/profile task for IN_USERID and, on a 200 reply, copies the "user"
     * object's fields into the views. The loading dialog is hidden on every outcome, but any code
     * other than 200 leaves the previous contents in place.
     */
    private void getProfile() {
        SmartUtils.showLoadingDialog(this);
        HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> requestParams = new HashMap<>();
        requestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, this);
        requestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
        requestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "getProfile");
        requestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);
        JSONObject requestJson = new JSONObject();
        try {
            requestJson.put("extName", "jomsocial");
            requestJson.put("extView", "user");
            requestJson.put("extTask", "profile");
            JSONObject taskData = new JSONObject();
            taskData.put("userID", IN_USERID);
            requestJson.put("taskData", taskData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        requestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, requestJson);
        requestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(JSONObject response, boolean isValidResponse, int responseCode) {
                SmartUtils.hideLoadingDialog();
                // getString throws on a missing key, so views are filled in order up to the first
                // missing field, and the later views keep their old values.
                if (responseCode == 200) {
                    try {
                        JSONObject user = response.getJSONObject("user");
                        userName = user.getString("user_name");
                        txtProfileName.setText(userName);
                        // For example, friendsCount "12" gives "12 " followed by the nav_friends
                        // text.
                        txtProfileFriendsCount.setText(user.getString("friendsCount") + " " + getString(R.string.nav_friends));
                        new AQuery(JomProfileActivity.this).id(imgProfileAvatar).image(user.getString("user_avatar"), true, true);
                        new AQuery(JomProfileActivity.this).id(imgProfileCover).image(user.getString("cover"), true, true);
                        // The reply can arrive before manageAppBar has stored the toolbar; in that
                        // case the title stays the generic profile string.
                        if (toolbar != null) {
                            toolbar.setTitle(userName);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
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
