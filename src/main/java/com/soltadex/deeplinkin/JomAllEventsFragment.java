/*
 * Shows a paged list of events from a web service in a RecyclerView, with a progress footer while
 * further pages load. getAllEvent calls restorePagingSettings on the paging provider, then posts a
 * JSON request carrying the category filter and page number, replaces allEventsData with the
 * parsed rows and installs a new adapter. The scroll listener requests further pages: it appends a
 * null placeholder that the adapter draws as a footer, removes it when the response arrives, and
 * appends the new rows. The shared isCalling flag stops overlapping page requests. A full reload
 * runs whenever the fragment becomes visible, is refreshed, updated or refiltered.
 */
package com.soltadex.deeplinkin;

import android.content.ContentValues;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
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
import com.smart.framework.SmartActivity;
import com.smart.framework.SmartApplication;
import com.smart.framework.SmartFragment;
import com.smart.framework.SmartUtils;
import com.smart.webservice.SmartWebManager;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JomAllEventsFragment extends SmartFragment {
    /**
     * User id read from the activity's intent, or "0" when the extra is absent; it is only
     * forwarded to the detail screen.
     */
    private String IN_USERID;
    private RecyclerView lstEvent;
    /**
     * Backing list that the adapter reads directly. A trailing null entry marks the loading
     * footer. A full load replaces the whole list, while paging appends to it.
     */
    private ArrayList<ContentValues> allEventsData = new ArrayList<>();
    private IjoomerPagingProvider pagingProvider;
    /**
     * isCalling starts true, so scroll paging stays blocked until a full load returns HTTP_OK.
     * isFragmentVisible mirrors the last value passed to setMenuVisibility.
     */
    private boolean isFragmentVisible, isCalling = true;
    private SmartCaching smartCaching;
    private AQuery aQuery;
    /**
     * Sent as categoryID in every request; it is null until setFilterType is called.
     */
    private String IN_FILTER_TYPE;
    private LinearLayoutManager linearLayoutManager;
    private RecyclerViewAdapter recyclerViewAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private boolean checkFormat = false;

    @Override
    public int setLayoutId() {
        return R.layout.jom_event_list;
    }

    @Override
    public View setLayoutView() {
        return null;
    }

    /**
     * Only stores the filter; the next load picks it up. filterAllEvents stores it and reloads in
     * one step.
     */
    public void setFilterType(String type) {
        IN_FILTER_TYPE = type;
    }

    @Override
    public void initComponents(View view) {
        // Runs first so IN_USERID is ready before any row can be clicked.
        getIntentData();
        aQuery = new AQuery(getActivity());
        smartCaching = new SmartCaching(getActivity());
        pagingProvider = new IjoomerPagingProvider(getActivity());
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        lstEvent = (RecyclerView) view.findViewById(R.id.lstEvent);
        lstEvent.setHasFixedSize(true);
        linearLayoutManager = new LinearLayoutManager(getActivity());
        lstEvent.setLayoutManager(linearLayoutManager);
    }

    @Override
    public void prepareViews(View view) {
        // Loads only when already visible. Otherwise the load waits for setMenuVisibility(true).
        if (isFragmentVisible) getAllEvent(true);
    }

    @Override
    public void setMenuVisibility(boolean isVisibleToUser) {
        super.setMenuVisibility(isVisibleToUser);
        isFragmentVisible = isVisibleToUser;
        // setMenuVisibility can arrive before initComponents has found the list. In that case
        // lstEvent is still null, and the load is left to prepareViews through isFragmentVisible.
        if (isVisibleToUser && lstEvent != null) {
            getActivity().invalidateOptionsMenu();
            getAllEvent(true);
        }
    }

    @Override
    public void setActionListeners(View view) {
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh reloads without the blocking dialog. The swipe spinner is
                // stopped in both response callbacks.
                getAllEvent(false);
            }
        });

        lstEvent.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(final RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // These three values test whether the last row is on screen.
                int visibleItemCount = linearLayoutManager.getChildCount();
                int totalItemCount = linearLayoutManager.getItemCount();
                int pastVisiblesItems = linearLayoutManager.findFirstVisibleItemPosition();

                // Example: first visible position 15 with 6 children shown and 21 items gives 15 +
                // 6 = 21 >= 21, so the end has been reached. A list of one item or none never
                // pages.
                if (pastVisiblesItems + visibleItemCount >= totalItemCount && totalItemCount > 1) {
                    // onScrolled fires many times per gesture; isCalling makes only the first one
                    // at the end send a request until that request finishes.
                    if (!isCalling && pagingProvider.hasNextPage()) {
                        isCalling = true;
                        // The null entry makes getItemViewType return VIEW_PROG, so a footer with
                        // a spinner appears.
                        allEventsData.add(null);
                        try {
                            // The insert notification is posted rather than sent directly, because
                            // RecyclerView rejects adapter change notifications made inside a
                            // scroll callback.
                            recyclerView.post(new Runnable() {
                                @Override
                                public void run() {
                                    recyclerViewAdapter.notifyItemInserted(allEventsData.size() - 1);
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Same request body as getAllEvent, except that the paging provider is not
                        // restored first, so pageNO is whatever the provider holds after the
                        // previous response.
                        HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> params = new HashMap<>();
                        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, getActivity());
                        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
                        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "getAllEvents");
                        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);
                        JSONObject inData = new JSONObject();
                        try {
                            inData.put("extName", "jomsocial");
                            inData.put("extView", "event");
                            inData.put("extTask", "events");
                            JSONObject taskData = new JSONObject();
                            try {
                                taskData.put("type", "all");
                                taskData.put("sorting", "latest");
                                taskData.put("categoryID", IN_FILTER_TYPE);
                                taskData.put("pageNO", pagingProvider.getPageNo());
                            } catch (Throwable e1) {
                            }
                            inData.put("taskData", taskData);
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, inData);
                        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
                            @Override
                            public void onResponseReceived(JSONObject response, boolean isCached, int statusCode) {
                                // Removes the footer placeholder, which is assumed to be the last
                                // entry, before anything else. Example: 21 entries with the null
                                // at index 20 become 20, and index 20 is reported as removed.
                                allEventsData.remove(allEventsData.size() - 1);
                                recyclerViewAdapter.notifyItemRemoved(allEventsData.size());
                                // For any other status isCalling stays true, so scrolling requests
                                // no more pages until a full reload succeeds.
                                if (statusCode == HttpURLConnection.HTTP_OK) {
                                    isCalling = false;
                                    try {
                                        // Page limit and total from the response feed hasNextPage
                                        // for the next scroll check.
                                        pagingProvider.setPagingParams(response.getInt("pageLimit"), response.getInt("total"));
                                        HashMap<String, ArrayList<ContentValues>> hashMap = smartCaching.parseResponse(response.getJSONArray("events"), "allEventsTable");
                                        allEventsData.addAll(hashMap.get("allEventsTable"));
                                        // The insert range starts at the new size minus the rows
                                        // added. Example: 20 rows plus 10 parsed gives size 30, so
                                        // rows 20 to 29 are reported.
                                        recyclerViewAdapter.notifyItemRangeInserted(allEventsData.size() - hashMap.get("allEventsTable").size(), hashMap.get("allEventsTable").size());
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                }
                            }

                            @Override
                            public void onResponseError() {
                                // On failure the footer is removed and paging is unblocked, so the
                                // next scroll to the end retries the same page.
                                allEventsData.remove(allEventsData.size() - 1);
                                recyclerViewAdapter.notifyItemRemoved(allEventsData.size());
                                isCalling = false;
                            }
                        });
                        SmartWebManager.getInstance(getActivity()).addToRequestQueueMultipart(params, null, "", false);
                    }
                }
            }
        });
    }

    /**
     * Public entry for a full reload that shows the loading dialog.
     */
    public void update() {
        getAllEvent(true);
    }

    public void filterAllEvents(String type) {
        setFilterType(type);
        getAllEvent(true);
    }

    private void getIntentData() {
        // Reads the extra twice: once to test it for null, once to use it.
        IN_USERID = getActivity().getIntent().getStringExtra("IN_USERID") == null ? "0" : getActivity().getIntent().getStringExtra("IN_USERID");
    }

    /**
     * isShowProgress decides whether the blocking dialog is shown. Both callbacks hide it only in
     * that case, so refresh calls never touch it.
     */
    private void getAllEvent(final boolean isShowProgress) {
        if (isShowProgress)
            SmartUtils.showLoadingDialog(getActivity());
        // Called before getPageNo is read below, so the full load uses the page number the
        // provider holds after restoring its settings.
        pagingProvider.restorePagingSettings();
        HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> params = new HashMap<>();
        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, getActivity());
        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "getAllEvents");
        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);
        JSONObject inData = new JSONObject();
        try {
            inData.put("extName", "jomsocial");
            inData.put("extView", "event");
            inData.put("extTask", "events");
            JSONObject taskData = new JSONObject();
            try {
                taskData.put("type", "all");
                taskData.put("sorting", "latest");
                taskData.put("categoryID", IN_FILTER_TYPE);
                taskData.put("pageNO", pagingProvider.getPageNo());
            } catch (Throwable e) {
            }
            inData.put("taskData", taskData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, inData);
        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(JSONObject response, boolean isCached, int statusCode) {
                // A full load discards earlier pages and any footer placeholder by replacing the
                // list reference. A new adapter is created so the scroll listener's
                // recyclerViewAdapter always refers to the one now attached.
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    // Unblocks scroll paging only after a successful first page.
                    isCalling = false;
                    try {
                        pagingProvider.setPagingParams(response.getInt("pageLimit"), response.getInt("total"));
                        HashMap<String, ArrayList<ContentValues>> hashMap = smartCaching.parseResponse(response.getJSONArray("events"), "allEventsTable");
                        allEventsData = hashMap.get("allEventsTable");
                        recyclerViewAdapter = new RecyclerViewAdapter();
                        lstEvent.setAdapter(recyclerViewAdapter);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (statusCode == HttpURLConnection.HTTP_NO_CONTENT) {
                    // HTTP 204 detaches the adapter so the list shows nothing; allEventsData
                    // itself is left as it was.
                    lstEvent.setAdapter(null);
                }

                // Categories are checked whatever the status. Only a non-empty array reaches the
                // host activity's prepareFilters. Any exception here, including a failed cast of
                // the activity, is logged instead of being thrown.
                try {
                    if (response.has("categories")) {
                        JSONArray jCategories = response.getJSONArray("categories");
                        if (jCategories != null && jCategories.length() > 0)
                            ((JomEventsActivity) getActivity()).prepareFilters(jCategories);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Stops the swipe spinner on every response, whether it came from a swipe or not.
                mSwipeRefreshLayout.setRefreshing(false);
                if (isShowProgress)
                    SmartUtils.hideLoadingDialog();

            }

            @Override
            public void onResponseError() {
                // On error the list and isCalling are left unchanged; only the progress indicators
                // are cleared.
                mSwipeRefreshLayout.setRefreshing(false);
                if (isShowProgress)
                    SmartUtils.hideLoadingDialog();
            }
        });
        SmartWebManager.getInstance(getActivity()).addToRequestQueueMultipart(params, null, "", false);
    }

    /**
     * Draws allEventsData: non-null entries become event rows and null entries become the loading
     * footer.
     */
    private class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * View-type codes returned by getItemViewType and checked in onCreateViewHolder.
         */
        private final int VIEW_ITEM = 1;
        private final int VIEW_PROG = 0;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;
            if (viewType == VIEW_ITEM) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.jom_event_list_item, parent, false);
                holder = new ViewHolder(v);
            } else {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.jom_footer, parent, false);
                holder = new ProgressViewHolder(v);
            }
            return holder;
        }


        @Override
        public int getItemViewType(int position) {
            // A null entry is the placeholder added by the scroll listener.
            return allEventsData.get(position) != null ? VIEW_ITEM : VIEW_PROG;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof ViewHolder) {
                ViewHolder itemViewHolder = (ViewHolder) holder;
                // The pending section is hidden on every bind, so it never shows in this list.
                itemViewHolder.lnrEventPending.setVisibility(View.GONE);
                final ContentValues row = allEventsData.get(position);
                // Loads the cover with memory and file caching, targeting the device width, with
                // no fallback image.
                aQuery.id(itemViewHolder.imgEventCover).image(row.getAsString("cover"), true, true, ((SmartActivity) getActivity()).getDeviceWidth(), 0);
                itemViewHolder.txtEventTitle.setText(row.getAsString("title"));

                //24 hours format
                if (row.getAsString("is_24format").equals("1")) {
                    Log.v("From:", "24 Hours format");

                    //Dates are equal or not
                    boolean areDatesEqual = SmartUtils.isEqualDates(row.getAsString("startdate"), row.getAsString("enddate"), getString(R.string.jom_events_equals_date_input_format), getString(R.string.jom_events_equals_date_output_format));
                    Log.v("@@@@@ISEQUALDATES::", areDatesEqual + "");
                    if (areDatesEqual) {
                        //Show Just one Date
                        String startDate = SmartUtils.format(row.getAsString("startdate"), getString(R.string.jom_events_date_input_format), getString(R.string.jom_events_date_output_format));
                        itemViewHolder.txtEventDate.setText(startDate);
                        itemViewHolder.txtEventTime.setVisibility(View.GONE);
                        itemViewHolder.separator.setVisibility(View.GONE);
                    } else {
                        //Show multiple dates
                        itemViewHolder.separator.setVisibility(View.VISIBLE);
                        itemViewHolder.txtEventTime.setVisibility(View.VISIBLE);
                        String fromDateTemp = SmartUtils.format(row.getAsString("startdate"), getString(R.string.jom_events_date_input_format), getString(R.string.jom_events_date_output_format));
                        String toDateTemp = SmartUtils.format(row.getAsString("enddate"), getString(R.string.jom_events_date_input_format), getString(R.string.jom_events_date_output_format));
                        itemViewHolder.txtEventDate.setText(fromDateTemp);
                        itemViewHolder.txtEventTime.setText(toDateTemp);
                    }

                }
                //12 hours format
                else {
                    Log.v("From:", "12 Hours format");

                    //Dates are equal or not
                    boolean areDatesEqual = SmartUtils.isEqualDates(row.getAsString("startdate"), row.getAsString("enddate"), getString(R.string.jom_events_equals_date_input_format), getString(R.string.jom_events_equals_date_output_format));
                    Log.v("@@@@@ISEQUALDATES::", areDatesEqual + "");
                    if (areDatesEqual) {
                        //Show Just one Date
                        String startDate = SmartUtils.format(row.getAsString("startdate"), getString(R.string.jom_events_date_input_format_12_hrs), getString(R.string.jom_events_date_output_format));
                        itemViewHolder.txtEventDate.setText(startDate);
                        itemViewHolder.txtEventTime.setVisibility(View.GONE);
                        itemViewHolder.separator.setVisibility(View.GONE);
                    } else {
                        //Show multiple dates
                        itemViewHolder.separator.setVisibility(View.VISIBLE);
                        itemViewHolder.txtEventTime.setVisibility(View.VISIBLE);
                        String fromDateTemp = SmartUtils.format(row.getAsString("startdate"), getString(R.string.jom_events_date_input_format_12_hrs), getString(R.string.jom_events_date_output_format));
                        String toDateTemp = SmartUtils.format(row.getAsString("enddate"), getString(R.string.jom_events_date_input_format_12_hrs), getString(R.string.jom_events_date_output_format));
                        itemViewHolder.txtEventDate.setText(fromDateTemp);
                        itemViewHolder.txtEventTime.setText(toDateTemp);
                    }
                }

                // The split is on the last comma. Example: "12 Main St, Springfield, Ohio" gives
                // "12 Main St, Springfield" on the first line and "Ohio" on the second, both
                // trimmed.
                if (row.getAsString("location").contains(",")) {
                    String location1 = row.getAsString("location").substring(0, row.getAsString("location").lastIndexOf(","));
                    String location2 = row.getAsString("location").substring(row.getAsString("location").lastIndexOf(",") + 1, row.getAsString("location").length());
                    itemViewHolder.txtEventLocation1.setText(location1.trim());
                    itemViewHolder.txtEventLocation2.setText(location2.trim());
                } else {
                    itemViewHolder.txtEventLocation1.setText(row.getAsString("location").trim());
                    // Clears any second line left over from a recycled holder.
                    itemViewHolder.txtEventLocation2.setText(null);
                }
                aQuery.id(itemViewHolder.imgEventAvatar).image(row.getAsString("user_avatar"), true, true);
                itemViewHolder.txtEventUserName.setText(row.getAsString("user_name"));
                // Tapping the avatar opens the poster's profile through the host activity, which
                // is cast to JomMasterActivity.
                itemViewHolder.imgEventAvatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((JomMasterActivity) getActivity()).gotoProfile(row.getAsString("user_id"));
                    }
                });
                // Tapping the row opens the detail screen with the event id and title plus the
                // user id read at start.
                itemViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent i = new Intent(getActivity(), com.soltadex.deeplinkin.JomEventDetailActivity.class);
                        i.putExtra("IN_EVENT_ID", row.getAsString("id"));
                        i.putExtra("IN_EVENT_TITLE", row.getAsString("title"));
                        i.putExtra("IN_USERID", IN_USERID);
                        startActivity(i);
                    }
                });

            } else {
                ((ProgressViewHolder) holder).progressBar.setIndeterminate(true);
            }

        }

        @Override
        public int getItemCount() {
            // The count includes the footer placeholder while a page is loading.
            return allEventsData.size();
        }

        /**
         * Caches the event row's views once per inflated item so binding avoids repeated lookups.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {

            public RoundedImageView imgEventAvatar;
            public ImageView imgEventCover;

            public SmartTextView txtEventTitle;
            public SmartTextView txtEventLocation1;
            public SmartTextView txtEventLocation2;
            public SmartTextView txtEventDate;
            public SmartTextView txtEventTime;
            public SmartTextView txtEventEndDate;
            public SmartTextView txtEventUserName;
            public LinearLayout lnrEventPending;
            public View separator;

            public ViewHolder(View itemView) {
                super(itemView);
                imgEventAvatar = (RoundedImageView) itemView.findViewById(R.id.imgEventAvatar);
                txtEventDate = (SmartTextView) itemView.findViewById(R.id.txtEventDate);
                separator = itemView.findViewById(R.id.separator);
                txtEventTime = (SmartTextView) itemView.findViewById(R.id.txtEventTime);
                txtEventTitle = (SmartTextView) itemView.findViewById(R.id.txtEventTitle);
                txtEventLocation1 = (SmartTextView) itemView.findViewById(R.id.txtEventLocation1);
                txtEventLocation2 = (SmartTextView) itemView.findViewById(R.id.txtEventLocation2);
                lnrEventPending = (LinearLayout) itemView.findViewById(R.id.lnrEventPending);
                imgEventCover = (ImageView) itemView.findViewById(R.id.imgEventCover);
                txtEventUserName = (SmartTextView) itemView.findViewById(R.id.txtEventUserName);

            }
        }

        /**
         * Holds the spinner of the jom_footer layout used for placeholder rows.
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
