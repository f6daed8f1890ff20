/*
 * Shows a group's videos in a two-column grid, fetched from the server's jomsocial media
 * "allVideos" task and extended page by page as the user scrolls. getGroupVideos rebuilds the
 * whole list and a new adapter from one response. The scroll listener appends a null footer row,
 * requests the provider's current page, then drops the footer and inserts the returned rows.
 * groupVideosData is shared by both loaders and the adapter, where a null entry marks the loading
 * footer, and isCalling keeps a second page request from starting while one is open. The floating
 * button opens a link or upload screen, and a successful result reloads the list.
 */
package com.soltadex.deeplinkin;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Rect;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.androidquery.AQuery;
import com.smart.caching.SmartCaching;
import com.smart.common.IjoomerPagingProvider;
import com.smart.customviews.SmartTextView;
import com.smart.framework.SmartApplication;
import com.smart.framework.SmartUtils;
import com.smart.framework.UploadVideoListener;
import com.smart.webservice.SmartWebManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class JomGroupVideosActivity extends JomMasterActivity {
    private AQuery aQuery;
    private RecyclerView lstGroupVideos;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private FloatingActionButton fabAddGroupVideo;

    /**
     * Filled by getIntentData from the launching intent, with "0" whenever an extra is missing, so
     * these are never null after initComponents.
     */
    private String IN_GROUP_ID;
    private String IN_GROUP_TITLE;
    private String IN_GROUP_ADD_VIDEO;

    /**
     * Tracks paging for both loaders: setPagingParams is fed "pageLimit" and "total" from every
     * successful response, and getPageNo supplies the "pageNO" sent with each request.
     */
    private IjoomerPagingProvider pagingProvider;

    private GridLayoutManager gridLayoutManager;
    private RecyclerViewAdapter recyclerViewAdapter;
    /**
     * Rows shown by the adapter; a null entry is the loading footer at the end. getGroupVideos
     * replaces this reference outright, which works because the adapter reads the field on every
     * call rather than holding its own copy.
     */
    private ArrayList<ContentValues> groupVideosData = new ArrayList<>();
    private SmartCaching smartCaching;
    /**
     * Starts true so scrolling cannot request another page until the first full load succeeds; it
     * is cleared on a successful response and on a paging error.
     */
    private boolean isCalling = true;
    /**
     * Request code shared by both video screens started from the floating button, checked in
     * onActivityResult.
     */
    private final int UPLOAD_VIDEO = 1;

    @Override
    public int getDrawerLayoutID() {
        return 0;
    }

    @Override
    public int getLayoutID() {
        return R.layout.jom_group_videos_list;
    }

    @Override
    public void initComponents() {
        // getIntentData must run before the button check below, because IN_GROUP_ADD_VIDEO is
        // still null until it does and equalsIgnoreCase would throw.
        super.initComponents();
        getIntentData();

        aQuery = new AQuery(this);
        smartCaching = new SmartCaching(this);
        pagingProvider = new IjoomerPagingProvider(this);

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        lstGroupVideos = (RecyclerView) findViewById(R.id.lstGroupVideos);
        lstGroupVideos.setHasFixedSize(true);
        gridLayoutManager = new GridLayoutManager(this, 2);
        lstGroupVideos.setLayoutManager(gridLayoutManager);
        // Each item gets 4 px on left and right and 4 px above and below, so two neighbouring
        // cells end up 8 px apart.
        lstGroupVideos.addItemDecoration(new SpacesItemDecoration(4, 4));
        fabAddGroupVideo = (FloatingActionButton) findViewById(R.id.fabAddGroupVideo);
        // The button is shown only when the flag equals "1", ignoring case; a missing extra
        // defaults to "0" and leaves it as the layout set it.
        if (IN_GROUP_ADD_VIDEO.equalsIgnoreCase("1")) {
            fabAddGroupVideo.show();
        }
    }

    @Override
    public void prepareViews() {
        super.prepareViews();
        // Full load with the blocking loading dialog.
        getGroupVideos(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both branches call getGroupVideos(true), so every resume reloads the list; the only
        // difference is that a pending reload flag is cleared here.
        if (SmartUtils.isReloadRequired()) {
            SmartUtils.setIsReloadRequired(false);
            getGroupVideos(true);
        } else
            getGroupVideos(true);
    }

    @Override
    public void setActionListeners() {
        super.setActionListeners();
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh reloads without the dialog; the swipe spinner is stopped in
                // getGroupVideos' response listener.
                getGroupVideos(false);
            }
        });
        lstGroupVideos.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(final RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int firstVisibleItem = gridLayoutManager.findFirstVisibleItemPosition();
                int visibleItemCount = gridLayoutManager.getChildCount();
                int totalItemCount = gridLayoutManager.getItemCount();
                // Fires once the last visible cell reaches the end: with first visible 6, 4
                // visible and 10 items, 6 + 4 = 10 >= 10, so the next page is considered.
                if ((firstVisibleItem + visibleItemCount) >= totalItemCount) {
                    // A list of zero or one item never pages, and the isCalling guard stops
                    // repeated scroll events from sending duplicate requests for the same page.
                    if (totalItemCount > 1 && !isCalling && pagingProvider.hasNextPage()) {
                        // The flag is raised before the footer is added so no other scroll event
                        // can add a second null row.
                        isCalling = true;
                        groupVideosData.add(null);
                        try {
                            // The insert notice is posted to a later frame because RecyclerView
                            // rejects adapter changes made while it is inside a scroll callback.
                            recyclerView.post(new Runnable() {
                                public void run() {
                                    recyclerViewAdapter.notifyItemInserted(groupVideosData.size() - 1);
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> params = new HashMap<>();
                        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, JomGroupVideosActivity.this);
                        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
                        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "getGroupVideos");
                        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);

                        // Same request body as getGroupVideos; only the page number taken from the
                        // provider moves the result forward.
                        JSONObject requestMap = new JSONObject();
                        try {
                            requestMap.put("extName", "jomsocial");
                            requestMap.put("extView", "media");
                            requestMap.put("extTask", "allVideos");
                            JSONObject jsonObject = new JSONObject();
                            try {
                                jsonObject.put("groupID", IN_GROUP_ID);
                                jsonObject.put("privacy", "0");
                                jsonObject.put("sort", "latest");
                                jsonObject.put("pageNO", pagingProvider.getPageNo());
                                jsonObject.put("withLimit", "TRUE");

                            } catch (Throwable tx) {
                                tx.printStackTrace();
                            }
                            requestMap.put("taskData", jsonObject);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, requestMap);
                        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
                            @Override
                            public void onResponseReceived(JSONObject object, boolean response, final int status) {
                                // Assumes the last row is the footer added above; notifying at the
                                // new size gives its old index, e.g. 10 videos plus footer is size
                                // 11, removal leaves 10 and position 10 is reported removed.
                                groupVideosData.remove(groupVideosData.size() - 1);
                                recyclerViewAdapter.notifyItemRemoved(groupVideosData.size());
                                // For any status other than 200 the footer is still removed but
                                // isCalling stays true, so further scrolling does not page again
                                // until a full reload succeeds.
                                if (status == 200) {
                                    isCalling = false;
                                    try {
                                        pagingProvider.setPagingParams(object.getInt("pageLimit"), object.getInt("total"));
                                        HashMap<String, ArrayList<ContentValues>> hashMap = smartCaching.parseResponse(object.getJSONArray("videos"), "groupVideosTable");
                                        groupVideosData.addAll(hashMap.get("groupVideosTable"));
                                        // The new rows start at the new size minus their count: 10
                                        // old rows plus 10 new gives size 20, so positions 10 to
                                        // 19 are announced.
                                        recyclerViewAdapter.notifyItemRangeInserted(groupVideosData.size() - hashMap.get("groupVideosTable").size(), hashMap.get("groupVideosTable").size());
                                        // Raises the reload flag that onResume clears.
                                        SmartUtils.setIsReloadRequired(true);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                }
                            }

                            @Override
                            public void onResponseError() {
                                // On error the footer is dropped and paging reopens, so a later
                                // scroll can ask again.
                                groupVideosData.remove(groupVideosData.size() - 1);
                                recyclerViewAdapter.notifyItemRemoved(groupVideosData.size());
                                isCalling = false;
                            }
                        });

                        // Sends the page request through the shared queue; the listener above runs
                        // when it completes.
                        SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueMultipart(params, null, "", false);
                    }
                }
            }
        });

        fabAddGroupVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Position 0 opens the link screen and position 1 the upload screen; both get the
                // group id, post type "group" and the same request code, so either success
                // triggers a reload.
                SmartUtils.ShowUploadVideoDialog(JomGroupVideosActivity.this, new UploadVideoListener() {
                    @Override
                    public void onClick(int position) {
                        if (position == 0) {
                            Intent intent = new Intent(JomGroupVideosActivity.this, JomVideoLinkActivity.class);
                            intent.putExtra("IN_GROUP_ID", IN_GROUP_ID);
                            intent.putExtra("IN_POST_TYPE", "group");
                            startActivityForResult(intent, UPLOAD_VIDEO);
                        } else if (position == 1) {
                            Intent intent = new Intent(JomGroupVideosActivity.this, JomVideoUploadActivity.class);
                            intent.putExtra("IN_GROUP_ID", IN_GROUP_ID);
                            intent.putExtra("IN_POST_TYPE", "group");
                            startActivityForResult(intent, UPLOAD_VIDEO);
                        }
                    }
                });
            }
        });
    }

    private void getIntentData() {
        // Each extra falls back to "0" when absent, including the title, which then shows "0" in
        // the toolbar.
        IN_GROUP_ID = (getIntent().getStringExtra("IN_GROUP_ID") == null ? "0" : getIntent().getStringExtra("IN_GROUP_ID"));
        IN_GROUP_TITLE = (getIntent().getStringExtra("IN_GROUP_TITLE") == null ? "0" : getIntent().getStringExtra("IN_GROUP_TITLE"));
        IN_GROUP_ADD_VIDEO = (getIntent().getStringExtra("IN_GROUP_ADD_VIDEO") == null ? "0" : getIntent().getStringExtra("IN_GROUP_ADD_VIDEO"));
    }

    /**
     * Sends the request, and on success replaces the list with the parsed rows and attaches a
     * fresh adapter. The dialog is shown only when isShowProgress is true.
     */
    private void getGroupVideos(final boolean isShowProgress) {
        if (isShowProgress) SmartUtils.showLoadingDialog(this);
        // The provider is reset through restorePagingSettings before its page number is read for
        // this request.
        pagingProvider.restorePagingSettings();
        HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> webParams = new HashMap<>();
        webParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, this);
        webParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
        webParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "getGroupVideos");
        webParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);

        JSONObject request = new JSONObject();
        try {
            request.put("extName", "jomsocial");
            request.put("extView", "media");
            request.put("extTask", "allVideos");
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("groupID", IN_GROUP_ID);
                jsonObject.put("privacy", "0");
                jsonObject.put("sort", "latest");
                jsonObject.put("pageNO", pagingProvider.getPageNo());
                jsonObject.put("withLimit", "TRUE");

            } catch (Throwable tx) {
                tx.printStackTrace();
            }
            request.put("taskData", jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        webParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, request);
        webParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(JSONObject object, boolean response, final int status) {
                if (status == 200) {
                    // Clearing isCalling only here, after a full load, is what first opens scroll
                    // paging.
                    isCalling = false;
                    try {
                        pagingProvider.setPagingParams(object.getInt("pageLimit"), object.getInt("total"));
                        HashMap<String, ArrayList<ContentValues>> hashMap = smartCaching.parseResponse(object.getJSONArray("videos"), "groupVideosTable");
                        // Replaces the list reference, dropping any footer or appended pages; the
                        // rows come from parseResponse under the table key "groupVideosTable".
                        groupVideosData = hashMap.get("groupVideosTable");
                        // A new adapter is attached on every full load so the grid is rebuilt from
                        // the new list.
                        recyclerViewAdapter = new RecyclerViewAdapter();
                        lstGroupVideos.setAdapter(recyclerViewAdapter);
                        recyclerViewAdapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // The swipe spinner is stopped whatever the status; the dialog is hidden only if
                // this call showed it.
                mSwipeRefreshLayout.setRefreshing(false);
                if (isShowProgress) SmartUtils.hideLoadingDialog();
            }

            @Override
            public void onResponseError() {
                // The dialog and the swipe spinner are hidden on error; the current list is left
                // as it is.
                mSwipeRefreshLayout.setRefreshing(false);
                SmartUtils.hideLoadingDialog();
            }
        });
        SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueMultipart(webParams, null, "", false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads with the dialog only when one of the video screens reports success; cancelled or
        // other results leave the list as it is.
        if (resultCode == RESULT_OK && requestCode == UPLOAD_VIDEO) {
            getGroupVideos(true);
        }
    }

    /**
     * Serves two row types from groupVideosData: a video cell for each non-null entry and a
     * progress footer for null.
     */
    private class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final int VIEW_ITEM = 1;
        private final int VIEW_PROGRESS = 0;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder vh;
            if (viewType == VIEW_ITEM) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.jom_video_list_item, parent, false);
                vh = new ViewHolder(v);
            } else {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.jom_footer, parent, false);
                vh = new ProgressViewHolder(v);
            }
            return vh;
        }

        @Override
        public int getItemViewType(int position) {
            // null maps to VIEW_PROGRESS, so the footer row added during paging inflates
            // jom_footer instead of a video cell.
            return groupVideosData.get(position) != null ? VIEW_ITEM : VIEW_PROGRESS;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof ViewHolder) {
                final ViewHolder viewHolder = ((ViewHolder) holder);
                final ContentValues row = groupVideosData.get(position);
                // A YouTube id parsed from the row's "url" selects the YouTube thumbnail;
                // otherwise the row's own "thumb" URL is used. Both loads enable AQuery's memory
                // and file caches and target the device width.
                String strVideoID = SmartUtils.getYoutubeId(row.getAsString("url"));
                if (!TextUtils.isEmpty(strVideoID)) {
                    aQuery.id(viewHolder.imgVideoAvatar).progress(viewHolder.progressBar).image("http://img.youtube.com/vi/" + strVideoID + "/0.jpg", true, true, getDeviceWidth(), 0);
                } else {
                    aQuery.id(viewHolder.imgVideoAvatar).progress(viewHolder.progressBar).image(row.getAsString("thumb"), true, true, getDeviceWidth(), 0);
                }
                viewHolder.txtVideoTitle.setText(row.getAsString("caption"));
                // View count text: "0" gives "0" plus txt_hit, "1" gives txt_hit, and any other
                // value, e.g. "5", gives "5" plus txt_hits.
                if (!row.getAsString("viewCount").equalsIgnoreCase("0")) {
                    if (row.getAsString("viewCount").equalsIgnoreCase("1"))
                        viewHolder.txtVideoViews.setText(row.getAsString("viewCount") + getString(R.string.txt_hit));
                    else
                        viewHolder.txtVideoViews.setText(row.getAsString("viewCount") + getString(R.string.txt_hits));
                } else {
                    viewHolder.txtVideoViews.setText("0" + getString(R.string.txt_hit));
                }
                viewHolder.txtVideoUploadTime.setText(row.getAsString("date"));
                viewHolder.txtVideoUser.setText(row.getAsString("user_name"));

                // Opening details passes the row's user id, video id and caption along with this
                // screen's group id.
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(JomGroupVideosActivity.this, JomVideoDetailsActivity.class);
                        intent.putExtra("IN_USERID", row.getAsString("user_id"));
                        intent.putExtra("IN_VIDEO_ID", row.getAsString("id"));
                        intent.putExtra("IN_VIDEO_TITLE", row.getAsString("caption"));
                        intent.putExtra("IN_GROUPID", IN_GROUP_ID);
                        startActivity(intent);
                    }
                });

            } else {
                ((ProgressViewHolder) holder).progressBar.setIndeterminate(true);
            }
        }

        @Override
        public int getItemCount() {
            // The count includes the null footer while a page is loading.
            return groupVideosData.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public ImageView imgVideoAvatar;
            public SmartTextView txtVideoTitle, txtVideoUser, txtVideoViews, txtVideoUploadTime;
            public ProgressBar progressBar;


            public ViewHolder(View itemView) {
                super(itemView);
                imgVideoAvatar = (ImageView) itemView.findViewById(R.id.imgVideoAvatar);
                txtVideoTitle = (SmartTextView) itemView.findViewById(R.id.txtVideoTitle);
                txtVideoUser = (SmartTextView) itemView.findViewById(R.id.txtVideoUser);
                txtVideoViews = (SmartTextView) itemView.findViewById(R.id.txtVideoViews);
                txtVideoUploadTime = (SmartTextView) itemView.findViewById(R.id.txtVideoUploadTime);
                // Passed to AQuery so it shows while the thumbnail loads.
                progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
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
    public void manageAppBar(ActionBar supportActionBar, Toolbar toolbar, ActionBarDrawerToggle toggle) {
        supportActionBar.setDisplayHomeAsUpEnabled(true);
        supportActionBar.setDefaultDisplayHomeAsUpEnabled(true);
        // The title comes from the intent; getIntentData runs in initComponents, so it holds a
        // value here, "0" when the extra was missing.
        toolbar.setTitle(IN_GROUP_TITLE);
        toolbar.setSubtitle(getString(R.string.group_videos));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar's up arrow closes the screen, running any shared-element return
                // transition.
                supportFinishAfterTransition();
            }
        });
    }

    /**
     * Gives every item the same fixed offsets: space on the left and right, semispace above and
     * below.
     */
    private class SpacesItemDecoration extends RecyclerView.ItemDecoration {
        private int space;
        private int semispace;

        public SpacesItemDecoration(int space, int semispace) {
            this.space = space;
            this.semispace = semispace;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                                   RecyclerView.State state) {
            outRect.left = space;
            outRect.right = space;
            outRect.top = semispace;
            outRect.bottom = semispace;
        }
    }
}
