/*
 * Shows the viewer's conversations page by page and opens one in JomMessageConversations on a tap.
 * getConversationList restores paging, empties the list and sends a request. sendRequest fetches
 * the page that pagingProvider holds and appends the parsed conversations. The scroll listener
 * asks for the next page when the last row comes into view, and isCalling, which is set while a
 * request is out, keeps scrolling from sending it twice. A compose result of RESULT_OK under
 * request code COMPOSE_MESSAGE triggers a full reload.
 */
package com.soltadex.deeplinkin;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.smart.caching.SmartCaching;
import com.smart.common.IjoomerPagingProvider;
import com.smart.customviews.RoundedImageView;
import com.smart.customviews.SmartTextView;
import com.smart.framework.SmartApplication;
import com.smart.framework.SmartFragment;
import com.smart.framework.SmartUtils;
import com.smart.webservice.SmartWebManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The home screen's conversations. A conversation opens with IN_CHAT_ID, IN_IS_MUTE and
 * IN_USER_IDS; a new message written in the compose screen reloads the list.
 */
public class JomMessagesFragment extends SmartFragment {

    /**
     * Request code checked in onActivityResult; the compose screen must be started for a result
     * with this value for the list to reload.
     */
    private static final int COMPOSE_MESSAGE = 1;

    private RecyclerView rvConversationList;
    private LinearLayoutManager linearLayoutManager;
    private RecyclerViewAdapter recyclerViewAdapter;
    private ArrayList<ContentValues> conversationsData = new ArrayList<>();
    private IjoomerPagingProvider pagingProvider;
    private SmartCaching smartCaching;
    private AQuery aQuery;
    /**
     * True from the moment a page request is queued until its response or error, so scrolling
     * sends at most one page request at a time.
     */
    private boolean isCalling;

    @Override
    public int setLayoutId() {
        return R.layout.jom_messages_fragment;
    }

    @Override
    public View setLayoutView() {
        return null;
    }

    @Override
    public void initComponents(View root) {
        smartCaching = new SmartCaching(getActivity());
        pagingProvider = new IjoomerPagingProvider(getActivity());
        aQuery = new AQuery(getActivity());
        rvConversationList = (RecyclerView) root.findViewById(R.id.rvConversationList);
        linearLayoutManager = new LinearLayoutManager(getActivity());
        rvConversationList.setLayoutManager(linearLayoutManager);
        recyclerViewAdapter = new RecyclerViewAdapter();
        rvConversationList.setAdapter(recyclerViewAdapter);
    }

    @Override
    public void prepareViews(View root) {
        getConversationList();
    }

    @Override
    public void setActionListeners(View root) {
        rvConversationList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Example: with 10 rows loaded, showing position 9 requests the next page; size >
                // 1 keeps an empty or one-row list from triggering, so only getConversationList
                // asks for the first page.
                if (linearLayoutManager.findLastVisibleItemPosition() >= conversationsData.size() - 1 && conversationsData.size() > 1 && !isCalling && pagingProvider.hasNextPage()) {
                    sendRequest();
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, such as a cancelled compose, leaves the list as it is.
        if (requestCode == COMPOSE_MESSAGE && resultCode == Activity.RESULT_OK) {
            getConversationList();
        }
    }

    private void getConversationList() {
        // A reload restores the paging settings and clears the rows first, so the page that
        // follows is appended to an empty list.
        pagingProvider.restorePagingSettings();
        conversationsData.clear();
        // The adapter is told at once, so the cleared rows vanish before the reply arrives.
        recyclerViewAdapter.notifyDataSetChanged();
        sendRequest();
    }

    private void sendRequest() {
        isCalling = true;
        HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> requestParams = new HashMap<>();
        requestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, getActivity());
        requestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
        requestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "getConversationList");
        requestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);
        JSONObject requestJson = new JSONObject();
        try {
            requestJson.put("extName", "jomsocial");
            requestJson.put("extView", "message");
            requestJson.put("extTask", "conversations");
            JSONObject taskData = new JSONObject();
            taskData.put("pageNO", pagingProvider.getPageNo());
            requestJson.put("taskData", taskData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        requestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, requestJson);
        requestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(JSONObject response, boolean isValidResponse, int responseCode) {
                // Cleared before the status check, so a reply that is not 200 still lets scrolling
                // request again.
                isCalling = false;
                if (responseCode == 200) {
                    try {
                        pagingProvider.setPagingParams(response.getInt("pageLimit"), response.getInt("total"));
                        // Rows are only ever appended here; clearing happens only in
                        // getConversationList.
                        conversationsData.addAll(smartCaching.parseResponse(response.getJSONArray("conversations"), "inboxMessagesTable", new String[]{"user_ids"}).get("inboxMessagesTable"));
                        recyclerViewAdapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onResponseError() {
                isCalling = false;
            }
        });
        SmartWebManager.getInstance(getActivity()).addToRequestQueueMultipart(requestParams, null, "", false);
    }

    private class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder> {

        class ViewHolder extends RecyclerView.ViewHolder {
            RoundedImageView imgMessageUser;
            SmartTextView txtUserName, txtMsgDate, txtMessage;

            ViewHolder(View itemView) {
                super(itemView);
                imgMessageUser = (RoundedImageView) itemView.findViewById(R.id.imgMessageUser);
                txtUserName = (SmartTextView) itemView.findViewById(R.id.txtUserName);
                txtMsgDate = (SmartTextView) itemView.findViewById(R.id.txtMsgDate);
                txtMessage = (SmartTextView) itemView.findViewById(R.id.txtMessage);
                // The row layout's remove-thread button is hidden in this list.
                itemView.findViewById(R.id.btnRemoveThread).setVisibility(View.GONE);
            }
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.jom_messages_list_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            final ContentValues conversation = conversationsData.get(position);
            aQuery.id(holder.imgMessageUser).image(conversation.getAsString("user_avatar"), true, true);
            holder.txtUserName.setText(conversation.getAsString("name"));
            // created_at must be a numeric timestamp string, since Long.parseLong throws on
            // anything else; the date is formatted with the jom_conversation_date_format pattern.
            holder.txtMsgDate.setText(SmartUtils.getDateFromTimeStamp(Long.parseLong(conversation.getAsString("created_at")), getString(R.string.jom_conversation_date_format)));
            holder.txtMessage.setText(conversation.getAsString("message"));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArrayList<String> userIds = new ArrayList<>();
                    try {
                        // user_ids holds a JSON array as text; if it does not parse, the
                        // conversation still opens with an empty id list.
                        JSONArray ids = new JSONArray(conversation.getAsString("user_ids"));
                        for (int i = 0; i < ids.length(); i++) {
                            userIds.add(ids.getString(i));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Intent intent = new Intent(getActivity(), JomMessageConversations.class);
                    intent.putExtra("IN_CHAT_ID", conversation.getAsString("chat_id"));
                    // mute is passed on as the stored string, not converted to a boolean.
                    intent.putExtra("IN_IS_MUTE", conversation.getAsString("mute"));
                    intent.putStringArrayListExtra("IN_USER_IDS", userIds);
                    startActivity(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            return conversationsData.size();
        }
    }
}
