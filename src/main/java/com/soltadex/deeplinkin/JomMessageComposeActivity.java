/*
 * Lets the viewer pick friends from a checklist and send them one message as a new chat.
 * prepareViews starts getFriends, which requests one page of the friend list. While more pages
 * remain, getFriends requests the next one from inside its own response handler, so the pages
 * arrive in order and are added to friendsData. The adapter draws each friend with a checkbox, and
 * the checked state is kept in selectedIds by user_id, apart from row recycling. The send menu
 * item checks for a recipient and non-blank text before sendMessage posts both; a 200 answer sets
 * RESULT_OK and closes the screen.
 */
package com.soltadex.deeplinkin;

import android.content.ContentValues;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Writes a new message to friends: picks them from the viewer's friends, then sends the text as
 * a new conversation and returns RESULT_OK.
 */
public class JomMessageComposeActivity extends JomMasterActivity {

    private RecyclerView rvComposeFriends;
    private SmartEditText edtComposeMessage;
    private RecyclerViewAdapter recyclerViewAdapter;
    /**
     * Friend rows in list order; the first page replaces them and later pages extend them.
     */
    private ArrayList<ContentValues> friendsData = new ArrayList<>();
    private IjoomerPagingProvider pagingProvider;
    /**
     * user_id values of the checked friends; it is a set, so checking the same friend twice keeps
     * one entry.
     */
    private HashSet<String> selectedIds = new HashSet<>();
    private SmartCaching smartCaching;
    private AQuery aQuery;

    @Override
    public int getLayoutID() {
        return R.layout.jom_message_compose;
    }

    @Override
    public void initComponents() {
        super.initComponents();
        smartCaching = new SmartCaching(this);
        // Each response feeds it pageLimit and total, and its hasNextPage answer decides whether
        // another page is requested.
        pagingProvider = new IjoomerPagingProvider(this);
        aQuery = new AQuery(this);
        rvComposeFriends = (RecyclerView) findViewById(R.id.rvComposeFriends);
        edtComposeMessage = (SmartEditText) findViewById(R.id.edtComposeMessage);
        rvComposeFriends.setLayoutManager(new LinearLayoutManager(this));
        recyclerViewAdapter = new RecyclerViewAdapter();
        rvComposeFriends.setAdapter(recyclerViewAdapter);
    }

    @Override
    public void prepareViews() {
        getFriends();
    }

    @Override
    public void manageAppBar(ActionBar actionBar, Toolbar toolbar, ActionBarDrawerToggle drawerToggle) {
        super.manageAppBar(actionBar, toolbar, drawerToggle);
        toolbar.setTitle(getString(R.string.fab_compose_message));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_send, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_send) {
            SmartUtils.hideSoftKeyboard(this);
            // Recipients are checked before the text, so with nothing picked and an empty message
            // only the recipient snackbar shows.
            if (selectedIds.isEmpty()) {
                SmartUtils.showSnackBar(this, getString(R.string.choose_recipient), Snackbar.LENGTH_LONG);
            } else if (edtComposeMessage.getText().toString().trim().length() == 0) {
                edtComposeMessage.setError(getString(R.string.validation_value_required));
            } else {
                sendMessage();
            }
            // Returning true marks the send action as handled, whatever the outcome.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void getFriends() {
        // Each page request shows the dialog and each response or error hides it, so a chain of
        // page requests shows it once per page.
        SmartUtils.showLoadingDialog(this);
        HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> requestParams = new HashMap<>();
        requestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, this);
        requestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
        requestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "getFriendlist");
        requestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);
        JSONObject requestJson = new JSONObject();
        try {
            requestJson.put("extName", "jomsocial");
            requestJson.put("extView", "friend");
            requestJson.put("extTask", "friends");
            JSONObject taskData = new JSONObject();
            taskData.put("userID", "0");
            // The page number comes from pagingProvider, so each chained call asks for the page
            // the provider holds at that moment.
            taskData.put("pageNO", pagingProvider.getPageNo());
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
                        // Every page is loaded, one after the other, so that each friend can be picked.
                        boolean firstPage = pagingProvider.getPageNo() == 1;
                        pagingProvider.setPagingParams(response.getInt("pageLimit"), response.getInt("total"));
                        ArrayList<ContentValues> page = smartCaching.parseResponse(response.getJSONArray("member"), "messageConversationsTable", new String[]{"adminAccess"}).get("messageConversationsTable");
                        // The first page replaces any earlier rows instead of adding to them;
                        // later pages append.
                        if (firstPage) {
                            friendsData = page;
                        } else {
                            friendsData.addAll(page);
                        }
                        recyclerViewAdapter.notifyDataSetChanged();
                        // Chaining from the handler keeps one request in flight at a time, and the
                        // chain stops once hasNextPage is false.
                        if (pagingProvider.hasNextPage()) {
                            getFriends();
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

    private void sendMessage() {
        SmartUtils.showLoadingDialog(this);
        HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> requestParams = new HashMap<>();
        requestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, this);
        requestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
        requestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "composeMessage");
        requestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);
        JSONObject requestJson = new JSONObject();
        try {
            requestJson.put("extName", "jomsocial");
            requestJson.put("extView", "message");
            requestJson.put("extTask", "newChat");
            JSONObject taskData = new JSONObject();
            // Ids are sent in the set's iteration order, which HashSet does not fix.
            taskData.put("userids", new JSONArray(selectedIds));
            // The same trimmed text that passed the blank check is sent.
            taskData.put("message", edtComposeMessage.getText().toString().trim());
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
                    // RESULT_OK is what JomMessagesFragment waits for before it reloads its
                    // conversations; any other code leaves this screen open with its text kept.
                    setResult(RESULT_OK);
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

    private class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder> {

        class ViewHolder extends RecyclerView.ViewHolder {
            RoundedImageView imgUserAvatar;
            SmartTextView txtUserName;
            SmartCheckBox chkSelectFriend;

            ViewHolder(View itemView) {
                super(itemView);
                imgUserAvatar = (RoundedImageView) itemView.findViewById(R.id.imgUserAvatar);
                txtUserName = (SmartTextView) itemView.findViewById(R.id.txtUserName);
                chkSelectFriend = (SmartCheckBox) itemView.findViewById(R.id.chkSelectFriend);
                // The shared row layout has an invited label that this list never shows.
                itemView.findViewById(R.id.txtInvited).setVisibility(View.GONE);
            }
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.jom_select_friends_list_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            final ContentValues friend = friendsData.get(position);
            aQuery.id(holder.imgUserAvatar).image(friend.getAsString("user_avatar"), true, true);
            holder.txtUserName.setText(friend.getAsString("user_name"));
            // The listener is cleared before setChecked, so restoring a recycled row's state does
            // not fire the previous friend's listener and add or remove the wrong id.
            holder.chkSelectFriend.setOnCheckedChangeListener(null);
            // The check comes from selectedIds, not from the view, so checks survive scrolling and
            // recycling.
            holder.chkSelectFriend.setChecked(selectedIds.contains(friend.getAsString("user_id")));
            holder.chkSelectFriend.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(android.widget.CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        // The friend captured at bind time is used, so each listener changes only
                        // its own row's id.
                        selectedIds.add(friend.getAsString("user_id"));
                    } else {
                        selectedIds.remove(friend.getAsString("user_id"));
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return friendsData.size();
        }
    }
}
