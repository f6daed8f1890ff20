/*
 * Shows the attendees of one event in a paged list and lets the viewer act on each of them. Event
 * details and flags come from the launching Intent; initComponents reads them and sets up the
 * list, prepareViews fetches the first page, and the scroll listener appends later pages through
 * the paging provider. While a page request is out, a null entry at the end of allMembersData
 * stands for a loading footer. Row popup menus call the remove, set-admin, block and ignore
 * requests, whose success handlers edit the shared allMembersData row and redraw the adapter. An
 * options-menu item opens a dialog that mails the attendees.
 */
package com.soltadex.deeplinkin;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.androidquery.AQuery;
import com.smart.caching.SmartCaching;
import com.smart.common.IjoomerPagingProvider;
import com.smart.customviews.RoundedImageView;
import com.smart.customviews.SmartEditText;
import com.smart.customviews.SmartTextView;
import com.smart.framework.AlertMagnatic;
import com.smart.framework.AlertNeutral;
import com.smart.framework.SmartApplication;
import com.smart.framework.SmartUtils;
import com.smart.webservice.SmartWebManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class JomEventMembersActivity extends JomMasterActivity {
    private AQuery aQuery;
    private SmartCaching smartCaching;
    private IjoomerPagingProvider membersPagingProvider;
    private LinearLayoutManager linearLayoutManagerMembers;
    private RecyclerView lstEventMembers;
    /**
     * Backing list for the adapter. Entries are member rows parsed from the responses, plus a
     * trailing null while a page request is out. eventAllMemberList replaces this reference with
     * the first page's list; every adapter method reads the field, so it sees the replacement.
     */
    private ArrayList<ContentValues> allMembersData = new ArrayList<>();
    private RecyclerViewMembersAdapter recyclerViewMembersAdapter;
    /**
     * Guards paging: a new page is requested only while this is false. It starts true and is first
     * cleared by a 200 answer in eventAllMemberList, so scrolling cannot page before the first
     * page has loaded. If that first request fails or answers with another status, it stays true.
     */
    private boolean isMembersCalling = true;
    /**
     * Event rows passed in the Intent. Only the first entry is read, for its id, title and
     * attendee values.
     */
    private ArrayList<ContentValues> IN_EVENT_DETAILS;
    /**
     * IN_SEND_EMAIL gates the send-mail menu item. IN_TYPE picks the attendee group sent to the
     * server and shown as the subtitle. An IN_ATTENDEE of "0" closes the screen behind a notice.
     */
    private String IN_SEND_EMAIL,IN_TYPE,IN_ATTENDEE;

    @Override
    public void initComponents() {
        // getIntentData must run before the IN_ATTENDEE check below, which reads a field it sets.
        // The paging provider and layout manager created here are later used by prepareViews and
        // the scroll listener.
        super.initComponents();
        getIntentData();
        aQuery = new AQuery(this);
        smartCaching = new SmartCaching(this);
        membersPagingProvider = new IjoomerPagingProvider(this);
        lstEventMembers = (RecyclerView) findViewById(R.id.lstEventMembers);
        lstEventMembers.setHasFixedSize(true);
        linearLayoutManagerMembers = new LinearLayoutManager(this);
        lstEventMembers.setLayoutManager(linearLayoutManagerMembers);
        // Only the exact string "0" raises the notice; a missing extra becomes "" and the list
        // loads as usual. Dismissing the notice finishes the activity with its exit transition.
        if(IN_ATTENDEE.equals("0")){
            SmartUtils.getOKDialog(this, getString(R.string.jom_no_attendee), getResources().getString(R.string.no_users), getString(R.string.jom_okay_dialog_caption), false, new AlertNeutral() {
                @Override
                public void NeutralMathod(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    supportFinishAfterTransition();
                }
            });
        }
    }

    @Override
    public void prepareViews() {
        // Starts the first page load, which relies on the paging provider and list created in
        // initComponents.
        super.prepareViews();
        eventAllMemberList();
    }

    @Override
    public void setActionListeners() {
        super.setActionListeners();
        // Appends the next page when the user scrolls to the last row.
        lstEventMembers.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(final RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int pastVisibleItems, visibleItemCount, totalItemCount;
                // Example: with 20 rows, first visible position 15 and 5 rows on screen, 15 + 5 =
                // 20 reaches the total and a request may start; at first position 14 it would not.
                visibleItemCount = linearLayoutManagerMembers.getChildCount();
                totalItemCount = linearLayoutManagerMembers.getItemCount();
                pastVisibleItems = linearLayoutManagerMembers.findFirstVisibleItemPosition();
                // load the next page once the end of the list is reached
                if ((pastVisibleItems + visibleItemCount) >= totalItemCount) {
                    // With fewer than two items there is nothing to page from. With no adapter set
                    // the count is 0, so this also holds the listener back when the first page was
                    // empty.
                    if (totalItemCount > 1) {
                        // The flag is set before the request, so further scroll events during the
                        // call are ignored. The provider is given pageLimit and total by each
                        // successful response.
                        if (!isMembersCalling && membersPagingProvider.hasNextPage()) {
                            isMembersCalling = true;
                            // The null entry is the footer placeholder, which getItemViewType maps
                            // to the progress view. Both response callbacks remove the last entry,
                            // taking it to be this placeholder.
                            allMembersData.add(null);
                            try {
                                // The insert notice is posted instead of sent at once, because
                                // this runs inside a scroll callback of the same RecyclerView.
                                recyclerView.post(new Runnable() {
                                    public void run() {
                                        recyclerViewMembersAdapter.notifyItemInserted(allMembersData.size() - 1);
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // The same field list is handed to parseResponse for the first page,
                            // so both pages are parsed alike.
                            final String[] unNormalizedFields = {"adminAccess"};
                            HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> htParams = new HashMap<>();
                            htParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, JomEventMembersActivity.this);
                            htParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.SHOW_SNACKBAR, false);
                            htParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
                            htParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "getEventMembers");
                            htParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);
                            JSONObject params = new JSONObject();
                            try {
                                params.put("extName", "jomsocial");
                                params.put("extView", "event");
                                params.put("extTask", "members");
                                JSONObject taskData = new JSONObject();
                                try {
                                    // Same body as the first-page request, but pageNO is whatever
                                    // the provider now reports. If IN_EVENT_DETAILS is empty,
                                    // get(0) throws and the catch swallows it, so taskData carries
                                    // only pageNO.
                                    taskData.put("pageNO", membersPagingProvider.getPageNo());
                                    taskData.put("uniqueID", IN_EVENT_DETAILS.get(0).getAsString("id"));
                                    taskData.put("type", IN_TYPE);
                                } catch (Throwable t) {
                                }
                                params.put("taskData", taskData);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            htParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, params);
                            htParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
                                @Override
                                public void onResponseReceived(JSONObject response, boolean isNetwork, int statusCode) {
                                    // The placeholder is removed before the status is checked.
                                    // notifyItemRemoved gets the new size, which is the index the
                                    // placeholder had. Example: 10 rows plus the footer is size
                                    // 11; removing leaves 10, and index 10 is reported.
                                    allMembersData.remove(allMembersData.size() - 1);
                                    recyclerViewMembersAdapter.notifyItemRemoved(allMembersData.size());
                                    // Cleared whatever the answer, so a later scroll can ask
                                    // again.
                                    isMembersCalling = false;
                                    if (statusCode == 200) {
                                        try {
                                            // A 200 answer updates the paging values and appends
                                            // the parsed members, and notifyDataSetChanged redraws
                                            // every row. On a JSONException the page is dropped,
                                            // but the flag is already cleared.
                                            membersPagingProvider.setPagingParams(response.getInt("pageLimit"), response.getInt("total"));
                                            ArrayList<ContentValues> arrTempAllMembersData = smartCaching.parseResponse(response.getJSONArray("members"), "groupMembersTable", unNormalizedFields).get("groupMembersTable");
                                            allMembersData.addAll(arrTempAllMembersData);
                                            recyclerViewMembersAdapter.notifyDataSetChanged();
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }

                                @Override
                                public void onResponseError() {
                                    // The footer is also removed on error, and paging reopens.
                                    allMembersData.remove(allMembersData.size() - 1);
                                    recyclerViewMembersAdapter.notifyItemRemoved(allMembersData.size());
                                    isMembersCalling = false;
                                }
                            });
                            SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueMultipart(htParams, null, "", false);
                        }
                    }
                }
            }
        });
    }

    /**
     * Binds allMembersData. Non-null entries use the member layout and null entries the footer
     * layout. The item count is the list size, including any footer.
     */
    private class RecyclerViewMembersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * View type values returned by getItemViewType and read by onCreateViewHolder.
         */
        private final int VIEW_ITEM = 1;
        private final int VIEW_PROGRESS = 0;

        private RecyclerViewMembersAdapter() {
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public RoundedImageView imgGroupMemberAvatar;
            public SmartTextView txtGroupMemberName, txtGroupOwner, txtGroupMemberMutualFriends, txtGroupAdministrator;
            public ImageView btnOptions,imgOnlineStatus;

            public ViewHolder(View itemView) {
                super(itemView);
                imgGroupMemberAvatar = (RoundedImageView) itemView.findViewById(R.id.imgGroupMemberAvatar);
                txtGroupMemberName = (SmartTextView) itemView.findViewById(R.id.txtGroupMemberName);
                btnOptions = (ImageView) itemView.findViewById(R.id.btnOptions);
                txtGroupOwner = (SmartTextView) itemView.findViewById(R.id.txtGroupOwner);
                txtGroupMemberMutualFriends = (SmartTextView) itemView.findViewById(R.id.txtGroupMemberMutualFriends);
                txtGroupAdministrator = (SmartTextView) itemView.findViewById(R.id.txtGroupAdministrator);
                imgOnlineStatus = (ImageView) itemView.findViewById(R.id.imgOnlineStatus);
            }
        }

        /**
         * Holds the spinner from the jom_footer layout, used for the null placeholder row.
         */
        public class ProgressViewHolder extends RecyclerView.ViewHolder {
            public ProgressBar progressBar;

            public ProgressViewHolder(View v) {
                super(v);
                progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder vh;
            // A view type of 1 inflates a member row; any other value inflates the footer.
            if (viewType == VIEW_ITEM) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.jom_group_event_member_list_item, parent, false);
                vh = new ViewHolder(v);
            } else {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.jom_footer, parent, false);
                vh = new ProgressViewHolder(v);
            }
            return vh;
        }

        @Override
        public int getItemViewType(int position) {
            // A null entry is the footer added while a page loads.
            return allMembersData.get(position) != null ? VIEW_ITEM : VIEW_PROGRESS;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            if (holder instanceof ViewHolder) {
                // The listeners below capture this row and position. Each action's success path
                // ends in notifyDataSetChanged, so rows are rebound and the captured positions
                // follow the list's new order.
                final ContentValues row = allMembersData.get(position);
                final ViewHolder viewHolder = (ViewHolder) holder;
                // AQuery loads the user_avatar URL into the rounded image; the two true flags turn
                // on its memory and file caches.
                aQuery.id(viewHolder.imgGroupMemberAvatar).image(row.getAsString("user_avatar"), true, true);
                viewHolder.txtGroupMemberName.setText(row.getAsString("user_name"));
                // Counts above 1 use R.string.friend; 1 or 0 use R.string.member_friend. Example:
                // "3" shows 3 followed by the friend string.
                if (row.getAsInteger("friendsCount") > 1) {
                    viewHolder.txtGroupMemberMutualFriends.setText(row.getAsString("friendsCount") + " " + getString(R.string.friend));
                } else {
                    viewHolder.txtGroupMemberMutualFriends.setText(row.getAsString("friendsCount") + " " + getString(R.string.member_friend));
                }
                // Rows whose user_id is "0" get no admin label, no owner label and no options
                // button; other members get the options button back on a recycled row. An empty
                // or missing user_id leaves these views unchanged.
                if (!TextUtils.isEmpty(row.getAsString("user_id"))) {
                    if (row.getAsString("user_id").equals("0")) {
                        viewHolder.txtGroupAdministrator.setVisibility(View.GONE);
                        viewHolder.txtGroupOwner.setVisibility(View.GONE);
                        viewHolder.btnOptions.setVisibility(View.GONE);
                    } else {
                        viewHolder.btnOptions.setVisibility(View.VISIBLE);
                    }
                }

                // Only "1", in any case, marks the user online; a missing key falls to the offline
                // background.
                if(row.containsKey("user_online") && row.getAsString("user_online").equalsIgnoreCase("1")){
                    viewHolder.imgOnlineStatus.setBackgroundResource(R.drawable.user_online_bg);
                }else{
                    viewHolder.imgOnlineStatus.setBackgroundResource(R.drawable.user_offline_bg);
                }

                // This runs after the user_id block, so the administrator label is decided by
                // canAdmin alone, also for rows whose user_id is "0".
                if (row.getAsString("canAdmin").equals("1")) {
                    viewHolder.txtGroupAdministrator.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.txtGroupAdministrator.setVisibility(View.GONE);
                }
                viewHolder.btnOptions.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A fresh PopupMenu is built on every tap, so its items reflect the row's
                        // flags at that moment.
                        PopupMenu menu = new PopupMenu(v.getContext(), v);
                        menu.inflate(R.menu.menu_jom_event_members);
                        // A canRemove of "1" reveals the remove item. Otherwise a canAdmin of "1"
                        // reveals the set-admin item, so this code never turns both on together.
                        // Items not touched here keep the visibility the menu resource declares.
                        if (row.containsKey("canRemove") && row.get("canRemove").toString().trim().equals("1")) {
                            menu.getMenu().findItem(R.id.action_remove_from_event).setVisible(true);
                        } else if (row.containsKey("canAdmin") && row.get("canAdmin").toString().trim().equals("1")) {
                            menu.getMenu().findItem(R.id.action_setas_event_admin).setVisible(true);
                        }
                        // Block and ignore are turned on for every row, and their titles switch to
                        // unblock or unignore when the row's flag is "1".
                        menu.getMenu().findItem(R.id.action_block_user).setVisible(true);
                        menu.getMenu().findItem(R.id.action_ignore).setVisible(true);
                        if (row.getAsString("is_blocked").equals("1")) {
                            menu.getMenu().findItem(R.id.action_block_user).setTitle(getString(R.string.nav_unblock));
                        } else {
                            menu.getMenu().findItem(R.id.action_block_user).setTitle(getString(R.string.nav_block));
                        }
                        if (row.getAsString("is_ignored").equals("1")) {
                            menu.getMenu().findItem(R.id.action_ignore).setTitle(getString(R.string.nav_unignore));
                        } else {
                            menu.getMenu().findItem(R.id.action_ignore).setTitle(getString(R.string.nav_ignore));
                        }
                        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                if (item.getItemId() == R.id.action_remove_from_event) {
                                    // RemoveEventMember asks for confirmation before it sends any
                                    // request.
                                    RemoveEventMember(row.getAsString("user_id"), IN_EVENT_DETAILS.get(0).getAsString("id"), position);
                                    return true;
                                } else if (item.getItemId() == R.id.action_setas_event_admin) {
                                    // A canAdmin of "1" sends admin "1", and anything else sends
                                    // "0". On success, setAsAdminEventMember stores the opposite
                                    // canAdmin value.
                                    if (row.getAsString("canAdmin").equals("1")) {
                                        setAsAdminEventMember(row.getAsString("user_id"), IN_EVENT_DETAILS.get(0).getAsString("id"), position, "1");
                                    } else {
                                        setAsAdminEventMember(row.getAsString("user_id"), IN_EVENT_DETAILS.get(0).getAsString("id"), position, "0");
                                    }
                                    return true;
                                } else if (item.getItemId() == R.id.action_block_user) {
                                    // Block and ignore confirm first. The positive button sends
                                    // the request with "block"/"unblock" or "ignore"/"unignore";
                                    // the negative button does nothing.
                                    if (row.getAsString("is_blocked").equals("1")) {
                                        SmartUtils.getConfirmDialog(JomEventMembersActivity.this, getString(R.string.nav_unblock), getString(R.string.sure_to_unblock), getString(R.string.yes), getString(R.string.no), true, new AlertMagnatic() {
                                            @Override
                                            public void PositiveMethod(DialogInterface dialog, int which) {
                                                blockUnBlockEventMember(row.getAsString("user_id"), "unblock", position);
                                            }

                                            @Override
                                            public void NegativeMethod(DialogInterface dialog, int which) {
                                            }
                                        });
                                    } else {
                                        SmartUtils.getConfirmDialog(JomEventMembersActivity.this, getString(R.string.nav_block), getString(R.string.sure_to_block), getString(R.string.yes), getString(R.string.no), true, new AlertMagnatic() {
                                            @Override
                                            public void PositiveMethod(DialogInterface dialog, int which) {
                                                blockUnBlockEventMember(row.getAsString("user_id"), "block", position);
                                            }

                                            @Override
                                            public void NegativeMethod(DialogInterface dialog, int which) {
                                            }
                                        });
                                    }
                                } else if (item.getItemId() == R.id.action_ignore) {
                                    if (row.getAsString("is_ignored").equals("1")) {
                                        SmartUtils.getConfirmDialog(JomEventMembersActivity.this, getString(R.string.nav_unignore), getString(R.string.sure_to_unignore), getString(R.string.yes), getString(R.string.no), true, new AlertMagnatic() {
                                            @Override
                                            public void PositiveMethod(DialogInterface dialog, int which) {
                                                ignoreUnIgnoreEventMember(row.getAsString("user_id"), "unignore", position);
                                            }

                                            @Override
                                            public void NegativeMethod(DialogInterface dialog, int which) {
                                            }
                                        });
                                    } else {
                                        SmartUtils.getConfirmDialog(JomEventMembersActivity.this, getString(R.string.nav_ignore), getString(R.string.sure_to_ignore), getString(R.string.yes), getString(R.string.no), true, new AlertMagnatic() {
                                            @Override
                                            public void PositiveMethod(DialogInterface dialog, int which) {
                                                ignoreUnIgnoreEventMember(row.getAsString("user_id"), "ignore", position);
                                            }

                                            @Override
                                            public void NegativeMethod(DialogInterface dialog, int which) {
                                            }
                                        });
                                    }
                                    return true;
                                }
                                return false;
                            }
                        });
                        menu.show();
                    }
                });
                viewHolder.txtGroupMemberName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The name opens the profile only when profile_access is "1", in any case;
                        // otherwise the tap does nothing.
                        if (row.getAsString("profile_access").equalsIgnoreCase("1")) {
                            gotoProfile(row.getAsString("user_id"));
                        }
                    }
                });
            } else {
                ((ProgressViewHolder) holder).progressBar.setIndeterminate(true);
            }
        }

        @Override
        public int getItemCount() {
            return allMembersData.size();
        }
    }

    /**
     * Reads the launch extras and substitutes defaults for missing ones: an empty list, "0" for
     * IN_SEND_EMAIL (menu item hidden), "" for IN_TYPE (no subtitle and no type in mails), and ""
     * for IN_ATTENDEE (the list loads).
     */
    private void getIntentData() {
        IN_EVENT_DETAILS =  ( getIntent().getSerializableExtra("IN_EVENT_DETAILS") == null ? new ArrayList<ContentValues>() : (ArrayList<ContentValues>)getIntent().getSerializableExtra("IN_EVENT_DETAILS") );
        IN_SEND_EMAIL = getIntent().getStringExtra("IN_SEND_EMAIL") == null ? "0" : getIntent().getStringExtra("IN_SEND_EMAIL");
        IN_TYPE = getIntent().getStringExtra("IN_TYPE") == null ? "" : getIntent().getStringExtra("IN_TYPE");
        IN_ATTENDEE =  getIntent().getStringExtra("IN_ATTENDEE") == null ? "" : getIntent().getStringExtra("IN_ATTENDEE");
    }

    /**
     * Loads the first page behind a loading dialog. On a 200 answer with members, it replaces
     * allMembersData and installs a new adapter. The dialog is hidden on every outcome.
     */
    private void eventAllMemberList() {
        SmartUtils.showLoadingDialog(JomEventMembersActivity.this);
        // Paging state is restored before getPageNo is read into the request body.
        membersPagingProvider.restorePagingSettings();
        final String[] unNormalizedFields = {"adminAccess"};
        HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> htParams = new HashMap<>();
        htParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, JomEventMembersActivity.this);
        htParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.SHOW_SNACKBAR, false);
        htParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
        htParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "getEventMembers");
        // The URL is the application's DOMAIN_NAME; extName, extView and extTask in the JSON body
        // choose the server action, as in every request in this class.
        htParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);
        JSONObject params = new JSONObject();
        try {
            params.put("extName", "jomsocial");
            params.put("extView", "event");
            params.put("extTask", "members");
            JSONObject taskData = new JSONObject();
            try {
                taskData.put("pageNO", membersPagingProvider.getPageNo());
                taskData.put("uniqueID", IN_EVENT_DETAILS.get(0).getAsString("id"));
                taskData.put("type", IN_TYPE);
            } catch (Throwable t) {
            }
            params.put("taskData", taskData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        htParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, params);
        htParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(JSONObject response, boolean isNetwork, int statusCode) {
                if (statusCode == 200) {
                    // The paging guard is cleared only on 200; any other status leaves the scroll
                    // listener unable to page.
                    isMembersCalling = false;
                    try {
                        membersPagingProvider.setPagingParams(response.getInt("pageLimit"), response.getInt("total"));
                        HashMap<String, ArrayList<ContentValues>> hashMap = smartCaching.parseResponse(response.getJSONArray("members"), "groupMembersTable", unNormalizedFields);
                        // The parsed list replaces the field. With an empty or missing table, no
                        // adapter is set and recyclerViewMembersAdapter stays null.
                        allMembersData = hashMap.get("groupMembersTable");
                        if (allMembersData != null && allMembersData.size() > 0) {
                            recyclerViewMembersAdapter = new RecyclerViewMembersAdapter();
                            lstEventMembers.setAdapter(recyclerViewMembersAdapter);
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
        SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueMultipart(htParams, null, "", false);
    }

    /**
     * Blocks or unblocks one user. StrType "block" sends action "0" and, on 200, stores is_blocked
     * "1"; any other value sends "1" and stores "0". The popup title flips the next time the menu
     * opens.
     */
    private void blockUnBlockEventMember(final String user_id, final String StrType,final int position) {
        SmartUtils.showProgressDialog(JomEventMembersActivity.this, getString(R.string.dialog_loading_please_wait), true);
        HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> htParams = new HashMap<>();
        htParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, JomEventMembersActivity.this);
        htParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
        htParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "blockEventMember");
        htParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);
        JSONObject params = new JSONObject();
        try {
            params.put("extName", "jomsocial");
            params.put("extView", "friend");
            params.put("extTask", "blockUnblockUser");
            JSONObject taskData = new JSONObject();
            try {
                taskData.put("userID", user_id);
                taskData.put("action", StrType.equalsIgnoreCase("block") ? "0":"1");
            } catch (Throwable t) {
            }
            params.put("taskData", taskData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        htParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, params);
        htParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(JSONObject response, boolean isNetwork, int statusCode) {
                if (statusCode == 200) {
                    if(StrType.equalsIgnoreCase("block")){
                        allMembersData.get(position).put("is_blocked","1");
                    }else{
                        allMembersData.get(position).put("is_blocked","0");
                    }
                    recyclerViewMembersAdapter.notifyDataSetChanged();
                }
                // The progress dialog shown at the start is hidden on both success and error.
                SmartUtils.hideProgressDialog();
            }

            @Override
            public void onResponseError() {
                SmartUtils.hideProgressDialog();
            }
        });
        SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueMultipart(htParams, null, "", true);
    }

    /**
     * Confirms first, then asks the server to remove the member from the event. On 200 the row at
     * position leaves allMembersData and every row redraws.
     */
    private void RemoveEventMember(final String user_id, final String event_id,final int position) {
        SmartUtils.getConfirmDialog(JomEventMembersActivity.this, getString(R.string.group_title_remove), getString(R.string.are_you_sure), getString(R.string.yes), getString(R.string.no), true, new AlertMagnatic() {
            @Override
            public void PositiveMethod(DialogInterface dialog, int which) {
                SmartUtils.showProgressDialog(JomEventMembersActivity.this, getString(R.string.dialog_loading_please_wait), true);
                HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> htParams = new HashMap<>();
                htParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, JomEventMembersActivity.this);
                htParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
                htParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "removeEventMember");
                htParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);
                JSONObject params = new JSONObject();
                try {
                    params.put("extName", "jomsocial");
                    params.put("extView", "event");
                    params.put("extTask", "removeMember");
                    JSONObject taskData = new JSONObject();
                    try {
                        taskData.put("uniqueID", event_id);
                        taskData.put("memberId", user_id);
                    } catch (Throwable t) {
                    }
                    params.put("taskData", taskData);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                htParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, params);
                htParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
                    @Override
                    public void onResponseReceived(JSONObject response, boolean isNetwork, int statusCode) {
                        if (statusCode == 200) {
                            // remove(int) drops the entry at the index captured when the row was
                            // bound.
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
                SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueMultipart(htParams, null, "", true);
            }

            @Override
            public void NegativeMethod(DialogInterface dialog, int which) {
            }
        });
    }

    /**
     * Sends the admin flag for one member. On 200, an admin of "1" stores canAdmin "0" and any
     * other value stores "1". Example: a row with canAdmin "1" sends "1", ends with canAdmin "0",
     * and its administrator label hides on redraw.
     */
    private void setAsAdminEventMember(final String user_id, final String event_id,final int position,final String admin) {
        SmartUtils.showProgressDialog(JomEventMembersActivity.this, getString(R.string.dialog_loading_please_wait), true);
        HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> htParams = new HashMap<>();
        htParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, JomEventMembersActivity.this);
        htParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
        htParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "setAsEventAdmin");
        htParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);
        JSONObject params = new JSONObject();
        try {
            params.put("extName", "jomsocial");
            params.put("extView", "event");
            params.put("extTask", "setAdmin");
            JSONObject taskData = new JSONObject();
            try {
                taskData.put("uniqueID", event_id);
                taskData.put("memberId", user_id);
                taskData.put("admin", admin);
            } catch (Throwable t) {
            }
            params.put("taskData", taskData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        htParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, params);
        htParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(JSONObject response, boolean isNetwork, int statusCode) {
                if (statusCode == 200) {
                    if(admin.equals("1")){
                        allMembersData.get(position).put("canAdmin","0");
                    }else{
                        allMembersData.get(position).put("canAdmin","1");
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
        SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueMultipart(htParams, null, "", true);
    }

    /**
     * Same shape as blockUnBlockEventMember, for ignoring. "ignore" sends action "0" and stores
     * is_ignored "1"; other values send "1" and store "0".
     */
    private void ignoreUnIgnoreEventMember(final String user_id, final String strType,final int position) {
        SmartUtils.showProgressDialog(JomEventMembersActivity.this, getString(R.string.dialog_loading_please_wait), true);
        HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> htParams = new HashMap<>();
        htParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, JomEventMembersActivity.this);
        htParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
        htParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "ignoreEventMembes");
        htParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);
        JSONObject params = new JSONObject();
        try {
            params.put("extName", "jomsocial");
            params.put("extView", "friend");
            params.put("extTask", "ignoreUnignoreUser");
            JSONObject taskData = new JSONObject();
            try {
                taskData.put("userID", user_id);
                taskData.put("action", strType.equalsIgnoreCase("ignore") ? "0":"1");
            } catch (Throwable t) {
            }
            params.put("taskData", taskData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        htParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, params);
        htParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(JSONObject response, boolean isNetwork, int statusCode) {
                if (statusCode == 200) {
                    if(strType.equalsIgnoreCase("ignore")){
                        allMembersData.get(position).put("is_ignored","1");
                    }else{
                        allMembersData.get(position).put("is_ignored","0");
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
        SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueMultipart(htParams, null, "", true);
    }

    /**
     * Builds the send-mail dialog: a notice made from the event's attendee value, two required
     * fields, and a send action. The send action queues the request and closes the dialog only
     * when both fields hold non-blank text.
     */
    private void ShowSendMailDialog() {
        View dialogView = LayoutInflater.from(JomEventMembersActivity.this).inflate(R.layout.jom_event_send_mail_dialog, null);
        final SmartTextView txtSendMailNotice = (SmartTextView) dialogView.findViewById(R.id.txtSendMailNotice);
        // Wrapped so that an empty IN_EVENT_DETAILS, where get(0) throws, leaves the notice as
        // inflated instead of stopping the dialog.
        try {
            txtSendMailNotice.setText(getString(R.string.jom_email_sent_header)+IN_EVENT_DETAILS.get(0).getAsString("attendee")+getString(R.string.jom_participants_list));
        }catch (Exception e){
            e.printStackTrace();
        }
        final SmartEditText edtEventSendMailTitle = (SmartEditText) dialogView.findViewById(R.id.edtEventSendMailTitle);
        final SmartEditText edtEventSendMailMessage = (SmartEditText) dialogView.findViewById(R.id.edtEventSendMailMessage);
        // The send button is wired again after show(), so that it closes the dialog only once
        // both fields pass and their errors stay in view otherwise.
        final DialogInterface.OnClickListener sendListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        SmartUtils.hideSoftKeyboard(JomEventMembersActivity.this);
                        // Both fields are checked before deciding, so each blank one shows its own
                        // error. Text is trimmed, so spaces alone count as empty.
                        boolean isValidationSuccess = true;
                        if (edtEventSendMailTitle.getText().toString().trim().length() <= 0) {
                            isValidationSuccess = false;
                            edtEventSendMailTitle.setError(getString(R.string.validation_value_required));
                        }
                        if (edtEventSendMailMessage.getText().toString().trim().length() <= 0) {
                            isValidationSuccess = false;
                            edtEventSendMailMessage.setError(getString(R.string.validation_value_required));
                        }
                        if (isValidationSuccess) {
                            SmartUtils.showProgressDialog(JomEventMembersActivity.this, getString(R.string.dialog_loading_please_wait), true);
                            HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> htParams = new HashMap<>();
                            htParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, JomEventMembersActivity.this);
                            htParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
                            htParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "acceptGroupInvite");
                            htParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);
                            JSONObject params = new JSONObject();
                            try {
                                params.put("extName", "jomsocial");
                                params.put("extView", "event");
                                params.put("extTask", "sendmail");
                                JSONObject taskData = new JSONObject();
                                try {
                                    taskData.put("uniqueID", IN_EVENT_DETAILS.get(0).getAsString("id"));
                                    taskData.put("title", edtEventSendMailTitle.getText().toString().trim());
                                    taskData.put("message", edtEventSendMailMessage.getText().toString().trim());
                                    // IN_TYPE maps to a numeric type: guest is 1, notgoing 2 and
                                    // maybe 3. Any other value, including the default "", sends no
                                    // type key.
                                    if(IN_TYPE.equalsIgnoreCase("guest")){
                                        taskData.put("type","1");
                                    }else if(IN_TYPE.equalsIgnoreCase("notgoing")){
                                        taskData.put("type","2");
                                    }else if(IN_TYPE.equalsIgnoreCase("maybe")){
                                        taskData.put("type","3");
                                    }
                                } catch (Throwable t) {
                                }
                                params.put("taskData", taskData);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            htParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, params);
                            htParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
                                @Override
                                public void onResponseReceived(JSONObject response, boolean isNetwork, int statusCode) {
                                    if (statusCode == 200) {
                                        SmartUtils.showSnackBar(JomEventMembersActivity.this, getString(R.string.event_send_mail_successfully), Snackbar.LENGTH_SHORT);
                                    }
                                    SmartUtils.hideProgressDialog();
                                }

                                @Override
                                public void onResponseError() {
                                    SmartUtils.hideProgressDialog();
                                }
                            });
                            SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueMultipart(htParams, null, "", true);
                            // The dialog closes as soon as the request is queued; the outcome
                            // shows only as a snackbar on 200.
                            dialog.cancel();
                        }
                    }
                };
        AlertDialog.Builder dialog = new AlertDialog.Builder(JomEventMembersActivity.this, R.style.AppCompatAlertDialogStyle)
                .setTitle(getString(R.string.group_send_mail))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.send), sendListener)
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        SmartUtils.hideSoftKeyboard(JomEventMembersActivity.this);
                        dialog.cancel();
                    }
                });
        dialog.setView(dialogView);
        final AlertDialog alertDialog = dialog.create();
        // This overrides the builder's setCancelable(false), so the dialog can be cancelled again.
        alertDialog.setCancelable(true);
        alertDialog.show();
        // getButton returns the button only after show(), which is why this wiring follows it. The
        // listener passed to the builder is then never called by the button.
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendListener.onClick(alertDialog, DialogInterface.BUTTON_POSITIVE);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The send-mail item is always inflated; onPrepareOptionsMenu decides whether it shows.
        getMenuInflater().inflate(R.menu.menu_send_email, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_send_mail) {
            ShowSendMailDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Compared ignoring case: "0", which is also the default, hides the item, and any other
        // value keeps it.
        if(IN_SEND_EMAIL.equalsIgnoreCase("0")){
            menu.findItem(R.id.action_send_mail).setVisible(false);
        }
        return true;
    }

    @Override
    public void manageAppBar(ActionBar SupportActionBar, Toolbar toolbar, ActionBarDrawerToggle actionBarDrawerToggle) {
        SupportActionBar.setDisplayHomeAsUpEnabled(true);
        SupportActionBar.setDefaultDisplayHomeAsUpEnabled(true);
        toolbar.setTitle(IN_EVENT_DETAILS.get(0).getAsString("title"));
        if(IN_TYPE.equalsIgnoreCase("guest")){
            toolbar.setSubtitle(getString(R.string.event_going));
        }else if(IN_TYPE.equalsIgnoreCase("maybe")){
            toolbar.setSubtitle(getString(R.string.event_may_be_going));
        }else if(IN_TYPE.equalsIgnoreCase("notgoing")){
            toolbar.setSubtitle(getString(R.string.event_can_not_going));
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                supportFinishAfterTransition();
            }
        });
    }

    @Override
    public int getLayoutID() {
        // The layout must contain lstEventMembers, which initComponents looks up by id.
        return R.layout.jom_event_members;
    }
}
