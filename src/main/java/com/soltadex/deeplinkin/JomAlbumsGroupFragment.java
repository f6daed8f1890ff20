/*
 * Shows group albums in a two-column grid and loads them from the web service one page at a time.
 * getGroupAlbums does a full reload: it requests a page, replaces groupAlbumsData with the parsed
 * rows and installs a new adapter. The scroll listener requests the next page once the last row is
 * on screen. It adds a null placeholder row, which the adapter draws as a progress footer, and
 * removes that row when the reply arrives. isCalling lets only one paged request run at a time,
 * and a reference check drops a paged reply whose list a full reload has already replaced; full
 * loads start when the fragment becomes visible, on swipe-to-refresh, and from update or
 * filterGroupAlbums.
 */
package com.soltadex.deeplinkin;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.method.ScrollingMovementMethod;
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
import com.smart.webservice.SmartWebManager.REQUEST_METHOD_PARAMS;
import com.smart.webservice.SmartWebManager.REQUEST_TYPE;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the list, paging and request state for the group album grid; the inner adapter reads
 * groupAlbumsData directly, so that field is the single source of rows.
 */
public class JomAlbumsGroupFragment extends SmartFragment {

    /**
     * Read from the hosting activity's intent, defaulting to "0" when absent, and passed on to the
     * album detail screen when a row is tapped.
     */
    private String IN_USERID;
    /**
     * Sent as the "sort" value in every full and paged request; initialized from the fragment
     * arguments and replaced by filterGroupAlbums.
     */
    private String IN_FILTER_TYPE;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView lstAlbums;
    private IjoomerPagingProvider pagingProvider;
    /**
     * Backing list of the adapter; a null entry marks the loading footer, and a full load replaces
     * the whole list object rather than clearing it.
     */
    private ArrayList<ContentValues> groupAlbumsData = new ArrayList<>();
    private SmartCaching smartCaching;
    private AQuery aQuery;
    private GridLayoutManager gridLayoutManager;
    /**
     * Starts true, so scroll paging stays blocked until a full load returns status 200; set true
     * again while a paged request is in flight.
     */
    private boolean isCalling = true;
    private RecyclerViewAdapter recyclerViewAdapter;
    /**
     * Mirrors the last setMenuVisibility value so prepareViews only starts a load for a fragment
     * already on screen.
     */
    private boolean isFragmentVisible = false;

    public void setFilterType(String filterType) {
        IN_FILTER_TYPE = filterType;
    }

    @Override
    public int setLayoutId() {
        return R.layout.jom_albums_list;
    }

    @Override
    public View setLayoutView() {
        return null;
    }

    @Override
    public void initComponents(View rootView) {
        // Intent and argument data are read before any request can be built, since requests use
        // IN_FILTER_TYPE and row clicks use IN_USERID.
        getIntentData();
        getArgumentsInfo();
        aQuery = new AQuery(getActivity());
        smartCaching = new SmartCaching(getActivity());
        pagingProvider = new IjoomerPagingProvider(getActivity());
        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        lstAlbums = (RecyclerView) rootView.findViewById(R.id.lstAlbums);
        lstAlbums.setHasFixedSize(true);

        // Two columns; with SpacesItemDecoration(4, 4) each cell gets 4 on every side, so
        // neighbouring cells end up 8 apart.
        gridLayoutManager = new GridLayoutManager(getActivity(), 2);
        lstAlbums.setLayoutManager(gridLayoutManager);
        lstAlbums.addItemDecoration(new SpacesItemDecoration(4, 4));
    }

    private void getArgumentsInfo() {
        Bundle args = getArguments();
        // A missing argument becomes an empty string, so the "sort" value put into requests is
        // never null.
        IN_FILTER_TYPE = args.getString("IN_FILTER_TYPE") == null ? "" : args.getString("IN_FILTER_TYPE");
    }

    @Override
    public void prepareViews(View rootView) {
        // When the fragment is not yet visible, the first load is left to setMenuVisibility
        // instead.
        if (isFragmentVisible) {
            getGroupAlbums(true);
        }
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        isFragmentVisible = menuVisible;
        // The null check skips loading when visibility changes before initComponents has found the
        // list view.
        if (menuVisible && lstAlbums != null) {
            getGroupAlbums(true);
        }
    }

    @Override
    public void setActionListeners(View rootView) {
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Passing false reloads without the loading dialog, since the swipe
                        // spinner already shows progress; the success path stops that spinner.
                        getGroupAlbums(false);

                    }
                }
        );

        lstAlbums.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

            }

            @Override
            public void onScrolled(final RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The next page is wanted when the first visible position plus the visible child
                // count reaches the item count, meaning the last row is on screen. Example: 10
                // items, first visible 6, 4 children gives 6 + 4 = 10 ≥ 10, so a request starts.
                // totalItemCount > 1 keeps an empty or single-row list from paging.
                int pastVisibleItems = gridLayoutManager.findFirstVisibleItemPosition();
                int visibleItemCount = gridLayoutManager.getChildCount();
                int totalItemCount = gridLayoutManager.getItemCount();

                if ((pastVisibleItems + visibleItemCount) >= totalItemCount && totalItemCount > 1) {
                    if (!isCalling && pagingProvider.hasNextPage()) {
                        // Set before the request is queued so further scroll events during the
                        // wait do not send a second page request.
                        isCalling = true;
                        // The null row becomes the progress footer through getItemViewType.
                        groupAlbumsData.add(null);
                        // A reply that comes after a full reload replaced this list is dropped.
                        final ArrayList<ContentValues> pagedData = groupAlbumsData;
                        try {
                            // The insert notification is posted so it runs after the current
                            // scroll callback rather than changing the adapter inside it; it reads
                            // the list size when it runs.
                            recyclerView.post(new Runnable() {
                                public void run() {
                                    recyclerViewAdapter.notifyItemInserted(groupAlbumsData.size() - 1);
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        HashMap<REQUEST_METHOD_PARAMS, Object> params = new HashMap<REQUEST_METHOD_PARAMS, Object>();
                        params.put(REQUEST_METHOD_PARAMS.CONTEXT, getActivity());
                        params.put(REQUEST_METHOD_PARAMS.REQUEST_TYPES, REQUEST_TYPE.JSON_OBJECT);
                        params.put(REQUEST_METHOD_PARAMS.TAG, "getGroupAlbums");
                        params.put(REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);

                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("extName", "jomsocial");
                            jsonObject.put("extView", "media");
                            jsonObject.put("extTask", "allAlbums");

                            JSONObject taskData = new JSONObject();
                            try {
                                // Uses whatever page number the paging provider holds at this
                                // moment; setPagingParams on each successful reply updates the
                                // provider's state.
                                taskData.put("pageNO", pagingProvider.getPageNo());
                                taskData.put("type", "group");
                                taskData.put("sort", IN_FILTER_TYPE);
                            } catch (Throwable tx) {
                            }
                            jsonObject.put("taskData", taskData);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        params.put(REQUEST_METHOD_PARAMS.PARAMS, jsonObject);

                        params.put(REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
                            @Override
                            public void onResponseReceived(JSONObject response, boolean isFromCache, int statusCode) {
                                // A full reload assigns a new list to groupAlbumsData, so a reply
                                // for the old list no longer matches pagedData and is ignored
                                // rather than removing rows from the new list.
                                if (pagedData != groupAlbumsData) {
                                    return;
                                }

                                // The last entry is the null placeholder added above; it is
                                // removed before the status check, so the footer disappears
                                // whatever the reply's status.
                                groupAlbumsData.remove(groupAlbumsData.size() - 1);
                                recyclerViewAdapter.notifyItemRemoved(groupAlbumsData.size());
                                if (statusCode == 200) {

                                    // Only a 200 reply re-enables paging; any other status leaves
                                    // isCalling true until a full reload succeeds.
                                    isCalling = false;
                                    try {

                                        // The page limit and total from the reply feed
                                        // pagingProvider, which then answers hasNextPage for the
                                        // next scroll.
                                        pagingProvider.setPagingParams(
                                                response.getInt("pageLimit"),
                                                response.getInt("total")
                                        );

                                        /**
                                         * Parse the next page of albums and append it to the list.
                                         */
                                        HashMap<String, ArrayList<ContentValues>> parsedData = smartCaching.parseResponse(response.getJSONArray("albums"), "myAlbumsTable");
                                        // New rows are appended after the existing ones, and the
                                        // whole grid is rebound because the placeholder removal
                                        // and the appended range both changed positions.
                                        groupAlbumsData.addAll(parsedData.get("myAlbumsTable"));
                                        recyclerViewAdapter.notifyDataSetChanged();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            @Override
                            public void onResponseError() {
                                if (pagedData != groupAlbumsData) {
                                    return;
                                }
                                // On a failed request the placeholder is removed and paging is
                                // unlocked, so scrolling to the end again retries the same page.
                                groupAlbumsData.remove(groupAlbumsData.size() - 1);
                                recyclerViewAdapter.notifyItemRemoved(groupAlbumsData.size());
                                isCalling = false;
                            }
                        });
                        SmartWebManager.getInstance(getActivity()).addToRequestQueueMultipart(params, null, "", true);
                    }
                }
            }
        });

    }

    /**
     * Public entry for a full reload with the loading dialog, starting again from the first page.
     */
    public void update() {
        getGroupAlbums(true);
    }

    /**
     * Stores the new sort value first so the reload request carries it.
     */
    public void filterGroupAlbums(String filterWith) {
        setFilterType(filterWith);
        getGroupAlbums(true);
    }

    private void getIntentData() {
        IN_USERID = getActivity().getIntent().getStringExtra("IN_USERID") == null ? "0" : getActivity().getIntent().getStringExtra("IN_USERID");
    }

    /**
     * Full reload: restores the paging provider's settings before its page number is read into the
     * request. On a 200 reply it replaces the list and the adapter. The isShowProgress flag
     * decides whether a blocking dialog is shown and later hidden.
     */
    private void getGroupAlbums(final boolean isShowProgress) {
        if (isShowProgress)
            SmartUtils.showLoadingDialog(getActivity());
        pagingProvider.restorePagingSettings();

        HashMap<REQUEST_METHOD_PARAMS, Object> params = new HashMap<REQUEST_METHOD_PARAMS, Object>();
        params.put(REQUEST_METHOD_PARAMS.CONTEXT, getActivity());
        params.put(REQUEST_METHOD_PARAMS.REQUEST_TYPES, REQUEST_TYPE.JSON_OBJECT);
        params.put(REQUEST_METHOD_PARAMS.TAG, "getGroupAlbums");
        params.put(REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("extName", "jomsocial");
            jsonObject.put("extView", "media");
            jsonObject.put("extTask", "allAlbums");

            JSONObject taskData = new JSONObject();
            try {
                taskData.put("pageNO", pagingProvider.getPageNo());
                taskData.put("type", "group");
                taskData.put("sort", IN_FILTER_TYPE);
            } catch (Throwable tx) {
            }
            jsonObject.put("taskData", taskData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        params.put(REQUEST_METHOD_PARAMS.PARAMS, jsonObject);

        params.put(REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(JSONObject response, boolean isFromCache, int statusCode) {
                if (statusCode == 200) {
                    // Unlocks scroll paging now that paging parameters and a first page exist.
                    isCalling = false;
                    try {
                        pagingProvider.setPagingParams(
                                response.getInt("pageLimit"),
                                response.getInt("total")
                        );
                        /**
                         * Parse the first page of albums and show it in a new adapter.
                         */
                        HashMap<String, ArrayList<ContentValues>> parsedData = smartCaching.parseResponse(response.getJSONArray("albums"), "myAlbumsTable");
                        // Replacing the list object, rather than clearing it, is what lets pending
                        // paged replies detect that they are stale.
                        groupAlbumsData = parsedData.get("myAlbumsTable");
                        // A fresh adapter is installed instead of notifying the old one, so the
                        // grid is rebound from the new list.
                        recyclerViewAdapter = new RecyclerViewAdapter();
                        lstAlbums.setAdapter(recyclerViewAdapter);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // The refresh spinner is stopped for any status that reaches this callback, and
                // the dialog is hidden only when this call showed it.
                mSwipeRefreshLayout.setRefreshing(false);
                if (isShowProgress) SmartUtils.hideLoadingDialog();
            }

            @Override
            public void onResponseError() {
                if (isShowProgress) SmartUtils.hideLoadingDialog();
            }
        });
        SmartWebManager.getInstance(getActivity()).addToRequestQueueMultipart(params, null, "", true);
    }

    /**
     * Grid adapter over groupAlbumsData with two row kinds: album cards for ContentValues entries
     * and a progress footer for null entries.
     */
    private class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final int VIEW_ITEM = 1;
        private final int VIEW_PROG = 0;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewholder;
            if (viewType == VIEW_ITEM) {
                View itemview = LayoutInflater.from(parent.getContext()).inflate(R.layout.jom_album_list_item, parent, false);
                viewholder = new ViewHolder(itemview);
            } else {
                View itemview = LayoutInflater.from(parent.getContext()).inflate(R.layout.jom_footer, parent, false);
                viewholder = new ProgressViewHolder(itemview);
            }
            return viewholder;
        }

        @Override
        public int getItemViewType(int position) {
            // Null entries are the paging placeholder, so they get the footer layout.
            return groupAlbumsData.get(position) != null ? VIEW_ITEM : VIEW_PROG;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            if (holder instanceof ViewHolder) {
                final ViewHolder viewHolder = (ViewHolder) holder;
                final ContentValues row = groupAlbumsData.get(position);
                // Loads the thumbnail with a progress indicator, using the device width as the
                // target width.
                aQuery.id(viewHolder.imgAlbumAvatar).progress(viewHolder.progressBar).image(row.getAsString("thumb"), true, true, ((SmartActivity) getActivity()).getDeviceWidth(), 0);

                viewHolder.txtAlbumTitle.setText(row.getAsString("name"));
                viewHolder.txtAlbumDateLocation.setMovementMethod(new ScrollingMovementMethod());
                // A blank location shows only the date; otherwise the text reads date, " @ ",
                // location, e.g. "12 Mar @ Paris". The movement method lets a long line scroll
                // inside the view.
                if (row.getAsString("location").trim().length() <= 0)
                    viewHolder.txtAlbumDateLocation.setText(row.getAsString("date"));
                else
                    viewHolder.txtAlbumDateLocation.setText(row.getAsString("date") + " @ " + row.getAsString("location"));

                // The "by" resource is a format string that receives the album owner's name.
                viewHolder.txAlbumBy.setText(String.format(getString(R.string.by), row.getAsString("user_name")));

                // Counts are compared as strings: "0" and "1" take the singular suffix and any
                // other value the plural, so "3" shows as "3" followed by txt_photos.
                if (!row.getAsString("count").equalsIgnoreCase("0")) {
                    if (row.getAsString("count").equalsIgnoreCase("1")) {
                        viewHolder.txtAlbumPhotoCount.setText(row.getAsString("count") + getString(R.string.txt_photo));
                    } else {
                        viewHolder.txtAlbumPhotoCount.setText(row.getAsString("count") + getString(R.string.txt_photos));
                    }
                } else {
                    viewHolder.txtAlbumPhotoCount.setText("0" + getString(R.string.txt_photo));
                }

                if (!row.getAsString("viewCount").equalsIgnoreCase("0")) {
                    if (row.getAsString("viewCount").equalsIgnoreCase("1")) {
                        viewHolder.txtAlbumViewCount.setText(row.getAsString("viewCount") + getString(R.string.txt_hit));
                    } else {
                        viewHolder.txtAlbumViewCount.setText(row.getAsString("viewCount") + getString(R.string.txt_hits));
                    }
                } else {
                    viewHolder.txtAlbumViewCount.setText("0" + getString(R.string.txt_like));
                }


                // Same singular and plural choice as the photo count, using the comment strings.
                if (!row.getAsString("commentCount").equalsIgnoreCase("0")) {
                    if (row.getAsString("commentCount").equalsIgnoreCase("1")) {
                        viewHolder.txtAlbumCommentCount.setText(row.getAsString("commentCount") + getString(R.string.txt_comment));
                    } else {
                        viewHolder.txtAlbumCommentCount.setText(row.getAsString("commentCount") + getString(R.string.txt_comments));
                    }
                } else {
                    viewHolder.txtAlbumCommentCount.setText("0" + getString(R.string.txt_comment));
                }


                viewHolder.itemView.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The row is captured when the item is bound, so the tap opens the
                                // detail screen for the album shown in that cell, passing the user
                                // id, album id and title.
                                Intent in = new Intent(getActivity(), JomAlbumsDetailActivity.class);
                                in.putExtra("IN_USERID", IN_USERID);
                                in.putExtra("IN_ALBUM_ID", row.getAsString("id"));
                                in.putExtra("IN_ALBUM_TITLE", row.getAsString("name"));
                                getActivity().startActivity(in);
                            }
                        }
                );
            } else {
                ProgressViewHolder footerHolder = (ProgressViewHolder) holder;
                // The footer only needs its spinner set to indeterminate; it holds no data.
                footerHolder.progressBar.setIndeterminate(true);
            }
        }

        @Override
        public int getItemCount() {
            // Includes the placeholder row while a page request is pending.
            return groupAlbumsData.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public ImageView imgAlbumAvatar;
            public ProgressBar progressBar;
            public SmartTextView txtAlbumTitle, txtAlbumPhotoCount, txtAlbumViewCount, txtAlbumCommentCount, txtAlbumDateLocation, txAlbumBy;

            public ViewHolder(View v) {
                super(v);
                imgAlbumAvatar = (ImageView) v.findViewById(R.id.imgAlbumAvatar);
                progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
                txtAlbumTitle = (SmartTextView) v.findViewById(R.id.txtAlbumTitle);
                txtAlbumPhotoCount = (SmartTextView) v.findViewById(R.id.txtAlbumPhotoCount);
                txtAlbumViewCount = (SmartTextView) v.findViewById(R.id.txtAlbumViewCount);
                txtAlbumCommentCount = (SmartTextView) v.findViewById(R.id.txtAlbumCommentCount);
                txtAlbumDateLocation = (SmartTextView) v.findViewById(R.id.txtAlbumDateLocation);
                txAlbumBy = (SmartTextView) v.findViewById(R.id.txAlbumBy);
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

    /**
     * Gives every cell the same offsets: space on the left and right, semispace on the top and
     * bottom, so the gaps between neighbouring cells are twice these values.
     */
    private class SpacesItemDecoration extends RecyclerView.ItemDecoration {

        private int space;
        private int semispace;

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
}
