/*
 * Shows a group's pending member requests, fetched page by page from the jomsocial web service,
 * and lets the user accept or reject each one. initComponents reads the intent extras and builds
 * the RecyclerView, paging provider, cache parser and image loader; prepareViews loads the first
 * page, which replaces allMembersData and attaches the adapter; setActionListeners adds a scroll
 * listener that appends later pages. allMembersData backs the adapter, and a null entry in it
 * stands for the loading footer row. isMembersCalling blocks paging while a request is out, and
 * accept and reject each drop their row once the server answers 200.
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

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class JomGroupInvitationsActivity extends JomMasterActivity {


    //---------------- Resource view's reference variables ----------------//

    private RecyclerView lstGroupInvitations;       // reference variable of the RecyclerView used to display the list of the members.

    /**
     * Falls back to "0" when the intent lacks the extra, and is sent as uniqueID in every request
     * from this screen.
     */
    private String IN_GROUP_ID;                     // id of the group whose pending member requests are listed.
    /**
     * Used as the toolbar title in manageAppBar, falling back to "0" when the extra is absent.
     */
    private String IN_GROUP_TITLE;                  // reference variable to get the Invite group title.

    //---------------- Local reference Variables ----------------//

    private IjoomerPagingProvider membersPagingProvider;    // reference object of the class IjoomerPagingProvider used to get and store the page values for the members.
    private LinearLayoutManager linearLayoutManagerMembers; // reference object of the class LinearLayoutManager used to set the linear layout manager for the members recycler view.
    /**
     * Loads each row's avatar from its URL in onBindViewHolder.
     */
    private AQuery aQuery;
    private RecyclerViewMembersAdapter recyclerViewMembersAdapter;      // reference object of the class RecyclerViewMembersAdapter used to set the adapter for the members recycler view.
    private SmartCaching smartCaching;                                  // reference object of the SmartCaching class that will allow us to cache the data fetched from the server.


    //---------------- ArrayList for the adapters ----------------//

    private ArrayList<ContentValues> allMembersData = new ArrayList<>();       // reference variable of the ArrayList which will hold the data for members.

    //---------------- Web services flags ----------------//

    private boolean isMembersCalling = true; // variable to identify whether members data is getting loaded from server or not.

    //---------------- Members ----------------//

    @Override
    public void initComponents() {
        super.initComponents();

        // Must run before any request or the toolbar reads IN_GROUP_ID or IN_GROUP_TITLE.
        getIntentData();

        aQuery = new AQuery(this);

        smartCaching = new SmartCaching(JomGroupInvitationsActivity.this);

        //------- For members -------//
        membersPagingProvider = new IjoomerPagingProvider(JomGroupInvitationsActivity.this);

        // The list uses the view id lstEventInvitations from the layout returned by getLayoutID.
        lstGroupInvitations = (RecyclerView) findViewById(R.id.lstEventInvitations);
        lstGroupInvitations.setHasFixedSize(true);

        // Kept in a field because the scroll listener asks it for the visible and total item
        // positions.
        linearLayoutManagerMembers = new LinearLayoutManager(JomGroupInvitationsActivity.this);
        lstGroupInvitations.setLayoutManager(linearLayoutManagerMembers);
    }

    @Override
    public void prepareViews() {
        super.prepareViews();

        // Requests the first page; the adapter is attached only once that response holds at least
        // one row.
        groupAllMemberList();
    }

    @Override
    public void setActionListeners() {
        super.setActionListeners();

        // Scroll-driven paging: near the end of the list, a footer row is shown and the next page
        // of requests is fetched and appended.
        lstGroupInvitations.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(final RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int firstVisibleItem = linearLayoutManagerMembers.findFirstVisibleItemPosition();
                int visibleItemCount = linearLayoutManagerMembers.getChildCount();
                int totalItemCount = linearLayoutManagerMembers.getItemCount();

                // Example: first visible item 15, 5 children shown, 20 items in all gives 15 + 5
                // >= 20, so the next page is fetched. It also requires more than one item, no
                // request in flight and a next page from the provider. isMembersCalling starts
                // true and first turns false on a 200 first page, so no paging happens before
                // that.
                if ((firstVisibleItem + visibleItemCount >= totalItemCount) && totalItemCount > 1 && !isMembersCalling && membersPagingProvider.hasNextPage()) {

                    // Set before the request goes out, so the many onScrolled calls that follow
                    // cannot start a second request for the same page.
                    isMembersCalling = true;

                    // The null entry makes getItemViewType return the progress view type for the
                    // last row.
                    allMembersData.add(null);

                    try {
                        // The insert notice is posted to run after this scroll callback, since
                        // RecyclerView rejects adapter change notices made while it is inside a
                        // scroll callback.
                        recyclerView.post(new Runnable() {
                            @Override
                            public void run() {
                                recyclerViewMembersAdapter.notifyItemInserted(allMembersData.size() - 1);
                            }
                        });
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }


                    // Same request shape as groupAllMemberList, so a later page comes back in the
                    // same form as the first one.
                    HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> params = new HashMap<>();
                    params.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, JomGroupInvitationsActivity.this);
                    params.put(SmartWebManager.REQUEST_METHOD_PARAMS.SHOW_SNACKBAR, false);
                    params.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
                    params.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "getGroupInvitations");
                    params.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);

                    JSONObject jsonRequest = new JSONObject();
                    try {
                        jsonRequest.put("extName", "jomsocial");
                        jsonRequest.put("extView", "group");
                        jsonRequest.put("extTask", "members");

                        JSONObject taskData = new JSONObject();

                        try {
                            // Sends the current page number held by the paging provider.
                            taskData.put("pageNO", membersPagingProvider.getPageNo());
                            taskData.put("uniqueID", IN_GROUP_ID);
                            taskData.put("waiting", "1");

                        } catch (Throwable ex) {
                        }

                        jsonRequest.put("taskData", taskData);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    params.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, jsonRequest);
                    params.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
                        @Override
                        public void onResponseReceived(JSONObject response, boolean isCachedResponse, int responseCode) {

                            // The footer added before the request is always the last entry, so it
                            // is removed first whatever the response code is.
                            allMembersData.remove(allMembersData.size()-1);
                            // After the removal, size equals the footer's old index. Example: 21
                            // entries with the footer at 20 shrink to 20, so position 20 is
                            // reported removed.
                            recyclerViewMembersAdapter.notifyItemRemoved(allMembersData.size());

                            if (responseCode == 200) {

                                // Paging opens again only on a 200; other codes leave
                                // isMembersCalling as it is.
                                isMembersCalling = false;

                                try {
                                    // pageLimit and total from the response feed the provider that
                                    // hasNextPage checks on the next scroll.
                                    membersPagingProvider.setPagingParams(response.getInt("pageLimit"), response.getInt("total"));

                                    HashMap<String, ArrayList<ContentValues>> parsedList = smartCaching.parseResponse(response.getJSONArray("members"), "groupMembersTable");

                                    ArrayList<ContentValues> parsedResponse = parsedList.get("groupMembersTable");

                                    // Appends the new rows after the existing ones in the same
                                    // list object the adapter reads.
                                    allMembersData.addAll(parsedResponse);

                                    recyclerViewMembersAdapter.notifyDataSetChanged();

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onResponseError() {
                            // The footer goes and paging reopens, so a later scroll can ask again.
                            allMembersData.remove(allMembersData.size()-1);
                            recyclerViewMembersAdapter.notifyItemRemoved(allMembersData.size());
                            isMembersCalling = false;
                        }
                    });

                    // Queues the request on the shared SmartWebManager; the listener above handles
                    // both the result and the error.
                    SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueMultipart(params, null, "", false);
                }
            }
        });
    }

    //---------------- Intent Data ----------------//

    private void getIntentData() {
        // Each extra is read twice; a null result becomes "0" so later code and the JSON request
        // never get null here.
        IN_GROUP_ID = getIntent().getStringExtra("IN_GROUPID") == null ? "0" : getIntent().getStringExtra("IN_GROUPID");
        IN_GROUP_TITLE = getIntent().getStringExtra("IN_GROUP_TITLE") == null ? "0" : getIntent().getStringExtra("IN_GROUP_TITLE");
    }


    //---------------- Methods for the Members ----------------//

    private void groupAllMemberList() {

        // The loading dialog is hidden in both callbacks below, on success, on a non-200 code and
        // on error.
        SmartUtils.showLoadingDialog(JomGroupInvitationsActivity.this);

        // Applies the provider's stored paging settings before getPageNo is read for the first
        // request.
        membersPagingProvider.restorePagingSettings();

        // Passed to parseResponse for this first-page parse.
        final String[] unNormalizedFields = {"adminAccess"};


        HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> params = new HashMap<>();
        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, JomGroupInvitationsActivity.this);
        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.SHOW_SNACKBAR, false);
        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "getGroupInvitations");
        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);

        JSONObject jsonRequest = new JSONObject();
        try {
            jsonRequest.put("extName", "jomsocial");
            jsonRequest.put("extView", "group");
            jsonRequest.put("extTask", "members");

            JSONObject taskData = new JSONObject();

            try {
                taskData.put("pageNO", membersPagingProvider.getPageNo());
                taskData.put("uniqueID", IN_GROUP_ID);
                taskData.put("waiting", "1");

            } catch (Throwable ex) {
            }

            jsonRequest.put("taskData", taskData);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, jsonRequest);
        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(JSONObject response, boolean isCachedResponse, int responseCode) {
                if (responseCode == 200) {

                    // Opens scroll paging, which isMembersCalling's initial true value had blocked
                    // until now.
                    isMembersCalling = false;

                    try {
                        membersPagingProvider.setPagingParams(response.getInt("pageLimit"), response.getInt("total"));

                        HashMap<String, ArrayList<ContentValues>> parsedList = smartCaching.parseResponse(response.getJSONArray("members"), "groupMembersTable", unNormalizedFields);

                        // Replaces the list object itself, so the adapter, which reads the field,
                        // sees the new rows.
                        allMembersData = parsedList.get("groupMembersTable");

                        // With no rows no adapter is set, so the item count stays 0 and the scroll
                        // check never reaches the adapter, which is still null.
                        if (allMembersData != null && allMembersData.size() > 0) {

                            recyclerViewMembersAdapter = new RecyclerViewMembersAdapter();
                            lstGroupInvitations.setAdapter(recyclerViewMembersAdapter);
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }

                // Runs for every response code, so the dialog never stays open after a reply.
                SmartUtils.hideLoadingDialog();
            }

            @Override
            public void onResponseError() {
                SmartUtils.hideLoadingDialog();
            }
        });

        SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueMultipart(params, null, "", false);

    }

    //---------------- Remove Member ----------------//

    private void removeMember(final String groupID, final String memberID, final String userName, final int position){

        // The removal request is sent only from PositiveMethod; choosing No leaves the list
        // untouched. The message is built by joining two strings around the user name.
        SmartUtils.getConfirmDialog(this, getString(R.string.event_remove_guest), getString(R.string.jom_advance_search_remove)+userName+getString(R.string.jom_from_this_event), getString(R.string.yes), getString(R.string.no), false, new AlertMagnatic() {
            @Override
            public void PositiveMethod(DialogInterface dialog, int id) {

                // The progress dialog is closed in both response callbacks.
                SmartUtils.showProgressDialog(JomGroupInvitationsActivity.this, getString(R.string.dialog_loading_please_wait), true);

                HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> params = new HashMap<>();
                params.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, JomGroupInvitationsActivity.this);
                params.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
                params.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "rejectGroupMember");
                params.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);

                JSONObject jsonRequest = new JSONObject();
                try {
                    jsonRequest.put("extName", "jomsocial");
                    jsonRequest.put("extView", "group");
                    jsonRequest.put("extTask", "removeMember");

                    JSONObject taskData = new JSONObject();

                    try {
                        taskData.put("uniqueID", groupID);
                        taskData.put("memberID", memberID);

                    } catch (Throwable ex) {
                    }

                    jsonRequest.put("taskData", taskData);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                params.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, jsonRequest);
                params.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
                    @Override
                    public void onResponseReceived(JSONObject response, boolean isCachedResponse, int responseCode) {
                        if (responseCode == 200) {

                            // Sets SmartUtils' reload flag after the server confirms the removal.
                            SmartUtils.setIsReloadRequired(true);

                            // position was captured when the row was bound. notifyDataSetChanged
                            // rebinds every row, so each click listener gets its new position
                            // after a row is removed.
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

                // Unlike the list requests, this one passes true as the last argument to
                // addToRequestQueueMultipart.
                SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueMultipart(params, null, "", true);
            }

            @Override
            public void NegativeMethod(DialogInterface dialog, int id) {
            }
        });
    }

    //---------------- Approve Member ----------------//

    private void approveMember(String groupID, String memberID, final int position){
        // Unlike removeMember, approval is sent straight away with no confirm dialog.
        SmartUtils.showProgressDialog(this, getString(R.string.dialog_loading_please_wait), true);

        HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> params = new HashMap<>();
        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, JomGroupInvitationsActivity.this);
        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "approveGroupMember");
        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);

        JSONObject jsonRequest = new JSONObject();
        try {
            jsonRequest.put("extName", "jomsocial");
            jsonRequest.put("extView", "group");
            jsonRequest.put("extTask", "approveMember");

            JSONObject taskData = new JSONObject();

            try {
                taskData.put("uniqueID", groupID);
                taskData.put("memberID", memberID);

            } catch (Throwable ex) {
            }

            jsonRequest.put("taskData", taskData);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, jsonRequest);
        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(JSONObject response, boolean isCachedResponse, int responseCode) {
                if (responseCode == 200) {

                    // Sets the same reload flag as a removal, and the row is dropped the same way.
                    SmartUtils.setIsReloadRequired(true);

                    // The approved row leaves the pending list; rebinding refreshes the positions
                    // captured by the other rows' listeners.
                    allMembersData.remove(position);
                    recyclerViewMembersAdapter.notifyDataSetChanged();

                }

                SmartUtils.hideProgressDialog();
            }

            @Override
            public void onResponseError() {
                // On error the row stays in place and only the dialog is closed.
                SmartUtils.hideProgressDialog();
            }
        });

        SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueMultipart(params, null, "", true);
    }

    //---------------- Recycler View Adapter for RecyclerViewMembersAdapter ----------------//

    /**
     * Adapter for the pending member requests of the group.
     */
    private class RecyclerViewMembersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Returned by getItemViewType for real rows and matched in onCreateViewHolder.
         */
        private final int VIEW_ITEM = 1;                            // Constant used to identify the view holder.
        /**
         * Returned for the null footer entry that paging appends.
         */
        private final int VIEW_PROGRESS = 0;                        // Constant used to identify the progress view holder to show that next page is loading.

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            RecyclerView.ViewHolder vh;

            // Any view type other than VIEW_ITEM inflates the footer layout with its progress bar.
            if (viewType == VIEW_ITEM) {

                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.jom_group_event_member_invitation_list_item, parent, false);
                vh = new ViewHolder(v);

            } else {

                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.jom_footer, parent, false);
                vh = new ProgressViewHolder(v);

            }

            return vh;
        }

        @Override
        public int getItemViewType(int position) {
            // Null marks the footer added while a page loads; every other entry is a member row.
            return allMembersData.get(position) != null ? VIEW_ITEM : VIEW_PROGRESS;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

            // Decides the row kind from the holder class, which matches what onCreateViewHolder
            // built for the view type.
            if (holder instanceof ViewHolder) {

                final ViewHolder viewHolder = (ViewHolder) holder;

                // Captured as final so the click listeners below act on this row's data.
                final ContentValues rowContentValues = allMembersData.get(position);

                viewHolder.txtGroupMemberName.setText(rowContentValues.getAsString("user_name"));


                // In AQuery's image call the two true flags enable its memory and file caches for
                // the avatar.
                aQuery.id(viewHolder.imgGroupMemberAvatar).image(rowContentValues.getAsString("user_avatar"), true, true);

                // Chooses the label by count. Example: friendsCount 3 gives "3 " plus the friend
                // string; 1 or 0 gives the count plus the member_friend string.
                if(rowContentValues.getAsInteger("friendsCount")>1){
                    viewHolder.txtGroupMemberMutualFriends.setText(rowContentValues.getAsString("friendsCount")+ " "+getString(R.string.friend));
                }else {
                    viewHolder.txtGroupMemberMutualFriends.setText(rowContentValues.getAsString("friendsCount")+ " "+getString(R.string.member_friend));
                }

                viewHolder.btnReject.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Sends the group id from the intent with this row's user_id; the list
                        // changes only after a 200 reply.
                        removeMember(IN_GROUP_ID, rowContentValues.getAsString("user_id"), rowContentValues.getAsString("user_name"), position);
                    }
                });

                viewHolder.btnAccept.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        approveMember(IN_GROUP_ID, rowContentValues.getAsString("user_id"), position);
                    }
                });

                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the profile only when profile_access equals "1", ignoring case;
                        // otherwise a tap on the row does nothing.
                        if (rowContentValues.getAsString("profile_access").equalsIgnoreCase("1")) {
                            gotoProfile(rowContentValues.getAsString("user_id"));
                        }
                    }
                });


            } else {

                ProgressViewHolder progressViewHolder = (ProgressViewHolder) holder;
                // The footer only shows an indeterminate spinner and binds no data.
                progressViewHolder.progressBar.setIndeterminate(true);

            }
        }


        @Override
        public int getItemCount() {
            // Counts the footer entry too while a page is loading.
            return allMembersData.size();
        }

        //---------------- ProgressViewHolder Inner Inner Class ----------------//

        /**
         * ViewHolder to show a progress bar while paging.
         */
        public class ProgressViewHolder extends RecyclerView.ViewHolder {
            /**
             * Found by id in the jom_footer layout.
             */
            public ProgressBar progressBar;

            public ProgressViewHolder(View v) {
                super(v);
                progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
            }
        }

        //---------------- ViewHolder Inner Inner Class ----------------//

        /**
         * ViewHolder to show the details of a member request.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {

            public RoundedImageView imgGroupMemberAvatar;            // reference variable of the ImageView used to display the member avatar.

            public SmartTextView txtGroupMemberName;
            public SmartTextView txtGroupMemberMutualFriends;

            public SmartButton btnAccept;
            public SmartButton btnReject;

            /**
             * Looks up each child view once, so rebinding only sets text, images and listeners.
             */
            public ViewHolder(View itemView) {
                super(itemView);

                imgGroupMemberAvatar = (RoundedImageView) itemView.findViewById(R.id.imgGroupMemberAvatar);
                txtGroupMemberName = (SmartTextView)itemView.findViewById(R.id.txtGroupMemberName);
                txtGroupMemberMutualFriends = (SmartTextView)itemView.findViewById(R.id.txtGroupMemberMutualFriends);

                btnAccept = (SmartButton) itemView.findViewById(R.id.btnAccept);
                btnReject = (SmartButton) itemView.findViewById(R.id.btnReject);
            }
        }
    }

    @Override
    public void manageAppBar(ActionBar actionBar, Toolbar toolbar, ActionBarDrawerToggle drawerToggle) {
        // Shows the up arrow; its tap is handled by the navigation listener below.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDefaultDisplayHomeAsUpEnabled(true);

        // Title comes from the intent extra and the subtitle from a string resource.
        toolbar.setTitle(IN_GROUP_TITLE);
        toolbar.setSubtitle(getString(R.string.event_invitation_requests));

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the screen, running any shared element return transition first.
                supportFinishAfterTransition();
            }
        });

    }

    @Override
    public int getLayoutID() {
        // This layout must contain the lstEventInvitations RecyclerView looked up in
        // initComponents.
        return R.layout.jom_group_event_invitations;
    }
}
