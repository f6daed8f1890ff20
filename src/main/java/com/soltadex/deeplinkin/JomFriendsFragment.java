/*
 * Lists one of three friend views in a RecyclerView, fetched page by page from the jomsocial
 * friend service. The mode field picks the header, the request task and which row buttons show.
 * getFriends resets the list, the adapter and the paging, then asks for the first page; the scroll
 * listener asks for further pages, and isCalling keeps two page requests from overlapping. Each
 * response is appended to friendsData, which the adapter reads directly, and answering a request
 * removes its row once the server confirms. The map button hands the friends that have a latitude
 * to a map screen.
 */
package com.soltadex.deeplinkin;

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
import com.smart.customviews.SmartButton;
import com.smart.customviews.SmartTextView;
import com.smart.framework.SmartApplication;
import com.smart.framework.SmartFragment;
import com.smart.framework.SmartUtils;
import com.smart.webservice.SmartWebManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The home screen's friends: the viewer's friends (mode 0), the requests waiting for the viewer
 * (1, approve or reject) and the requests the viewer sent (2, cancel).
 */
public class JomFriendsFragment extends SmartFragment {

    /**
     * These are the values callers pass to update, and they select the header text, the server
     * task and the row buttons.
     */
    private static final int FRIENDS = 0, PENDING_APPROVALS = 1, REQUESTS_SENT = 2;

    /**
     * Before the views exist it is set by the constructor; after that it is set by update, which
     * also reloads the list.
     */
    private int mode = FRIENDS;
    /**
     * True from sending a page request until its response or error arrives, so the scroll listener
     * won't ask for another page meanwhile.
     */
    private boolean isCalling;

    private SmartTextView txtFriendsHeader;
    private SmartButton btnFriendsMap;
    private RecyclerView rvFriends;
    private LinearLayoutManager linearLayoutManager;
    private RecyclerViewAdapter recyclerViewAdapter;
    /**
     * Replaced by a new list on each reload. The adapter reads this field on every call, so it
     * sees the current list without being handed it.
     */
    private ArrayList<ContentValues> friendsData = new ArrayList<>();
    private IjoomerPagingProvider pagingProvider;
    private SmartCaching smartCaching;
    private AQuery aQuery;

    public JomFriendsFragment() {
    }

    /**
     * true opens on the pending approvals and false on the friends; the requests-sent mode is
     * reached through update.
     */
    public JomFriendsFragment(boolean approvalPending) {
        this.mode = approvalPending ? PENDING_APPROVALS : FRIENDS;
    }

    /**
     * Shows the pending approvals when true, as the constructor does, otherwise the friends.
     */
    public void setApprovalPending(boolean approvalPending) {
        update(approvalPending ? PENDING_APPROVALS : FRIENDS);
    }

    /**
     * Shows the friends (0), the pending approvals (1) or the requests sent (2).
     */
    public void update(int mode) {
        this.mode = mode;
        // Before initComponents has run the views are null, so the mode is only stored here and
        // prepareViews loads it later.
        if (rvFriends != null) {
            getFriends();
        }
    }

    @Override
    public int setLayoutId() {
        return R.layout.jom_friends_fragment;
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
        txtFriendsHeader = (SmartTextView) root.findViewById(R.id.txtFriendsHeader);
        btnFriendsMap = (SmartButton) root.findViewById(R.id.btnFriendsMap);
        rvFriends = (RecyclerView) root.findViewById(R.id.rvFriends);
        linearLayoutManager = new LinearLayoutManager(getActivity());
        rvFriends.setLayoutManager(linearLayoutManager);
    }

    @Override
    public void prepareViews(View root) {
        getFriends();
    }

    @Override
    public void setActionListeners(View root) {
        btnFriendsMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only friends with a known place become markers.
                ArrayList<ContentValues> located = new ArrayList<>();
                for (ContentValues friend : friendsData) {
                    // A null or empty user_lat counts as having no place, so that friend is left
                    // off the map.
                    if (friend != null && friend.getAsString("user_lat") != null && friend.getAsString("user_lat").length() > 0) {
                        located.add(friend);
                    }
                }
                Intent intent = new Intent(getActivity(), JomFriendsMapActivity.class);
                intent.putExtra("IN_MAPLIST", located);
                intent.putExtra("IN_MAP_HEADER", getString(R.string.friends_map));
                startActivity(intent);
            }
        });

        rvFriends.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int lastVisible = linearLayoutManager.findLastVisibleItemPosition();
                // With 10 rows, a last visible position of 9 meets 9 >= 10 - 1, so the next page
                // is requested if no request is running and the provider reports another page. A
                // list of 0 or 1 rows never triggers paging.
                if (lastVisible >= friendsData.size() - 1 && friendsData.size() > 1 && !isCalling && pagingProvider.hasNextPage()) {
                    sendRequest(false);
                }
            }
        });
    }

    //region requests

    private void getFriends() {
        txtFriendsHeader.setText(getString(mode == FRIENDS ? R.string.nav_friends : mode == PENDING_APPROVALS ? R.string.fab_pending_approvals : R.string.fab_requests_sent));
        // The map button only makes sense for actual friends, so it is hidden in both request
        // modes.
        btnFriendsMap.setVisibility(mode == FRIENDS ? View.VISIBLE : View.GONE);
        // Paging is reset before sendRequest reads getPageNo, so the reload starts again from the
        // first page.
        pagingProvider.restorePagingSettings();
        friendsData = new ArrayList<>();
        // A fresh adapter drops any rows that were drawn for the previous mode.
        recyclerViewAdapter = new RecyclerViewAdapter();
        rvFriends.setAdapter(recyclerViewAdapter);
        sendRequest(true);
    }

    /**
     * Asks for the page that the paging provider names; the first page replaces the list.
     */
    private void sendRequest(final boolean firstPage) {
        isCalling = true;
        HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> requestParams = new HashMap<>();
        requestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, getActivity());
        requestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
        requestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "getFriends");
        requestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);
        JSONObject requestJson = new JSONObject();
        try {
            requestJson.put("extName", "jomsocial");
            requestJson.put("extView", "friend");
            JSONObject taskData = new JSONObject();
            taskData.put("pageNO", pagingProvider.getPageNo());
            // Every mode sends the page number. Friends mode asks for userID "0", while the two
            // request modes ask for the "received" (mode 1) or "sent" (mode 2) requests.
            if (mode == FRIENDS) {
                requestJson.put("extTask", "friends");
                taskData.put("userID", "0");
            } else {
                requestJson.put("extTask", "friendRequests");
                taskData.put("type", mode == PENDING_APPROVALS ? "received" : "sent");
            }
            requestJson.put("taskData", taskData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        requestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, requestJson);
        // Captured so that a response arriving after update has switched mode is dropped, rather
        // than appended to the new mode's list.
        final int requestedMode = mode;
        requestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(JSONObject response, boolean isValidResponse, int responseCode) {
                // Cleared before the stale check, so a dropped response doesn't block later
                // paging.
                isCalling = false;
                // The code below calls getString and uses the activity, and both need the fragment
                // to still be attached.
                if (requestedMode != mode || getActivity() == null) {
                    return;
                }
                if (responseCode == 200) {
                    try {
                        // The paging limits from each page's response are stored before that
                        // page's members are added.
                        pagingProvider.setPagingParams(response.getInt("pageLimit"), response.getInt("total"));
                        // The member array is parsed into ContentValues rows and read back by the
                        // same table name. The first page fills the list that getFriends emptied,
                        // and later pages extend it.
                        friendsData.addAll(smartCaching.parseResponse(response.getJSONArray("member"), "userFriendsTable", new String[]{"adminAccess"}).get("userFriendsTable"));
                        recyclerViewAdapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (responseCode == 204 && firstPage) {
                    SmartUtils.tong(getActivity(), getString(R.string.no_users));
                }
            }

            @Override
            public void onResponseError() {
                // Only the flag is reset, so a later scroll can send the request again.
                isCalling = false;
            }
        });
        SmartWebManager.getInstance(getActivity()).addToRequestQueueMultipart(requestParams, null, "", false);
    }

    /**
     * Approves ("1") or turns down ("0") a request waiting for the viewer, or cancels one the
     * viewer sent; the row leaves the list.
     */
    private void answerRequest(final ContentValues member, String action) {
        SmartUtils.showLoadingDialog(getActivity());
        HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> requestParams = new HashMap<>();
        requestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, getActivity());
        requestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
        requestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "answerFriendRequest");
        requestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);
        JSONObject requestJson = new JSONObject();
        try {
            requestJson.put("extName", "jomsocial");
            requestJson.put("extView", "friend");
            JSONObject taskData = new JSONObject();
            taskData.put("memberId", member.getAsString("user_id"));
            // mode is read when the request is built. In requests-sent mode the task is
            // deleteSentFriendReq with only the member id, and the action argument is not sent at
            // all.
            if (mode == REQUESTS_SENT) {
                requestJson.put("extTask", "deleteSentFriendReq");
            } else {
                requestJson.put("extTask", "approveRequest");
                taskData.put("action", action);
            }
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
                    // The row is removed by its ContentValues object, and only on a 200; any other
                    // code or an error leaves the list as it was.
                    friendsData.remove(member);
                    recyclerViewAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onResponseError() {
                SmartUtils.hideLoadingDialog();
            }
        });
        SmartWebManager.getInstance(getActivity()).addToRequestQueueMultipart(requestParams, null, "", true);
    }

    //endregion

    private class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder> {

        class ViewHolder extends RecyclerView.ViewHolder {
            RoundedImageView imgFriend;
            SmartTextView txtFriendName;
            SmartButton btnApprove, btnReject;

            ViewHolder(View itemView) {
                super(itemView);
                imgFriend = (RoundedImageView) itemView.findViewById(R.id.imgFriend);
                txtFriendName = (SmartTextView) itemView.findViewById(R.id.txtFriendName);
                btnApprove = (SmartButton) itemView.findViewById(R.id.btnApprove);
                btnReject = (SmartButton) itemView.findViewById(R.id.btnReject);
            }
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.jom_friend_request_list_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // Each bind installs fresh listeners tied to this position's member, replacing those
            // of whatever row the recycled holder showed before.
            final ContentValues member = friendsData.get(position);
            aQuery.id(holder.imgFriend).image(member.getAsString("user_avatar"), true, true);
            holder.txtFriendName.setText(member.getAsString("user_name"));
            // Mode 0 shows neither button, mode 1 shows approve and reject, and mode 2 shows only
            // the reject button, relabelled as cancel.
            holder.btnApprove.setVisibility(mode == PENDING_APPROVALS ? View.VISIBLE : View.GONE);
            holder.btnReject.setVisibility(mode == FRIENDS ? View.GONE : View.VISIBLE);
            holder.btnReject.setText(getString(mode == REQUESTS_SENT ? R.string.cancel_friend_request : R.string.reject));
            holder.btnApprove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    answerRequest(member, "1");
                }
            });
            holder.btnReject.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In mode 2 this "0" is never sent, because answerRequest deletes the sent
                    // request instead.
                    answerRequest(member, "0");
                }
            });
            // The cast requires the host activity to be a JomMasterActivity.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((JomMasterActivity) getActivity()).gotoProfile(member.getAsString("user_id"));
                }
            });
        }

        @Override
        public int getItemCount() {
            return friendsData.size();
        }
    }
}
