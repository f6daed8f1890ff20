/*
 * Lets the user pick members from a server-loaded list and invite them, keyed by the IN_UNIQUEID
 * intent extra. getFriendsList loads the first page and installs a fresh adapter over friendsData.
 * The scroll listener then appends further pages, with a null entry in friendsData drawn as a
 * loading footer while a page is pending. friendsData is shared by the adapter, the pager and the
 * menu actions, and checkbox clicks and select all/none keep each row's isChecked flag in step
 * with selectedFriendsList. The send action joins the selected IDs and hands them, with the emails
 * and message, to inviteFriends, which closes the screen on a 200 reply.
 */
package com.soltadex.deeplinkin;

import android.content.ContentValues;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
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
import com.smart.webservice.SmartWebManager.REQUEST_METHOD_PARAMS;
import com.smart.webservice.SmartWebManager.REQUEST_TYPE;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class JomGroupEventInviteFriendsActivity extends JomMasterActivity {

    private LinearLayoutManager layoutManager;
    private RecyclerViewAdapter recyclerViewAdapter;
    private RecyclerView rvSelectFriends;
    private SmartEditText editSearch;
    private TagsEditText edtInviteByEmail;
    private SmartEditText edtInviteMessage;
    private AQuery aQuery;
    private SmartCaching smartCaching;
    /**
     * Holds the page number and whether another page exists. restorePagingSettings resets it
     * before each fresh load, and setPagingParams feeds it the server's pageLimit and total.
     */
    private IjoomerPagingProvider pagingProvider;
    /**
     * Guards the scroll pager so only one page request is pending at a time. It starts true, so no
     * extra page is asked for until the first load gets a 200 and clears it.
     */
    private boolean isCalling = true;
    /**
     * Sent as uniqueID in every request; it is "0" when the intent lacks the extra.
     */
    private String IN_UNIQUEID;
    /**
     * Selected members, with user_id as key and user_name as value, so selecting the same member
     * twice leaves one entry. The keys become the userID list on send. It is not cleared when
     * getFriendsList reloads, so picks made before a search stay selected and are sent.
     */
    private HashMap<String, String> selectedFriendsList = new HashMap<>();
    /**
     * Rows backing the adapter, each with an added isChecked flag. A null element stands for the
     * paging footer. getFriendsList replaces the whole list, and paging appends to it.
     */
    private ArrayList<ContentValues> friendsData = new ArrayList<>();

    @Override
    public int getLayoutID() {
        return R.layout.jom_invite_friends;
    }

    @Override
    public void initComponents() {
        super.initComponents();

        // Sets IN_UNIQUEID, which every later request reads.
        getIntentData();

        aQuery = new AQuery(this);
        smartCaching = new SmartCaching(this);
        pagingProvider = new IjoomerPagingProvider(this);

        rvSelectFriends = (RecyclerView) findViewById(R.id.rvSelectFriends);
        rvSelectFriends.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        rvSelectFriends.setLayoutManager(layoutManager);
        editSearch = (SmartEditText) findViewById(R.id.editSearch);
        edtInviteByEmail = (TagsEditText) findViewById(R.id.edtInviteByEmail);
        edtInviteMessage = (SmartEditText) findViewById(R.id.edtInviteMessage);

    }

    @Override
    public void prepareViews() {
        super.prepareViews();
        // Loads the first page with no search text. The list has no adapter until this reply
        // arrives.
        getFriendsList("");
    }

    @Override
    public void setActionListeners() {
        super.setActionListeners();

        editSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                // Reloads the first page once the search text reaches three characters, and again
                // when it is cleared. Lengths one and two make no request, so typing "ab" leaves
                // the current list as it is, and each further keystroke at three or more starts
                // another full reload.
                String filter = editSearch.getText().toString();
                if (filter.length() >= 3)
                    getFriendsList(filter);
                else if (filter.length() == 0)
                    getFriendsList("");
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

                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int pastVisibleItems = layoutManager.findFirstVisibleItemPosition();
                // Fires when the last item is visible. For example, with 10 items, first visible
                // position 6 and 4 children on screen, 6 + 4 >= 10 triggers. The totalItemCount >
                // 1 test keeps a list of one row from paging.
                if ((pastVisibleItems + visibleItemCount >= totalItemCount) && (totalItemCount > 1)) {
                    // Scroll events keep arriving while a page is pending, and this check stops
                    // them from issuing repeat requests.
                    if (!isCalling) {
                        if (pagingProvider.hasNextPage()) {

                            // Set before the request is built, so later scroll events in the same
                            // gesture skip this block.
                            isCalling = true;

                            // null entry is rendered as the progress footer; the insert is
                            // posted, as RecyclerView takes no adapter change inside a scroll
                            // callback
                            friendsData.add(null);
                            recyclerView.post(new Runnable() {
                                @Override
                                public void run() {
                                    recyclerViewAdapter.notifyItemInserted(friendsData.size() - 1);
                                }
                            });

                            // Same request shape as getFriendsList, except that pageNO is whatever
                            // the pager holds now, with no reset first.
                            HashMap<REQUEST_METHOD_PARAMS, Object> hashMap = new HashMap<>();
                            hashMap.put(REQUEST_METHOD_PARAMS.CONTEXT, JomGroupEventInviteFriendsActivity.this);
                            hashMap.put(REQUEST_METHOD_PARAMS.REQUEST_TYPES, REQUEST_TYPE.JSON_OBJECT);
                            hashMap.put(REQUEST_METHOD_PARAMS.TAG, "getFriendlist");
                            hashMap.put(REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);
                            JSONObject jsonObject = new JSONObject();
                            try {
                                jsonObject.put("extName", "jomsocial");
                                jsonObject.put("extView", "group");
                                jsonObject.put("extTask", "members");


                                JSONObject taskData = new JSONObject();
                                // Failures while filling taskData are swallowed, so the request
                                // still goes out with whatever fields were set.
                                try {
                                    taskData.put("uniqueID", IN_UNIQUEID);
                                    taskData.put("pageNO", pagingProvider.getPageNo());
                                } catch (Throwable e) {
                                }

                                jsonObject.put("taskData", taskData);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            hashMap.put(REQUEST_METHOD_PARAMS.PARAMS, jsonObject);
                            hashMap.put(REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {

                                @Override
                                public void onResponseReceived(JSONObject jsonObject, boolean isValidResponse, int responseCode) {

                                    // The footer goes and paging reopens whatever the answer,
                                    // so a later scroll can ask again.
                                    isCalling = false;
                                    friendsData.remove(null);
                                    recyclerViewAdapter.notifyDataSetChanged();
                                    // Only a 200 appends rows; other codes just drop the footer.
                                    if (responseCode == 200) {
                                        try {
                                            pagingProvider.setPagingParams(jsonObject.getInt("pageLimit"), jsonObject.getInt("total"));
                                            // The page is parsed under the name
                                            // messageConversationsTable and read back under that
                                            // same key. Its rows get isChecked false before they
                                            // are appended after the existing ones.
                                            HashMap<String, ArrayList<ContentValues>> tables = smartCaching.parseResponse(jsonObject.getJSONArray("members"), "messageConversationsTable");
                                            ArrayList<ContentValues> list = tables.get("messageConversationsTable");

                                            for (int j = 0; j < list.size(); j++)
                                                list.get(j).put("isChecked", false);

                                            friendsData.addAll(list);
                                            recyclerViewAdapter.notifyDataSetChanged();
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                }

                                @Override
                                public void onResponseError() {
                                    // Same cleanup as a received reply, so a failed page neither
                                    // leaves the footer on screen nor blocks later paging.
                                    isCalling = false;
                                    friendsData.remove(null);
                                    recyclerViewAdapter.notifyDataSetChanged();
                                }

                            });

                            SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueMultipart(hashMap, null, "", true);

                        }
                    }
                }
            }
        });
    }

    private void getIntentData() {
        IN_UNIQUEID = getIntent().getStringExtra("IN_UNIQUEID") == null ? "0" : getIntent().getStringExtra("IN_UNIQUEID");
    }

    private void getFriendsList(final String filter) {

        // Both listener paths hide this loading dialog again.
        SmartUtils.showLoadingDialog(JomGroupEventInviteFriendsActivity.this);
        // Resets paging so this request asks for the first page, whatever was paged before.
        pagingProvider.restorePagingSettings();

        // adminAccess is handed to parseResponse as the one entry in unNormalizedFields.
        final String[] unNormalizedFields = new String[]{"adminAccess"};

        HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> hashMap = new HashMap<>();
        hashMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, this);
        hashMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
        hashMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "getFriendlist");
        hashMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("extName", "jomsocial");
            jsonObject.put("extView", "group");
            jsonObject.put("extTask", "members");


            JSONObject taskData = new JSONObject();
            try {
                taskData.put("uniqueID", IN_UNIQUEID);
                taskData.put("pageNO", pagingProvider.getPageNo());
            } catch (Throwable e) {
            }

            jsonObject.put("taskData", taskData);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        hashMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, jsonObject);
        hashMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(JSONObject jsonObject, boolean isValidResponse, int responseCode) {
                if (responseCode == 200) {
                    // isCalling is cleared only on a 200, so after a failed first load the scroll
                    // pager stays off until a later reload succeeds.
                    isCalling = false;
                    try {
                        pagingProvider.setPagingParams(jsonObject.getInt("pageLimit"), jsonObject.getInt("total"));
                        HashMap<String, ArrayList<ContentValues>> tables = smartCaching.parseResponse(jsonObject.getJSONArray("members"), "userFriendsTable", unNormalizedFields);
                        // Replaces friendsData with a new list instead of clearing it, so earlier
                        // pages and any footer disappear. The adapter created below reads this
                        // field afresh.
                        friendsData = tables.get("userFriendsTable");

                        for (int i = 0; i < friendsData.size(); i++)
                            friendsData.get(i).put("isChecked", false);

                        // A new adapter is set on every reload, so every row is bound again from
                        // the replaced list.
                        recyclerViewAdapter = new RecyclerViewAdapter();
                        rvSelectFriends.setAdapter(recyclerViewAdapter);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Hidden for every received reply, including non-200 codes and replies that fail
                // to parse.
                SmartUtils.hideLoadingDialog();
            }

            @Override
            public void onResponseError() {
                SmartUtils.hideLoadingDialog();
            }

        });

        SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueMultipart(hashMap, null, "", true);

    }

    /**
     * Sends one invite request for all selected members. userID is a comma-separated ID list, and
     * email is a comma-separated list of addresses or empty.
     */
    private void inviteFriends(String userID, String email) {

        // Both listener paths hide this progress dialog again.
        SmartUtils.showProgressDialog(this, getString(R.string.dialog_loading_please_wait), true);

        HashMap<REQUEST_METHOD_PARAMS, Object> hashMap = new HashMap<>();
        hashMap.put(REQUEST_METHOD_PARAMS.CONTEXT, this);
        hashMap.put(REQUEST_METHOD_PARAMS.REQUEST_TYPES, REQUEST_TYPE.JSON_OBJECT);
        hashMap.put(REQUEST_METHOD_PARAMS.TAG, "inviteFriendsToGroup");
        hashMap.put(REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("extName", "jomsocial");
            // The invite goes to the event view with task invite, while member loading uses the
            // group view.
            jsonObject.put("extView", "event");
            jsonObject.put("extTask", "invite");


            JSONObject taskData = new JSONObject();
            try {
                taskData.put("uniqueID", IN_UNIQUEID);
                taskData.put("userID", userID);
                taskData.put("email", email);
                // The message is trimmed, so an empty field sends an empty string.
                taskData.put("message", edtInviteMessage.getText().toString().trim());
            } catch (Throwable e) {
            }

            jsonObject.put("taskData", taskData);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        hashMap.put(REQUEST_METHOD_PARAMS.PARAMS, jsonObject);
        hashMap.put(REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {

            @Override
            public void onResponseReceived(JSONObject jsonObject, boolean isValidResponse, int responseCode) {

                SmartUtils.hideProgressDialog();
                // Only a 200 closes the screen. Other codes leave it open with the selection
                // intact, so send can be pressed again.
                if (responseCode == 200) {
                    supportFinishAfterTransition();
                }
            }

            @Override
            public void onResponseError() {
                SmartUtils.hideProgressDialog();
            }
        });

        SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueMultipart(hashMap, null, "", true);

    }

    /**
     * Two view types: member rows, and the progress footer drawn for a null entry in friendsData.
     */
    private class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final int VIEW_ITEM = 1;
        private final int VIEW_PROG = 0;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            RecyclerView.ViewHolder vh;
            if (viewType == VIEW_ITEM) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.jom_select_friends_list_item, parent, false);
                vh = new ViewHolder(v);
            } else {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.jom_footer, parent, false);
                vh = new ProgressViewHolder(v);
            }
            return vh;
        }

        @Override
        public int getItemViewType(int position) {
            // Null entries, which only the scroll pager adds, become the footer type.
            return friendsData.get(position) != null ? VIEW_ITEM : VIEW_PROG;
        }

        @SuppressWarnings("RedundantCast")
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            if (holder instanceof JomGroupEventInviteFriendsActivity.RecyclerViewAdapter.ViewHolder) {

                final JomGroupEventInviteFriendsActivity.RecyclerViewAdapter.ViewHolder viewHolder = (JomGroupEventInviteFriendsActivity.RecyclerViewAdapter.ViewHolder) holder;
                final ContentValues rowInvite = friendsData.get(position);

                // The avatar is loaded for every member row. Rows with user_id "0" get nothing
                // else set up: no name and no checkbox handling.
                aQuery.id(viewHolder.imgUserAvatar).image(rowInvite.getAsString("user_avatar"), true, true, getDeviceWidth(), 0);
                if (!rowInvite.getAsString("user_id").equals("0")) {
                    viewHolder.txtUserName.setText(rowInvite.getAsString("user_name"));
                    // Members with isinvited "1" get the Invited label in place of a checkbox, so
                    // they cannot be picked by tapping. Select all still adds them.
                    if (rowInvite.getAsString("isinvited").equals("1")) {

                        viewHolder.chkSelectFriend.setVisibility(View.GONE);
                        viewHolder.txtInvited.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.chkSelectFriend.setVisibility(View.VISIBLE);
                    }
                    // A click listener rather than a change listener, so the setChecked call below
                    // during binding does not alter the selection.
                    viewHolder.chkSelectFriend.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            if (viewHolder.chkSelectFriend.isChecked())
                                selectedFriendsList.put(rowInvite.getAsString("user_id"), rowInvite.getAsString("user_name"));
                            else
                                selectedFriendsList.remove(rowInvite.getAsString("user_id"));
                            rowInvite.put("isChecked", viewHolder.chkSelectFriend.isChecked());
                            // Rebinds all rows so the list reads the updated isChecked flags.
                            notifyDataSetChanged();
                        }
                    });
                    // Restores the checkbox from the row's own flag, because a recycled holder
                    // still shows the previous row's check state.
                    viewHolder.chkSelectFriend.setChecked(rowInvite.getAsBoolean("isChecked"));
                }

            } else {
                // Any holder that is not a member row is the footer.
                JomGroupEventInviteFriendsActivity.RecyclerViewAdapter.ProgressViewHolder progressViewHolder = (JomGroupEventInviteFriendsActivity.RecyclerViewAdapter.ProgressViewHolder) holder;
                progressViewHolder.progressBar.setIndeterminate(true);
            }

        }

        @Override
        public int getItemCount() {
            // The footer null is counted too, so it takes a position while a page loads.
            return friendsData.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            public RoundedImageView imgUserAvatar;
            public SmartTextView txtUserName, txtInvited;
            public SmartCheckBox chkSelectFriend;

            public ViewHolder(View itemView) {
                super(itemView);
                imgUserAvatar = (RoundedImageView) itemView.findViewById(R.id.imgUserAvatar);
                txtUserName = (SmartTextView) itemView.findViewById(R.id.txtUserName);
                txtInvited = (SmartTextView) itemView.findViewById(R.id.txtInvited);
                chkSelectFriend = (SmartCheckBox) itemView.findViewById(R.id.chkSelectFriend);
            }

        }

        public class ProgressViewHolder extends RecyclerView.ViewHolder {
            public ProgressBar progressBar;

            public ProgressViewHolder(View v) {
                super(v);
                progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_invite_friends, menu);
        return true;
    }

    @SuppressWarnings("SameReturnValue")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_send) {

            // Builds a comma list with no trailing comma. For keys 5 and 9 it gives "5,9" or
            // "9,5", because HashMap order is not fixed.
            String users = "";
            Iterator<String> iterator = selectedFriendsList.keySet().iterator();
            while (iterator.hasNext()) {
                String user = iterator.next();
                if (iterator.hasNext())
                    users += user + ",";
                else
                    users += user;
            }

            // Nothing is sent unless at least one member is selected, even when addresses are
            // typed. The addresses are trimmed and each space becomes a comma, so "a b" becomes
            // "a,b".
            if (!TextUtils.isEmpty(users)) {
                inviteFriends(users,
                        !TextUtils.isEmpty(edtInviteByEmail.getText().toString()) ? edtInviteByEmail.getText().toString().trim().replace(" ", ",") : "");
            }

            return true;
        } else if (id == R.id.action_selectall) {
            // Select all and select none change the isChecked flag on each row and the
            // selection that send uses.
            if (friendsData != null && friendsData.size() > 0) {
                // Checks every row and adds every user_id, including invited rows whose checkbox
                // is hidden.
                for (int i = 0; i < friendsData.size(); i++) {
                    friendsData.get(i).put("isChecked", true);
                    selectedFriendsList.put(friendsData.get(i).getAsString("user_id"), friendsData.get(i).getAsString("user_name"));
                }
                recyclerViewAdapter.notifyDataSetChanged();
            }

            return true;
        } else if (id == R.id.action_none) {
            if (friendsData != null && friendsData.size()>0) {
                // Clears each row's flag and removes its user_id. Picks of rows that a reload has
                // since dropped from friendsData stay in selectedFriendsList.
                for (int i = 0; i < friendsData.size(); i++) {
                    friendsData.get(i).put("isChecked", false);
                    selectedFriendsList.remove(friendsData.get(i).getAsString("user_id"));
                }
                recyclerViewAdapter.notifyDataSetChanged();
            }

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void manageAppBar(ActionBar actionBar, Toolbar toolbar, ActionBarDrawerToggle actionBarDrawerToggle) {

        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDefaultDisplayHomeAsUpEnabled(true);

        toolbar.setTitle(getString(R.string.group_invite_group_members));
        // Both the up arrow and the navigation click close the screen with its exit transition.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                supportFinishAfterTransition();
            }
        });
    }
}
