/*
 * Shows a group's banned members in a paged RecyclerView, fetched from the server through
 * SmartWebManager, with a popup menu of actions on each row. initComponents reads the intent
 * extras and builds the helpers, and prepareViews fetches the first page into allMembersData and
 * creates the adapter. setActionListeners adds a scroll listener that appends later pages behind a
 * null footer row. Each menu action sends one request and, on a 200 response, edits or drops the
 * row at its bound position. isMembersCalling gates paging, while isLoggedInUserAdmin and ownerId
 * are filled in as rows bind and then decide which menu items show.
 */
package com.soltadex.deeplinkin;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.androidquery.AQuery;
import com.smart.caching.SmartCaching;
import com.smart.common.IjoomerPagingProvider;
import com.smart.customviews.RoundedImageView;
import com.smart.customviews.SmartTextView;
import com.smart.framework.AlertMagnatic;
import com.smart.framework.SmartApplication;
import com.smart.framework.SmartUtils;
import com.smart.webservice.SmartWebManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class JomGroupBannedMembersActivity extends JomMasterActivity {


    /**
     * The list whose scroll position drives paging; initComponents looks it up and gives it its
     * layout manager.
     */
    private RecyclerView            lstAllGroupMembers;
    /**
     * Kept in a field because the scroll listener reads the first visible position, the child
     * count and the item count from it.
     */
    private LinearLayoutManager     linearLayoutManagerMembers;
    /**
     * Stays null until a first-page response with at least one row arrives; every reload with rows
     * replaces it with a new instance.
     */
    private RecyclerViewMembersAdapter recyclerViewMembersAdapter;

    /**
     * Holds the rows every part of the activity reads and edits. The first-page load swaps in a
     * whole new list, while later pages append to the current one. A null entry is the loading
     * footer, which the adapter draws as a progress row.
     */
    private ArrayList<ContentValues> allMembersData    = new ArrayList<>();
    /**
     * Starts true so the scroll listener cannot ask for page two before the first page has
     * arrived. A 200 response or a failed page request sets it back to false.
     */
    private boolean                  isMembersCalling  = true;
    /**
     * Each extra falls back to "0" when the intent lacks it. IN_GROUP_IS_JOIN equal to "1" limits
     * some menu items to admins, IN_GROUPID goes into every group request, and IN_GROUP_TITLE
     * becomes the toolbar title.
     */
    private String                      IN_GROUP_IS_JOIN, IN_GROUPID, IN_GROUP_TITLE;
    /**
     * Set from the most recently bound row whose isOwner is "1". It stays null until such a row
     * has been bound, and while it is null the remove and admin items are not held back for any
     * row.
     */
    private String                      ownerId;
    /**
     * Supplies the page number for each request and answers hasNextPage from the pageLimit and
     * total that every 200 response stores in it.
     */
    private IjoomerPagingProvider membersPagingProvider;
    private SmartCaching smartCaching;
    private AQuery                      aQuery;
    /**
     * Only ever set to true, and only when a bound row has user_id "0" and isAdmin "1". Menus
     * opened before that row is bound treat the viewer as a non-admin.
     */
    private boolean isLoggedInUserAdmin= false;


    /**
     * getIntentData must run first so that IN_GROUPID and the other extras exist before
     * prepareViews sends the first request.
     */
    @Override
    public void initComponents() {
        super.initComponents();
        getIntentData();
        aQuery=new AQuery(this);
        smartCaching                    = new SmartCaching(this);
        membersPagingProvider           = new IjoomerPagingProvider(this);


        lstAllGroupMembers      = (RecyclerView) findViewById(R.id.lstGroupMembers);
        // setHasFixedSize tells RecyclerView that adapter changes do not alter the list's own
        // size, so it can skip relayout of the list itself on insertions and removals.
        lstAllGroupMembers.setHasFixedSize(true);
        // The scroll listener's position checks rely on this being a LinearLayoutManager.
        linearLayoutManagerMembers= new LinearLayoutManager(this);
        lstAllGroupMembers.setLayoutManager(linearLayoutManagerMembers);
    }

    /**
     * The first page is requested here. Its response creates the adapter, so no rows appear until
     * that response arrives.
     */
    @Override
    public void prepareViews() {
        super.prepareViews();
        groupAllMemberList();
    }

    @Override
    public void setActionListeners() {
        super.setActionListeners();

        // Nothing here starts before the first page: isMembersCalling begins true, and only a 200
        // reply to some request sets it false.
        lstAllGroupMembers.addOnScrollListener(new RecyclerView.OnScrollListener() {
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

                // Fires when the last item is on screen. For example, with first visible 7, 3
                // visible children and 10 items, 7 + 3 = 10 >= 10, so a load may start. Lists of
                // one item or none never page.
                if ((firstVisibleItem + visibleItemCount) >= totalItemCount
                        && totalItemCount > 1) {
                    // Blocks a second request while one is in flight, since onScrolled fires many
                    // times during a single fling.
                    if (!isMembersCalling) {
                        // isMembersCalling is set before the footer is added, so scroll events
                        // that come in during the post below cannot queue a duplicate request.
                        if (membersPagingProvider.hasNextPage()) {
                            isMembersCalling = true;

                            // The null entry becomes the progress footer through getItemViewType;
                            // the response handlers remove it again.
                            allMembersData.add(null);
                            try {
                                // The insert notification is posted rather than called directly
                                // because RecyclerView rejects adapter changes made inside a
                                // scroll callback. Any exception from the post is only printed.
                                recyclerView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        recyclerViewMembersAdapter.notifyItemInserted(allMembersData.size() - 1);
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> params = new HashMap<>();
                            params.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, JomGroupBannedMembersActivity.this);
                            params.put(SmartWebManager.REQUEST_METHOD_PARAMS.SHOW_SNACKBAR, false);
                            params.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
                            // Uses the same tag as the first-page request in groupAllMemberList.
                            params.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "getGroupBanMembers");
                            params.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);


                            // The JSON body is built the same way as the first-page load, so both
                            // requests differ only in the page number the provider hands out.
                            JSONObject jsonObject = new JSONObject();
                            try {
                                jsonObject.put("extName", "jomsocial");
                                jsonObject.put("extView", "group");
                                jsonObject.put("extTask", "banMembers");
                                JSONObject taskData = new JSONObject();
                                // Any Throwable here is swallowed, which sends taskData with only
                                // the keys put before it.
                                try {
                                    taskData.put("uniqueID",IN_GROUPID);
                                    taskData.put("pageNO", membersPagingProvider.getPageNo());
                                } catch (Throwable e) {}
                                jsonObject.put("taskData", taskData);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            params.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, jsonObject);

                            params.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
                                @Override
                                public void onResponseReceived(JSONObject response,
                                                               boolean isCachedResponse, int responseCode) {

                                    // The footer is taken off the end whatever the response code.
                                    // notifyItemRemoved gets the size after removal, which is the
                                    // footer's old index: with 10 rows plus the footer, size goes
                                    // from 11 to 10 and index 10 is removed.
                                    allMembersData.remove(allMembersData.size() - 1);
                                    recyclerViewMembersAdapter.notifyItemRemoved(allMembersData.size());
                                    // For any code other than 200, isMembersCalling stays true, so
                                    // the scroll listener sends no more page requests after such a
                                    // reply.
                                    if (responseCode == 200) {
                                        isMembersCalling = false;

                                        try {
                                            // Stored before the rows are added, so the next
                                            // scroll's hasNextPage already counts this page.
                                            membersPagingProvider.setPagingParams(response.getInt("pageLimit"), response.getInt("total"));

                                            // Unlike the first-page load, no non-cachable column
                                            // list is passed to parseResponse here.
                                            HashMap<String, ArrayList<ContentValues>> commentsData = smartCaching.parseResponse(response.getJSONArray("members"), "groupMembersTable");
                                            ArrayList<ContentValues> tempList = commentsData.get("groupMembersTable");

                                            // Appends to the current list in place, so the adapter
                                            // keeps reading the same object; notifyDataSetChanged
                                            // then redraws every row.
                                            allMembersData.addAll(tempList);
                                            recyclerViewMembersAdapter.notifyDataSetChanged();
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }

                                @Override
                                public void onResponseError() {
                                    // The footer goes and paging reopens, so a later scroll can ask again.
                                    allMembersData.remove(allMembersData.size() - 1);
                                    recyclerViewMembersAdapter.notifyItemRemoved(allMembersData.size());
                                    isMembersCalling = false;
                                }
                            });

                            // The last argument is false here and in the first-page load, and true
                            // for every menu action request.
                            SmartWebManager smartWebManager = SmartWebManager.getInstance(getApplicationContext());
                            smartWebManager.addToRequestQueueMultipart(params, null, "", false);
                        }
                    }
                }
            }
        });
    }

    /**
     * Each extra is read twice, once for the null check and once for the value; a missing extra
     * becomes "0".
     */
    private void getIntentData()
    {
        IN_GROUP_IS_JOIN    = getIntent().getStringExtra("IN_GROUP_IS_JOIN")==null?"0":getIntent().getStringExtra("IN_GROUP_IS_JOIN");
        IN_GROUPID          = getIntent().getStringExtra("IN_GROUPID")==null?"0":getIntent().getStringExtra("IN_GROUPID");
        IN_GROUP_TITLE      = getIntent().getStringExtra("IN_GROUP_TITLE")==null?"0":getIntent().getStringExtra("IN_GROUP_TITLE");
    }
    /**
     * Fetches the first page and rebuilds the list from it. It runs once from prepareViews and
     * again after each admin change from the row menu.
     */
    private void groupAllMemberList()
    {
        // The loading dialog is hidden in both response callbacks, so it closes on any reply or
        // error.
        SmartUtils.showLoadingDialog(this);
        // Paging state is restored before getPageNo is read, so the request uses the page number
        // restorePagingSettings leaves behind.
        membersPagingProvider.restorePagingSettings();

        // Passed to parseResponse as its third argument for this first-page parse only.
        final String notCachableColumns[] =
                new String[]{ "adminAccess"};

        HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> params = new HashMap<>();
        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, this);
        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.SHOW_SNACKBAR, false);
        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "getGroupBanMembers");
        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);


        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("extName", "jomsocial");
            jsonObject.put("extView", "group");
            jsonObject.put("extTask", "banMembers");
            JSONObject taskData = new JSONObject();
            try {
                taskData.put("uniqueID",IN_GROUPID);
                taskData.put("pageNO", membersPagingProvider.getPageNo());
            } catch (Throwable e) {}
            jsonObject.put("taskData", taskData);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, jsonObject);

        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(JSONObject response,
                                           boolean isCachedResponse, int responseCode) {
                // A 200 reply opens paging for the scroll listener. Any other code or an error
                // leaves isMembersCalling as it was; on the first load that is true, so no later
                // page is ever asked for.
                if (responseCode == 200) {
                    isMembersCalling = false;

                    try {
                        membersPagingProvider.setPagingParams(response.getInt("pageLimit"), response.getInt("total"));

                        HashMap<String, ArrayList<ContentValues>> tempCache = smartCaching.parseResponse(response.getJSONArray("members"), "groupMembersTable", notCachableColumns);

                        // Replaces the field's reference rather than its contents. The adapter
                        // reads the field on each call, and setUnSetGroupAdmin compares its saved
                        // reference with this one to detect a reload.
                        allMembersData = tempCache.get("groupMembersTable");

                        // With an empty or missing list no new adapter is set, so the view keeps
                        // the adapter it already had, if any.
                        if (allMembersData != null && allMembersData.size() > 0) {
                            recyclerViewMembersAdapter = new RecyclerViewMembersAdapter();
                            lstAllGroupMembers.setAdapter(recyclerViewMembersAdapter);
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

        SmartWebManager smartWebManager = SmartWebManager.getInstance(getApplicationContext());
        smartWebManager.addToRequestQueueMultipart(params, null, "", false);
    }


    /**
     * Blocks the member when type is "block" and unblocks for any other value. The server gets
     * action "0" for block and "1" otherwise. position is the adapter position captured when the
     * row was bound, and on a 200 reply the row at that index gets is_blocked set to "1" or "0" to
     * match.
     */
    private void blockUnBlockGroupMember(final String OUT_USER_ID,final String type, final int position)
    {
        SmartUtils.showProgressDialog(this,getString(R.string.dialog_loading_please_wait),true);
        HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> params = new HashMap<>();
        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, this);
        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "blockGroupMember");
        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);


        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("extName", "jomsocial");
            // This request uses the friend view and tag blockGroupMember, not the group view used
            // by the list requests.
            jsonObject.put("extView", "friend");
            jsonObject.put("extTask", "blockUnblockUser");
            JSONObject taskData = new JSONObject();
            try {
                taskData.put("userID", OUT_USER_ID);
                taskData.put("action", type.equalsIgnoreCase("block") ? "0" : "1");
            } catch (Throwable e) {}
            jsonObject.put("taskData", taskData);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, jsonObject);

        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(JSONObject response,
                                           boolean isCachedResponse, int responseCode) {
                if (responseCode == 200) {
                    if(type.equalsIgnoreCase("block"))
                        (allMembersData.get(position)).put("is_blocked", "1");
                    else
                        (allMembersData.get(position)).put("is_blocked", "0");
                    // The new is_blocked value changes the block item's title the next time this
                    // row's menu opens.
                    recyclerViewMembersAdapter.notifyDataSetChanged();
                }
                // The progress dialog closes on every reply code; only a 200 changes the row.
                SmartUtils.hideProgressDialog();
            }

            @Override
            public void onResponseError() {
                SmartUtils.hideProgressDialog();
            }
        });

        SmartWebManager smartWebManager = SmartWebManager.getInstance(getApplicationContext());
        smartWebManager.addToRequestQueueMultipart(params, null, "", true);
    }
    /**
     * Asks for confirmation first; only the positive button sends the removal, and the negative
     * button does nothing. On a 200 reply the row at the captured position leaves the list and the
     * whole list redraws.
     */
    private void RemoveGroupMember(final String OUT_USER_ID,final String groupID, final int position)
    {
        // The dialog text comes from string resources, and the boolean passed is the same in every
        // confirm dialog here.
        SmartUtils.getConfirmDialog(this, getString(R.string.group_title_remove), getString(R.string.are_you_sure), getString(R.string.yes),
                getString(R.string.no), true, new AlertMagnatic() {
                    @Override
                    public void PositiveMethod(DialogInterface dialog, int id) {
                        SmartUtils.showProgressDialog(JomGroupBannedMembersActivity.this, getString(R.string.dialog_loading_please_wait), true);
                        HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> params = new HashMap<>();
                        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, JomGroupBannedMembersActivity.this);
                        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
                        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "removeGroupMember");
                        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);


                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("extName", "jomsocial");
                            jsonObject.put("extView", "group");
                            jsonObject.put("extTask", "removeMember");
                            JSONObject taskData = new JSONObject();
                            try {
                                // The member id is sent under memberId here, while
                                // setUnSetGroupAdmin and banGroupMember send memberID.
                                taskData.put("uniqueID",groupID );
                                taskData.put("memberId", OUT_USER_ID);
                            } catch (Throwable e) {}
                            jsonObject.put("taskData", taskData);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, jsonObject);

                        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
                            @Override
                            public void onResponseReceived(JSONObject response,
                                                           boolean isCachedResponse, int responseCode) {
                                if (responseCode == 200) {
                                    // on success drop the member from the list
                                    allMembersData.remove(position);
                                    recyclerViewMembersAdapter.notifyDataSetChanged();

                                }
                                // Closes the dialog for every response code, including replies
                                // that leave the row in place.
                                SmartUtils.hideProgressDialog();
                            }

                            @Override
                            public void onResponseError() {
                                SmartUtils.hideProgressDialog();
                            }
                        });

                        SmartWebManager smartWebManager = SmartWebManager.getInstance(getApplicationContext());
                        smartWebManager.addToRequestQueueMultipart(params, null, "", true);
                    }

                    @Override
                    public void NegativeMethod(DialogInterface dialog, int id) {

                    }
                });
    }
    /**
     * Sends the admin flag exactly as passed. After a 200 reply, if the list was not replaced
     * meanwhile, an admin of "1" stores "0" in canAdmin and isAdmin, and any other value stores
     * "1" in both. For example, admin "0" sets both keys to "1".
     */
    private void setUnSetGroupAdmin(final String OUT_USER_ID,final String groupID, final int position,final String admin)
    {
        SmartUtils.showProgressDialog(this,getString(R.string.dialog_loading_please_wait),true);
        HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> params = new HashMap<>();
        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, this);
        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "setAsAdmin");
        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);


        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("extName", "jomsocial");
            jsonObject.put("extView", "group");
            jsonObject.put("extTask", "setAdmin");
            JSONObject taskData = new JSONObject();
            try {
                taskData.put("uniqueID",groupID );
                taskData.put("memberID", OUT_USER_ID);
                taskData.put("action", admin);
            } catch (Throwable e) {}
            jsonObject.put("taskData", taskData);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, jsonObject);
        // The row is changed only in the list it was chosen from; a reload that replaced the list
        // already shows the change.
        final ArrayList<ContentValues> adminData = allMembersData;

        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(JSONObject response,
                                           boolean isCachedResponse, int responseCode) {
                // Compares references, not contents: once groupAllMemberList has swapped in a new
                // list, this reply changes no row but still closes the dialog.
                if (responseCode == 200 && adminData == allMembersData) {

                    if(admin.equals("1"))
                    {
                        (allMembersData.get(position)).put("canAdmin","0");
                        (allMembersData.get(position)).put("isAdmin","0");
                    }else
                    {
                        (allMembersData.get(position)).put("canAdmin","1");
                        (allMembersData.get(position)).put("isAdmin","1");
                    }
                    recyclerViewMembersAdapter.notifyDataSetChanged();

                }
                SmartUtils.hideProgressDialog();
            }

            @Override
            public void onResponseError() {
                SmartUtils.hideProgressDialog();
            }
        });

        SmartWebManager smartWebManager = SmartWebManager.getInstance(getApplicationContext());
        smartWebManager.addToRequestQueueMultipart(params, null, "", true);
    }
    /**
     * Ignores the member when type is "ignore" and unignores for any other value, sending action
     * "0" or "1" to match. On a 200 reply, is_ignored at the captured position becomes "1" or "0".
     * It reuses the tag of the block request.
     */
    private void ignoreUnIgnoreGroupMember(final String OUT_USER_ID,final String type, final int position)
    {
        SmartUtils.showProgressDialog(this,getString(R.string.dialog_loading_please_wait),true);
        HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> params = new HashMap<>();
        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, this);
        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "blockGroupMember");
        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);


        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("extName", "jomsocial");
            jsonObject.put("extView", "friend");
            jsonObject.put("extTask", "ignoreUnignoreUser");
            JSONObject taskData = new JSONObject();
            try {
                taskData.put("userID", OUT_USER_ID);
                taskData.put("action", type.equalsIgnoreCase("ignore") ? "0" : "1");
            } catch (Throwable e) {}
            jsonObject.put("taskData", taskData);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, jsonObject);

        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(JSONObject response,
                                           boolean isCachedResponse, int responseCode) {
                if (responseCode == 200) {
                    if (type.equalsIgnoreCase("ignore"))
                        (allMembersData.get(position)).put("is_ignored", "1");
                    else
                        (allMembersData.get(position)).put("is_ignored", "0");
                    // The updated is_ignored value picks the ignore item's title the next time the
                    // menu opens.
                    recyclerViewMembersAdapter.notifyDataSetChanged();
                }
                SmartUtils.hideProgressDialog();
            }

            @Override
            public void onResponseError() {
                SmartUtils.hideProgressDialog();
            }
        });

        SmartWebManager smartWebManager = SmartWebManager.getInstance(getApplicationContext());
        smartWebManager.addToRequestQueueMultipart(params, null, "", true);
    }
    /**
     * Confirms first, then sends doBanUnbanMember with action "1" for this member and group. A 200
     * reply drops the row from the list.
     */
    private void banGroupMember(final String OUT_USER_ID,final String groupID, final int position)
    {
        SmartUtils.getConfirmDialog(this, getString(R.string.group_ban_member), getString(R.string.sure_to_ban_user), getString(R.string.yes),
                getString(R.string.no), true, new AlertMagnatic() {
                    @Override
                    public void PositiveMethod(DialogInterface dialog, int id) {
                        SmartUtils.showProgressDialog(JomGroupBannedMembersActivity.this,getString(R.string.dialog_loading_please_wait),true);
                        HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> params = new HashMap<>();
                        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, JomGroupBannedMembersActivity.this);
                        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
                        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "banGroupMember");
                        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);


                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("extName", "jomsocial");
                            jsonObject.put("extView", "group");
                            jsonObject.put("extTask", "doBanUnbanMember");
                            JSONObject taskData = new JSONObject();
                            try {
                                taskData.put("uniqueID",groupID);
                                taskData.put("memberID", OUT_USER_ID);
                                taskData.put("action", "1");
                            } catch (Throwable e) {}
                            jsonObject.put("taskData", taskData);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, jsonObject);

                        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
                            @Override
                            public void onResponseReceived(JSONObject response,
                                                           boolean isCachedResponse, int responseCode) {
                                if (responseCode == 200) {

                                    // Any Throwable from the removal, such as a position past the
                                    // end of a list that shrank after binding, is printed and the
                                    // dialog still closes.
                                    try {

                                        // on success drop the member from the list
                                        allMembersData.remove(position);
                                        recyclerViewMembersAdapter.notifyDataSetChanged();

                                    }catch (Throwable throwable)
                                    {
                                        throwable.printStackTrace();
                                    }

                                }
                                // Runs after the try block, so the progress dialog closes even
                                // when the removal threw.
                                SmartUtils.hideProgressDialog();
                            }

                            @Override
                            public void onResponseError() {
                                SmartUtils.hideProgressDialog();
                            }
                        });

                        SmartWebManager smartWebManager = SmartWebManager.getInstance(getApplicationContext());
                        smartWebManager.addToRequestQueueMultipart(params, null, "", true);
                    }

                    @Override
                    public void NegativeMethod(DialogInterface dialog, int id) {

                    }
                });
    }
    @Override
    public int getDrawerLayoutID() {
        return 0;
    }

    /**
     * The toolbar title is the group title extra, or "0" when it was absent, and the back arrow
     * ends the activity through supportFinishAfterTransition.
     */
    @Override
    public void manageAppBar(ActionBar actionBar, Toolbar toolbar, ActionBarDrawerToggle actionBarDrawerToggle) {

        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDefaultDisplayHomeAsUpEnabled(true);

        toolbar.setTitle(IN_GROUP_TITLE);
        toolbar.setSubtitle(getString(R.string.group_banned_member));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                supportFinishAfterTransition();
            }
        });

    }
    /**
     * The layout must contain lstGroupMembers, which initComponents looks up.
     */
    @Override
    public int getLayoutID() {
        return R.layout.jom_group_members;
    }


    /**
     * Reads the outer allMembersData field on each call instead of keeping its own copy, so a
     * replaced list shows up at the next notify. Non-null rows use the member layout and null rows
     * use the footer layout.
     */
    private class RecyclerViewMembersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final int VIEW_ITEM     = 1;
        private final int VIEW_PROGRESS = 0;



        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;

            // Any view type other than VIEW_ITEM, which here can only be VIEW_PROGRESS, inflates
            // the footer.
            if (viewType == VIEW_ITEM) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.jom_group_event_member_list_item, parent, false);
                holder = new ViewHolder(view);
            }else {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.jom_footer, parent, false);
                holder = new ProgressViewHolder(view);
            }

            return holder;
        }

        @Override
        public int getItemViewType(int position) {
            // A null entry is the paging footer added by the scroll listener; every other entry is
            // a member row.
            return allMembersData.get(position) != null ? VIEW_ITEM : VIEW_PROGRESS;
        }

        /**
         * Binds a member row's fields and sets click handlers that capture this row and position.
         * Footer rows only get their progress bar set to indeterminate.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

            if (holder instanceof ViewHolder)
            {
                final ViewHolder viewHolder = (ViewHolder) holder;
                final ContentValues row = allMembersData.get(position);


                // AQuery's two true flags turn on its memory and file caches for the avatar.
                aQuery.id(viewHolder.imgGroupMemberAvatar).image(row.getAsString("user_avatar"),true,true);

                viewHolder.txtGroupMemberName.setText(row.getAsString("user_name"));
                // More than one friend picks the friend string, and otherwise the member_friend
                // string is used. For example, "3" gives "3 " followed by the friend text, while
                // "1" gives "1 " followed by the member_friend text.
                if (row!=null && row.getAsInteger("friendsCount")>1)
                    viewHolder.txtGroupMemberMutualFriends.setText(row.getAsString("friendsCount") + " " + getString(R.string.friend));
                else
                    viewHolder.txtGroupMemberMutualFriends.setText(row.getAsString("friendsCount") + " " + getString(R.string.member_friend));

                // A row with user_id "0" never shows the options button. If its isAdmin is "1", it
                // also turns on isLoggedInUserAdmin for the menus of every row.
                if(row.getAsString("user_id").equals("0"))
                {
                    if(row.getAsString("isAdmin").equals("1"))
                    {
                        isLoggedInUserAdmin=true;
                    }
                    viewHolder.btnOptions.setVisibility(View.GONE);
                } else {
                    viewHolder.btnOptions.setVisibility(View.VISIBLE);
                }
                // The administrator label follows this row's own isAdmin, independent of the
                // user_id check above.
                if (row.containsKey("isAdmin") && row.getAsString("isAdmin").equals("1")) {
                    viewHolder.txtGroupAdministrator.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.txtGroupAdministrator.setVisibility(View.GONE);
                }

                // Only rows with isOwner "1" touch the owner label or ownerId; other rows leave
                // both as they were.
                if(row.containsKey("isOwner") &&  row.getAsString("isOwner").equals("1"))
                {
                    ownerId=row.getAsString("user_id");
                    viewHolder.txtGroupOwner.setVisibility(View.VISIBLE);
                }
                if (row.containsKey("user_online") && row.getAsString("user_online").equalsIgnoreCase("1")) {
                    viewHolder.imgOnlineStatus.setBackgroundResource(R.drawable.user_online_bg);
                }else {
                    viewHolder.imgOnlineStatus.setBackgroundResource(R.drawable.user_offline_bg);
                }
                // Opens the profile only when profile_access is "1"; other values make the name
                // click do nothing.
                viewHolder.txtGroupMemberName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (row.getAsString("profile_access").equalsIgnoreCase("1")) {
                            gotoProfile(row.getAsString("user_id"));
                        }
                    }
                });
                // Builds a new menu on each click, so titles and visibility come from the row's
                // values at that moment, including changes made by earlier action replies.
                viewHolder.btnOptions.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // popup menu
                        PopupMenu popup = new PopupMenu(v.getContext(), v);
                        popup.inflate(R.menu.menu_jom_group_members);

                        // When IN_GROUP_IS_JOIN is "1", block and ignore show only to admins, and
                        // remove and set-as-admin show to admins for every row except the owner's.
                        // For other values, block and ignore show to everyone. Items not made
                        // visible here keep the visibility given by the menu resource.
                        if(IN_GROUP_IS_JOIN.equalsIgnoreCase("1"))
                        {
                            if(isLoggedInUserAdmin)
                            {
                                if(ownerId == null || !ownerId.equalsIgnoreCase(row.getAsString("user_id")))
                                {
                                    popup.getMenu().findItem(R.id.action_remove_from_group).setVisible(true);
                                    popup.getMenu().findItem(R.id.action_setas_group_admin).setVisible(true);
                                }
                                popup.getMenu().findItem(R.id.action_block_user).setVisible(true);
                                popup.getMenu().findItem(R.id.action_ignore).setVisible(true);

                            }
                        } else
                        {
                            popup.getMenu().findItem(R.id.action_block_user).setVisible(true);
                            popup.getMenu().findItem(R.id.action_ignore).setVisible(true);
                        }



                        // This item shows on every row with the unban title, and choosing it calls
                        // banGroupMember.
                        popup.getMenu().findItem(R.id.action_ban_from_group).setVisible(true);
                        popup.getMenu().findItem(R.id.action_ban_from_group).setTitle(getString(R.string.nav_unban_from_group));

                        // Block and ignore titles read is_blocked and is_ignored, which the block
                        // and ignore replies update in place.
                        if (row.getAsString("is_blocked").equals("1")) {
                            popup.getMenu().findItem(R.id.action_block_user).setTitle(getString(R.string.nav_unblock));
                        }else {
                            popup.getMenu().findItem(R.id.action_block_user).setTitle(getString(R.string.nav_block));
                        }
                        if (row.getAsString("is_ignored").equals("1")) {
                            popup.getMenu().findItem(R.id.action_ignore).setTitle(getString(R.string.group_unignore_member));
                        }else {
                            popup.getMenu().findItem(R.id.action_ignore).setTitle(getString(R.string.group_ignore_member));
                        }
                        // canAdmin "1" labels the item set-as-admin, and any other value labels it
                        // revert-to-user.
                        if (row.getAsString("canAdmin").equals("1")) {
                            popup.getMenu().findItem(R.id.action_setas_group_admin   ).setTitle(getString(R.string.group_set_as_admin));
                        }else {
                            popup.getMenu().findItem(R.id.action_setas_group_admin).setTitle(getString(R.string.group_revert_to_user));
                        }

                        // item click listener
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {

                                // Each handled item returns true to consume the click; position
                                // and row are the values captured when this row was bound.
                                if (item.getItemId() == R.id.action_remove_from_group) {
                                    RemoveGroupMember(row.getAsString("user_id"), IN_GROUPID, position);
                                    return  true;
                                }
                                else  if (item.getItemId() == R.id.action_ban_from_group) {
                                    banGroupMember(row.getAsString("user_id"), IN_GROUPID, position);
                                    return  true;
                                }
                                else if (item.getItemId() == R.id.action_setas_group_admin) {
                                    // The item's label and the flag sent both come from canAdmin:
                                    // "1" sends admin "1", and any other value sends "0".
                                    if (row.getAsString("canAdmin").equals("1")) {
                                        setUnSetGroupAdmin(row.getAsString("user_id"), IN_GROUPID, position, "1");
                                        // The reload is queued right after the admin request, not
                                        // from its response, so the two requests run side by side.
                                        // The admin response leaves a list the reload replaced
                                        // alone, so its position never meets a row of the new list.
                                        groupAllMemberList();
                                    }else {
                                        setUnSetGroupAdmin(row.getAsString("user_id"), IN_GROUPID, position, "0");
                                        // The reload here also runs right after the admin request,
                                        // as in the branch above.
                                        groupAllMemberList();
                                    }
                                    return  true;
                                }
                                else if (item.getItemId() == R.id.action_block_user) {
                                    // Both branches confirm first. Unblock passes "unblock", which
                                    // blockUnBlockGroupMember turns into action "1", and block
                                    // passes "block", which becomes action "0".
                                    if (row.getAsString("is_blocked").equals("1")) {
                                            SmartUtils.getConfirmDialog(JomGroupBannedMembersActivity.this, getString(R.string.nav_unblock), getString(R.string.sure_to_unblock), getString(R.string.yes),
                                                    getString(R.string.no), true, new AlertMagnatic() {
                                                        @Override
                                                        public void PositiveMethod(DialogInterface dialog, int id) {
                                                            blockUnBlockGroupMember(row.getAsString("user_id"), "unblock", position);
                                                        }

                                                        @Override
                                                        public void NegativeMethod(DialogInterface dialog, int id) {

                                                        }
                                                    });

                                    }else {
                                            SmartUtils.getConfirmDialog(JomGroupBannedMembersActivity.this, getString(R.string.nav_block), getString(R.string.sure_to_block), getString(R.string.yes),
                                                    getString(R.string.no), true, new AlertMagnatic() {
                                                        @Override
                                                        public void PositiveMethod(DialogInterface dialog, int id) {
                                                            blockUnBlockGroupMember(row.getAsString("user_id"), "block", position);
                                                        }

                                                        @Override
                                                        public void NegativeMethod(DialogInterface dialog, int id) {

                                                        }
                                                    });
                                    }
                                    return  true;


                                } else if (item.getItemId() == R.id.action_ignore) {
                                    // The same confirm pattern as blocking: "unignore" becomes
                                    // action "1", and "ignore" becomes action "0".
                                    if (row.getAsString("is_ignored").equals("1")) {
                                        SmartUtils.getConfirmDialog(JomGroupBannedMembersActivity.this, getString(R.string.nav_unignore), getString(R.string.sure_to_unignore), getString(R.string.yes),
                                                getString(R.string.no), true, new AlertMagnatic() {
                                                    @Override
                                                    public void PositiveMethod(DialogInterface dialog, int id) {
                                                        ignoreUnIgnoreGroupMember(row.getAsString("user_id"), "unignore", position);
                                                    }

                                                    @Override
                                                    public void NegativeMethod(DialogInterface dialog, int id) {

                                                    }
                                                });

                                    }else {
                                        SmartUtils.getConfirmDialog(JomGroupBannedMembersActivity.this, getString(R.string.nav_ignore), getString(R.string.sure_to_ignore), getString(R.string.yes),
                                                getString(R.string.no), true, new AlertMagnatic() {
                                                    @Override
                                                    public void PositiveMethod(DialogInterface dialog, int id) {
                                                        ignoreUnIgnoreGroupMember(row.getAsString("user_id"), "ignore", position);
                                                    }

                                                    @Override
                                                    public void NegativeMethod(DialogInterface dialog, int id) {

                                                    }
                                                });

                                    }
                                    return  true;
                                }
                                // Items not handled above are left to the popup's default
                                // handling.
                                return false;
                            }
                        });
                        popup.show();
                    }
                });


            }
            else {
                ((ProgressViewHolder) holder).progressBar.setIndeterminate(true);
            }

        }

        /**
         * The count includes the null footer while a page request is in flight.
         */
        @Override
        public int getItemCount() {
            return allMembersData.size();
        }

        /**
         * The footer layout must contain a view with id progressBar.
         */
        public class ProgressViewHolder extends RecyclerView.ViewHolder {
            public ProgressBar progressBar;

            public ProgressViewHolder(View v) {
                super(v);
                progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
            }
        }

        /**
         * Each view is looked up once per inflated row, and onBindViewHolder reuses these
         * references when the row is recycled.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public RoundedImageView imgGroupMemberAvatar;
            public SmartTextView    txtGroupMemberName;
            public ImageView        btnOptions;
            public SmartTextView    txtGroupOwner;
            public SmartTextView    txtGroupMemberMutualFriends;
            public SmartTextView    txtGroupAdministrator;
            public ImageView imgOnlineStatus;

            public ViewHolder(View itemView) {
                super(itemView);

                imgGroupMemberAvatar            = (RoundedImageView) itemView.findViewById(R.id.imgGroupMemberAvatar);
                txtGroupMemberName              = (SmartTextView) itemView.findViewById(R.id.txtGroupMemberName);
                btnOptions                      = (ImageView) itemView.findViewById(R.id.btnOptions);
                txtGroupOwner                   = (SmartTextView) itemView.findViewById(R.id.txtGroupOwner);
                txtGroupMemberMutualFriends     = (SmartTextView) itemView.findViewById(R.id.txtGroupMemberMutualFriends);
                txtGroupAdministrator           = (SmartTextView) itemView.findViewById(R.id.txtGroupAdministrator);
                imgOnlineStatus = (ImageView) itemView.findViewById(R.id.imgOnlineStatus);

            }
        }
    }
}
