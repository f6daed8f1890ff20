/*
 * Shows the current user's pending videos in a two-column grid, fetched from the server as JSON
 * with paging, pull-to-refresh and a loading footer for infinite scroll. getPendingVideos does a
 * full reload: it resets paging, replaces the whole data list and installs a new adapter. The
 * scroll listener appends later pages to the same list while isCalling blocks overlapping page
 * requests. The adapter reads pendingVideosData directly, so list changes must be followed by
 * matching notify calls. Loads start when the fragment becomes visible through setMenuVisibility
 * or prepareViews, on refresh, and on update or filter calls from outside.
 */
package com.soltadex.deeplinkin;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.androidquery.AQuery;
import com.smart.caching.SmartCaching;
import com.smart.common.IjoomerPagingProvider;
import com.smart.customviews.SmartTextView;
import com.smart.framework.SmartActivity;
import com.smart.framework.SmartApplication;
import com.smart.framework.SmartFragment;
import com.smart.framework.SmartUtils;
import com.smart.webservice.SmartWebManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JomPendingVideosFragment extends SmartFragment {
    /**
     * User id read from the host activity's intent and passed on to the details screen when a
     * video is tapped.
     */
    private String IN_USERID;

    /**
     * Sort type and category id sent in every request; filterPendingVideos replaces them, and
     * missing arguments become empty strings.
     */
    private String IN_SORT_TYPE, IN_CATEGORY_ID;

    private SwipeRefreshLayout mSwipeRefreshLayout;

    private SmartCaching smartCaching;
    private IjoomerPagingProvider pagingProvider;
    private AQuery aQuery;

    private RecyclerView rvVideos;
    private GridLayoutManager gridLayoutManager;
    private RecyclerViewAdapter recyclerViewAdapter;
    /**
     * Rows shown by the adapter; a null entry is the loading footer. A full reload assigns a new
     * list object, and paging callbacks compare list identity to detect that.
     */
    private ArrayList<ContentValues> pendingVideosData = new ArrayList<>();

    /**
     * Starts true so no page request can fire before the first full load returns 200; it is set
     * true while a page request is in flight.
     */
    private boolean isCalling = true;
    /**
     * Tracks the last value passed to setMenuVisibility, so prepareViews loads only when the page
     * is already shown.
     */
    private boolean isFragmentVisible = false;

    @Override
    public int setLayoutId() {
        return R.layout.jom_video_list;
    }

    @Override
    public View setLayoutView() {
        return null;
    }

    @Override
    public void initComponents(View view) {

        // Arguments and intent extras are read before any request is built, because every request
        // uses the sort, category and user values.
        getIntentData();
        getArgumentsInfo();

        aQuery = new AQuery(getActivity());
        smartCaching = new SmartCaching(getActivity());
        pagingProvider = new IjoomerPagingProvider(getActivity());

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);

        rvVideos = (RecyclerView) view.findViewById(R.id.rvVideos);
        rvVideos.setHasFixedSize(true);
        // Two columns per row; the scroll check below reads positions from this manager.
        gridLayoutManager = new GridLayoutManager(getActivity(), 2);
        rvVideos.setLayoutManager(gridLayoutManager);

        // Adds 4 pixels around every cell; see SpacesItemDecoration.
        rvVideos.addItemDecoration(new SpacesItemDecoration(4, 4));
    }

    private void getArgumentsInfo() {
        Bundle bundle = this.getArguments();
        // A missing key yields an empty string, so the JSON request always carries a sort and a
        // category field.
        IN_SORT_TYPE = bundle.getString("IN_SORT_TYPE") == null ? "" : bundle.getString("IN_SORT_TYPE");
        IN_CATEGORY_ID = bundle.getString("IN_CATEGORY_ID") == null ? "" : bundle.getString("IN_CATEGORY_ID");
    }

    @Override
    public void prepareViews(View view) {

        // If the page is not yet visible, the load is left to setMenuVisibility once it becomes
        // visible.
        if (isFragmentVisible) {
            getPendingVideos(true, false);
        }

    }


    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);

        isFragmentVisible = menuVisible;
        // rvVideos is null until initComponents has run, so a visibility change before the views
        // exist triggers no load here.
        if (menuVisible && rvVideos != null) {
            getActivity().invalidateOptionsMenu();
            getPendingVideos(true, false);
        }
    }


    @Override
    public void setActionListeners(View view) {

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Full reload without the blocking dialog; the swipe spinner serves as the
                // progress indicator and is cleared in both response callbacks.
                getPendingVideos(false, false);

            }
        });

        rvVideos.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // With first visible 8, 4 children and 12 items, 8 + 4 >= 12, so the end is
                // reached; totalItemCount > 1 skips an empty or one-row list, and isCalling
                // prevents a second request while one is pending.
                int firstVisibleItemPosition = gridLayoutManager.findFirstVisibleItemPosition();
                int visibleItemCount = gridLayoutManager.getChildCount();
                int totalItemCount = gridLayoutManager.getItemCount();

                if (firstVisibleItemPosition + visibleItemCount >= totalItemCount
                        && totalItemCount > 1
                        && !isCalling
                        && pagingProvider.hasNextPage()) {
                    isCalling = true;

                    // A null entry shows the loading footer
                    pendingVideosData.add(null);
                    // A reply that comes after a full reload replaced this list is dropped.
                    final ArrayList<ContentValues> pagedData = pendingVideosData;
                    try {
                        // Posting defers the notification until after this scroll callback, since
                        // RecyclerView rejects adapter changes made during one.
                        recyclerView.post(new Runnable() {
                            public void run() {
                                recyclerViewAdapter.notifyItemInserted(pendingVideosData.size() - 1);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Send Paging Request
                    HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> params = new HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object>();
                    params.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, getActivity());
                    params.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
                    params.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "getPendingVideos");
                    params.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);
                    JSONObject jData = new JSONObject();
                    try {
                        jData.put("extName", "jomsocial");
                        jData.put("extView", "media");
                        jData.put("extTask", "myVideos");


                        JSONObject jTaskData = new JSONObject();
                        try {
                            // The page number comes from the provider's state, which
                            // setPagingParams updated after the previous successful response.
                            jTaskData.put("pageNO", pagingProvider.getPageNo());

                            jTaskData.put("sort", IN_SORT_TYPE);
                            jTaskData.put("categoryID", IN_CATEGORY_ID);

                            jTaskData.put("status", "pending");
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                        jData.put("taskData", jTaskData);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    params.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, jData);
                    params.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
                        @Override
                        public void onResponseReceived(JSONObject result, boolean fromCache, int responseCode) {
                            if (pagedData != pendingVideosData) {
                                return;
                            }
                            // The footer is always the last row, so it is removed before new rows
                            // are added. With 10 rows plus footer the size is 11; after removal it
                            // is 10, which is also the footer's old index passed to
                            // notifyItemRemoved.
                            pendingVideosData.remove(pendingVideosData.size() - 1);
                            recyclerViewAdapter.notifyItemRemoved(pendingVideosData.size());
                            if (responseCode == 200) {
                                // isCalling is cleared only on 200; with any other code it stays
                                // true and no further page is requested until a full reload
                                // succeeds.
                                isCalling = false;

                                try {
                                    pagingProvider.setPagingParams(result.getInt("pageLimit"), result.getInt("total"));

                                    HashMap<String, ArrayList<ContentValues>> parseData = smartCaching.parseResponse(result.getJSONArray("videos"), "allVideosTable");
                                    pendingVideosData.addAll(parseData.get("allVideosTable"));

                                    // Insert range starts at the old end: 10 rows plus 10 parsed
                                    // rows gives size 20, so the range is start 10, count 10.
                                    recyclerViewAdapter.notifyItemRangeInserted(pendingVideosData.size() - parseData.get("allVideosTable").size(), parseData.get("allVideosTable").size());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onResponseError() {
                            // Removes the footer and reopens paging, so a later scroll can ask again.
                            if (pagedData != pendingVideosData) {
                                return;
                            }
                            pendingVideosData.remove(pendingVideosData.size() - 1);
                            recyclerViewAdapter.notifyItemRemoved(pendingVideosData.size());
                            isCalling = false;
                        }
                    });
                    // The request is queued asynchronously; the listener above runs when the reply
                    // or an error arrives.
                    SmartWebManager.getInstance(getActivity()).addToRequestQueueMultipart(params, null, "", false);
                }
            }
        });

    }

    /**
     * Public entry for a full reload with the loading dialog.
     */
    public void update() {
        getPendingVideos(true, false);
    }

    /**
     * Stores the new filter and reloads with isFromFilter true, so the reply does not rebuild the
     * filter list in the activity.
     */
    public void filterPendingVideos(String IN_SORT_TYPE, String IN_CATEGORY_ID) {
        this.IN_SORT_TYPE = IN_SORT_TYPE;
        this.IN_CATEGORY_ID = IN_CATEGORY_ID;
        getPendingVideos(true, true);
    }

    private void getIntentData() {
        // Falls back to "0" when the intent carries no user id.
        IN_USERID = getActivity().getIntent().getStringExtra("IN_USERID") == null ? "0" : getActivity().getIntent().getStringExtra("IN_USERID");
    }

    /**
     * Full reload of the first page. isShowProgress controls the loading dialog, and isFromFilter
     * stops the reply's categories from being passed back to the activity.
     */
    private void getPendingVideos(final boolean isShowProgress, final boolean isFromFilter) {
        if (isShowProgress) {
            SmartUtils.showLoadingDialog(getActivity());
        }
        // Paging is reset before the page number is read for this request, so a reload starts from
        // the provider's initial page rather than from where scrolling stopped.
        pagingProvider.restorePagingSettings();


        HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> params = new HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object>();
        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, getActivity());
        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "getPendingVideos");
        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);
        JSONObject jData = new JSONObject();
        try {
            jData.put("extName", "jomsocial");
            jData.put("extView", "media");
            jData.put("extTask", "myVideos");

            JSONObject jTaskData = new JSONObject();
            try {
                jTaskData.put("pageNO", pagingProvider.getPageNo());
                jTaskData.put("sort", IN_SORT_TYPE);
                jTaskData.put("categoryID", IN_CATEGORY_ID);
                jTaskData.put("status", "pending");
            } catch (Throwable t) {
                t.printStackTrace();
            }

            jData.put("taskData", jTaskData);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, jData);
        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(JSONObject result, boolean fromCache, int responseCode) {

                if (responseCode == 200) {
                    // A successful full load reopens paging, including after a failed page request
                    // left isCalling true.
                    isCalling = false;
                    try {
                        pagingProvider.setPagingParams(result.getInt("pageLimit"), result.getInt("total"));
                        // A new list object replaces the old one, which makes any page reply still
                        // in flight fail its identity check and be ignored.
                        pendingVideosData = smartCaching.parseResponse(result.getJSONArray("videos"), "allVideosTable").get("allVideosTable");
                        // A fresh adapter is set instead of notifying the old one, because the
                        // list object it should show has changed.
                        recyclerViewAdapter = new RecyclerViewAdapter();
                        rvVideos.setAdapter(recyclerViewAdapter);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        // Categories are forwarded only on non-filter loads and only when present
                        // and non-empty; the cast requires the host to be JomVideosActivity, and
                        // any failure is caught and printed.
                        if (!isFromFilter && result.has("categories")) {
                            JSONArray joCategories = result.getJSONArray("categories");
                            if (joCategories != null && joCategories.length() > 0) {
                                ((JomVideosActivity) getActivity()).prepareFilters(joCategories);
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Runs for every response code, so the spinner and dialog are cleared even when
                // the list is left unchanged.
                mSwipeRefreshLayout.setRefreshing(false);
                if (isShowProgress) {
                    SmartUtils.hideLoadingDialog();
                }
            }

            @Override
            public void onResponseError() {
                // On error the previous list stays on screen and isCalling keeps its prior value.
                mSwipeRefreshLayout.setRefreshing(false);
                if (isShowProgress) {
                    SmartUtils.hideLoadingDialog();
                }
            }
        });
        SmartWebManager.getInstance(getActivity()).addToRequestQueueMultipart(params, null, "", false);
    }

    /**
     * Binds pendingVideosData rows to grid cells, and a null row to the footer; it holds no data
     * of its own.
     */
    private class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * View type constants; a null row maps to VIEW_PROG and any other row to VIEW_ITEM.
         */
        private final int VIEW_ITEM = 1;
        private final int VIEW_PROG = 0;

        private RecyclerViewAdapter() {

        }

        // The layout designed for each item in the RecyclerView
        public class ViewHolder extends RecyclerView.ViewHolder {
            public SmartTextView txtVideoTitle, txtVideoUser, txtVideoViews, txtVideoUploadTime;
            public ImageView imgVideoAvatar;
            public ProgressBar progressBar;

            public ViewHolder(View v) {
                super(v);
                imgVideoAvatar = (ImageView) v.findViewById(R.id.imgVideoAvatar);
                txtVideoTitle = (SmartTextView) v.findViewById(R.id.txtVideoTitle);
                txtVideoUser = (SmartTextView) v.findViewById(R.id.txtVideoUser);
                txtVideoViews = (SmartTextView) v.findViewById(R.id.txtVideoViews);
                txtVideoUploadTime = (SmartTextView) v.findViewById(R.id.txtVideoUploadTime);
                progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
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
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            RecyclerView.ViewHolder vh = null;
            // Item rows inflate the video cell layout; every other type inflates the footer layout
            // with its progress bar.
            if (viewType == VIEW_ITEM) {
                View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.jom_video_list_item, viewGroup, false);
                vh = new ViewHolder(v);
            } else {
                View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.jom_footer, viewGroup, false);
                vh = new ProgressViewHolder(v);
            }
            return vh;
        }

        @Override
        public int getItemViewType(int position) {
            // Null marks the footer that the scroll listener appends while a page loads.
            return pendingVideosData.get(position) != null ? VIEW_ITEM : VIEW_PROG;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof RecyclerViewAdapter.ViewHolder) {
                RecyclerViewAdapter.ViewHolder vh = (RecyclerViewAdapter.ViewHolder) holder;
                final ContentValues row = pendingVideosData.get(position);
                // Loads the thumbnail with AQuery's memory and file caching turned on, showing the
                // cell's progress bar while it downloads, with the device width passed as the
                // target width.
                aQuery.id(vh.imgVideoAvatar).progress(vh.progressBar).image(row.getAsString("thumb"), true, true, ((SmartActivity) getActivity()).getDeviceWidth(), 0);
                vh.txtVideoTitle.setText(row.getAsString("caption"));
                // View count text: "0" shows "0" plus the singular string, "1" shows "1" plus the
                // singular string, and any other value such as "25" shows "25" plus the plural
                // string.
                if (!row.getAsString("viewCount").equalsIgnoreCase("0")) {
                    if (row.getAsString("viewCount").equalsIgnoreCase("1")) {
                        vh.txtVideoViews.setText(row.getAsString("viewCount") +
                                getString(R.string.txt_hit));
                    } else {
                        vh.txtVideoViews.setText(row.getAsString("viewCount") +
                                getString(R.string.txt_hits));
                    }
                } else {
                    vh.txtVideoViews.setText("0" +
                            getString(R.string.txt_hit));
                }
                vh.txtVideoUploadTime.setText(row.getAsString("date"));
                // The "by" resource is a format string that receives the uploader's name.
                vh.txtVideoUser.setText(String.format(getString(R.string.by),
                        row.getAsString("user_name")));


                // The row captured here is the one bound at this position, so each tap opens
                // details for the video the cell shows.
                vh.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent intent = new Intent(getActivity(), JomVideoDetailsActivity.class);
                        intent.putExtra("IN_USERID", IN_USERID);
                        intent.putExtra("IN_VIDEO_ID", row.getAsString("id"));
                        intent.putExtra("IN_VIDEO_TITLE", row.getAsString("caption"));
                        startActivity(intent);

                    }
                });

            } else {
                ((RecyclerViewAdapter.ProgressViewHolder) holder).progressBar.setIndeterminate(true);
            }
        }

        @Override
        public int getItemCount() {
            // The count includes the footer row while a page request is pending.
            return pendingVideosData.size();
        }
    }

    /**
     * Adds fixed pixel offsets on every side of each cell, whatever its column.
     */
    private class SpacesItemDecoration extends RecyclerView.ItemDecoration {
        private int space;
        private int semispace;

        public SpacesItemDecoration(int space, int semispace) {
            this.space = space;
            this.semispace = semispace;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {

            // With (4, 4) each cell gets 4 pixels on every side, so two neighbouring cells are 8
            // pixels apart and the outer edges get 4.
            outRect.left = space;
            outRect.right = space;
            outRect.top = semispace;
            outRect.bottom = semispace;

        }
    }
}
