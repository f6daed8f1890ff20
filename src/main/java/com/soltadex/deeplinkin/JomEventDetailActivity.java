package com.soltadex.deeplinkin;

import android.content.ContentValues;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.smart.customviews.SmartButton;
import com.smart.customviews.SmartTextView;
import com.smart.framework.SmartApplication;
import com.smart.framework.SmartUtils;
import com.smart.webservice.SmartWebManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One event (extra IN_EVENT_ID) and the ways to what belongs under it: its members by status,
 * the join requests, inviting friends, editing, its place on the map and its wall.
 */
public class JomEventDetailActivity extends JomMasterActivity {

    private static final int EDIT_EVENT = 1;

    private String IN_EVENT_ID;
    private JSONObject event;

    private ImageView imgEventCover;
    private SmartTextView txtEventTitle, txtEventDate, txtEventLocation, txtEventDescription;
    private SmartButton btnEventGuests, btnEventMaybe, btnEventNotGoing, btnEventInvitations, btnEventInviteFriends,
            btnEventEdit, btnEventMap, btnEventPost;
    private Toolbar toolbar;

    @Override
    public int getLayoutID() {
        return R.layout.jom_event_detail;
    }

    @Override
    public void initComponents() {
        super.initComponents();
        IN_EVENT_ID = getIntent().getStringExtra("IN_EVENT_ID") == null ? "0" : getIntent().getStringExtra("IN_EVENT_ID");
        imgEventCover = (ImageView) findViewById(R.id.imgEventCover);
        txtEventTitle = (SmartTextView) findViewById(R.id.txtEventTitle);
        txtEventDate = (SmartTextView) findViewById(R.id.txtEventDate);
        txtEventLocation = (SmartTextView) findViewById(R.id.txtEventLocation);
        txtEventDescription = (SmartTextView) findViewById(R.id.txtEventDescription);
        btnEventGuests = (SmartButton) findViewById(R.id.btnEventGuests);
        btnEventMaybe = (SmartButton) findViewById(R.id.btnEventMaybe);
        btnEventNotGoing = (SmartButton) findViewById(R.id.btnEventNotGoing);
        btnEventInvitations = (SmartButton) findViewById(R.id.btnEventInvitations);
        btnEventInviteFriends = (SmartButton) findViewById(R.id.btnEventInviteFriends);
        btnEventEdit = (SmartButton) findViewById(R.id.btnEventEdit);
        btnEventMap = (SmartButton) findViewById(R.id.btnEventMap);
        btnEventPost = (SmartButton) findViewById(R.id.btnEventPost);
    }

    @Override
    public void prepareViews() {
        getEventDetail();
    }

    @Override
    public void setActionListeners() {
        btnEventGuests.setOnClickListener(membersListener("guest"));
        btnEventMaybe.setOnClickListener(membersListener("maybe"));
        btnEventNotGoing.setOnClickListener(membersListener("notgoing"));
        btnEventInvitations.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(JomEventDetailActivity.this, JomEventInvitationsActivity.class).putExtra("IN_EVENT_ID", IN_EVENT_ID).putExtra("IN_EVENT_TITLE", event.optString("title")));
            }
        });
        btnEventInviteFriends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(JomEventDetailActivity.this, JomEventInviteFriendsActivity.class).putExtra("IN_UNIQUEID", IN_EVENT_ID));
            }
        });
        btnEventEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(JomEventDetailActivity.this, JomEditEventActivity.class).putExtra("IN_EVENT_ID", IN_EVENT_ID).putExtra("IN_GROUP_ID", event.optString("group")), EDIT_EVENT);
            }
        });
        btnEventMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(JomEventDetailActivity.this, JomMapActivity.class);
                intent.putExtra("lat", event.optString("lat"));
                intent.putExtra("long", event.optString("long"));
                intent.putExtra("IN_MAP_HEADER", event.optString("title"));
                startActivity(intent);
            }
        });
        btnEventPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(JomEventDetailActivity.this, JomWallAudioActivity.class).putExtra("IN_POST_TYPE", "event").putExtra("IN_EVENT_ID", IN_EVENT_ID));
            }
        });
    }

    /**
     * Opens the members of a status; the send-mail type follows it (1 guest, 2 not going, 3 maybe).
     */
    private View.OnClickListener membersListener(final String type) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContentValues details = new ContentValues();
                details.put("id", IN_EVENT_ID);
                details.put("title", event.optString("title"));
                details.put("attendee", event.optString(type));
                ArrayList<ContentValues> eventDetails = new ArrayList<>();
                eventDetails.add(details);
                Intent intent = new Intent(JomEventDetailActivity.this, JomEventMembersActivity.class);
                intent.putExtra("IN_EVENT_DETAILS", eventDetails);
                intent.putExtra("IN_TYPE", type);
                intent.putExtra("IN_ATTENDEE", event.optString(type));
                intent.putExtra("IN_SEND_EMAIL", "1".equals(event.optString("isAdmin")) ? ("guest".equals(type) ? "1" : "maybe".equals(type) ? "3" : "2") : "0");
                startActivity(intent);
            }
        };
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == EDIT_EVENT && resultCode == RESULT_OK) {
            getEventDetail();
        }
    }

    @Override
    public void manageAppBar(ActionBar actionBar, Toolbar toolbar, ActionBarDrawerToggle drawerToggle) {
        super.manageAppBar(actionBar, toolbar, drawerToggle);
        this.toolbar = toolbar;
        toolbar.setTitle(getIntent().getStringExtra("IN_EVENT_TITLE"));
    }

    private void getEventDetail() {
        SmartUtils.showLoadingDialog(this);
        HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> requestParams = new HashMap<>();
        requestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, this);
        requestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
        requestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "getEventDetail");
        requestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);
        JSONObject requestJson = new JSONObject();
        try {
            requestJson.put("extName", "jomsocial");
            requestJson.put("extView", "event");
            requestJson.put("extTask", "detail");
            JSONObject taskData = new JSONObject();
            taskData.put("eventID", IN_EVENT_ID);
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
                        event = response.getJSONObject("event");
                        txtEventTitle.setText(event.getString("title"));
                        txtEventDate.setText(SmartUtils.format(event.getString("startdate"), getString(R.string.jom_events_date_input_format), getString(R.string.jom_events_date_output_format))
                                + " - " + SmartUtils.format(event.getString("enddate"), getString(R.string.jom_events_date_input_format), getString(R.string.jom_events_date_output_format)));
                        txtEventLocation.setText(event.getString("location"));
                        txtEventDescription.setText(event.getString("description"));
                        btnEventGuests.setText(getString(R.string.event_going) + " (" + event.getString("guest") + ")");
                        btnEventMaybe.setText(getString(R.string.event_may_be_going) + " (" + event.getString("maybe") + ")");
                        btnEventNotGoing.setText(getString(R.string.event_can_not_going) + " (" + event.getString("notgoing") + ")");
                        boolean admin = "1".equals(event.getString("isAdmin"));
                        btnEventInvitations.setVisibility(admin ? View.VISIBLE : View.GONE);
                        btnEventEdit.setVisibility(admin ? View.VISIBLE : View.GONE);
                        btnEventMap.setVisibility(event.getString("lat").length() > 0 ? View.VISIBLE : View.GONE);
                        new AQuery(JomEventDetailActivity.this).id(imgEventCover).image(event.getString("cover"), true, true);
                        if (toolbar != null) {
                            toolbar.setTitle(event.getString("title"));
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
        });
        SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueMultipart(requestParams, null, "", true);
    }
}
