/*
 * Shows a two-column grid of a user's videos loaded from a JSON web service, with pull-to-refresh,
 * filtering and more pages loaded on scroll. getMyVideos resets paging, replaces the whole list
 * and sets a new adapter. The scroll listener appends the next page and marks the wait with a null
 * entry in myVideosData, which the adapter draws as a progress footer. The isCalling flag gates
 * paging: it starts true, so no extra page is asked for until a full load gets a 200 answer. The
 * user id comes from the host activity's intent, and sort and category come from the fragment
 * arguments or from filterMyVideos.
 */
package com.soltadex.deeplinkin;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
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
import com.smart.framework.SmartActivity;
import com.smart.framework.SmartApplication;
import com.smart.framework.SmartFragment;
import com.smart.framework.SmartUtils;
import com.smart.webservice.SmartWebManager;
import com.smart.webservice.SmartWebManager.OnResponseReceivedListener;
import com.smart.webservice.SmartWebManager.REQUEST_METHOD_PARAMS;
import com.smart.webservice.SmartWebManager.REQUEST_TYPE;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JomMyVideosFragment extends SmartFragment {

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView rvVideos;
    private GridLayoutManager gridLayoutManager;

    /**
     * Backing list for the adapter, which reads this field on every call, so replacing the
     * reference in getMyVideos is picked up. A null element is the loading footer, never a video.
     */
    private ArrayList<ContentValues> myVideosData = new ArrayList<>();
    private RecyclerViewAdapter recyclerViewAdapter;

    private AQuery aQuery;
    /**
     * IN_USERID falls back to "0" and the two filters fall back to "", so every request carries
     * all three keys.
     */
    private String IN_USERID, IN_SORT_TYPE, IN_CATEGORY_ID;
    private SmartCaching smartCaching;
    private IjoomerPagingProvider pagingProvider;
    /**
     * Starts true so scrolling can't request a page before a first full load has set the paging
     * limits and cleared it.
     */
    private boolean isCalling = true;
    /**
     * Tracks the last value passed to setMenuVisibility, so prepareViews knows whether to load at
     * once.
     */
    private boolean isFragmentVisible = false;

    @Override
    public void initComponents(View v) {
        // Both readers use the fragment's data before any view is wired, so the first request
        // already holds the user and filters.
        getIntentData();
        getArgumentsInfo();
        aQuery = new AQuery(getActivity());
        smartCaching = new SmartCaching(getActivity());
        pagingProvider = new IjoomerPagingProvider(getActivity());

        mSwipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipeRefreshLayout);
        rvVideos = (RecyclerView) v.findViewById(R.id.rvVideos);

        rvVideos.setHasFixedSize(true);
        gridLayoutManager = new GridLayoutManager(getActivity(), 2);
        rvVideos.setLayoutManager(gridLayoutManager);
        // Offsets are raw pixels: 4 on each side and 4 above and below every cell.
        rvVideos.addItemDecoration(new SpacesItemDecoration(4, 4));
    }

    private void getArgumentsInfo() {
        Bundle args = getArguments();
        // A missing key becomes "", which is then sent as the sort or categoryID value.
        IN_SORT_TYPE = args.getString("IN_SORT_TYPE") == null ? "" : args.getString("IN_SORT_TYPE");
        IN_CATEGORY_ID = args.getString("IN_CATEGORY_ID") == null ? "" : args.getString("IN_CATEGORY_ID");
    }

    @Override
    public void prepareViews(View v) {
        // setMenuVisibility can run before the views exist, while rvVideos is still null, so a
        // fragment that is already visible gets its first load here instead.
        if (isFragmentVisible)
            getMyVideos(true, false);
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);

        isFragmentVisible = menuVisible;
        // The rvVideos check means this runs only after initComponents. Each time the page becomes
        // visible it does a full reload with the loading dialog.
        if (menuVisible && rvVideos != null) {
            getActivity().invalidateOptionsMenu();
            getMyVideos(true, false);
        }
    }

    @Override
    public void setActionListeners(View v) {
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull refresh skips the loading dialog, because the swipe spinner already shows
                // progress. The spinner is stopped in the response callback.
                getMyVideos(false, false);
            }
        });

        rvVideos.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(final RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int firstVisibleItemPosition = gridLayoutManager.findFirstVisibleItemPosition();
                int visibleItemCount = gridLayoutManager.getChildCount();
                int totalItemCount = gridLayoutManager.getItemCount();

                // Fires when the last item is on screen. For example, with first visible 6, 4
                // visible children and 10 items, 6 + 4 >= 10 triggers. isCalling keeps further
                // scrolls from sending duplicate requests while one is pending.
                if ((firstVisibleItemPosition + visibleItemCount) >= totalItemCount && totalItemCount > 1
                        && !isCalling) {
                    if (pagingProvider.hasNextPage()) {
                        isCalling = true;
                        // a null entry is shown as the loading footer
                        myVideosData.add(null);

                        try {
                            // The insert notice is posted rather than made directly, because
                            // RecyclerView rejects adapter change notices during a scroll
                            // callback.
                            recyclerView.post(new Runnable() {
                                @Override
                                public void run() {
                                    recyclerViewAdapter.notifyItemInserted(myVideosData.size() - 1);
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                        // Built like the request in getMyVideos, but without
                        // restorePagingSettings, so pageNO is whatever the provider holds after
                        // the last setPagingParams.
                        HashMap<REQUEST_METHOD_PARAMS, Object> httpParams = new HashMap<>();
                        httpParams.put(REQUEST_METHOD_PARAMS.CONTEXT, getActivity());
                        httpParams.put(REQUEST_METHOD_PARAMS.REQUEST_TYPES, REQUEST_TYPE.JSON_OBJECT);
                        httpParams.put(REQUEST_METHOD_PARAMS.TAG, "getMyVideos");
                        httpParams.put(REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);
                        JSONObject params = new JSONObject();

                        try {
                            params.put("extName", "jomsocial");
                            params.put("extView", "media");
                            params.put("extTask", "myVideos");
                            JSONObject taskData = new JSONObject();
                            try {
                                taskData.put("userID", IN_USERID);
                                taskData.put("pageNO", pagingProvider.getPageNo());
                                taskData.put("sort", IN_SORT_TYPE);
                                taskData.put("categoryID", IN_CATEGORY_ID);
                            } catch (Throwable throwable) {
                                throwable.printStackTrace();
                            }
                            params.put("taskData", taskData);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        httpParams.put(REQUEST_METHOD_PARAMS.PARAMS, params);
                        httpParams.put(REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new OnResponseReceivedListener() {
                            @Override
                            public void onResponseReceived(JSONObject responseInfo, boolean isReceived, int responseCode) {
                                // Drops the footer, which is assumed to be the last entry. After
                                // the removal the size equals the footer's old index: with 10
                                // videos plus the footer, size 11 becomes 10 and position 10 is
                                // reported removed.
                                myVideosData.remove(myVideosData.size() - 1);
                                recyclerViewAdapter.notifyItemRemoved(myVideosData.size());
                                // Paging reopens whatever the answer, so a later scroll can ask again.
                                isCalling = false;
                                if (responseCode == 200) {
                                    try {
                                        // Updates the limits that hasNextPage checks on the next
                                        // scroll.
                                        pagingProvider.setPagingParams(responseInfo.getInt("pageLimit"), responseInfo.getInt("total"));
                                        HashMap<String, ArrayList<ContentValues>> response = smartCaching.parseResponse(responseInfo.getJSONArray("videos"), "myVideosTable");
                                        myVideosData.addAll(response.get("myVideosTable"));
                                        // The range starts at the new size minus the added count.
                                        // With 10 old rows and 10 new ones the size is 20, so
                                        // positions 10 to 19 are reported inserted.
                                        recyclerViewAdapter.notifyItemRangeInserted(myVideosData.size() - response.get("myVideosTable").size(), response.get("myVideosTable").size());
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            @Override
                            public void onResponseError() {
                                // On failure the footer goes away and paging reopens, but nothing
                                // retries; the next scroll to the end asks again.
                                myVideosData.remove(myVideosData.size() - 1);
                                recyclerViewAdapter.notifyItemRemoved(myVideosData.size());
                                isCalling = false;
                            }
                        });
                        SmartWebManager.getInstance(getActivity()).addToRequestQueueMultipart(httpParams, null, "", false);
                    }
                }
            }
        });
    }

    /**
     * Public hook for the host to force a full reload with the loading dialog.
     */
    public void update() {
        getMyVideos(true, false);
    }

    /**
     * The new filters are stored in the fields, so later page requests from the scroll listener
     * send them too. Passing isFilterVideos as true stops the response from rebuilding the host's
     * category filters.
     */
    public void filterMyVideos(String IN_SORT_TYPE, String IN_CATEGORY_ID) {
        this.IN_SORT_TYPE = IN_SORT_TYPE;
        this.IN_CATEGORY_ID = IN_CATEGORY_ID;
        getMyVideos(true, true);
    }

    private void getIntentData() {
        // A missing extra becomes "0", which is sent as userID and passed on to the detail screen.
        IN_USERID = getActivity().getIntent().getStringExtra("IN_USERID") == null ? "0" : getActivity().getIntent().getStringExtra("IN_USERID");
    }

    private void getMyVideos(final boolean isProgress, final boolean isFilterVideos) {
        if (isProgress)
            SmartUtils.showLoadingDialog(getActivity());

        // Called before pageNO is read, so a full reload starts from the provider's restored
        // paging state rather than the page reached by scrolling.
        pagingProvider.restorePagingSettings();
        HashMap<REQUEST_METHOD_PARAMS, Object> httpParams = new HashMap<>();
        httpParams.put(REQUEST_METHOD_PARAMS.CONTEXT, getActivity());
        httpParams.put(REQUEST_METHOD_PARAMS.REQUEST_TYPES, REQUEST_TYPE.JSON_OBJECT);
        httpParams.put(REQUEST_METHOD_PARAMS.TAG, "getMyVideos");
        httpParams.put(REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);
        JSONObject params = new JSONObject();

        try {
            params.put("extName", "jomsocial");
            params.put("extView", "media");
            params.put("extTask", "myVideos");
            JSONObject taskData = new JSONObject();
            try {
                taskData.put("userID", IN_USERID);
                taskData.put("pageNO", pagingProvider.getPageNo());
                taskData.put("sort", IN_SORT_TYPE);
                taskData.put("categoryID", IN_CATEGORY_ID);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
            params.put("taskData", taskData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        httpParams.put(REQUEST_METHOD_PARAMS.PARAMS, params);
        httpParams.put(REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(JSONObject responseInfo, boolean isReceived, int responseCode) {
                if (responseCode == 200) {
                    // Paging is opened only by a 200 answer. A failed first load keeps the scroll
                    // listener idle.
                    isCalling = false;
                    try {
                        pagingProvider.setPagingParams(responseInfo.getInt("pageLimit"), responseInfo.getInt("total"));
                        HashMap<String, ArrayList<ContentValues>> response = smartCaching.parseResponse(responseInfo.getJSONArray("videos"), "myVideosTable");
                        // The list and adapter are replaced rather than changed in place, so any
                        // rows added by paging, and the scroll position, are dropped.
                        myVideosData = response.get("myVideosTable");
                        recyclerViewAdapter = new RecyclerViewAdapter();
                        rvVideos.setAdapter(recyclerViewAdapter);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    try {
                        // Categories go to the host only on loads that aren't filter loads, so
                        // choosing a filter does not rebuild the filter options. The cast requires
                        // a JomVideosActivity host; a different host causes a ClassCastException
                        // that the catch below swallows.
                        if (!isFilterVideos && responseInfo.has("categories")) {
                            JSONArray categories = responseInfo.getJSONArray("categories");
                            if (categories != null && categories.length() > 0)
                                ((JomVideosActivity) getActivity()).prepareFilters(categories);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Runs for any received answer, whatever the code, so a pull refresh always stops
                // spinning here.
                mSwipeRefreshLayout.setRefreshing(false);
                if (isProgress)
                    SmartUtils.hideLoadingDialog();
            }

            @Override
            public void onResponseError() {
                // Only the dialog is hidden on error; the swipe spinner is left as it is.
                if (isProgress)
                    SmartUtils.hideLoadingDialog();
            }
        });

        SmartWebManager.getInstance(getActivity()).addToRequestQueueMultipart(httpParams, null, "", false);
    }

    @Override
    public int setLayoutId() {
        return R.layout.jom_video_list;
    }

    @Override
    public View setLayoutView() {
        // Returns null, while setLayoutId supplies the layout resource.
        return null;
    }

    /**
     * Gives every cell the same padding: space on the left and right, semispace on top and bottom.
     * Two cells side by side therefore sit 2 * space apart.
     */
    private class SpacesItemDecoration extends RecyclerView.ItemDecoration {
        private int space, semispace;

        public SpacesItemDecoration(int space, int semispace) {
            this.space = space;
            this.semispace = semispace;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.left = space;
            outRect.right = space;
            outRect.top = semispace;
            outRect.bottom = semispace;
        }
    }

    private class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * VIEW_PROG marks the null footer entry and VIEW_ITEM marks real video rows.
         */
        private final int VIEW_ITEM = 1;
        private final int VIEW_PROG = 0;

        private RecyclerViewAdapter() {
        }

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
            // A null row is the paging footer; every other row is a video.
            return myVideosData.get(position) != null ? VIEW_ITEM : VIEW_PROG;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof ViewHolder) {
                final ViewHolder vh = (ViewHolder) holder;

                final ContentValues row = myVideosData.get(position);

                // A YouTube link gets its thumbnail from the YouTube image host, built from the
                // parsed id; other videos use the row's "thumb" URL. The AQuery arguments turn on
                // memory and file caching, scale the image to the device width and set no fallback
                // image.
                String youtubeVideoId = SmartUtils.getYoutubeId(row.getAsString("url"));
                if (!TextUtils.isEmpty(youtubeVideoId)) {
                    aQuery.id(vh.imgVideoAvatar).progress(vh.progressBar).image("http://img.youtube.com/vi/" + youtubeVideoId + "/0.jpg", true, true, ((SmartActivity) getActivity()).getDeviceWidth(), 0);
                } else {
                    aQuery.id(vh.imgVideoAvatar).progress(vh.progressBar).image(row.getAsString("thumb"), true, true, ((SmartActivity) getActivity()).getDeviceWidth(), 0);
                }

                vh.txtVideoTitle.setText(row.getAsString("caption"));
                // "1" gets the singular suffix and any other value except "0" gets the plural. For
                // example, "5" becomes "5" plus txt_hits, and "0" is shown with the singular
                // txt_hit.
                if (!row.getAsString("viewCount").equalsIgnoreCase("0")) {
                    if (row.getAsString("viewCount").equalsIgnoreCase("1"))
                        vh.txtVideoViews.setText(row.getAsString("viewCount") + getString(R.string.txt_hit));
                    else
                        vh.txtVideoViews.setText(row.getAsString("viewCount") + getString(R.string.txt_hits));
                } else {
                    vh.txtVideoViews.setText("0" + getString(R.string.txt_hit));
                }
                vh.txtVideoUploadTime.setText(row.getAsString("date"));
                // The by string is a format pattern that takes the uploader's name.
                vh.txtVideoUser.setText(String.format(getString(R.string.by), row.getAsString("user_name")));

                // The row is captured as final, so each click opens the details screen for the
                // video bound to this position.
                vh.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent in = new Intent(getActivity(), JomVideoDetailsActivity.class);
                        in.putExtra("IN_USERID", IN_USERID);
                        in.putExtra("IN_VIDEO_ID", row.getAsString("id"));
                        in.putExtra("IN_VIDEO_TITLE", row.getAsString("caption"));
                        startActivity(in);
                    }
                });
            } else {
                ProgressViewHolder vh = (ProgressViewHolder) holder;
                // The footer only shows an endless spinner; it holds no data.
                vh.progressBar.setIndeterminate(true);
            }
        }

        @Override
        public int getItemCount() {
            // The count includes the footer entry while a page is loading.
            return myVideosData.size();
        }

        /**
         * Caches the views of one grid cell. Its progressBar is handed to AQuery, which shows it
         * while the thumbnail loads.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public ImageView imgVideoAvatar;
            public SmartTextView txtVideoTitle;
            public SmartTextView txtVideoUser;
            public SmartTextView txtVideoViews;
            public SmartTextView txtVideoUploadTime;
            public ProgressBar progressBar;

            public ViewHolder(View itemView) {
                super(itemView);
                imgVideoAvatar = (ImageView) itemView.findViewById(R.id.imgVideoAvatar);
                txtVideoTitle = (SmartTextView) itemView.findViewById(R.id.txtVideoTitle);
                txtVideoUser = (SmartTextView) itemView.findViewById(R.id.txtVideoUser);
                txtVideoViews = (SmartTextView) itemView.findViewById(R.id.txtVideoViews);
                txtVideoUploadTime = (SmartTextView) itemView.findViewById(R.id.txtVideoUploadTime);
                progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
            }
        }

        /**
         * Holder for the jom_footer layout, used only for the null footer row.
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
