/*
 * Shows one group's discussions as a paged list loaded from the web service, and lets the user
 * start a new discussion. initComponents reads the intent extras and sets up the views.
 * prepareViews then requests the first page, and its response replaces discussionsData and
 * attaches a fresh adapter. Scrolling to the end requests the next page and appends its rows
 * behind a temporary null row that renders as a loading footer. The create button opens a dialog,
 * posts the new discussion and then reloads the first page. The list, the isCalling flag and
 * pagingProvider are shared between these request callbacks and the adapter, and scroll paging
 * stays blocked until the first page succeeds.
 */
package com.soltadex.deeplinkin;

import android.content.ContentValues;
import android.content.Intent;
import android.support.design.widget.FloatingActionButton;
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
import com.smart.common.AnnouncementAndDiscussionListener;
import com.smart.common.IjoomerPagingProvider;
import com.smart.customviews.RoundedImageView;
import com.smart.customviews.SmartTextView;
import com.smart.framework.SmartApplication;
import com.smart.framework.SmartUtils;
import com.smart.webservice.SmartWebManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Show Group Discussion List.
 */
public class JomGroupDiscussionsActivity extends JomMasterActivity {

    /**
     * Row list whose layout manager is also read in the scroll listener to detect when the last
     * row is on screen.
     */
    private RecyclerView lstDiscussions;
    private LinearLayoutManager linearLayoutManager;
    private FloatingActionButton fabCreateDiscussion;

    private RecyclerViewAdapter recyclerViewAdapter;
    private AQuery aQuery;
    private SmartCaching smartCaching;
    /**
     * Rows in display order, where a null entry stands for the loading footer row; a first-page
     * load swaps in a new list and later pages append to it.
     */
    private ArrayList<ContentValues> discussionsData = new ArrayList<>();
    /**
     * Holds the page number and limits used to build each request and to answer hasNextPage.
     */
    private IjoomerPagingProvider pagingProvider;
    /**
     * Blocks overlapping page requests; starts true so scroll paging is off until a first-page or
     * paging response arrives with code 200, and the paging error callback also clears it.
     */
    private boolean isCalling = true;

    /**
     * Filled from intent extras by getIntentData, each with a non-null default.
     */
    private String IN_GROUPID;
    private String IN_GROUP_TITLE;
    private String IN_CREATE_DISCUSSION;
    private String IN_CREATE_DISCUSSION_FILE_UPLOAD;

    @Override
    public int getDrawerLayoutID() {
        return 0;
    } //No drawer layout

    @Override
    public int getLayoutID() {
        return R.layout.jom_group_discussions_list;
    }

    @Override
    public void initComponents() {
        // getIntentData runs before the IN_CREATE_DISCUSSION check at the end of this method, and
        // its non-null defaults keep that equals call from failing.
        super.initComponents();
        getIntentData();
        aQuery = new AQuery(this);
        smartCaching = new SmartCaching(this);
        pagingProvider = new IjoomerPagingProvider(this);

        lstDiscussions = (RecyclerView) findViewById(R.id.lstDiscussions);
        // Tells RecyclerView that adapter changes do not alter the list's own size, so inserts and
        // removals skip a full relayout of the view.
        lstDiscussions.setHasFixedSize(true);
        linearLayoutManager = new LinearLayoutManager(this);
        lstDiscussions.setLayoutManager(linearLayoutManager);

        fabCreateDiscussion = (FloatingActionButton) findViewById(R.id.fabCreateDiscussion);
        // The button is shown only when the extra is exactly "1"; any other value leaves it in its
        // layout state.
        if (IN_CREATE_DISCUSSION.equals("1")) {
            fabCreateDiscussion.show();
        }
    }

    @Override
    public void prepareViews() {
        super.prepareViews();
        // Issues the first-page request whose response creates the adapter; until then
        // recyclerViewAdapter is null.
        getDiscussionsList();
    }

    @Override
    public void setActionListeners() {
        super.setActionListeners();

        fabCreateDiscussion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createDiscussion();
            }
        });

        lstDiscussions.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(final RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // These three counts decide whether the last row is visible, e.g. first visible 15
                // plus 5 visible reaches a total of 20, so the end is reached.
                int visibleItemCount = linearLayoutManager.getChildCount();
                int totalItemCount = linearLayoutManager.getItemCount();
                int pastVisiblesItems = linearLayoutManager.findFirstVisibleItemPosition();

                if ((pastVisiblesItems + visibleItemCount) >= totalItemCount) {
                    //End of list
                    if (totalItemCount > 1 && !isCalling && pagingProvider.hasNextPage()) {
                        // Set before the request is queued so further scroll events during the
                        // request do not queue it again.
                        isCalling = true;

                        //Add null for progressbar
                        discussionsData.add(null);
                        try {
                            // The insert notification is posted to run after the current scroll
                            // callback, because RecyclerView rejects adapter changes made inside a
                            // scroll callback.
                            recyclerView.post(new Runnable() {
                                public void run() {
                                    recyclerViewAdapter.notifyItemInserted(discussionsData.size() - 1);
                                }
                            });

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> Params = new HashMap<>();
                        Params.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, JomGroupDiscussionsActivity.this);
                        Params.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
                        Params.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "getGroupDiscussions");
                        Params.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);
                        JSONObject jsonParams = new JSONObject();
                        try {
                            jsonParams.put("extName", "jomsocial");
                            jsonParams.put("extView", "group");
                            jsonParams.put("extTask", "discussion");

                            JSONObject taskData = new JSONObject();
                            try {
                                // Uses the provider's current page number together with the group
                                // id, the same request shape as the first-page load.
                                taskData.put("pageNO", pagingProvider.getPageNo());
                                taskData.put("uniqueID", IN_GROUPID);
                            } catch (Throwable t) {
                            }
                            jsonParams.put("taskData", taskData);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        Params.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, jsonParams);
                        Params.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
                            @Override
                            public void onResponseReceived(JSONObject response, boolean isCached, int responseCode) {
                                // Assumes the last entry is the null placeholder added above;
                                // after removal the size equals its old index, e.g. 21 entries
                                // shrink to 20 and position 20 is reported removed.
                                discussionsData.remove(discussionsData.size() - 1);
                                recyclerViewAdapter.notifyItemRemoved(discussionsData.size());

                                if (responseCode == 200) {
                                    // Only a 200 reply reopens paging; with other codes isCalling
                                    // stays true, so scrolling queues no more pages.
                                    isCalling = false;
                                    try {
                                        // Stores the server's page limit and total so hasNextPage
                                        // can tell whether more rows remain.
                                        pagingProvider.setPagingParams(response.getInt("pageLimit"), response.getInt("total"));
                                        HashMap<String, ArrayList<ContentValues>> discussions = smartCaching.parseResponse(response.getJSONArray("discussions"), "groupDiscussionsTable");
                                        discussionsData.addAll(discussions.get("groupDiscussionsTable"));
                                        // The inserted range starts at the size after appending
                                        // minus the new count, e.g. 20 rows plus 10 new gives
                                        // start 20 and count 10.
                                        recyclerViewAdapter.notifyItemRangeInserted(discussionsData.size() - discussions.get("groupDiscussionsTable").size(), discussions.get("groupDiscussionsTable").size());
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                SmartUtils.hideLoadingDialog();
                            }

                            @Override
                            public void onResponseError() {
                                // Drops the placeholder and reopens paging so a later scroll can
                                // retry the same page.
                                discussionsData.remove(discussionsData.size() - 1);
                                recyclerViewAdapter.notifyItemRemoved(discussionsData.size());
                                isCalling = false;
                                SmartUtils.hideLoadingDialog();
                            }
                        });
                        // Queues the request; both listener callbacks run later, so the code after
                        // this call must not depend on the response.
                        SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueMultipart(Params, null, "", false);
                    }
                }
            }
        });

    }

    private void getIntentData() {
        // Missing extras default to group id "0" and to empty strings for the rest.
        IN_GROUPID = (getIntent().getStringExtra("IN_GROUPID") == null ? "0" : getIntent().getStringExtra("IN_GROUPID"));
        IN_GROUP_TITLE = (getIntent().getStringExtra("IN_GROUP_TITLE") == null ? "" : getIntent().getStringExtra("IN_GROUP_TITLE"));
        IN_CREATE_DISCUSSION = (getIntent().getStringExtra("IN_CREATE_DISCUSSION") == null ? "" : getIntent().getStringExtra("IN_CREATE_DISCUSSION"));
        IN_CREATE_DISCUSSION_FILE_UPLOAD = (getIntent().getStringExtra("IN_CREATE_DISCUSSION_FILE_UPLOAD") == null ? "" : getIntent().getStringExtra("IN_CREATE_DISCUSSION_FILE_UPLOAD"));
    }

    private void createDiscussion() {
        // The dialog is told through IN_CREATE_DISCUSSION_FILE_UPLOAD whether a file may be
        // attached, and it hands back the entered title, message and file.
        SmartUtils.getAnnouncementOrDiscussionCreateDialog(JomGroupDiscussionsActivity.this, getString(R.string.group_create_discussion), "", "", IN_CREATE_DISCUSSION_FILE_UPLOAD, new AnnouncementAndDiscussionListener() {
            @Override
            public void onClick(String title, String message, String file) {
                // This progress dialog is closed in both response callbacks below.
                SmartUtils.showProgressDialog(JomGroupDiscussionsActivity.this, getString(R.string.dialog_loading_please_wait), true);

                HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> Params = new HashMap<>();
                Params.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, JomGroupDiscussionsActivity.this);
                Params.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
                Params.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "createEditDiscussion");
                Params.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);
                JSONObject jsonParams = new JSONObject();
                try {
                    jsonParams.put("extName", "jomsocial");
                    jsonParams.put("extView", "group");
                    jsonParams.put("extTask", "addDiscussion");

                    JSONObject taskData = new JSONObject();
                    try {
                        // The new discussion is tied to the current group by the same uniqueID
                        // sent with list requests.
                        taskData.put("uniqueID", IN_GROUPID);
                        taskData.put("title", title);
                        taskData.put("message", message);
                        taskData.put("file", file);
                    } catch (Throwable t) {
                    }
                    jsonParams.put("taskData", taskData);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Params.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, jsonParams);
                Params.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
                    @Override
                    public void onResponseReceived(JSONObject response, boolean isCached, int responseCode) {
                        SmartUtils.hideProgressDialog();
                        if (responseCode == 200) {
                            // Sets the shared reload flag and reloads at once; onRestart also
                            // reads that flag, clearing it before reloading.
                            SmartUtils.setIsReloadRequired(true);
                            getDiscussionsList();
                        }
                    }

                    @Override
                    public void onResponseError() {
                        SmartUtils.hideProgressDialog();
                    }
                });
                SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueMultipart(Params, null, "", false);
            }
        });
    }

    private void getDiscussionsList() {
        // The loading dialog shown here is hidden in both callbacks, whatever the response code.
        SmartUtils.showLoadingDialog(JomGroupDiscussionsActivity.this);
        // Resets the provider before getPageNo is read below, so this request uses the page the
        // provider holds after the reset rather than where scrolling left it.
        pagingProvider.restorePagingSettings();

        HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> Params = new HashMap<>();
        Params.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, this);
        Params.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
        Params.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "getGroupDiscussions");
        Params.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("extName", "jomsocial");
            jsonParams.put("extView", "group");
            jsonParams.put("extTask", "discussion");

            JSONObject taskData = new JSONObject();
            try {
                taskData.put("pageNO", pagingProvider.getPageNo());
                taskData.put("uniqueID", IN_GROUPID);
            } catch (Throwable t) {
            }
            jsonParams.put("taskData", taskData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Params.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, jsonParams);
        Params.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(JSONObject response, boolean isCached, int responseCode) {
                if (responseCode == 200) {
                    // A successful first page turns on scroll paging.
                    isCalling = false;
                    try {
                        pagingProvider.setPagingParams(response.getInt("pageLimit"), response.getInt("total"));
                        HashMap<String, ArrayList<ContentValues>> discussions = smartCaching.parseResponse(response.getJSONArray("discussions"), "groupDiscussionsTable");
                        // Replaces the whole list, dropping any appended pages or placeholder, and
                        // attaches a new adapter so every row is redrawn from the new data.
                        discussionsData = discussions.get("groupDiscussionsTable");
                        recyclerViewAdapter = new RecyclerViewAdapter();
                        lstDiscussions.setAdapter(recyclerViewAdapter);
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
        SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueMultipart(Params, null, "", false);
    }

    @Override
    public void manageAppBar(ActionBar actionBar, Toolbar toolbar, ActionBarDrawerToggle actionBarDrawerToggle) {
        // Shows the up arrow, which the navigation listener below handles by closing the screen.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDefaultDisplayHomeAsUpEnabled(true);
        toolbar.setTitle(IN_GROUP_TITLE);
        toolbar.setSubtitle(getString(R.string.group_discussion));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes the activity, running any shared-element return transition first.
                supportFinishAfterTransition();
            }
        });
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The flag is cleared before reloading so later restarts do not reload again unless
        // something sets it anew.
        if (SmartUtils.isReloadRequired()) {
            SmartUtils.setIsReloadRequired(false);
            getDiscussionsList();
        }
    }

    /**
     * Reads the outer discussionsData field on every call, so a list swapped in by a first-page
     * load is seen without extra wiring.
     */
    private class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * View type values returned by getItemViewType and tested in onCreateViewHolder.
         */
        private final int VIEW_ITEM = 1;
        private final int VIEW_PROGRESS = 0;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder vh;
            if (viewType == VIEW_ITEM) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.jom_group_discussion_list_item, parent, false);
                vh = new ViewHolder(v);
            } else {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.jom_footer, parent, false);
                vh = new ProgressViewHolder(v);
            }
            return vh;
        }

        @Override
        public int getItemViewType(int position) {
            // A null entry is the paging placeholder and gets the footer layout; every other entry
            // is a discussion row.
            return discussionsData.get(position) != null ? VIEW_ITEM : VIEW_PROGRESS;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof ViewHolder) {
                ViewHolder viewHolder = (ViewHolder) holder;
                // Declared final so the click listener below can read the row's id after binding.
                final ContentValues row = discussionsData.get(position);

                // AQuery loads the avatar URL with both memory and file caching turned on.
                aQuery.id(viewHolder.imgGroupDiscussion).image(row.getAsString("user_avatar"), true, true);
                viewHolder.txtDiscussionTitle.setText(row.getAsString("title"));
                // The string resource is a format pattern that receives the starter's user name.
                viewHolder.txtDiscussionStartedBy.setText(String.format(getString(R.string.group_discussion_startedby), row.getAsString("user_name")));
                viewHolder.txtDiscussionStartedDate.setText(row.getAsString("date"));
                // The row's "topics" value is shown as the reply count next to the replies label.
                viewHolder.txtDiscussionReplies.setText(row.getAsString("topics") + " " + getString(R.string.replies));

                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the discussion details, passing the group id and title plus this
                        // row's id.
                        Intent intent = new Intent(JomGroupDiscussionsActivity.this, JomGroupDiscussionDetailsActivity.class);
                        intent.putExtra("IN_GROUPID", IN_GROUPID);
                        intent.putExtra("IN_GROUP_TITLE", IN_GROUP_TITLE);
                        intent.putExtra("IN_DISCUSSION_ID", row.getAsString("id"));
                        startActivity(intent);
                    }
                });
            } else {
                ProgressViewHolder progressViewHolder = (ProgressViewHolder) holder;
                // The footer spinner has no progress value, so it is made indeterminate.
                progressViewHolder.progressBar.setIndeterminate(true);
            }

        }

        @Override
        public int getItemCount() {
            // The count includes the null placeholder while a page request is in flight.
            return discussionsData.size();
        }

        /**
         * Caches the row's child views so binding does not look them up again on each scroll.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public RoundedImageView imgGroupDiscussion;
            public SmartTextView txtDiscussionTitle, txtDiscussionStartedBy, txtDiscussionStartedDate, txtDiscussionReplies;

            public ViewHolder(View itemView) {
                super(itemView);
                imgGroupDiscussion = (RoundedImageView) itemView.findViewById(R.id.imgGroupDiscussion);
                txtDiscussionTitle = (SmartTextView) itemView.findViewById(R.id.txtDiscussionTitle);
                txtDiscussionStartedBy = (SmartTextView) itemView.findViewById(R.id.txtDiscussionStartedBy);
                txtDiscussionStartedDate = (SmartTextView) itemView.findViewById(R.id.txtDiscussionStartedDate);
                txtDiscussionReplies = (SmartTextView) itemView.findViewById(R.id.txtDiscussionReplies);
            }
        }

        /**
         * Holder for the footer layout used by the null placeholder row.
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
