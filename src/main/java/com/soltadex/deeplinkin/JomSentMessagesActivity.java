/*
 * Lists sent messages fetched from a JSON web service in a RecyclerView, with swipe-to-refresh,
 * scroll-triggered paging, deletion behind a confirm dialog and a tap that opens the conversation.
 * getSentMessages loads the first page, replaces the shared sentMessagesData list and installs a
 * fresh adapter. The scroll listener then appends later pages to that same list. The isCalling
 * flag is shared by both paths: it starts true, so no page request fires before the first load
 * succeeds, and it blocks a second page request while one is in flight. The adapter reads
 * sentMessagesData directly, and a null entry there marks the loading footer row.
 */
package com.soltadex.deeplinkin;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.smart.webservice.SmartWebManager.OnResponseReceivedListener;
import com.smart.webservice.SmartWebManager.REQUEST_METHOD_PARAMS;
import com.smart.webservice.SmartWebManager.REQUEST_TYPE;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fills in the JomMasterActivity hooks getLayoutID, initComponents, prepareViews,
 * setActionListeners and manageAppBar, which are overridden below.
 */
public class JomSentMessagesActivity extends JomMasterActivity {

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private AQuery aQuery;
    /**
     * Backing list for the adapter: parsed message rows, plus a trailing null while a further page
     * is loading. getSentMessages swaps in a new list object, so nothing else should hold on to an
     * old reference to it.
     */
    private ArrayList<ContentValues> sentMessagesData = new ArrayList<ContentValues>();
    /**
     * Supplies the page number sent with each request, and gets the reply's pageLimit and total
     * through setPagingParams.
     */
    private IjoomerPagingProvider pagingProvider;
    private RecyclerViewAdapter recyclerViewAdapter;
    private RecyclerView rvMessages;
    private LinearLayoutManager layoutManager;
    private SmartCaching smartCaching;
    /**
     * True before the first successful load and while a page request is outstanding. Only a 200
     * reply or a paging error sets it false, and the scroll listener requests nothing while it is
     * true.
     */
    private boolean isCalling = true;

    @Override
    public int getLayoutID() {
        return R.layout.jom_sent_messages;
    }

    @Override
    public void initComponents() {
        super.initComponents();
        aQuery = new AQuery(this);
        smartCaching = new SmartCaching(this);
        pagingProvider = new IjoomerPagingProvider(this);

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        rvMessages = (RecyclerView) findViewById(R.id.rvMessages);
        layoutManager = new LinearLayoutManager(this);
        rvMessages.setLayoutManager(layoutManager);
        // Fixed size tells RecyclerView that its own dimensions do not depend on adapter content,
        // so inserts and removals do not force a relayout of the parent.
        rvMessages.setHasFixedSize(true);
    }

    @Override
    public void prepareViews() {
        // The initial load shows the blocking loading dialog, and the list has no adapter until
        // this request answers with 200.
        getSentMessages(true);
    }

    @Override
    public void setActionListeners() {

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh reloads through the same first-page path, so it also shows the
                // loading dialog. Both callbacks of getSentMessages stop the spinner.
                getSentMessages(true);
            }
        });

        rvMessages.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(final RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
                int visibleitem = layoutManager.getChildCount();
                int totalitem = layoutManager.getItemCount();

                // Fires once the last row is at least partly on screen. Example: first visible
                // position 8, with 3 children shown and 11 items, gives 8 + 3 = 11 >= 11, so a
                // load starts. The totalitem > 1 test keeps an empty or single-row list from
                // paging.
                if ((firstVisibleItemPosition + visibleitem) >= totalitem && totalitem > 1) {
                    // isCalling is set before anything else, so further scroll events during this
                    // request fail this check.
                    if (!isCalling && pagingProvider.hasNextPage()) {
                        isCalling = true;
                        // null row is shown as the loading footer
                        sentMessagesData.add(null);
                        try {
                            // The insert notice is posted rather than sent directly because
                            // RecyclerView rejects adapter changes made inside a scroll callback.
                            // The null is already in the list, so size minus one is its index.
                            recyclerView.post(new Runnable() {
                                @Override
                                public void run() {
                                    recyclerViewAdapter.notifyItemInserted(sentMessagesData.size() - 1);
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        HashMap<REQUEST_METHOD_PARAMS, Object> hashMap = new HashMap<REQUEST_METHOD_PARAMS, Object>();
                        hashMap.put(REQUEST_METHOD_PARAMS.CONTEXT, JomSentMessagesActivity.this);
                        hashMap.put(REQUEST_METHOD_PARAMS.REQUEST_TYPES, REQUEST_TYPE.JSON_OBJECT);
                        // Same request body as getSentMessages, but the page number is whatever
                        // the paging provider reports at this moment.
                        hashMap.put(REQUEST_METHOD_PARAMS.TAG, "getInboxMessages");
                        hashMap.put(REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);

                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("extName", "jomsocial");
                            jsonObject.put("extView", "message");
                            jsonObject.put("extTask", "sent");
                            JSONObject taskData = new JSONObject();
                            try {
                                // If reading the page number throws, the error is swallowed and
                                // the request goes out with an empty taskData.
                                taskData.put("pageNO", pagingProvider.getPageNo());
                            } catch (Throwable td) {
                            }
                            jsonObject.put("taskData", taskData);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        hashMap.put(REQUEST_METHOD_PARAMS.PARAMS, jsonObject);
                        hashMap.put(REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new OnResponseReceivedListener() {
                            @Override
                            public void onResponseReceived(JSONObject jsonResponse, boolean isHasCache, int statusCode) {
                                // The footer is the last entry, so it is dropped before anything
                                // else, whatever the status code. With 10 rows plus the footer,
                                // index 10 is removed and notifyItemRemoved(10) names the slot it
                                // held.
                                sentMessagesData.remove(sentMessagesData.size() - 1);
                                recyclerViewAdapter.notifyItemRemoved(sentMessagesData.size());
                                if (statusCode == 200) {
                                    // Paging reopens before parsing, so a malformed reply still
                                    // lets a later scroll try again.
                                    isCalling = false;
                                    try {
                                        pagingProvider.setPagingParams(jsonResponse.getInt("pageLimit"), jsonResponse.getInt("total"));
                                        // Rows are parsed through SmartCaching under the table
                                        // name inboxMessagesTable, and the list for that name is
                                        // appended after the existing rows.
                                        ArrayList<ContentValues> messageInbox = smartCaching.parseResponse(jsonResponse.getJSONArray("data"), "inboxMessagesTable").get("inboxMessagesTable");
                                        sentMessagesData.addAll(messageInbox);
                                        recyclerViewAdapter.notifyDataSetChanged();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            @Override
                            public void onResponseError() {
                                // The footer goes and paging reopens, so a later scroll can ask again.
                                sentMessagesData.remove(sentMessagesData.size() - 1);
                                recyclerViewAdapter.notifyItemRemoved(sentMessagesData.size());
                                isCalling = false;
                            }
                        });
                        SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueMultipart(hashMap, null, "", true);
                    }
                }
            }
        });
    }

    /**
     * Loads the first page and rebuilds the list from it. isShowProgress decides whether the modal
     * loading dialog is shown and later hidden. The swipe spinner is stopped in both callbacks
     * either way.
     */
    private void getSentMessages(final boolean isShowProgress) {
        if (isShowProgress) {
            SmartUtils.showLoadingDialog(this);
        }
        // Paging settings are restored before getPageNo is read below, so this request does not
        // continue from a page reached by scrolling.
        pagingProvider.restorePagingSettings();
        HashMap<REQUEST_METHOD_PARAMS, Object> hashMap = new HashMap<REQUEST_METHOD_PARAMS, Object>();
        hashMap.put(REQUEST_METHOD_PARAMS.CONTEXT, this);
        hashMap.put(REQUEST_METHOD_PARAMS.REQUEST_TYPES, REQUEST_TYPE.JSON_OBJECT);
        hashMap.put(REQUEST_METHOD_PARAMS.TAG, "getInboxMessages");
        hashMap.put(REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("extName", "jomsocial");
            jsonObject.put("extView", "message");
            jsonObject.put("extTask", "sent");

            JSONObject taskData = new JSONObject();
            try {
                taskData.put("pageNO", pagingProvider.getPageNo());
            } catch (Throwable td) {
            }

            jsonObject.put("taskData", taskData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        hashMap.put(REQUEST_METHOD_PARAMS.PARAMS, jsonObject);
        hashMap.put(REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(JSONObject jsonResponse, boolean isHasCache, int statusCode) {
                if (statusCode == 200) {
                    // Clearing isCalling here is what enables scroll paging after the first load.
                    // Until this runs, the scroll listener never requests.
                    isCalling = false;
                    try {
                        pagingProvider.setPagingParams(jsonResponse.getInt("pageLimit"), jsonResponse.getInt("total"));
                        HashMap<String, ArrayList<ContentValues>> messageInbox = smartCaching.parseResponse(jsonResponse.getJSONArray("data"), "inboxMessagesTable");
                        // The field is replaced, not refilled, so rows appended by earlier scroll
                        // pages and any footer are discarded.
                        sentMessagesData = messageInbox.get("inboxMessagesTable");

                        // A new adapter is set on every successful load. This also covers the
                        // first load, when no adapter exists yet.
                        recyclerViewAdapter = new RecyclerViewAdapter();
                        rvMessages.setAdapter(recyclerViewAdapter);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (statusCode == 204) {
                    rvMessages.setAdapter(null);
                }
                // Runs for every status code, so the spinner and dialog are dismissed even when
                // the body is not parsed.
                mSwipeRefreshLayout.setRefreshing(false);
                if (isShowProgress) {
                    SmartUtils.hideLoadingDialog();
                }
            }

            @Override
            public void onResponseError() {
                mSwipeRefreshLayout.setRefreshing(false);
                if (isShowProgress) {
                    SmartUtils.hideLoadingDialog();
                }
            }
        });
        SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueMultipart(hashMap, null, "", true);
    }

    /**
     * Asks for confirmation, then sends removeMessage for the row's id and, on a 200 reply, drops
     * the entry at position. deleteComplete is sent as full 1 or 0, and the adapter's only call
     * passes true. Choosing No does nothing.
     */
    private void deleteMessage(final ContentValues row, final boolean deleteComplete, final int position) {
        SmartUtils.getConfirmDialog(JomSentMessagesActivity.this,
                getString(R.string.delete_message),
                getString(R.string.are_you_sure_delete_message),
                getString(R.string.yes),
                getString(R.string.no), true, new AlertMagnatic() {

                    @Override
                    public void PositiveMethod(DialogInterface dialog,
                                               int id) {
                        SmartUtils.showLoadingDialog(JomSentMessagesActivity.this);
                        HashMap<REQUEST_METHOD_PARAMS, Object> hashMap = new HashMap<REQUEST_METHOD_PARAMS, Object>();
                        hashMap.put(REQUEST_METHOD_PARAMS.CONTEXT, JomSentMessagesActivity.this);
                        hashMap.put(REQUEST_METHOD_PARAMS.REQUEST_TYPES, REQUEST_TYPE.JSON_OBJECT);
                        hashMap.put(REQUEST_METHOD_PARAMS.TAG, "removeMessage");
                        hashMap.put(REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);

                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("extName", "jomsocial");
                            jsonObject.put("extView", "message");
                            jsonObject.put("extTask", "removeMessage");
                            JSONObject taskData = new JSONObject();
                            try {
                                taskData.put("msgID", row.getAsString("id"));
                                // Booleans go to the server as the strings 1 and 0, and type is
                                // fixed to sent for this screen.
                                taskData.put("full", deleteComplete ? "1" : "0");
                                taskData.put("type", "sent");
                            } catch (Throwable td) {
                            }
                            jsonObject.put("taskData", taskData);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        hashMap.put(REQUEST_METHOD_PARAMS.PARAMS, jsonObject);
                        hashMap.put(REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new OnResponseReceivedListener() {
                            @Override
                            public void onResponseReceived(JSONObject jsonResponse, boolean isHasCache, int statusCode) {
                                if (statusCode == 200) {
                                    // position is the value captured when the row was bound. The
                                    // whole list is redrawn because every later row shifts up and
                                    // its alternating background changes.
                                    sentMessagesData.remove(position);
                                    recyclerViewAdapter.notifyDataSetChanged();
                                }
                                // The dialog is hidden for any status code, but the row leaves the
                                // list only on 200.
                                SmartUtils.hideLoadingDialog();
                            }

                            @Override
                            public void onResponseError() {
                                SmartUtils.hideLoadingDialog();
                            }
                        });
                        SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueMultipart(hashMap, null, "", true);

                    }

                    @Override
                    public void NegativeMethod(DialogInterface dialog,
                                               int id) {
                    }
                });
    }

    /**
     * Shows an up arrow in the toolbar that closes this screen, using the shared-element exit
     * transition when one applies.
     */
    @Override
    public void manageAppBar(ActionBar actionBar, Toolbar topToolBar, ActionBarDrawerToggle drawerToggle) {
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDefaultDisplayHomeAsUpEnabled(true);

        topToolBar.setTitle(getString(R.string.nav_sent_messages));
        topToolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                supportFinishAfterTransition();
            }
        });
    }

    /**
     * Binds sentMessagesData directly. getItemViewType sends real rows to the message layout and
     * null entries to the footer layout.
     */
    private class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * View type ids. onCreateViewHolder treats any value other than VIEW_ITEM as the footer.
         */
        private final int VIEW_ITEM = 1;
        private final int VIEW_PROG = 0;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder vHolder = null;
            if (viewType == VIEW_ITEM) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.jom_messages_list_item, parent, false);
                vHolder = new ViewHolder(v);
            } else {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.jom_footer, parent, false);
                vHolder = new ProgressViewHolder(v);
            }
            return vHolder;
        }

        @Override
        public int getItemViewType(int position) {
            // A null entry is the loading footer that the scroll listener appends.
            return sentMessagesData.get(position) != null ? VIEW_ITEM : VIEW_PROG;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            if (holder instanceof ViewHolder) {
                final ViewHolder viewHolder = (ViewHolder) holder;
                // Rows alternate by position: 0 gray, 1 white, 2 gray. Removing a row shifts every
                // later color, which is why deletion refreshes the whole list.
                if (position % 2 == 0) {
                    viewHolder.lnrMessageView.setBackgroundResource(R.color.notificationListGray);
                } else {
                    viewHolder.lnrMessageView.setBackgroundResource(R.color.white);
                }
                final ContentValues row = sentMessagesData.get(position);

                // The avatar is loaded through AQuery with memory and file caching and the device
                // width as target width. Fallback 0 means no placeholder image.
                aQuery.id(viewHolder.imgMessageUser).image(row.getAsString("user_avatar"), true, true, getDeviceWidth(), 0);
                viewHolder.txtUserName.setText(row.getAsString("to_name"));
                viewHolder.txtMessage.setText(row.getAsString("subject"));
                viewHolder.txtMsgDate.setText(row.getAsString("posted_on"));
                viewHolder.btnRemoveThread.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // This caller always asks for full removal, and passes the bound position
                        // that deleteMessage later removes from the list.
                        deleteMessage(row, true, position);
                    }
                });

                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Marks the row read only in the local list before opening the
                        // conversation; no request is sent for it here.
                        sentMessagesData.get(position).put("unRead", "0");
                        notifyDataSetChanged();

                        Intent msgIntent = new Intent(JomSentMessagesActivity.this, JomMessageConversations.class);
                        // The conversation screen gets the row's parent as its chat id, plus the
                        // recipient count and subject, all read as strings.
                        msgIntent.putExtra("IN_CHAT_ID", row.getAsString("parent"));
                        msgIntent.putExtra("IN_RECIPIENT_COUNT", row.getAsString("recipientCount"));
                        msgIntent.putExtra("IN_SUBJECT", row.getAsString("subject"));
                        startActivity(msgIntent);
                    }
                });
            } else {
                ((ProgressViewHolder) holder).progressBar.setIndeterminate(true);
            }
        }

        /**
         * The footer, when present, is counted too, so it gets its own position at the end.
         */
        @Override
        public int getItemCount() {
            return sentMessagesData.size();
        }

        /**
         * Holds the views of one message row, looked up once when the row layout is inflated.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {

            public RoundedImageView imgMessageUser;
            public ImageView btnRemoveThread;
            public SmartTextView txtUserName;
            public SmartTextView txtMsgDate;
            public SmartTextView txtMessage;
            public LinearLayout lnrMessageView;

            public ViewHolder(View v) {
                super(v);
                imgMessageUser = (RoundedImageView) v.findViewById(R.id.imgMessageUser);
                txtUserName = (SmartTextView) v.findViewById(R.id.txtUserName);
                txtMsgDate = (SmartTextView) v.findViewById(R.id.txtMsgDate);
                txtMessage = (SmartTextView) v.findViewById(R.id.txtMessage);
                lnrMessageView = (LinearLayout) v.findViewById(R.id.lnrMessageView);
                btnRemoveThread = (ImageView) v.findViewById(R.id.btnRemoveThread);
            }
        }

        /**
         * Holds the footer's progress bar, which onBindViewHolder sets to indeterminate.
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
