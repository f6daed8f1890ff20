/*
 * Lets the user pick friends and type email addresses to invite to one event, which is identified
 * by the IN_UNIQUEID intent extra. The first page of the friend list loads from prepareViews.
 * Typing in the search box reloads the list through getFriendsList, and scrolling to the end
 * appends further pages behind a null footer row. friendsData backs the adapter, while
 * selectedFriendsList and fCount hold what the send menu action posts through inviteFriends. Every
 * request goes through SmartWebManager as a map of parameters plus a listener that is called back
 * with the JSON result.
 */
package com.soltadex.deeplinkin;

import android.content.ContentValues;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.androidquery.AQuery;
import com.smart.caching.SmartCaching;
import com.smart.common.IjoomerPagingProvider;
import com.smart.customviews.RoundedImageView;
import com.smart.customviews.SmartCheckBox;
import com.smart.customviews.SmartEditText;
import com.smart.customviews.SmartTextView;
import com.smart.customviews.TagsEditText;
import com.smart.framework.SmartApplication;
import com.smart.framework.SmartUtils;
import com.smart.webservice.SmartWebManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * initComponents must run before prepareViews and setActionListeners, because both use the views,
 * helpers and event id that it sets up.
 */
public class JomEventInviteFriendsActivity extends JomMasterActivity {

    /**
     * Kept as a field so the scroll listener can ask it for the first visible position, the child
     * count and the item count.
     */
    private LinearLayoutManager layoutManager;

    private SmartEditText editSearch, edtInviteMessage;
    private TagsEditText edtInviteByEmail;
    /**
     * Guards paging so only one page request is in flight. It starts true, so scroll paging stays
     * off until a first list load answers with 200 and clears it.
     */
    private boolean isCalling = true;
    private IjoomerPagingProvider pagingProvider;
    private RecyclerView rvSelectFriends;
    private AQuery aQuery;
    private RecyclerViewAdapter recyclerViewAdapter;
    private SmartCaching smartCaching;
    /**
     * Rows for the adapter, one ContentValues per friend, plus at most one null entry that stands
     * for the loading footer while a further page is requested.
     */
    private ArrayList<ContentValues> friendsData = new ArrayList<>();
    /**
     * Event id sent as uniqueID with every request; "0" when the intent carries no extra.
     */
    private String IN_UNIQUEID;
    /**
     * Selected friends keyed by user_id with user_name as value, so selecting the same friend
     * twice keeps a single entry. The keys become the userID list that is sent.
     */
    private HashMap<String, String> selectedFriendsList = new HashMap<>();
    /**
     * Running count of selected friends. Checkbox clicks raise or lower it by one, and the select
     * all and select none actions reset it to the map size. The send action uses it to decide
     * whether an email is required.
     */
    int fCount=0;

    @Override
    public void initComponents() {

        super.initComponents();
        // Reads IN_UNIQUEID first, so the value is set before prepareViews builds the first
        // request.
        getIntentData();
        aQuery = new AQuery(this);
        smartCaching = new SmartCaching(this);
        pagingProvider = new IjoomerPagingProvider(this);

        editSearch = (SmartEditText) findViewById(R.id.editSearch);

        rvSelectFriends = (RecyclerView) findViewById(R.id.rvSelectFriends);
        rvSelectFriends.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        rvSelectFriends.setLayoutManager(layoutManager);

        edtInviteByEmail = (TagsEditText) findViewById(R.id.edtInviteByEmail);
        edtInviteMessage = (SmartEditText) findViewById(R.id.edtInviteMessage);

    }

    @Override
    public void prepareViews() {

        super.prepareViews();

        // An empty name asks for the unfiltered list.
        getFriendsList("");
    }

    @Override
    public void setActionListeners() {

        super.setActionListeners();

        editSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {


                String searchName = editSearch.getText().toString();

                // One or two characters send no request and leave the current list in place. From
                // three characters on, each change reloads from the first page with the filter,
                // and clearing the box reloads the full list.
                if (searchName.length() >= 3) {
                    getFriendsList(searchName);
                } else if (searchName.length() == 0) {
                    getFriendsList("");
                }

            }
        });

        rvSelectFriends.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

            }

            @Override
            public void onScrolled(final RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Despite its name, visibleItemCount holds the position of the first visible row.
                int visibleItemCount = layoutManager.findFirstVisibleItemPosition();
                int childCount = layoutManager.getChildCount();
                int total = layoutManager.getItemCount();

                // The last rows are on screen when first position plus child count reaches the
                // total. For example, 12 + 8 >= 20 with 20 items starts a load, while 10 + 8 = 18
                // does not. The total > 1 test keeps a list of a single row from paging.
                if ((visibleItemCount + childCount >= total) && total > 1 && !isCalling && pagingProvider.hasNextPage()) {
                    isCalling = true;
                    // null entry shows the loading footer; the insert is posted, as RecyclerView
                    // takes no adapter change inside a scroll callback
                    friendsData.add(null);
                    recyclerView.post(new Runnable() {
                        @Override
                        public void run() {
                            recyclerViewAdapter.notifyItemInserted(friendsData.size() - 1);
                        }
                    });

                    HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> requestMethodParams = new HashMap<>();

                    requestMethodParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, JomEventInviteFriendsActivity.this);
                    requestMethodParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
                    requestMethodParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "getFriendlist");
                    requestMethodParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);

                    JSONObject params = new JSONObject();

                    try {
                        params.put("extName", "jomsocial");
                        params.put("extView", "event");
                        params.put("extTask", "friendList");

                        JSONObject jobjParams = new JSONObject();

                        try {
                            // Later pages ask the same list as the first: this event, this search.
                            jobjParams.put("uniqueID", IN_UNIQUEID);
                            // The page number comes from pagingProvider, whose state was last set
                            // from a response's pageLimit and total.
                            jobjParams.put("pageNO", pagingProvider.getPageNo());
                            jobjParams.put("name", editSearch.getText().toString());

                        } catch (Throwable e) {
                        }
                        params.put("taskData", jobjParams);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    requestMethodParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, params);

                    requestMethodParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
                        @Override
                        public void onResponseReceived(JSONObject result, boolean isFromCache, int responseCode) {

                            // Cleared before anything else, so the next scroll can try again even
                            // when this answer is not usable.
                            isCalling = false;
                            // Drops the first null, which is the footer placeholder added
                            // before this request, whatever the answer. This happens before the
                            // new page is appended, so the footer does not end up between pages.
                            friendsData.remove(null);
                            recyclerViewAdapter.notifyDataSetChanged();
                            // A code other than 200 only removes the footer, and the list keeps
                            // its previous rows.
                            if (responseCode == 200) {

                                try {
                                    pagingProvider.setPagingParams(result.getInt("pageLimit"), result.getInt("total"));

                                    // The "member" array is parsed into rows under a table key and
                                    // read back by that same key.
                                    ArrayList<ContentValues> entityFriends = smartCaching.parseResponse(result.getJSONArray("member"), "messageConversationsTable").get("messageConversationsTable");

                                    for (int i = 0; i < entityFriends.size(); i++) {
                                        // Every new row starts unticked, because onBindViewHolder
                                        // reads isChecked as a Boolean for the checkbox.
                                        entityFriends.get(i).put("isChecked", false);
                                    }

                                    friendsData.addAll(entityFriends);
                                    recyclerViewAdapter.notifyDataSetChanged();

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                        }

                        @Override
                        public void onResponseError() {
                            isCalling = false;
                            friendsData.remove(null);
                            recyclerViewAdapter.notifyDataSetChanged();
                        }
                    });

                    SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueMultipart(requestMethodParams, null, "", true);
                }
            }
        });
    }

    private void getIntentData() {
        // getStringExtra returns null when the extra is absent, so the default is "0".
        IN_UNIQUEID = getIntent().getStringExtra("IN_UNIQUEID") == null ? "0" : getIntent().getStringExtra("IN_UNIQUEID");
    }

    private void getFriendsList(String searchName) {

        // The dialog shown here is hidden in both listener paths below, whatever the response
        // code.
        SmartUtils.showLoadingDialog(this);
        // Runs before getPageNo is read, so a new search or reload builds its page number from the
        // reset paging state rather than from the last scrolled page.
        pagingProvider.restorePagingSettings();

        HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> requestMethodParams = new HashMap<>();

        requestMethodParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, JomEventInviteFriendsActivity.this);
        requestMethodParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
        requestMethodParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "getFriendlist");
        requestMethodParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);

        JSONObject params = new JSONObject();

        try {
            params.put("extName", "jomsocial");
            params.put("extView", "event");
            params.put("extTask", "friendList");

            JSONObject jobjParams = new JSONObject();

            try {
                jobjParams.put("uniqueID", IN_UNIQUEID);
                jobjParams.put("pageNO", pagingProvider.getPageNo());
                jobjParams.put("name", searchName);

            } catch (Throwable e) {
            }
            params.put("taskData", jobjParams);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        requestMethodParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, params);

        requestMethodParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(JSONObject result, boolean isFromCache, int responseCode) {

                if (responseCode == 200) {

                    // First point at which scroll paging is allowed, since isCalling starts true.
                    isCalling = false;

                    try {
                        pagingProvider.setPagingParams(result.getInt("pageLimit"), result.getInt("total"));

                        HashMap<String, ArrayList<ContentValues>> tablesData = smartCaching.parseResponse(result.getJSONArray("member"), "userFriendsTable");

                        // Replaces the whole list, which drops the previous rows and any footer
                        // placeholder. selectedFriendsList and fCount are not touched, so friends
                        // selected before a new search are still part of the send.
                        friendsData = tablesData.get("userFriendsTable");

                        for (int i = 0; i < friendsData.size(); i++) {
                            friendsData.get(i).put("isChecked", false);
                        }

                        // A new adapter is set on each successful load. Because it reads the
                        // friendsData field directly, it sees the replaced list.
                        recyclerViewAdapter = new RecyclerViewAdapter();
                        rvSelectFriends.setAdapter(recyclerViewAdapter);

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

        SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueMultipart(requestMethodParams, null, "", true);
    }

    /**
     * Posts the invite task with a comma-joined list of user ids, the comma-joined emails and the
     * trimmed message text. It shows a progress dialog until the response arrives.
     */
    private void inviteFriends(String inviteFreindsIDs, String inviteFriendsEmail) {
        SmartUtils.showProgressDialog(this, getString(R.string.dialog_loading_please_wait), true);
        HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> requestMethodParams = new HashMap<>();

        requestMethodParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, JomEventInviteFriendsActivity.this);
        requestMethodParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
        requestMethodParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "getFriendlist");
        requestMethodParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);

        JSONObject params = new JSONObject();

        try {
            params.put("extName", "jomsocial");
            params.put("extView", "event");
            params.put("extTask", "invite");

            JSONObject jobjParams = new JSONObject();

            try {
                jobjParams.put("uniqueID", IN_UNIQUEID);
                jobjParams.put("userID", inviteFreindsIDs);
                jobjParams.put("email", inviteFriendsEmail);
                jobjParams.put("message", edtInviteMessage.getText().toString().trim());

            } catch (Throwable e) {
            }
            params.put("taskData", jobjParams);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        requestMethodParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, params);

        requestMethodParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(JSONObject result, boolean isFromCache, int responseCode) {
                SmartUtils.hideProgressDialog();
                if (responseCode == 200) {
                    // The screen closes only on a 200 answer. On any other code, or on an error,
                    // it stays open with its input, so the user can send again.
                    supportFinishAfterTransition();
                }
            }

            @Override
            public void onResponseError() {
                SmartUtils.hideProgressDialog();
            }
        });

        SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueMultipart(requestMethodParams, null, "", true);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_invite_friends, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_send) {
            // Joins the selected ids with commas and puts none after the last one: keys a, b and c
            // give "a,b,c", and an empty map gives "". The order follows HashMap iteration, not
            // the order of selection.
            String selectedFriendIds = "";
            Log.v("@@@", "Menu Send Initiated");

            Iterator<String> itr = selectedFriendsList.keySet().iterator();


            while (itr.hasNext()) {
                String key = itr.next();

                if (itr.hasNext())
                    selectedFriendIds += key + ",";
                else
                    selectedFriendIds += key;
            }

            // With no friend counted, an email is required and a toast asks for one. Otherwise an
            // empty email field sends just the selected friends with an empty email string.
            if(fCount<=0) {
                if (!edtInviteByEmail.getText().toString().equals("") && edtInviteByEmail.getText().toString() != null) {
                    inviteFriends(selectedFriendIds, edtInviteByEmail.getText().toString().trim().replace(" ", ","));
                } else {
                    SmartUtils.tong(this, getString(R.string.jom_email_field_validation));
                }
            }else
            {
                if (!edtInviteByEmail.getText().toString().equals("") && edtInviteByEmail.getText().toString() != null)
                    inviteFriends(selectedFriendIds, edtInviteByEmail.getText().toString().trim().replace(" ", ","));
                else
                    inviteFriends(selectedFriendIds, "");
            }
            return true;
        } else if (id == R.id.action_selectall) {

            Log.v("@@@", "Menu Seelct All Initiated");
            // Sets the display flag on each row and the selection that the send action reads.
            if (friendsData != null && friendsData.size() > 0) {

                for (int i = 0; i < friendsData.size(); i++) {
                    friendsData.get(i).put("isChecked", true);
                    // Rows already in the map are overwritten with the same key, so the map never
                    // holds duplicates.
                    selectedFriendsList.put(friendsData.get(i).getAsString("user_id"), friendsData.get(i).getAsString("user_name"));
                }
                // fCount is taken from the map, so it also counts friends selected from earlier
                // search results that are no longer shown.
                fCount = selectedFriendsList.size();
                recyclerViewAdapter.notifyDataSetChanged();
            }
            return true;
        } else if (id == R.id.action_none) {

            // Clears the display flag on each row and the selection that the send action reads.
            if (friendsData != null && friendsData.size() > 0) {

                for (int i = 0; i < friendsData.size(); i++) {
                    friendsData.get(i).put("isChecked", false);
                    // Only the currently loaded rows are removed, so selections made under a
                    // previous search stay in the map and remain counted in fCount.
                    selectedFriendsList.remove(friendsData.get(i).getAsString("user_id"));
                }
                fCount = selectedFriendsList.size();
                recyclerViewAdapter.notifyDataSetChanged();

            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void manageAppBar(ActionBar actionBar, Toolbar toolbar, ActionBarDrawerToggle actionBarDrawerToggle) {
        // The toolbar's navigation button closes the screen the same way a successful invite does.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDefaultDisplayHomeAsUpEnabled(true);

        toolbar.setTitle(getString(R.string.invite_friends));

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                supportFinishAfterTransition();
            }
        });
    }

    @Override
    public int getLayoutID() {
        return R.layout.jom_invite_friends;
    }


    /**
     * Renders friendsData, using a friend row for each ContentValues and a progress footer for the
     * null placeholder that the scroll listener adds.
     */
    private class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final int VIEW_ITEM = 1;
        private final int VIEW_PROG = 0;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            RecyclerView.ViewHolder viewHolder;

            if (viewType == VIEW_ITEM) {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.jom_select_friends_list_item, parent, false);

                viewHolder = new ViewHolder(v);
            } else {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.jom_footer, parent, false);

                viewHolder = new ProgressViewHolder(v);
            }

            return viewHolder;
        }

        @Override
        public int getItemViewType(int position) {
            // A null entry, which is the paging placeholder, selects the footer layout in
            // onCreateViewHolder.
            return friendsData.get(position) != null ? VIEW_ITEM : VIEW_PROG;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {


            if (holder instanceof ViewHolder) {

                final ViewHolder viewHolder = (ViewHolder) holder;
                final ContentValues row = friendsData.get(position);

                // Loads the avatar through AQuery with memory and file caching on, and the device
                // width as the target width.
                aQuery.id(viewHolder.imgUserAvatar).image(row.getAsString("user_avatar"), true, true, getDeviceWidth(), 0);
                viewHolder.txtUserName.setText(row.getAsString("user_name"));
                // Friends already invited show the invited label in place of the checkbox, so they
                // cannot be selected again from this row.
                if(row.getAsString("isinvited").equals("1")){
                    viewHolder.chkSelectFriend.setVisibility(View.GONE);
                    viewHolder.txtInvited.setVisibility(View.VISIBLE);
                }else{
                    viewHolder.chkSelectFriend.setVisibility(View.VISIBLE);
                    viewHolder.txtInvited.setVisibility(View.GONE);
                }
                // A click listener is used rather than a checked-change listener, so the
                // setChecked call during binding does not touch the selection. isChecked() is read
                // after the click has toggled the box, so it gives the new state.
                viewHolder.chkSelectFriend.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        if (viewHolder.chkSelectFriend.isChecked()) {
                            selectedFriendsList.put(row.getAsString("user_id"), row.getAsString("user_name"));
                            fCount++;
                        } else {
                            selectedFriendsList.remove(row.getAsString("user_id"));
                            fCount--;
                        }

                        // The row keeps its own flag, so a recycled view bound later shows the
                        // right state.
                        row.put("isChecked", viewHolder.chkSelectFriend.isChecked());
                        notifyDataSetChanged();

                    }
                });

                // Applied on every bind, because views are reused and would otherwise keep the
                // previous row's tick.
                viewHolder.chkSelectFriend.setChecked(row.getAsBoolean("isChecked"));


                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {


                        // Opens the profile only when profile_access is present and equal to "1",
                        // ignoring case. Any other value makes a row click do nothing.
                        if (row.containsKey("profile_access") && row.getAsString("profile_access").trim() != null && row.getAsString("profile_access").trim().length() > 0 && row.getAsString("profile_access").equalsIgnoreCase("1"))
                            gotoProfile(row.getAsString("user_id"));

                    }
                });

            } else {
                ProgressViewHolder progressViewHolder = (ProgressViewHolder) holder;
                progressViewHolder.progressBar.setIndeterminate(true);
            }

        }

        @Override
        public int getItemCount() {
            // Counts the footer placeholder too, so positions stay in step with getItemViewType.
            return friendsData.size();
        }

        /**
         * Holds the avatar, name, invited label and checkbox of one friend row.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public RoundedImageView imgUserAvatar;
            public SmartTextView txtUserName,txtInvited;
            public SmartCheckBox chkSelectFriend;

            public ViewHolder(View view) {
                super(view);

                imgUserAvatar = (RoundedImageView) view.findViewById(R.id.imgUserAvatar);
                txtUserName = (SmartTextView) view.findViewById(R.id.txtUserName);
                chkSelectFriend = (SmartCheckBox) view.findViewById(R.id.chkSelectFriend);
                txtInvited = (SmartTextView) view.findViewById(R.id.txtInvited);

            }
        }

        /**
         * Holds the spinner of the footer row shown while a further page loads.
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
