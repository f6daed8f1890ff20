/*
 * Shows the "waiting" members of one event as a paged list and lets the viewer approve or remove
 * each one. initComponents reads the event id and title from the intent and sets up the
 * RecyclerView; prepareViews then sends the first members request, and its 200 response replaces
 * allMembersData and installs the adapter. A scroll listener asks for the next page when the end
 * of the list is visible, adding a null row as a loading footer while that request runs. The
 * isMembersCalling flag allows only one page request at a time, and approve or remove calls drop
 * the bound row when they succeed.
 */
package com.soltadex.deeplinkin;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.androidquery.AQuery;
import com.smart.caching.SmartCaching;
import com.smart.common.IjoomerPagingProvider;
import com.smart.customviews.RoundedImageView;
import com.smart.customviews.SmartButton;
import com.smart.customviews.SmartTextView;
import com.smart.framework.AlertMagnatic;
import com.smart.framework.SmartApplication;
import com.smart.framework.SmartUtils;
import com.smart.webservice.SmartWebManager;
import com.smart.webservice.SmartWebManager.OnResponseReceivedListener;
import com.smart.webservice.SmartWebManager.REQUEST_METHOD_PARAMS;
import com.smart.webservice.SmartWebManager.REQUEST_TYPE;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class JomEventInvitationsActivity extends JomMasterActivity {

    /**
     * Event id and title from the launching intent, each defaulting to "0" when the extra is
     * absent; the id goes into every request and the title becomes the toolbar title.
     */
    private String IN_EVENT_ID,IN_EVENT_TITLE;

    private RecyclerView lstEventInvitations;
    /**
     * Loads the member avatars in onBindViewHolder.
     */
    private AQuery aQuery;

    private SmartCaching smartCaching;
    /**
     * Holds the page number and paging limits; the first request restores its settings, and each
     * 200 response updates it from pageLimit and total.
     */
    private IjoomerPagingProvider membersPagingProvider;

    /**
     * Created only when the first response returns at least one member, so it stays null when the
     * first page is empty or fails.
     */
    private RecyclerViewMembersAdapter recyclerViewMembersAdapter;
    private LinearLayoutManager linearLayoutManagerMembers;
    /**
     * Backing list for the adapter. Member rows are ContentValues, and a null entry marks the
     * loading footer; the first response replaces this list object rather than filling it.
     */
    private ArrayList<ContentValues> allMembersData = new ArrayList<>();

    /**
     * Starts true, so scrolling cannot request a page before the first response arrives. Only a
     * 200 response sets it back to false, which means a failed page leaves further scroll loads
     * blocked.
     */
    private boolean isMembersCalling = true;
    /**
     * Initialize Activity Components
     */
    @Override
    public void initComponents() {
        super.initComponents();
        // Must run before the list request is built, because the request reads IN_EVENT_ID.
        getIntentData();

        aQuery = new AQuery(this);
        smartCaching = new SmartCaching(this);
        membersPagingProvider = new IjoomerPagingProvider(this);

        //Invitations list
        lstEventInvitations = (RecyclerView) findViewById(R.id.lstEventInvitations);

        // Adding or removing rows never changes the RecyclerView's own size, so it can skip
        // measuring itself again when rows change.
        lstEventInvitations.setHasFixedSize(true);
        linearLayoutManagerMembers = new LinearLayoutManager(this);
        lstEventInvitations.setLayoutManager(linearLayoutManagerMembers);

    }

    /**
     * Prepare Views to be displayed.
     */
    @Override
    public void prepareViews() {
        super.prepareViews();
        // Sends the first page request; the adapter is attached only when this request's response
        // arrives.
        eventAllMemberList();
    }

    /**
     * set Action Listeners to the Actionable View Objects.
     */
    @Override
    public void setActionListeners() {
        super.setActionListeners();


        lstEventInvitations.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // These three values find the end of the list. For example, if the first visible
                // row is 7, 3 rows are shown and there are 10 items, then 7 + 3 >= 10 and a load
                // is due.
                int first_visible_items = linearLayoutManagerMembers.findFirstVisibleItemPosition();
                int visibleItemCount = linearLayoutManagerMembers.getChildCount();
                int totalItemCount = linearLayoutManagerMembers.getItemCount();

                // totalItemCount is 0 while no adapter is set, so an empty or failed first page
                // never starts paging here.
                if (first_visible_items + visibleItemCount >= totalItemCount && totalItemCount > 1) {
                    if (!isMembersCalling && membersPagingProvider.hasNextPage()) {
                        // Set before the request is queued so that the next onScrolled calls,
                        // which come quickly, do not start a second request.
                        isMembersCalling = true;
                        // null entry shows the loading footer
                        allMembersData.add(null);
                        try {
                            // The insert notification is posted rather than called directly,
                            // because RecyclerView does not accept adapter changes in the middle
                            // of its scroll callback.
                            recyclerView.post(new Runnable() {
                                public void run() {
                                    recyclerViewMembersAdapter.notifyItemInserted(allMembersData.size() - 1);
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Builds the same request as eventAllMemberList, but with the provider's
                        // current page number. Unlike the first load, it passes no unnormalized
                        // fields to parseResponse.
                        HashMap<REQUEST_METHOD_PARAMS, Object> smartWebHashMap = new HashMap<REQUEST_METHOD_PARAMS, Object>();
                        smartWebHashMap.put(REQUEST_METHOD_PARAMS.CONTEXT, JomEventInvitationsActivity.this);
                        smartWebHashMap.put(REQUEST_METHOD_PARAMS.SHOW_SNACKBAR, false);
                        smartWebHashMap.put(REQUEST_METHOD_PARAMS.REQUEST_TYPES, REQUEST_TYPE.JSON_OBJECT);
                        smartWebHashMap.put(REQUEST_METHOD_PARAMS.TAG, "getEventInvitations");
                        smartWebHashMap.put(REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);
                        // The body is a JSON object with extName, extView, extTask and a nested
                        // taskData. If filling taskData throws, the Throwable is swallowed and a
                        // partly filled taskData is still sent.
                        JSONObject params = new JSONObject();
                        try {
                            params.put("extName", "jomsocial");
                            params.put("extView", "event");
                            params.put("extTask", "members");
                            JSONObject taskData = new JSONObject();
                            try {
                                taskData.put("pageNO", membersPagingProvider.getPageNo());
                                taskData.put("uniqueID", IN_EVENT_ID);
                                taskData.put("type", "waiting");
                            } catch (Throwable t) {
                            }
                            params.put("taskData", taskData);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        smartWebHashMap.put(REQUEST_METHOD_PARAMS.PARAMS, params);

                        smartWebHashMap.put(REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new OnResponseReceivedListener() {
                            @Override
                            public void onResponseReceived(JSONObject response, boolean isfromCache, int responseCode) {
                                // The footer is always the last entry, so it is removed first on
                                // both success and error. With 10 rows plus the footer, index 10
                                // is removed and notifyItemRemoved(10) uses the new size, which
                                // equals the old footer index.
                                allMembersData.remove(allMembersData.size() - 1);
                                recyclerViewMembersAdapter.notifyItemRemoved(allMembersData.size());

                                if (responseCode == 200) {
                                    // Only a 200 response unblocks paging. A non-200 reply removes
                                    // the footer but leaves isMembersCalling true.
                                    isMembersCalling = false;
                                    try {
                                        // Refreshes the paging limits from this page, so that
                                        // hasNextPage decides whether another scroll load may
                                        // start.
                                        membersPagingProvider.setPagingParams(response.getInt("pageLimit"), response.getInt("total"));
                                        ArrayList<ContentValues> groupActivityData = smartCaching.parseResponse(response.getJSONArray("members"), "groupMembersTable").get("groupMembersTable");
                                        // New rows are appended after the existing ones, and
                                        // notifyDataSetChanged rebinds every row, including their
                                        // captured positions.
                                        allMembersData.addAll(groupActivityData);
                                        recyclerViewMembersAdapter.notifyDataSetChanged();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            @Override
                            public void onResponseError() {
                                // An error only removes the footer row; isMembersCalling stays
                                // true.
                                allMembersData.remove(allMembersData.size() - 1);
                                recyclerViewMembersAdapter.notifyItemRemoved(allMembersData.size());
                            }
                        });
                        // Queues the request; the listener above runs when the response or the
                        // error comes back.
                        SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueMultipart(smartWebHashMap, null, "", false);
                    }
                }
            }
        });
    }

    /**
     * getting data from previous Activity (using intents).
     */
    private void getIntentData() {
        // Each extra is read twice. A missing extra becomes "0", so with no title extra the
        // toolbar shows "0".
        IN_EVENT_ID = getIntent().getStringExtra("IN_EVENT_ID") == null ? "0" : getIntent().getStringExtra("IN_EVENT_ID");
        IN_EVENT_TITLE = getIntent().getStringExtra("IN_EVENT_TITLE") == null ? "0" : getIntent().getStringExtra("IN_EVENT_TITLE");
    }


    /**
     * Get waiting Event Member data from server.
     */
    private void eventAllMemberList() {

            // The loading dialog covers the first load and is hidden in both callbacks below.
            SmartUtils.showLoadingDialog(this);
            // Restores the provider's paging settings before getPageNo is read, so the first
            // request uses the page it reports after that.
            membersPagingProvider.restorePagingSettings();
            // Passed to parseResponse for the first page only; the scroll load parses without it.
            final String[] unNormalizedFields = new String[]{"adminAccess"};

            HashMap<REQUEST_METHOD_PARAMS, Object> smartWebHashMap = new HashMap<REQUEST_METHOD_PARAMS, Object>();
            smartWebHashMap.put(REQUEST_METHOD_PARAMS.CONTEXT, this);
            smartWebHashMap.put(REQUEST_METHOD_PARAMS.SHOW_SNACKBAR, false);
            smartWebHashMap.put(REQUEST_METHOD_PARAMS.REQUEST_TYPES, REQUEST_TYPE.JSON_OBJECT);
            smartWebHashMap.put(REQUEST_METHOD_PARAMS.TAG, "getEventInvitations");
            smartWebHashMap.put(REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);
            JSONObject params = new JSONObject();
            try {
                params.put("extName", "jomsocial");
                params.put("extView", "event");
                params.put("extTask", "members");
                JSONObject taskData = new JSONObject();
                try {
                    taskData.put("pageNO", membersPagingProvider.getPageNo());
                    taskData.put("uniqueID", IN_EVENT_ID);
                    taskData.put("type", "waiting");
                } catch (Throwable t) {
                }
                params.put("taskData", taskData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            smartWebHashMap.put(REQUEST_METHOD_PARAMS.PARAMS, params);

            smartWebHashMap.put(REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new OnResponseReceivedListener() {
                @Override
                public void onResponseReceived(JSONObject response, boolean isfromCache, int responseCode) {
                    // On a non-200 reply only the dialog is hidden: no adapter is set and paging
                    // stays blocked.
                    if (responseCode == 200) {
                        isMembersCalling = false;
                        try {
                            membersPagingProvider.setPagingParams(response.getInt("pageLimit"), response.getInt("total"));
                            HashMap<String, ArrayList<ContentValues>> eventMemberData = smartCaching.parseResponse(response.getJSONArray("members"), "groupMembersTable", unNormalizedFields);
                            // Replaces the list with the parsed rows, which may be null if
                            // parseResponse gives no entry for "groupMembersTable".
                            allMembersData = eventMemberData.get("groupMembersTable");

                            // The adapter is installed only for a non-empty result. Otherwise the
                            // list shows no rows, and the scroll listener's item count stays 0.
                            if (allMembersData != null && allMembersData.size() > 0) {
                                recyclerViewMembersAdapter = new RecyclerViewMembersAdapter();
                                lstEventInvitations.setAdapter(recyclerViewMembersAdapter);
                            }

                        } catch (JSONException e) {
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
            SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueMultipart(smartWebHashMap, null, "", false);
    }

    /**
     * Remove Member From Event.
     * @param EVENT_ID  EVENT ID of required Event
     * @param MEMBER_ID MEMBER ID to remove.
     * @param MEMBER_NAME MEMBER NAME for Display.
     * @param position  Position for notify Adapter.
     *
     * @see RecyclerViewMembersAdapter#onBindViewHolder(RecyclerView.ViewHolder, int)
     */
    private void removeMember(final String EVENT_ID, final String MEMBER_ID, final String MEMBER_NAME, final int position) {

        // The confirm text is built as the remove prefix, then the member name, then the
        // from-this-event suffix. The request is sent only from PositiveMethod.
        SmartUtils.getConfirmDialog(this,
                getString(R.string.event_remove_guest),
                getString(R.string.jom_advance_search_remove) + MEMBER_NAME + getString(R.string.jom_from_this_event),
                getString(R.string.yes),
                getString(R.string.no),
                false,
                new AlertMagnatic() {
                    @Override
                    public void PositiveMethod(DialogInterface dialog, int id) {

                        // Progress dialog shown while the removal request runs; each callback
                        // hides it.
                        SmartUtils.showProgressDialog(JomEventInvitationsActivity.this, getString(R.string.dialog_loading_please_wait), true);

                        HashMap<REQUEST_METHOD_PARAMS, Object> smartWebHashMap = new HashMap<REQUEST_METHOD_PARAMS, Object>();
                        smartWebHashMap.put(REQUEST_METHOD_PARAMS.CONTEXT, JomEventInvitationsActivity.this);
                        smartWebHashMap.put(REQUEST_METHOD_PARAMS.REQUEST_TYPES, REQUEST_TYPE.JSON_OBJECT);
                        // Reuses the approveEventMember tag; the action the server carries out is
                        // chosen by extTask "removeMember".
                        smartWebHashMap.put(REQUEST_METHOD_PARAMS.TAG, "approveEventMember");
                        smartWebHashMap.put(REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);
                        JSONObject params = new JSONObject();
                        try {
                            params.put("extName", "jomsocial");
                            params.put("extView", "event");
                            params.put("extTask", "removeMember");
                            JSONObject taskData = new JSONObject();
                            try {
                                taskData.put("uniqueID", EVENT_ID);
                                taskData.put("memberID", MEMBER_ID);
                            } catch (Throwable t) {
                            }
                            params.put("taskData", taskData);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        smartWebHashMap.put(REQUEST_METHOD_PARAMS.PARAMS, params);

                        smartWebHashMap.put(REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new OnResponseReceivedListener() {
                            @Override
                            public void onResponseReceived(JSONObject response, boolean isfromCache, int responseCode) {
                                if (responseCode == 200) {
                                    // A 200 reply sets the reload flag in SmartUtils, then drops
                                    // the row at the position captured when the row was bound.
                                    SmartUtils.setIsReloadRequired(true);
                                    allMembersData.remove(position);
                                    // A full notify rebinds every row, so each click listener
                                    // picks up its position again after the list shifts.
                                    recyclerViewMembersAdapter.notifyDataSetChanged();
                                }
                                SmartUtils.hideProgressDialog();
                            }

                            @Override
                            public void onResponseError() {
                                SmartUtils.hideProgressDialog();
                            }
                        });
                        // Same queue call as the list requests, but the last argument is true
                        // here.
                        SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueMultipart(smartWebHashMap, null, "", true);
                    }

                    // Choosing No does nothing; the list is not changed.
                    @Override
                    public void NegativeMethod(DialogInterface dialog, int id) {

                    }
                });

    }



    /**
     * Approving Invitation Request of a Member.
     * @param EVENT_ID  EVENT ID of required Event
     * @param MEMBER_ID MEMBER ID to approve.
     * @param position  Position for notify Adapter.
     *
     * @see RecyclerViewMembersAdapter#onBindViewHolder(RecyclerView.ViewHolder, int)
     */
    private void approveMember(final String EVENT_ID, final String MEMBER_ID, final int position) {
        // Approval sends no confirmation dialog and goes straight to the server with the captured
        // position.
        SmartUtils.showProgressDialog(this, getString(R.string.dialog_loading_please_wait), true);

        HashMap<REQUEST_METHOD_PARAMS, Object> smartWebHashMap = new HashMap<REQUEST_METHOD_PARAMS, Object>();
        smartWebHashMap.put(REQUEST_METHOD_PARAMS.CONTEXT, this);
        smartWebHashMap.put(REQUEST_METHOD_PARAMS.REQUEST_TYPES, REQUEST_TYPE.JSON_OBJECT);
        smartWebHashMap.put(REQUEST_METHOD_PARAMS.TAG, "approveEventMember");
        smartWebHashMap.put(REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);
        JSONObject params = new JSONObject();
        try {
            params.put("extName", "jomsocial");
            params.put("extView", "event");
            // Same request shape as removal; only extTask differs.
            params.put("extTask", "approveMember");
            JSONObject taskData = new JSONObject();
            try {
                taskData.put("uniqueID", EVENT_ID);
                taskData.put("memberID", MEMBER_ID);
            } catch (Throwable t) {
            }
            params.put("taskData", taskData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        smartWebHashMap.put(REQUEST_METHOD_PARAMS.PARAMS, params);

        smartWebHashMap.put(REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(JSONObject response, boolean isfromCache, int responseCode) {
                // A 200 reply sets the reload flag and removes the row, as removal does. Any other
                // reply or an error only hides the progress dialog.
                if (responseCode == 200) {
                    SmartUtils.setIsReloadRequired(true);
                    allMembersData.remove(position);
                    recyclerViewMembersAdapter.notifyDataSetChanged();
                }
                SmartUtils.hideProgressDialog();
            }

            @Override
            public void onResponseError() {
                SmartUtils.hideProgressDialog();
            }
        });
        SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueMultipart(smartWebHashMap, null, "", true);
    }


    /**
     * Set Toolbar(AppBar) Views.
     *
     * @param actionBar    ActionBar of Activity
     * @param toolbar       Toolbar of Activity
     * @param actionBarDrawerToggle
     */
    @Override
    public void manageAppBar(ActionBar actionBar, Toolbar toolbar, ActionBarDrawerToggle actionBarDrawerToggle) {
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDefaultDisplayHomeAsUpEnabled(true);
        // The event title is the toolbar title, with a fixed subtitle under it.
        toolbar.setTitle(IN_EVENT_TITLE);
        toolbar.setSubtitle(getString(R.string.event_invitation_requests));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The Up arrow finishes the activity, running its exit transition if one is set.
                supportFinishAfterTransition();
            }
        });
    }


    /**
     * Setting the layout where all the Views are located.
     *
     * @return Layout ID.
     */

    @Override
    public int getLayoutID() {
        // Layout that must contain R.id.lstEventInvitations, which initComponents looks up.
        return R.layout.jom_group_event_invitations;
    }

    /**
     * Displays allMembersData directly, with two row kinds: member rows for non-null entries and a
     * progress footer for a null entry.
     */
    private class RecyclerViewMembersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * View type values used by getItemViewType and onCreateViewHolder. Any type other than
         * VIEW_ITEM inflates the footer.
         */
        private final int VIEW_ITEM = 1;
        private final int VIEW_PROGRESS = 0;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder;
            // Member rows use the invitation list item layout; every other type gets the
            // jom_footer layout with a ProgressBar.
            if (viewType == VIEW_ITEM) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.jom_group_event_member_invitation_list_item, parent, false);
                viewHolder = new ViewHolder(v);
            } else {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.jom_footer, parent, false);
                viewHolder = new ProgressViewHolder(v);
            }
            return viewHolder;
        }

        @Override
        public int getItemViewType(int position) {
            // A null entry is the footer that the scroll listener adds, so its type decides the
            // holder type.
            return allMembersData.get(position) != null ? VIEW_ITEM : VIEW_PROGRESS;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            // Checking the holder class matches the choice in getItemViewType: member rows bind
            // their data, the footer only starts its spinner.
            if (holder instanceof ViewHolder) {
                final ViewHolder h = (ViewHolder) holder;
                final ContentValues row = allMembersData.get(position);

                h.txtGroupMemberName.setText(row.getAsString("user_name"));
                // The two true arguments passed to AQuery's image call are its memory and file
                // cache flags.
                aQuery.id(h.imgGroupMemberAvatar).image(row.getAsString("user_avatar"), true, true);

                // More than one friend uses R.string.friend, otherwise R.string.member_friend. For
                // example, 3 gives "3 " followed by the friend string, and 1 uses member_friend.
                if (row.getAsInteger("friendsCount") > 1) {
                    h.txtGroupMemberMutualFriends.setText(row.getAsString("friendsCount") + " " + getString(R.string.friend));
                } else {
                    h.txtGroupMemberMutualFriends.setText(row.getAsString("friendsCount") + " " + getString(R.string.member_friend));
                }

                h.btnReject.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Reject goes through removeMember, which asks for confirmation before
                        // sending; the bound position decides which row leaves the list on
                        // success.
                        removeMember(IN_EVENT_ID, row.getAsString("user_id"), row.getAsString("user_name"), position);
                    }
                });

                h.btnAccept.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Accept calls approveMember right away with the member's user_id and the
                        // bound position.
                        approveMember(IN_EVENT_ID, row.getAsString("user_id"), position);
                    }
                });

                h.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap opens the profile only when profile_access equals "1", ignoring
                        // case; any other value does nothing.
                        if(row.getAsString("profile_access").equalsIgnoreCase("1"))
                            gotoProfile(row.getAsString("user_id"));
                    }
                });
            } else {
                ProgressViewHolder progressViewHolder = (ProgressViewHolder) holder;
                // The footer row only needs its indeterminate spinner turned on.
                progressViewHolder.progressBar.setIndeterminate(true);
            }
        }

        @Override
        public int getItemCount() {
            // The count includes the footer entry while a page is loading.
            return allMembersData.size();
        }

        /**
         * Holds the avatar, name, friend-count text and the two action buttons of one member row.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public RoundedImageView imgGroupMemberAvatar;
            public SmartTextView txtGroupMemberName, txtGroupMemberMutualFriends;
            public SmartButton btnAccept, btnReject;

            public ViewHolder(View v) {
                super(v);
                imgGroupMemberAvatar = (RoundedImageView)v.findViewById(R.id.imgGroupMemberAvatar);
                txtGroupMemberName = (SmartTextView)v.findViewById(R.id.txtGroupMemberName);
                txtGroupMemberMutualFriends = (SmartTextView)v.findViewById(R.id.txtGroupMemberMutualFriends);
                btnAccept = (SmartButton)v.findViewById(R.id.btnAccept);
                btnReject = (SmartButton)v.findViewById(R.id.btnReject);
            }
        }

        /**
         * Holder for the loading footer, wrapping the layout's progressBar.
         */
        public class ProgressViewHolder extends RecyclerView.ViewHolder {
            public ProgressBar progressBar;

            public ProgressViewHolder(View v) {
                super(v);
                progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
            }
        }
    }
}
