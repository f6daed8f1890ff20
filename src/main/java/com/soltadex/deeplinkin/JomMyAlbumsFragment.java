/*
 * Shows a user's albums in a two-column grid, loaded page by page from a JSON web service.
 * `initComponents` reads the user id from the host activity's intent and the sort filter from the
 * fragment arguments, then builds the grid. `getMyAlbums` resets paging and replaces the whole
 * list and adapter. The scroll listener appends later pages, using a null row as a loading footer
 * while a request runs. `isCalling` is shared by both paths so only one page request runs at a
 * time, and tapping an album opens its detail screen for a result.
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
import android.util.Log;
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

public class JomMyAlbumsFragment extends SmartFragment {

    /**
     * Holds the paging state: it is reset before each full load and fed `pageLimit` and `total`
     * from every successful response, so `hasNextPage` and `getPageNo` follow the server's counts.
     */
    private IjoomerPagingProvider pagingProvider;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView lstAlbums;
    private SmartCaching smartCaching;
    private AQuery aQuery;
    private RecyclerViewAdapter recyclerViewAdapter;
    /**
     * Backing list read directly by the adapter. A null entry is a placeholder rendered as the
     * loading footer. A full load replaces the list object, while a page load appends to it.
     */
    private ArrayList<ContentValues> myAlbumsData = new ArrayList<>();
    /**
     * `IN_USERID` of "0" means no `userID` is sent. `IN_FILTER_TYPE` is sent as `sort` and is
     * never null once `getArgumentsInfo` has run.
     */
    private String IN_USERID, IN_FILTER_TYPE;
    private GridLayoutManager gridLayoutManager;
    /**
     * Request code for the album detail screen; `onActivityResult` closes the host activity when a
     * result with this code comes back.
     */
    private final int SETPROFILECOVER = 200;
    /**
     * Starts true, so scroll paging stays blocked until a full load gets a 200 response and clears
     * it.
     */
    private boolean isCalling = true;
    /**
     * Last value given to `setMenuVisibility`; `prepareViews` only loads when it is true.
     */
    private boolean isFragmentVisible = false;

    public JomMyAlbumsFragment() {
    }

    public JomMyAlbumsFragment(String IN_USERID) {
        this.IN_USERID = IN_USERID;
    }

    /**
     * Only stores the filter; `filterMyAlbums` stores it and reloads. `getArgumentsInfo`
     * overwrites it with the argument value when `initComponents` runs.
     */
    public void setFilterType(String in_FILTER_TYPE) {
        IN_FILTER_TYPE = in_FILTER_TYPE;
    }

    @Override
    public void initComponents(View view) {
        // Both values must be read before any request is built: the request reads
        // `IN_FILTER_TYPE`, and `IN_USERID.equals` is called, which is why `getIntentData`
        // defaults the id to "0".
        getIntentData();
        getArgumentsInfo();
        aQuery = new AQuery(getActivity());
        smartCaching = new SmartCaching(getActivity());
        pagingProvider = new IjoomerPagingProvider(getActivity());
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        lstAlbums = (RecyclerView) view.findViewById(R.id.lstAlbums);
        lstAlbums.setHasFixedSize(true);
        gridLayoutManager = new GridLayoutManager(getActivity(), 2);
        lstAlbums.setLayoutManager(gridLayoutManager);
        // Each cell gets 4 px on every side, so two neighbouring cells end up 8 px apart.
        lstAlbums.addItemDecoration(new SpacesItemDecoration(4, 4));
    }

    private void getArgumentsInfo() {
        Bundle bundle = getArguments();
        // A missing `IN_FILTER_TYPE` argument becomes an empty sort string.
        IN_FILTER_TYPE = bundle.getString("IN_FILTER_TYPE") == null ? "" : bundle.getString("IN_FILTER_TYPE");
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
    public void onResume() {
        super.onResume();
        // Only logs the reload flag; resuming does not trigger a load.
        if (SmartUtils.isReloadRequired()) {
            Log.v("@#$@@2", "Getting true value from isReload");
        } else {
            Log.v("@#$@@2", "Getting false value from isReload");
        }
    }

    @Override
    public void prepareViews(View view) {
        // Loads on view creation only if the fragment is already visible; otherwise the load waits
        // for `setMenuVisibility(true)`.
        if (isFragmentVisible)
            getMyAlbums(true);
    }

    @Override
    public void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);
        isFragmentVisible = visible;
        // Each time the fragment becomes visible it does a full reload with the dialog. The
        // `lstAlbums` check skips calls that arrive before `initComponents` has created the views;
        // `prepareViews` covers that case.
        if (visible) {
            if (lstAlbums != null) {
                getMyAlbums(true);
            }
        }
    }

    @Override
    public void setActionListeners(View view) {
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Pull-to-refresh does a full reload without the modal dialog; the spinner
                        // is stopped in both response handlers.
                        getMyAlbums(false);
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

                int firstVisibleItem = gridLayoutManager.findFirstVisibleItemPosition();
                int visibleItemCount = gridLayoutManager.getChildCount();
                int totalItemCount = gridLayoutManager.getItemCount();
                // Fires when the last item is on screen. Example: first visible 6, 4 visible
                // children and 10 items gives 6 + 4 >= 10. A request then starts only if there are
                // more than one item, no request is running, and the provider reports another
                // page.
                if ((firstVisibleItem + visibleItemCount) >= totalItemCount) {
                    if (totalItemCount > 1 && !isCalling) {
                        if (pagingProvider.hasNextPage()) {
                            // Set before anything else so further scroll events during this
                            // request do not start a second one.
                            isCalling = true;
                            // The null row makes `getItemViewType` return the footer type, showing
                            // a spinner at the end of the grid.
                            myAlbumsData.add(null);
                            try {
                                // The insert notification is posted so it runs after the scroll
                                // callback returns, not while the RecyclerView is still handling
                                // the scroll.
                                recyclerView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        recyclerViewAdapter.notifyItemInserted(myAlbumsData.size() - 1);
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> param = new HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object>();
                            param.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, getActivity());
                            param.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
                            param.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "getMyAlbums");
                            param.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);

                            JSONObject jsonObject = new JSONObject();
                            try {
                                jsonObject.put("extName", "jomsocial");
                                jsonObject.put("extView", "media");
                                jsonObject.put("extTask", "myAlbums");

                                JSONObject taskDataObj = new JSONObject();
                                try {
                                    // The page number comes from the provider as last updated by
                                    // `setPagingParams`.
                                    taskDataObj.put("pageNO", pagingProvider.getPageNo());
                                    taskDataObj.put("sort", IN_FILTER_TYPE);

                                    // The `userID` field is sent only for a real id; "0" is the
                                    // default set by `getIntentData`.
                                    if (!IN_USERID.equals("0")) {
                                        taskDataObj.put("userID", IN_USERID);
                                    }
                                } catch (Throwable th) {
                                }

                                jsonObject.put("taskData", taskDataObj);
                            } catch (JSONException exception) {
                                exception.printStackTrace();
                            }
                            param.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, jsonObject);
                            param.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
                                @Override
                                public void onResponseReceived(JSONObject jsonObject, boolean fromCache, int responseCode) {
                                    // Removes the placeholder added before this request, which is
                                    // the last element. Its former index equals the new size: with
                                    // 11 rows, removal leaves 10, so `notifyItemRemoved(10)` is
                                    // called.
                                    myAlbumsData.remove(myAlbumsData.size() - 1);
                                    recyclerViewAdapter.notifyItemRemoved(myAlbumsData.size());
                                    // `isCalling` is cleared only on 200; any other code leaves it
                                    // true, which blocks paging until a later full load succeeds.
                                    if (responseCode == 200) {
                                        isCalling = false;
                                        try {
                                            pagingProvider.setPagingParams(jsonObject.getInt("pageLimit"), jsonObject.getInt("total"));
                                            // `parseResponse` turns the `albums` array into
                                            // `ContentValues` rows stored under the table-name
                                            // key; those rows are appended after the existing
                                            // ones.
                                            ArrayList<ContentValues> contentValues = smartCaching.parseResponse(jsonObject.getJSONArray("albums"), "myAlbumsTable").get("myAlbumsTable");
                                            myAlbumsData.addAll(contentValues);
                                            recyclerViewAdapter.notifyDataSetChanged();
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }

                                @Override
                                public void onResponseError() {
                                    // On failure the footer is removed and `isCalling` is cleared,
                                    // so scrolling to the end again retries the same page.
                                    myAlbumsData.remove(myAlbumsData.size() - 1);
                                    recyclerViewAdapter.notifyItemRemoved(myAlbumsData.size());
                                    isCalling = false;
                                }
                            });

                            SmartWebManager.getInstance(getActivity()).addToRequestQueueMultipart(param, null, "", true);
                        }
                    }
                }
            }
        });
    }

    /**
     * Public full reload with the loading dialog, for callers outside the fragment.
     */
    public void update() {
        getMyAlbums(true);
    }

    /**
     * Changes the sort filter and reloads from the first page.
     */
    public void filterMyAlbums(String IN_FILTER_TYPE) {
        setFilterType(IN_FILTER_TYPE);
        getMyAlbums(true);
    }

    private void getIntentData() {
        // Falls back to "0" when the intent has no `IN_USERID` extra.
        IN_USERID = getActivity().getIntent().getStringExtra("IN_USERID") == null ? "0" : getActivity().getIntent().getStringExtra("IN_USERID");
    }

    /**
     * Full load of the first page. `showProgress` chooses the modal dialog; pull-to-refresh passes
     * false because the swipe spinner already shows progress.
     */
    private void getMyAlbums(final boolean showProgress) {

        if (showProgress)
            SmartUtils.showLoadingDialog(getActivity());

        // Resets paging so the request asks for the first page, and `hasNextPage` is recomputed
        // from this response.
        pagingProvider.restorePagingSettings();

        HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> param = new HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object>();
        param.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, getActivity());
        param.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
        param.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "getMyAlbums");
        param.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("extName", "jomsocial");
            jsonObject.put("extView", "media");
            jsonObject.put("extTask", "myAlbums");

            JSONObject taskDataObj = new JSONObject();
            try {
                taskDataObj.put("pageNO", pagingProvider.getPageNo());
                taskDataObj.put("sort", IN_FILTER_TYPE);

                if (!IN_USERID.equals("0")) {
                    taskDataObj.put("userID", IN_USERID);
                }
            } catch (Throwable th) {
            }

            jsonObject.put("taskData", taskDataObj);
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
        param.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, jsonObject);
        param.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(JSONObject jsonObject, boolean fromCache, int responseCode) {
                // Only a 200 response replaces the data and re-enables paging; other codes keep
                // the current list on screen.
                if (responseCode == 200) {
                    isCalling = false;
                    try {
                        pagingProvider.setPagingParams(jsonObject.getInt("pageLimit"), jsonObject.getInt("total"));
                        HashMap<String, ArrayList<ContentValues>> data = smartCaching.parseResponse(jsonObject.getJSONArray("albums"), "myAlbumsTable");
                        // The list is swapped for the parsed rows and a new adapter is attached.
                        // This drops any footer placeholder and returns the grid to the top.
                        myAlbumsData = data.get("myAlbumsTable");
                        recyclerViewAdapter = new RecyclerViewAdapter();
                        lstAlbums.setAdapter(recyclerViewAdapter);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Runs for every response, not only 200, so the swipe spinner and dialog never
                // stay up after a reply.
                mSwipeRefreshLayout.setRefreshing(false);
                if (showProgress)
                    SmartUtils.hideLoadingDialog();
            }

            @Override
            public void onResponseError() {
                mSwipeRefreshLayout.setRefreshing(false);
                if (showProgress)
                    SmartUtils.hideLoadingDialog();
            }
        });

        SmartWebManager.getInstance(getActivity()).addToRequestQueueMultipart(param, null, "", true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // `RESULT_CANCELED` is 0, so any other result from the album detail screen, such as
        // `RESULT_OK`, closes the host activity.
        if (resultCode != 0 && requestCode == SETPROFILECOVER)
            getActivity().finish();
    }

    /**
     * Reads `myAlbumsData` from the fragment directly, so every change to that list must be
     * followed by a notify call or a new adapter.
     */
    private class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final int VIEW_ITEM = 1;
        private final int VIEW_PROG = 0;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder vh;

            if (viewType == VIEW_ITEM) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.jom_album_list_item, parent, false);
                vh = new ViewHolder(v);
            } else {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.jom_footer, parent, false);
                vh = new ProgressViewHolder(v);
            }

            return vh;
        }

        @Override
        public int getItemViewType(int position) {
            // Null rows are the paging placeholder and get the footer layout; all others are album
            // cells.
            return myAlbumsData.get(position) != null ? VIEW_ITEM : VIEW_PROG;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof ViewHolder) {
                ViewHolder viewHolder = (ViewHolder) holder;
                final ContentValues row = myAlbumsData.get(position);

                // Loads the thumbnail with AQuery at the device width, showing the cell's progress
                // bar while it loads.
                aQuery.id(viewHolder.imgAlbumAvatar).progress(viewHolder.progressBar).image(row.getAsString("thumb"), true, true, ((SmartActivity) getActivity()).getDeviceWidth(), 0);
                viewHolder.txtAlbumTitle.setText(row.getAsString("name"));
                // Lets a long date and location line scroll inside its text view instead of being
                // cut off.
                viewHolder.txtAlbumDateLocation.setMovementMethod(new ScrollingMovementMethod());

                // A blank location shows only the date; otherwise the line reads as the date, " @
                // ", then the location.
                if (row.getAsString("location").trim().length() <= 0) {
                    viewHolder.txtAlbumDateLocation.setText(row.getAsString("date"));
                } else {
                    viewHolder.txtAlbumDateLocation.setText(row.getAsString("date") + " @ " + row.getAsString("location"));
                }

                viewHolder.txAlbumBy.setText(String.format(getString(R.string.by), row.getAsString("user_name")));

                // Counts arrive as strings and are compared as text, so "1" picks the singular
                // suffix and any other non-zero value the plural, e.g. "3" gives "3" plus
                // `txt_hits`.
                if (!row.getAsString("viewCount").equalsIgnoreCase("0")) {
                    if (row.getAsString("viewCount").equalsIgnoreCase("1")) {
                        viewHolder.txtAlbumViewCount.setText(row.getAsString("viewCount") + getString(R.string.txt_hit));
                    } else {
                        viewHolder.txtAlbumViewCount.setText(row.getAsString("viewCount") + getString(R.string.txt_hits));
                    }
                } else {
                    viewHolder.txtAlbumViewCount.setText("0" + getString(R.string.txt_like));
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

                if (!row.getAsString("count").equalsIgnoreCase("0")) {
                    if (row.getAsString("count").equalsIgnoreCase("1")) {
                        viewHolder.txtAlbumPhotoCount.setText(row.getAsString("count") + getString(R.string.txt_photo));
                    } else {
                        viewHolder.txtAlbumPhotoCount.setText(row.getAsString("count") + getString(R.string.txt_photos));
                    }
                } else {
                    viewHolder.txtAlbumPhotoCount.setText("0" + getString(R.string.txt_photo));
                }

                // Opens the album detail screen with the user id, album id and title. It is
                // started with `SETPROFILECOVER`, the code that `onActivityResult` checks.
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), JomAlbumsDetailActivity.class);
                        intent.putExtra("IN_USERID", IN_USERID);
                        intent.putExtra("IN_ALBUM_ID", row.getAsString("id"));
                        intent.putExtra("IN_ALBUM_TITLE", row.getAsString("name"));
                        getActivity().startActivityForResult(intent, SETPROFILECOVER);
                    }
                });
            } else {
                ((ProgressViewHolder) holder).progressBar.setIndeterminate(true);
            }
        }

        @Override
        public int getItemCount() {
            // The count includes the null footer row while a page request is running.
            return myAlbumsData.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public ImageView imgAlbumAvatar;
            public ProgressBar progressBar;
            public SmartTextView txtAlbumTitle, txtAlbumPhotoCount, txtAlbumViewCount, txtAlbumCommentCount, txtAlbumDateLocation, txAlbumBy;

            public ViewHolder(View itemView) {
                super(itemView);
                imgAlbumAvatar = (ImageView) itemView.findViewById(R.id.imgAlbumAvatar);
                progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
                txtAlbumTitle = (SmartTextView) itemView.findViewById(R.id.txtAlbumTitle);
                txtAlbumPhotoCount = (SmartTextView) itemView.findViewById(R.id.txtAlbumPhotoCount);
                txtAlbumViewCount = (SmartTextView) itemView.findViewById(R.id.txtAlbumViewCount);
                txtAlbumCommentCount = (SmartTextView) itemView.findViewById(R.id.txtAlbumCommentCount);
                txtAlbumDateLocation = (SmartTextView) itemView.findViewById(R.id.txtAlbumDateLocation);
                txAlbumBy = (SmartTextView) itemView.findViewById(R.id.txAlbumBy);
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
     * Adds the same spacing around every grid cell: `space` on the left and right, `semispace` on
     * the top and bottom.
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
}
