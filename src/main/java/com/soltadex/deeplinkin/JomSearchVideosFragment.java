/*
 * Runs a paged video search for one keyword and shows the results in a two-column grid. Calling
 * update stores the keyword, and searchVideos then fetches the first page, replaces the whole list
 * and attaches a new adapter. After that, the scroll listener asks for each following page once
 * the last row comes into view. While it waits, a null row is appended so the adapter can draw a
 * progress footer. The shared isCalling flag lets only one page request run at a time, and the
 * adapter reads the allVideosData field directly, so replacing or growing that list changes what
 * it shows.
 */
package com.soltadex.deeplinkin;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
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

public class JomSearchVideosFragment extends SmartFragment {
    private RecyclerView rvVideos;
    private RecyclerViewAdapter recyclerViewAdapter;
    private GridLayoutManager gridLayoutManager;
    private AQuery aQuery;
    /**
     * Rows parsed from the server, in display order. A null entry is the loading footer, and
     * getItemViewType turns it into the progress view type.
     */
    private ArrayList<ContentValues> allVideosData = new ArrayList<>();
    private SmartCaching smartCaching;
    /**
     * Sent as the query of every request, both the first page and later pages, so it must be set
     * before searchVideos runs.
     */
    private String IN_SEARCH_KEYWORD;
    /**
     * Starts true, so scrolling cannot fetch more pages until a first search has answered with
     * code 200 and cleared it.
     */
    private boolean isCalling = true;
    private IjoomerPagingProvider pagingProvider;

    /**
     * Only stores the keyword. No request is made until update or a scroll triggers one.
     */
    public void setSearchKeyword(String query) {
        this.IN_SEARCH_KEYWORD = query;
    }

    @Override
    public int setLayoutId() {
        return R.layout.jom_search_video_list;
    }

    @Override
    public View setLayoutView() {
        return null;
    }

    @Override
    public void initComponents(View v) {
        aQuery = new AQuery(getActivity());
        smartCaching = new SmartCaching(getActivity());
        pagingProvider = new IjoomerPagingProvider(getActivity());

        rvVideos = (RecyclerView) v.findViewById(R.id.rvVideos);
        rvVideos.setHasFixedSize(true);

        // Two items per row. The end-of-list test in onScrolled uses this same manager's counts.
        gridLayoutManager = new GridLayoutManager(getActivity(), 2);
        rvVideos.setLayoutManager(gridLayoutManager);

        // Both values go into getItemOffsets, so each item gets 4 pixels on every side, and two
        // neighbouring columns are 8 pixels apart.
        rvVideos.addItemDecoration(new SpacesItemDecoration(4, 4));
    }

    @Override
    public void prepareViews(View v) {

    }

    @Override
    public void setActionListeners(View v) {
        rvVideos.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(final RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // The view counts as scrolled to the end when the first visible position plus the
                // visible children reach the item count. For example, first visible 8, 4 children,
                // 12 items gives 12 >= 12, so a page is fetched. Before any search there is no
                // adapter, the count is 0, and nothing happens.
                int firstVisibleItem = gridLayoutManager.findFirstVisibleItemPosition();
                int visibleItemCount = gridLayoutManager.getChildCount();
                int totalItemCount = gridLayoutManager.getItemCount();

                if ((firstVisibleItem + visibleItemCount) >= totalItemCount && totalItemCount > 1) {
                    // Setting isCalling before anything else keeps further scroll events from
                    // sending a duplicate request for the same page.
                    if (!isCalling && pagingProvider.hasNextPage()) {
                        isCalling = true;

                        // Placeholder row shown as a progress footer while the next page loads
                        allVideosData.add(null);
                        try {
                            recyclerView.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The insert notice is posted instead of made directly,
                                    // because RecyclerView rejects adapter changes made inside a
                                    // scroll callback.
                                    recyclerViewAdapter.notifyItemInserted(allVideosData.size() - 1);
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> param = new HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object>();
                        param.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, getActivity());
                        param.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
                        param.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "getAllVideos");
                        param.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("extName", "jomsocial");
                            jsonObject.put("extView", "media");
                            jsonObject.put("extTask", "searchVideo");
                            JSONObject taskData = new JSONObject();
                            try {
                                // The page number comes from the paging provider, which the last
                                // setPagingParams call updated.
                                taskData.put("pageNO", pagingProvider.getPageNo());
                                taskData.put("query", IN_SEARCH_KEYWORD);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                            jsonObject.put("taskData", taskData);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        param.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, jsonObject);

                        param.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
                            @Override
                            public void onResponseReceived(JSONObject jsonResponse, boolean isValidResponse, int responseCode) {
                                // The footer is removed first, whatever the response code. With 11
                                // entries, the null at index 10 goes, the size drops to 10, and
                                // notifyItemRemoved(10) names that old last index.
                                allVideosData.remove(allVideosData.size() - 1);
                                recyclerViewAdapter.notifyItemRemoved(allVideosData.size());

                                if (responseCode == 200) {
                                    // Only a 200 response clears isCalling, so only then can a
                                    // later scroll request the next page.
                                    isCalling = false;

                                    try {
                                        pagingProvider.setPagingParams(jsonResponse.getInt("pageLimit"), jsonResponse.getInt("total"));
                                        HashMap<String, ArrayList<ContentValues>> allSearchUsersFeedMap = smartCaching.parseResponse(jsonResponse.getJSONArray("videos"), "allVideosTable");
                                        allVideosData.addAll(allSearchUsersFeedMap.get("allVideosTable"));

                                        // The start index is counted after the append. If 10 rows
                                        // were present and 10 arrive, the size becomes 20, so the
                                        // range starts at 20 - 10 = 10 and covers 10 items.
                                        recyclerViewAdapter.notifyItemRangeInserted(allVideosData.size() - allSearchUsersFeedMap.get("allVideosTable").size(), allSearchUsersFeedMap.get("allVideosTable").size());
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            @Override
                            public void onResponseError() {
                                // The footer goes and paging reopens, so a later scroll can ask again.
                                allVideosData.remove(allVideosData.size() - 1);
                                recyclerViewAdapter.notifyItemRemoved(allVideosData.size());
                                isCalling = false;
                            }
                        });

                        // The request is queued without showing the loading dialog. Its listener
                        // runs later and removes the footer row added above.
                        SmartWebManager.getInstance(getActivity()).addToRequestQueueMultipart(param, null, "", false);
                    }
                }
            }
        });
    }

    /**
     * The entry point for a new search. The keyword must be stored before searchVideos, because
     * that method reads it while building the request.
     */
    public void update(String query) {
        setSearchKeyword(query);

        searchVideos();
    }

    /**
     * Only detaches the adapter. allVideosData and the paging state stay as they are until the
     * next update.
     */
    public void removeSearch() {
        rvVideos.setAdapter(null);
    }

    private void searchVideos() {
        SmartUtils.showLoadingDialog(getActivity());
        // This is called before getPageNo is read below, so the first request uses the page state
        // restored here, not the state left by earlier scrolling.
        pagingProvider.restorePagingSettings();

        HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> param = new HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object>();
        param.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, getActivity());
        param.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
        param.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "getAllVideos");
        param.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("extName", "jomsocial");
            jsonObject.put("extView", "media");
            jsonObject.put("extTask", "searchVideo");
            JSONObject taskData = new JSONObject();
            try {
                taskData.put("pageNO", pagingProvider.getPageNo());
                taskData.put("query", IN_SEARCH_KEYWORD);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            jsonObject.put("taskData", taskData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        param.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, jsonObject);

        param.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(JSONObject jsonResponse, boolean isValidResponse, int responseCode) {
                if (responseCode == 200) {
                    // Opens scroll paging for this search. A response other than 200 leaves the
                    // flag as it was.
                    isCalling = false;

                    try {
                        pagingProvider.setPagingParams(jsonResponse.getInt("pageLimit"), jsonResponse.getInt("total"));
                        HashMap<String, ArrayList<ContentValues>> videoMap = smartCaching.parseResponse(jsonResponse.getJSONArray("videos"), "allVideosTable");
                        // The field is replaced rather than cleared, and a new adapter is
                        // attached. The scroll listener and the adapter both read the field, so
                        // they work on the new list from here on.
                        allVideosData = videoMap.get("allVideosTable");
                        recyclerViewAdapter = new RecyclerViewAdapter();
                        rvVideos.setAdapter(recyclerViewAdapter);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Hidden for any response code, so the dialog shown at the start of searchVideos
                // closes even when no results were loaded.
                SmartUtils.hideLoadingDialog();
            }

            @Override
            public void onResponseError() {
                SmartUtils.hideLoadingDialog();
            }
        });

        SmartWebManager.getInstance(getActivity()).addToRequestQueueMultipart(param, null, "", true);
    }

    /**
     * Adapter for RecyclerView...
     */
    private class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * The two view types chosen by getItemViewType: 1 for a real row and 0 for the null footer
         * row.
         */
        private final int VIEW_ITEM = 1;
        private final int VIEW_PROG = 0;

        // Provide a reference to the views for each data item
        // Complex data items may need more than one view per item, and
        // you provide access to all the views for a data item in a view holder
        public class ViewHolder extends RecyclerView.ViewHolder {
            public ImageView imgVideoAvatar;
            public SmartTextView txtVideoTitle;
            public SmartTextView txtVideoUser;
            public SmartTextView txtVideoViews;
            public SmartTextView txtVideoUploadTime;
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

        // Create new views (invoked by the layout manager)
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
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
            // A null entry, meaning the footer added while a page loads, maps to VIEW_PROG and so
            // gets the jom_footer layout.
            return allVideosData.get(position) != null ? VIEW_ITEM : VIEW_PROG;
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            if (viewHolder instanceof ViewHolder) {
                final ViewHolder holder = (ViewHolder) viewHolder;

                // - get element from your dataset at this position
                // - replace the contents of the view with that element
                final ContentValues row = allVideosData.get(position);

                // When the row's url yields a YouTube id, the thumbnail is the YouTube image built
                // from that id. An empty result falls back to the row's own thumb value.
                String id = SmartUtils.getYoutubeId(row.getAsString("url"));
                if (!TextUtils.isEmpty(id)) {
                    // AQuery loads the image, showing the holder's progress bar meanwhile. It
                    // caches the image in memory and on file and scales it to the device width.
                    aQuery.id(holder.imgVideoAvatar).progress(holder.progressBar).image("http://img.youtube.com/vi/" + id + "/0.jpg", true, true, ((SmartActivity) getActivity()).getDeviceWidth(), 0);
                } else {
                    aQuery.id(holder.imgVideoAvatar).progress(holder.progressBar).image(row.getAsString("thumb"), true, true, ((SmartActivity) getActivity()).getDeviceWidth(), 0);
                }

                // A scrolling movement method lets a caption longer than the view be scrolled
                // inside it.
                holder.txtVideoTitle.setMovementMethod(new ScrollingMovementMethod());
                holder.txtVideoTitle.setText(row.getAsString("caption"));

                holder.txtVideoUploadTime.setText(row.getAsString("date"));

                holder.txtVideoUser.setText(row.getAsString("user_name"));

                // The listener keeps this position's row, so the click sends that row's user id,
                // video id and caption as extras to the details screen.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent toVideoIntent = new Intent(getActivity(), JomVideoDetailsActivity.class);
                        toVideoIntent.putExtra("IN_USERID", row.getAsString("user_id"));
                        toVideoIntent.putExtra("IN_VIDEO_ID", row.getAsString("id"));
                        toVideoIntent.putExtra("IN_VIDEO_TITLE", row.getAsString("caption"));
                        startActivity(toVideoIntent);
                    }
                });
            } else {
                ((ProgressViewHolder) viewHolder).progressBar.setIndeterminate(true);
            }
        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            // The count includes the null footer entry while a page is loading.
            return allVideosData.size();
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
     * Gives every item the same margins on all sides, whatever its column or position.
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
            // Left and right take the first constructor value, top and bottom the second. These
            // offsets are in pixels.
            outRect.left = space;
            outRect.right = space;
            outRect.top = semispace;
            outRect.bottom = semispace;
        }
    }
}
