/*
 * Shows event albums in a two-column grid, loaded from the server as JSON pages, with a loading
 * footer row while a later page is fetched. initComponents reads the intent and arguments and
 * builds the list; prepareViews or setMenuVisibility then calls getEventAlbums, which resets
 * paging, fetches the first page, replaces eventAlbumsData and installs a new adapter. The scroll
 * listener appends later pages to the same list, using a null row as the footer and the isCalling
 * flag so only one page request runs at a time. The adapter reads eventAlbumsData directly, so
 * every change to that list must be followed by a notify call on the main thread.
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

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class JomAlbumsEventFragment extends SmartFragment {

    private AQuery aQuery;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView lstAlbums;
    private SmartCaching smartCaching;
    /**
     * Rows parsed from the "albums" JSON array; a null entry stands for the loading footer. A full
     * load replaces the whole list, while paging adds to it.
     */
    private ArrayList<ContentValues> eventAlbumsData = new ArrayList<>();
    private String IN_USERID;
    private IjoomerPagingProvider pagingProvider;
    /**
     * Starts true, so scroll paging stays closed until a full load returns 200. It is set again
     * while a page request is pending.
     */
    private boolean isCalling = true;
    private String IN_FILTER_TYPE;
    /**
     * Set from setMenuVisibility and read by prepareViews, so the first load waits until the
     * fragment is shown.
     */
    private boolean isFragmentVisible = false;
    private GridLayoutManager gridLayoutManager;
    private RecyclerViewAdapter recyclerViewAdapter;

    /**
     * Only stores the value and does not reload; filterEventAlbums stores it and reloads.
     */
    public void setFilterType(String filterType) {
        IN_FILTER_TYPE = filterType;
    }

    @Override
    public void initComponents(View view) {
        // Must run before any request is built, because both requests send IN_FILTER_TYPE.
        // getArgumentsInfo overwrites any value set through setFilterType before this point, and
        // it needs an arguments bundle, since getArguments() is used without a null check.
        getIntentData();
        getArgumentsInfo();
        aQuery = new AQuery(getActivity());
        smartCaching = new SmartCaching(getActivity());
        pagingProvider = new IjoomerPagingProvider(getActivity());

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        lstAlbums = (RecyclerView) view.findViewById(R.id.lstAlbums);
        lstAlbums.setHasFixedSize(true);

        // Two columns; the footer row takes a single cell because no span size lookup is set.
        gridLayoutManager = new GridLayoutManager(getActivity(), 2);
        lstAlbums.setLayoutManager(gridLayoutManager);

        // Rect offsets are in pixels, so neighbouring items end up 8 px apart and the outer edges
        // get 4 px.
        lstAlbums.addItemDecoration(new SpacesItemDecoration(4, 4));
    }

    private void getArgumentsInfo() {
        Bundle bundle = getArguments();
        // A missing key becomes "", which is then sent as the "sort" value.
        IN_FILTER_TYPE = bundle.getString("IN_FILTER_TYPE") == null ? "" : bundle.getString("IN_FILTER_TYPE");
    }

    @Override
    public void prepareViews(View view) {
        // If the fragment is not yet visible, the load is left to setMenuVisibility(true).
        if (isFragmentVisible)
            getEventAlbums(true);
    }

    @Override
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);
        isFragmentVisible = visible;
        // The null check skips calls that arrive before initComponents has built the list, and
        // prepareViews covers that case later.
        if (visible && lstAlbums != null)
            getEventAlbums(true);
    }

    @Override
    public void setActionListeners(View view) {

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Reloads from page one without the dialog; both response callbacks stop the swipe
                // spinner.
                getEventAlbums(false);
            }
        });

        lstAlbums.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(final RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Example: with the first visible position at 8, 4 children and 12 items, 8 + 4 >=
                // 12, so the next page is requested.
                int firstVisibleItem = gridLayoutManager.findFirstVisibleItemPosition();
                int visibleItemCount = gridLayoutManager.getChildCount();
                int totalItemCount = gridLayoutManager.getItemCount();

                // Load the next page once the end of the list is reached
                if ((firstVisibleItem + visibleItemCount) >= totalItemCount && totalItemCount > 1 && !isCalling && pagingProvider.hasNextPage()) {
                    // Set before anything else so further onScrolled calls during the same fling
                    // cannot queue a second request.
                    isCalling = true;
                    // null entry shows the loading footer
                    eventAlbumsData.add(null);
                    try {
                        // Posting delays the notify until after the current scroll pass, because
                        // the RecyclerView rejects adapter changes made while it is scrolling or
                        // laying out.
                        recyclerView.post(new Runnable() {
                            @Override
                            public void run() {
                                recyclerViewAdapter.notifyItemInserted(eventAlbumsData.size() - 1);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> hMapParams = new HashMap<>();
                    hMapParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, getActivity());
                    hMapParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
                    hMapParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "getEventAlbums");
                    hMapParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);

                    JSONObject jobj_json_params = new JSONObject();

                    try {
                        jobj_json_params.put("extName", "jomsocial");
                        jobj_json_params.put("extView", "media");
                        jobj_json_params.put("extTask", "allAlbums");
                        JSONObject params = new JSONObject();
                        try {
                            // Same payload as getEventAlbums, but the page number comes from the
                            // provider's current state instead of a reset.
                            params.put("pageNO", pagingProvider.getPageNo());
                            params.put("type", "event");
                            params.put("sort", IN_FILTER_TYPE);
                        } catch (Throwable mThrowable) {
                        }

                        jobj_json_params.put("taskData", params);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    hMapParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, jobj_json_params);

                    hMapParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
                        @Override
                        public void onResponseReceived(JSONObject jobjResponse, boolean isCache, int responseCode) {
                            // Drops the footer that was added before the request, whatever the
                            // response code. This relies on the footer still being the last
                            // element.
                            eventAlbumsData.remove(eventAlbumsData.size() - 1);
                            recyclerViewAdapter.notifyItemRemoved(eventAlbumsData.size());

                            // On any other code isCalling stays true, so scrolling asks for no
                            // more pages until a full reload returns 200.
                            if (responseCode == 200) {
                                isCalling = false;
                                try {
                                    // Reads the page size and total so hasNextPage can decide
                                    // whether the next scroll should ask for more.
                                    pagingProvider.setPagingParams(
                                            jobjResponse.getInt("pageLimit"),
                                            jobjResponse.getInt("total"));

                                    // parseResponse is given the table name "myAlbumsTable", and
                                    // its result is read back from the map under that same key.
                                    HashMap<String, ArrayList<ContentValues>> eventAlbums = smartCaching.parseResponse(jobjResponse.getJSONArray("albums"), "myAlbumsTable");
                                    ArrayList<ContentValues> dataAlbums = eventAlbums.get("myAlbumsTable");

                                    // Appends to the existing list, so rows from earlier pages
                                    // stay in place below the removed footer.
                                    eventAlbumsData.addAll(dataAlbums);

                                    recyclerViewAdapter.notifyDataSetChanged();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onResponseError() {
                            // The footer goes and paging reopens, so a later scroll can ask again.
                            eventAlbumsData.remove(eventAlbumsData.size() - 1);
                            // Called after the removal, so size() is the position the footer held.
                            recyclerViewAdapter.notifyItemRemoved(eventAlbumsData.size());
                            isCalling = false;
                        }
                    });

                    SmartWebManager.getInstance(getActivity()).addToRequestQueueMultipart(hMapParams, null, "", true);
                }
            }
        });
    }

    /**
     * Public reload from page one with the loading dialog.
     */
    public void update() {
        getEventAlbums(true);
    }

    /**
     * Changes the "sort" value and reloads from page one, replacing the shown albums.
     */
    public void filterEventAlbums(String filterType) {
        setFilterType(filterType);
        getEventAlbums(true);
    }

    private void getIntentData() {
        // Defaults to "0" when the extra is absent. The value is only passed on to the detail
        // screen and is not sent with the album request.
        IN_USERID = getActivity().getIntent().getStringExtra("IN_USERID") == null ? "0" : getActivity().getIntent().getStringExtra("IN_USERID");
    }

    /**
     * Full load of the first page. It either replaces the list and adapter on a 200 response or
     * leaves the screen as it was, and in both cases it stops the swipe spinner and, when
     * isShowProgress is true, hides the dialog.
     */
    private void getEventAlbums(final boolean isShowProgress) {
        if (isShowProgress)
            SmartUtils.showLoadingDialog(getActivity());

        // Must come before getPageNo is read below, so the request asks for the first page again,
        // not the page paging last reached.
        pagingProvider.restorePagingSettings();

        HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> hMapParams = new HashMap<>();
        hMapParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, getActivity());
        hMapParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
        hMapParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "getEventAlbums");
        hMapParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);

        JSONObject jobj_json_params = new JSONObject();

        try {
            jobj_json_params.put("extName", "jomsocial");
            jobj_json_params.put("extView", "media");
            jobj_json_params.put("extTask", "allAlbums");

            JSONObject params = new JSONObject();
            try {
                params.put("pageNO", pagingProvider.getPageNo());
                params.put("type", "event");
                params.put("sort", IN_FILTER_TYPE);
            } catch (Throwable mThrowable) {
            }

            jobj_json_params.put("taskData", params);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        hMapParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, jobj_json_params);
        hMapParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(JSONObject jobjResponse, boolean isCache, int responseCode) {
                if (responseCode == 200) {
                    // Opens scroll paging, which stays closed from field initialisation until this
                    // point.
                    isCalling = false;
                    try {
                        pagingProvider.setPagingParams(
                                jobjResponse.getInt("pageLimit"),
                                jobjResponse.getInt("total"));

                        HashMap<String, ArrayList<ContentValues>> eventAlbums = smartCaching.parseResponse(jobjResponse.getJSONArray("albums"), "myAlbumsTable");
                        // Replaces the list reference instead of filling it. A missing "albums"
                        // key throws, so the old list and adapter stay.
                        eventAlbumsData = eventAlbums.get("myAlbumsTable");

                        // A new adapter resets the grid to the top with the new rows.
                        recyclerViewAdapter = new RecyclerViewAdapter();
                        lstAlbums.setAdapter(recyclerViewAdapter);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Runs for every response code, so a failed status still stops the swipe spinner.
                mSwipeRefreshLayout.setRefreshing(false);

                if (isShowProgress)
                    SmartUtils.hideLoadingDialog();
            }

            @Override
            public void onResponseError() {
                mSwipeRefreshLayout.setRefreshing(false);
                if (isShowProgress)
                    SmartUtils.hideLoadingDialog();
            }
        });

        SmartWebManager.getInstance(getActivity()).addToRequestQueueMultipart(hMapParams, null, "", true);
    }

    @Override
    public int setLayoutId() {
        return R.layout.jom_albums_list;
    }

    @Override
    public View setLayoutView() {
        return null;
    }

    /**
     * Binds album rows and the null footer rows of eventAlbumsData, choosing the view type per
     * position.
     */
    private class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final int VIEW_ITEM = 1;
        private final int VIEW_PROG = 0;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder vh;
            if (viewType == VIEW_ITEM) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.jom_album_list_item, parent, false);
                vh = new JomAlbumsEventFragment.RecyclerViewAdapter.ViewHolder(v);
            } else {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.jom_footer, parent, false);
                vh = new JomAlbumsEventFragment.RecyclerViewAdapter.ProgressViewHolder(v);
            }

            return vh;
        }

        @Override
        public int getItemViewType(int position) {
            // A null row is the loading footer and any other row is an album.
            return eventAlbumsData.get(position) != null ? VIEW_ITEM : VIEW_PROG;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof JomAlbumsEventFragment.RecyclerViewAdapter.ViewHolder) {
                final ViewHolder viewHolder = (ViewHolder) holder;
                final ContentValues row = eventAlbumsData.get(position);

                // The host activity must be a SmartActivity, because the cast supplies the device
                // width used to size the thumbnail load.
                aQuery.id(viewHolder.imgAlbumAvatar).progress(viewHolder.progressBar).image(row.getAsString("thumb"), true, true, ((SmartActivity) getActivity()).getDeviceWidth(), 0);
                viewHolder.txtAlbumTitle.setText(row.getAsString("name"));
                viewHolder.txtAlbumDateLocation.setMovementMethod(new ScrollingMovementMethod());
                // Example: date "Jan 5" with location "Hall" shows "Jan 5 @ Hall"; a blank or
                // whitespace location shows only the date.
                if (row.getAsString("location").trim().length() > 0)
                    viewHolder.txtAlbumDateLocation.setText(row.getAsString("date") + " @ " + row.getAsString("location"));
                else
                    viewHolder.txtAlbumDateLocation.setText(row.getAsString("date"));

                viewHolder.txAlbumBy.setText(String.format(getString(R.string.by), row.getAsString("user_name")));
                // Counts arrive as strings. "0" and "1" use the singular label and any other value
                // uses the plural, so "5" shows 5 with the plural text; the view and comment
                // counts below follow the same rule.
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
                    viewHolder.txtAlbumViewCount.setText("0" + getString(R.string.txt_hit));
                }

                if (!row.getAsString("commentCount").equalsIgnoreCase("0")) {
                    if (row.getAsString("commentCount").equalsIgnoreCase("1")) {
                        viewHolder.txtAlbumCommentCount.setText(row.getAsString("commentCount") + getString(R.string.txt_comment));
                    } else {
                        viewHolder.txtAlbumCommentCount.setText(row.getAsString("commentCount") + getString(R.string.txt_comments));
                    }
                } else {
                    viewHolder.txtAlbumCommentCount.setText("0" + getString(R.string.txt_comment));
                }

                // The listener captures this row, so a recycled view gets a new listener with its
                // own row on each bind.
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), JomAlbumsDetailActivity.class);
                        intent.putExtra("IN_USERID", IN_USERID);
                        intent.putExtra("IN_ALBUM_ID", row.getAsString("id"));
                        intent.putExtra("IN_ALBUM_TITLE", row.getAsString("name"));
                        getActivity().startActivity(intent);
                    }
                });
            } else {
                ((JomAlbumsEventFragment.RecyclerViewAdapter.ProgressViewHolder) holder).progressBar.setIndeterminate(true);
            }
        }

        @Override
        public int getItemCount() {
            // Includes any null footer row, so the footer counts as one grid cell.
            return eventAlbumsData.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public ImageView imgAlbumAvatar;
            public ProgressBar progressBar;
            public SmartTextView txtAlbumTitle;
            public SmartTextView txtAlbumPhotoCount;
            public SmartTextView txtAlbumViewCount;
            public SmartTextView txtAlbumCommentCount;
            public SmartTextView txAlbumBy;
            public SmartTextView txtAlbumDateLocation;

            public ViewHolder(View view) {
                super(view);

                imgAlbumAvatar = (ImageView) view.findViewById(R.id.imgAlbumAvatar);
                progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
                txtAlbumTitle = (SmartTextView) view.findViewById(R.id.txtAlbumTitle);
                txtAlbumPhotoCount = (SmartTextView) view.findViewById(R.id.txtAlbumPhotoCount);
                txtAlbumViewCount = (SmartTextView) view.findViewById(R.id.txtAlbumViewCount);
                txtAlbumCommentCount = (SmartTextView) view.findViewById(R.id.txtAlbumCommentCount);
                txtAlbumDateLocation = (SmartTextView) view.findViewById(R.id.txtAlbumDateLocation);
                txAlbumBy = (SmartTextView) view.findViewById(R.id.txAlbumBy);
            }
        }

        public class ProgressViewHolder extends RecyclerView.ViewHolder {
            public ProgressBar progressBar;

            public ProgressViewHolder(View view) {
                super(view);

                progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
            }
        }
    }

    /**
     * Adds a fixed margin around every item: space on the left and right, semispace on the top and
     * bottom.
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
