/*
 * Shows the signed-in user's friends who are not already in a chat, lets the user tick some of
 * them, and asks the server to add the ticked ones to that chat. The intent supplies the chat id
 * and the ids of current members. getFriendsList loads or searches the first page, and the scroll
 * listener appends later pages into the same JSON array that the adapter reads. Checkbox clicks
 * keep selectedFriendsList and each row's isChecked flag in step. The send menu item turns the
 * selected ids into a JSON array for addMembers, which opens JomMessageConversations once the
 * server replies with 200.
 */
package com.soltadex.deeplinkin;

import android.content.ContentValues;
import android.content.Intent;
import android.support.design.widget.Snackbar;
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
import com.smart.framework.SmartApplication;
import com.smart.framework.SmartUtils;
import com.smart.webservice.SmartWebManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JomConversationAddMember extends JomMasterActivity {

    private AQuery aQuery;
    private SmartCaching smartCaching;
    private RecyclerView rvSelectFriends;
    private SmartEditText editSearch;
    private LinearLayoutManager layoutManager;
    private RecyclerViewAdapter recyclerViewAdapter;
    /**
     * Starts true, so the scroll listener asks for no next page until the first friends reply with
     * status 200 sets it false. It is set true again while a next-page request is outstanding.
     */
    private boolean isCalling = true;
    private IjoomerPagingProvider pagingProvider;
    /**
     * Selected friends, keyed by user id with the name as value. A repeated put for the same id
     * replaces the entry, so each friend appears at most once in the send.
     */
    private HashMap<String, String> selectedFriendsList = new HashMap<>();
    private ArrayList<ContentValues> friendsData = new ArrayList<>();
    private JSONArray friendsDataArray = new JSONArray();
    /**
     * The adapter's data: server rows minus anyone in IN_USER_IDS. The checkbox also stores an
     * isChecked flag on each row object.
     */
    private JSONArray friendsDataArrayFinal = new JSONArray();
    private String IN_CHAT_ID;
    JSONArray userIDS = new JSONArray();
    /**
     * Ids of people already in the chat, read from the intent. Friends with these ids are left out
     * of the list.
     */
    private ArrayList<String> IN_USER_IDS = new ArrayList<>();
    int fCount = 0;


    @Override
    public int getLayoutID() {
        return R.layout.jom_conversation_add_member;
    }

    @Override
    public void manageAppBar(ActionBar actionBar, Toolbar toolbar, ActionBarDrawerToggle actionBarDrawerToggle) {
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDefaultDisplayHomeAsUpEnabled(true);
        toolbar.setTitle(getString(R.string.add_members));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                supportFinishAfterTransition();
            }
        });
    }

    @Override
    public void initComponents() {
        super.initComponents();
        // Runs first so the chat id and member ids are set before any request or filter uses them.
        getIntentData();
        aQuery = new AQuery(this);
        smartCaching = new SmartCaching(this);
        pagingProvider = new IjoomerPagingProvider(this);
        editSearch = (SmartEditText) findViewById(R.id.editSearch);
        rvSelectFriends = (RecyclerView) findViewById(R.id.rvSelectFriends);
        rvSelectFriends.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        rvSelectFriends.setLayoutManager(layoutManager);
    }


    @Override
    public void prepareViews() {
        super.prepareViews();
        // The first load sends an empty name, which is the same request a cleared search box
        // makes.
        getFriendsList("");
    }


    @Override
    public void setActionListeners() {
        super.setActionListeners();
        editSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                String value = editSearch.getText().toString();
                // A search runs only at three or more characters, or when the box is emptied.
                // Typing "j" then "jo" sends nothing, "joh" sends name "joh", and clearing the box
                // reloads with "". Cutting the text back to two characters keeps the previous
                // results.
                if (value.length() >= 3) {
                    getFriendsList(value);
                } else if (value.length() == 0) {
                    getFriendsList("");
                }
            }
        });
        rvSelectFriends.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // End-of-list test: first visible position plus visible child count reaches the
                // item count. With 20 items, first visible 14 and 6 children, 14 + 6 >= 20, so a
                // page is fetched if one exists and none is in flight. The totalItemCount > 1
                // check keeps a list of zero or one row from triggering this.
                int lastVisibleItem = layoutManager.findFirstVisibleItemPosition();
                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                if ((lastVisibleItem + visibleItemCount >= totalItemCount) && totalItemCount > 1) {
                    if (!isCalling && pagingProvider.hasNextPage()) {
                        // Set before the request is queued so that repeated scroll callbacks
                        // during the same fling do not queue the same page twice.
                        isCalling = true;
                        HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> networkParamsHashMap = new HashMap<>();
                        networkParamsHashMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, JomConversationAddMember.this);
                        networkParamsHashMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
                        networkParamsHashMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "getFriendlist");
                        networkParamsHashMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);
                        JSONObject networkParam = new JSONObject();
                        try {
                            networkParam.put("extName", "jomsocial");
                            networkParam.put("extView", "friend");
                            networkParam.put("extTask", "friends");
                            JSONObject taskData = new JSONObject();
                            try {
                                // This request carries only the page number, which pagingProvider
                                // derives from the pageLimit and total of the last reply. It has
                                // no name field.
                                taskData.put("pageNO", pagingProvider.getPageNo());
                            } catch (Throwable e) {
                            }
                            networkParam.put("taskData", taskData);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        networkParamsHashMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, networkParam);
                        networkParamsHashMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
                            @Override
                            public void onResponseReceived(JSONObject jsonObject, boolean isParsed, int statusCode) {
                                if (statusCode == 200) {
                                    // Only a 200 reply clears isCalling. A non-200 status or
                                    // onResponseError leaves it true, and the next-page branch is
                                    // not entered after that.
                                    isCalling = false;
                                    try {
                                        pagingProvider.setPagingParams(jsonObject.getInt("pageLimit"), jsonObject.getInt("total"));
                                        HashMap<String, ArrayList<ContentValues>> deleteAry = smartCaching.parseResponse(jsonObject.getJSONArray("member"), "messageConversationsTable");
                                        ArrayList<ContentValues> dataAry = deleteAry.get("messageConversationsTable");
                                        // The page's friends not yet in the chat join the shown list.
                                        JSONArray pageArray = jsonObject.getJSONArray("member");
                                        for (int i = 0; i < pageArray.length(); i++) {
                                            // Here the id match is exact, through
                                            // ArrayList.contains. getFriendsList compares ignoring
                                            // case.
                                            if (!IN_USER_IDS.contains(pageArray.getJSONObject(i).getString("user_id"))) {
                                                // Rows are appended to the array the adapter already
                                                // reads, so notifyDataSetChanged shows the extra
                                                // rows and keeps the isChecked flags of earlier
                                                // rows.
                                                friendsDataArrayFinal.put(pageArray.getJSONObject(i));
                                            }
                                        }
                                        recyclerViewAdapter.notifyDataSetChanged();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            @Override
                            public void onResponseError() {
                            }
                        });
                        SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueMultipart(networkParamsHashMap, null, "", true);
                    }
                }
            }
        });
    }


    /**
     * Binds friendsDataArrayFinal rows to the friend item layout and records checkbox choices both
     * in selectedFriendsList and on the row itself.
     */
    private class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final int VIEW_ITEM = 1;
        private final int VIEW_PROG = 0;

        public class ViewHolder extends RecyclerView.ViewHolder {
            public RoundedImageView imgUserAvatar;
            public SmartTextView txtUserName;
            public SmartCheckBox chkSelectFriend;
            public SmartTextView txtInvited;

            public ViewHolder(View itemView) {
                super(itemView);
                imgUserAvatar = (RoundedImageView) itemView.findViewById(R.id.imgUserAvatar);
                txtUserName = (SmartTextView) itemView.findViewById(R.id.txtUserName);
                chkSelectFriend = (SmartCheckBox) itemView.findViewById(R.id.chkSelectFriend);
                txtInvited = (SmartTextView) itemView.findViewById(R.id.txtInvited);
            }
        }

        public class ProgressViewHolder extends RecyclerView.ViewHolder {
            public ProgressBar progressBar;

            public ProgressViewHolder(View v) {
                super(v);
                progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder mainViewHolder;
            if (viewType == VIEW_ITEM) {
                View mainGroup = LayoutInflater.from(parent.getContext()).inflate(R.layout.jom_select_friends_list_item, parent, false);
                mainViewHolder = new ViewHolder(mainGroup);
            } else {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.jom_footer, parent, false);
                mainViewHolder = new ProgressViewHolder(v);
            }
            return mainViewHolder;
        }

        @Override
        public int getItemViewType(int position) {
            // Every position is reported as a friend row.
            return VIEW_ITEM;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int i) {
            if (viewHolder instanceof ViewHolder) {
                final ViewHolder holder = (ViewHolder) viewHolder;
                try {
                    // i indexes straight into friendsDataArrayFinal, whose length getItemCount
                    // returns. A row missing a key throws and is caught below, leaving the
                    // holder's views as they were.
                    final JSONObject row = friendsDataArrayFinal.getJSONObject(i);
                    // AQuery loads the avatar URL with memory and file caching on, targeting the
                    // device width, with 0 meaning no fallback image.
                    aQuery.id(holder.imgUserAvatar).image(row.getString("user_avatar"), true, true, getDeviceWidth(), 0);
                    holder.txtUserName.setText(row.getString("user_name"));
                    // Recycled views must show this row's own selection state
                    holder.chkSelectFriend.setChecked(row.optBoolean("isChecked"));

                    // The listener reads the checkbox after the click has toggled it. Checking
                    // adds id to name in selectedFriendsList, and unchecking removes the id. The
                    // state is then saved on row so that a rebind shows it.
                    holder.chkSelectFriend.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            try {
                                if (holder.chkSelectFriend.isChecked()) {
                                    selectedFriendsList.put(row.getString("user_id"), row.getString("user_name"));

                                    fCount++;
                                } else
                                    selectedFriendsList.remove(row.getString("user_id"));

                                row.put("isChecked", holder.chkSelectFriend.isChecked());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Rebinds every row, and each rebind replaces the click listener with
                            // one tied to that holder's current row.
                            notifyDataSetChanged();
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                ((ProgressViewHolder) viewHolder).progressBar.setIndeterminate(true);
            }
        }

        @Override
        public int getItemCount() {
            return friendsDataArrayFinal.length();
        }
    }


    private void getIntentData() {
        IN_CHAT_ID = getIntent().getStringExtra("IN_CHAT_ID");
        // Replaces the empty list from the field initializer. If the extra is absent,
        // getStringArrayListExtra returns null.
        IN_USER_IDS = getIntent().getStringArrayListExtra("IN_USER_IDS");
        Log.v("@@@WWE", "Conversation Add Member Chat Id " + IN_CHAT_ID);
    }

    private void getFriendsList(String value) {
        SmartUtils.showLoadingDialog(this);
        // Paging state is restored before the page number is read, and the reply sets it again
        // through setPagingParams.
        pagingProvider.restorePagingSettings();
        final String friendsTable[] = new String[1];
        friendsTable[0] = "member";
        HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> networkParamsHashMap = new HashMap<>();
        networkParamsHashMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, this);
        networkParamsHashMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
        networkParamsHashMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "getFriendlist");
        networkParamsHashMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);
        JSONObject networkParam = new JSONObject();
        try {
            networkParam.put("extName", "jomsocial");
            networkParam.put("extView", "friend");
            networkParam.put("extTask", "friends");
            JSONObject taskData = new JSONObject();
            try {
                taskData.put("pageNO", pagingProvider.getPageNo());
                taskData.put("name", value);
            } catch (Throwable e) {
            }
            networkParam.put("taskData", taskData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        networkParamsHashMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, networkParam);
        networkParamsHashMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(JSONObject jsonObject, boolean isParsed, int statusCode) {
                if (statusCode == 200) {
                    isCalling = false;
                    try {
                        pagingProvider.setPagingParams(jsonObject.getInt("pageLimit"), jsonObject.getInt("total"));
                        // The list is rebuilt from scratch from this reply, minus ids in
                        // IN_USER_IDS, compared ignoring case. With IN_USER_IDS ["12","40"] and
                        // reply ids 12, 33 and 40, only 33 is shown. A row that throws, for
                        // example one with no user_id, is skipped by the inner catch and the rest
                        // are still added.
                        friendsDataArrayFinal = new JSONArray();
                        friendsDataArray = jsonObject.getJSONArray("member");
                        for (int i = 0; i < friendsDataArray.length(); i++) {
                            try{
                            JSONObject object = friendsDataArray.getJSONObject(i);
                            boolean add = true;
                            for (int j = 0; j < IN_USER_IDS.size(); j++) {
                                if (object.getString("user_id").equalsIgnoreCase(IN_USER_IDS.get(j))) {
                                    add = false;
                                    break;
                                }
                            }
                            if (add) {
                                friendsDataArrayFinal.put(object);
                            }
                            }catch (Exception e)
                            {

                            }
                        }
                        if (friendsDataArrayFinal != null) {
                            // An empty list shows an indefinite snackbar. This happens both when
                            // every friend is already in the chat and when a name search finds no
                            // one outside it.
                            if (friendsDataArrayFinal.length() == 0) {
                                SmartUtils.showSnackBar(JomConversationAddMember.this, "All Friesnds are Added to this eonversation ", Snackbar.LENGTH_INDEFINITE);
                            }
                        }
                        // A new adapter is built on each reply. Rows come from the fresh JSON
                        // without isChecked, while selectedFriendsList keeps ids picked before a
                        // search.
                        recyclerViewAdapter = new RecyclerViewAdapter();
                        rvSelectFriends.setAdapter(recyclerViewAdapter);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // The loading dialog closes after any reply, whatever its status, and
                // onResponseError closes it too.
                SmartUtils.hideLoadingDialog();
            }

            @Override
            public void onResponseError() {
                SmartUtils.hideLoadingDialog();
            }
        });
        SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueMultipart(networkParamsHashMap, null, "", true);
    }


    /**
     * Sends the chosen ids and IN_CHAT_ID to the message view's addPeopleToGroup task. A 200 reply
     * opens the conversation screen.
     */
    private void addMembers(JSONArray userIds) {
        SmartUtils.showProgressDialog(this, getString(R.string.dialog_loading_please_wait), true);
        HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> networkParamsHashMap = new HashMap<>();
        networkParamsHashMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, this);
        networkParamsHashMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
        networkParamsHashMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "getFriendlist");
        networkParamsHashMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);
        JSONObject networkParam = new JSONObject();
        try {
            networkParam.put("extName", "jomsocial");
            networkParam.put("extView", "message");
            networkParam.put("extTask", "addPeopleToGroup");
            JSONObject taskData = new JSONObject();
            try {
                // The ids go in as a JSON array under "userids", next to the chat id.
                taskData.put("userids", userIds);
                taskData.put("chat_id", IN_CHAT_ID);
            } catch (Throwable e) {
            }
            networkParam.put("taskData", taskData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        networkParamsHashMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, networkParam);
        networkParamsHashMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(JSONObject jsonObject, boolean isParsed, int statusCode) {
                // Hidden before the status check, so the progress dialog closes on every reply.
                SmartUtils.hideProgressDialog();
                if (statusCode == 200) {
                    Intent intent = new Intent(JomConversationAddMember.this, JomMessageConversations.class);
                    intent.putExtra("IN_CHAT_ID", IN_CHAT_ID);
                    // Passes IN_USER_IDS as received from the intent. The ids just added are not
                    // put into it.
                    intent.putStringArrayListExtra("IN_USER_IDS", IN_USER_IDS);
                    startActivity(intent);
                }
            }

            @Override
            public void onResponseError() {
                SmartUtils.hideProgressDialog();
            }
        });
        SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueMultipart(networkParamsHashMap, null, "", true);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_conversation_add_member, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_send) {
            String userIDsStr = "";
            Log.v("@@@", "Menu Send Initiated");
            userIDS = new JSONArray();
            // HashMap key order is unspecified, so ids go out in no set order. Both branches put
            // the key into userIDS once and differ only in the comma appended to the string. With
            // nothing selected the array is empty, and addMembers still sends the request.
            Iterator<String> iterator = selectedFriendsList.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                if (iterator.hasNext()) {
                    userIDS.put(key);
                    userIDsStr += key + ",";
                } else {
                    userIDsStr += key;
                    userIDS.put(key);
                }
            }
            Log.v("@@@WWE", "Selected USer IDs: " + userIDS);
            addMembers(userIDS);
            return true;
        }
        // Menu items other than send are left to the superclass.
        return super.onOptionsItemSelected(item);
    }
}
