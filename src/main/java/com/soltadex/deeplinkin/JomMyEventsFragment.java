/*
 * Shows a scrollable, pull-to-refresh list of events fetched from a web service with type "my" and
 * "latest" sorting, loaded in pages as the user scrolls. `initComponents` builds the helpers and
 * views first. Then `prepareViews`, `setMenuVisibility`, `update` and the swipe gesture all go
 * through `getMyEvent`, which restores the paging state, requests the first result set and, on
 * code 200, swaps in a new row list and a fresh adapter. The scroll listener appends later pages
 * to that same list, using a null row as a loading footer. `myEventsData`, `recyclerViewAdapter`
 * and `isCalling` are shared by both paths. Paging stays closed until a full load has succeeded,
 * because only that load first clears `isCalling` and creates the adapter.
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

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment whose layout comes from `setLayoutId`; the framework base class drives the init,
 * prepare and listener callbacks below.
 */
public class JomMyEventsFragment extends SmartFragment {

    /**
     * Filled from the host intent, with "0" when the extra is absent, and passed on unchanged to
     * the event detail screen.
     */
    private String IN_USERID;
    private LinearLayoutManager linearLayoutManager;
    private SmartCaching smartCaching;
    private IjoomerPagingProvider pagingProvider;
    private RecyclerView lstEvent;
    private AQuery aQuery;
    /**
     * Starts true, so scroll paging stays blocked until the first full load returns 200; this also
     * guarantees the adapter exists before any page is appended.
     */
    private boolean isCalling = true;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Holds the event rows, where a null entry stands for the footer; a full load replaces the
     * whole list, so its identity tells replies from different loads apart.
     */
    private ArrayList<ContentValues> myEventsData = new ArrayList<>();
    /**
     * Recreated on each successful full load; the paging code notifies whichever instance is
     * current.
     */
    private RecyclerViewAdapter recyclerViewAdapter;
    /**
     * Mirrors the last value passed to `setMenuVisibility`, so `prepareViews` skips the network
     * load for a page the user cannot see.
     */
    private boolean isFragmentVisible = false;


    @Override
    public int setLayoutId() {
        return R.layout.jom_event_list;
    }

    @Override
    public View setLayoutView() {
        return null;
    }

    @Override
    public void initComponents(View v) {
        // Runs first so `IN_USERID` is known before any row can be clicked; it reads the
        // activity's intent, so the fragment must be attached.
        getIntentData();
        aQuery = new AQuery(getActivity());
        smartCaching = new SmartCaching(getActivity());
        pagingProvider = new IjoomerPagingProvider(getActivity());
        mSwipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipeRefreshLayout);
        lstEvent = (RecyclerView) v.findViewById(R.id.lstEvent);
        // Rows are added and removed by item notifications, which lets the list keep its own size
        // fixed.
        lstEvent.setHasFixedSize(true);
        linearLayoutManager = new LinearLayoutManager(getActivity());
        lstEvent.setLayoutManager(linearLayoutManager);
    }

    @Override
    public void prepareViews(View v) {
        // A fragment that becomes visible only after its views exist is loaded from
        // `setMenuVisibility` instead, so each visible page gets one initial load.
        if (isFragmentVisible) {
            getMyEvent(true);
        }
    }

    @Override
    public void setActionListeners(View v) {
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // No loading dialog here, since the swipe spinner already shows progress; both
                // `getMyEvent` callbacks stop that spinner.
                getMyEvent(false);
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
                // The end test below fires when the last visible position reaches the item count;
                // for example, first visible 7 plus 5 visible gives 12, which reaches a total of
                // 12 and loads the next page.
                int firstVisibleItem = linearLayoutManager.findFirstVisibleItemPosition();
                int visibleItemCount = linearLayoutManager.getChildCount();
                int totalItemCount = linearLayoutManager.getItemCount();
                // `totalItemCount > 1` keeps an empty or one-row list from paging, `isCalling`
                // keeps only one page request open, and `hasNextPage` stops paging once the
                // provider reports no more rows.
                if ((firstVisibleItem + visibleItemCount >= totalItemCount) && totalItemCount > 1
                        && !isCalling && pagingProvider.hasNextPage()) {
                    // Set before the request is sent, so the scroll events that follow immediately
                    // do not send the same page again.
                    isCalling = true;
                    // null entry shows the loading footer
                    myEventsData.add(null);
                    // A reply that comes after a full reload replaced this list is dropped.
                    final ArrayList<ContentValues> pagedData = myEventsData;
                    try {
                        // Posting delays the footer notification until after this scroll callback,
                        // since RecyclerView may refuse adapter changes made during a scroll
                        // callback.
                        recyclerView.post(new Runnable() {
                            @Override
                            public void run() {
                                recyclerViewAdapter.notifyItemInserted(myEventsData.size() - 1);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The request is built the same way as in `getMyEvent`, but with the page
                    // number the provider holds now instead of after a restore.
                    HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> smartWebServiceInputParams = new HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object>();
                    smartWebServiceInputParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, getActivity());
                    smartWebServiceInputParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
                    smartWebServiceInputParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "getMyEvents");
                    smartWebServiceInputParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);
                    JSONObject params = new JSONObject();
                    try {
                        params.put("extName", "jomsocial");
                        params.put("extView", "event");
                        params.put("extTask", "events");

                        JSONObject data = new JSONObject();
                        try {
                            data.put("type", "my");
                            data.put("sorting", "latest");
                            data.put("pageNO", pagingProvider.getPageNo());
                        } catch (Throwable t) {

                        }
                        params.put("taskData", data);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    smartWebServiceInputParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, params);
                    smartWebServiceInputParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
                        @Override
                        public void onResponseReceived(JSONObject response, boolean isCacheResponse, int responseCode) {
                            if (pagedData != myEventsData) {
                                return;
                            }
                            // The footer is always the last entry, so it is removed first,
                            // whatever the response code, and paging reopens.
                            myEventsData.remove(myEventsData.size() - 1);
                            // After the footer is dropped, the list size equals the footer's
                            // former index; for example, 10 rows plus the footer makes 11, the
                            // removal leaves 10, and position 10 is reported as removed.
                            recyclerViewAdapter.notifyItemRemoved(myEventsData.size());
                            isCalling = false;
                            if (responseCode == 200) {
                                try {
                                    // Paging limits are stored before the events are parsed, so a
                                    // reply whose "events" array is missing still updates them and
                                    // still leaves paging open.
                                    pagingProvider.setPagingParams(response.getInt("pageLimit"), response.getInt("total"));

                                    HashMap<String, ArrayList<ContentValues>> parsedToCache = smartCaching.parseResponse(response.getJSONArray("events"), "myEventsTable");
                                    myEventsData.addAll(parsedToCache.get("myEventsTable"));
                                    // The inserted range starts at the old size; for example, 10
                                    // rows plus 10 parsed rows gives size 20, so the insert starts
                                    // at 20 − 10 = 10 and covers 10 rows.
                                    recyclerViewAdapter.notifyItemRangeInserted(myEventsData.size() - parsedToCache.get("myEventsTable").size(), parsedToCache.get("myEventsTable").size());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onResponseError() {
                            // An error after a full reload is ignored in the same way as a late
                            // reply, so the new list never loses its last real row.
                            if (pagedData != myEventsData) {
                                return;
                            }
                            myEventsData.remove(myEventsData.size() - 1);
                            recyclerViewAdapter.notifyItemRemoved(myEventsData.size());
                            isCalling = false;
                        }
                    });
                    // Only queues the request; the listener runs later, when the reply or the
                    // error arrives.
                    SmartWebManager.getInstance(getActivity()).addToRequestQueueMultipart(smartWebServiceInputParams, null, "", false);
                }
            }
        });
    }

    /**
     * The flag is always stored, but a reload happens only once the views exist (`lstEvent` set by
     * `initComponents`); every time the page turns visible again, it reloads with a dialog.
     */
    public void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);
        isFragmentVisible = visible;
        if (visible && lstEvent != null) {
            getActivity().invalidateOptionsMenu();
            getMyEvent(true);
        }
    }

    /**
     * Entry point for other code to force a full reload with the loading dialog.
     */
    public void update() {
        getMyEvent(true);
    }

    private void getIntentData() {
        IN_USERID = getActivity().getIntent().getStringExtra("IN_USERID") == null ? "0" : getActivity().getIntent().getStringExtra("IN_USERID");
    }

    /**
     * Full reload of the list. The paging state is restored before the page number is read into
     * the request, so scrolling earlier does not carry over into this load.
     */
    private void getMyEvent(final boolean isShowProgress) {
        if (isShowProgress)
            SmartUtils.showLoadingDialog(getActivity());
        pagingProvider.restorePagingSettings();
        HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> smartWebServiceInputParams = new HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object>();
        smartWebServiceInputParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, getActivity());
        smartWebServiceInputParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
        smartWebServiceInputParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "getMyEvents");
        smartWebServiceInputParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);
        JSONObject params = new JSONObject();
        try {
            params.put("extName", "jomsocial");
            params.put("extView", "event");
            params.put("extTask", "events");

            JSONObject data = new JSONObject();
            try {
                data.put("type", "my");
                data.put("sorting", "latest");
                data.put("pageNO", pagingProvider.getPageNo());
            } catch (Throwable t) {

            }
            params.put("taskData", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        smartWebServiceInputParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, params);
        smartWebServiceInputParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(JSONObject response, boolean isCacheResponse, int responseCode) {

                if (responseCode == 200) {
                    // Cleared only on code 200, so a failed first load keeps scroll paging closed.
                    isCalling = false;
                    try {
                        pagingProvider.setPagingParams(response.getInt("pageLimit"), response.getInt("total"));

                        HashMap<String, ArrayList<ContentValues>> parsedToCache = smartCaching.parseResponse(response.getJSONArray("events"), "myEventsTable");
                        // Replacing the list reference makes any paged request still pending see a
                        // different list and drop its reply; the new adapter then reads the new
                        // list.
                        myEventsData = parsedToCache.get("myEventsTable");
                        recyclerViewAdapter = new RecyclerViewAdapter();
                        lstEvent.setAdapter(recyclerViewAdapter);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // A non-200 reply empties the current list rather than leaving stale rows on
                    // screen; the notify is skipped when no adapter has been created yet.
                    myEventsData.clear();
                    if (lstEvent != null && recyclerViewAdapter != null) {
                        recyclerViewAdapter.notifyDataSetChanged();
                    }
                }

                // Both callbacks stop the swipe spinner, and hide the dialog only when this call
                // showed it.
                mSwipeRefreshLayout.setRefreshing(false);
                if (isShowProgress)
                    SmartUtils.hideLoadingDialog();
            }

            @Override
            public void onResponseError() {
                // On a transport error, the list, the adapter and `isCalling` are left as they
                // were.
                mSwipeRefreshLayout.setRefreshing(false);
                if (isShowProgress)
                    SmartUtils.hideLoadingDialog();
            }
        });
        SmartWebManager.getInstance(getActivity()).addToRequestQueueMultipart(smartWebServiceInputParams, null, "", false);
    }

    private class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * View type for a real event row; `VIEW_PROG` is the type for the null footer row.
         */
        private final int VIEW_ITEM = 1;
        private final int VIEW_PROG = 0;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder vh;
            if (viewType == VIEW_ITEM) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.jom_event_list_item, parent, false);
                vh = new ViewHolder(v);
            } else {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.jom_footer, parent, false);
                vh = new ProgressViewHolder(v);
            }
            return vh;
        }

        @Override
        public int getItemViewType(int position) {
            // The type is chosen per position by nullness, so the footer gets its own layout
            // wherever a null sits in the list.
            return myEventsData.get(position) != null ? VIEW_ITEM : VIEW_PROG;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Footer holders only have their progress bar set to indeterminate; all the binding
            // below is for event rows.
            if (holder instanceof ViewHolder) {
                final ContentValues row = myEventsData.get(position);
                // The pending-status block is hidden on every bind.
                ViewHolder viewHolder = ((ViewHolder) holder);
                ((ViewHolder) holder).lnrEventPending.setVisibility(View.GONE);
                viewHolder.txtEventTitle.setText(row.getAsString("title"));
                aQuery.id(viewHolder.imgEventCover).image(row.getAsString("cover"), true, true, ((SmartActivity) getActivity()).getDeviceWidth(), 0);
                // An `is_24format` of "1" selects the 24-hour input pattern for parsing the dates;
                // any other value uses the 12-hour pattern, and both branches share the output
                // pattern.
                if (row.getAsString("is_24format").equals("1")) {
                    boolean isEqualDates = SmartUtils.isEqualDates(row.getAsString("startdate"), row.getAsString("enddate"), getString(R.string.jom_events_equals_date_input_format), getString(R.string.jom_events_equals_date_output_format));
                    Log.v("@@@@@ISEQUALDATES::", "" + isEqualDates);
                    // When start and end fall on the same date, only the start is shown, and the
                    // end text and the separator are hidden.
                    if (isEqualDates) {
                        String stDate = SmartUtils.format(row.getAsString("startdate"), getString(R.string.jom_events_date_input_format), getString(R.string.jom_events_date_output_format));
                        viewHolder.txtEventDate.setText(stDate);
                        viewHolder.txtEventTime.setVisibility(View.GONE);
                        viewHolder.separator.setVisibility(View.GONE);
                    } else {
                        // Visibility is set again in this branch because a recycled holder may
                        // still carry GONE from a same-date row.
                        viewHolder.separator.setVisibility(View.VISIBLE);
                        String stDate = SmartUtils.format(row.getAsString("startdate"), getString(R.string.jom_events_date_input_format), getString(R.string.jom_events_date_output_format));
                        String enDate = SmartUtils.format(row.getAsString("enddate"), getString(R.string.jom_events_date_input_format), getString(R.string.jom_events_date_output_format));
                        viewHolder.txtEventDate.setText(stDate);
                        viewHolder.txtEventTime.setText(enDate);
                        viewHolder.txtEventTime.setVisibility(View.VISIBLE);
                    }
                } else {
                    boolean isEqualDates = SmartUtils.isEqualDates(row.getAsString("startdate"), row.getAsString("enddate"), getString(R.string.jom_events_equals_date_input_format), getString(R.string.jom_events_equals_date_output_format));
                    Log.v("@@@@@ISEQUALDATES::", "" + isEqualDates);
                    if (isEqualDates) {
                        String stDate = SmartUtils.format(row.getAsString("startdate"), getString(R.string.jom_events_date_input_format_12_hrs), getString(R.string.jom_events_date_output_format));
                        viewHolder.txtEventDate.setText(stDate);
                        viewHolder.txtEventTime.setVisibility(View.GONE);
                        viewHolder.separator.setVisibility(View.GONE);
                    } else {
                        viewHolder.separator.setVisibility(View.VISIBLE);
                        String stDate = SmartUtils.format(row.getAsString("startdate"), getString(R.string.jom_events_date_input_format_12_hrs), getString(R.string.jom_events_date_output_format));
                        String enDate = SmartUtils.format(row.getAsString("enddate"), getString(R.string.jom_events_date_input_format_12_hrs), getString(R.string.jom_events_date_output_format));
                        viewHolder.txtEventDate.setText(stDate);
                        viewHolder.txtEventTime.setText(enDate);
                        viewHolder.txtEventTime.setVisibility(View.VISIBLE);
                    }
                }
                // Splits at the last comma: "12 Main St, Springfield, Ohio" becomes "12 Main St,
                // Springfield" and "Ohio".
                if (row.getAsString("location").contains(",")) {
                    String strLoc1 = row.getAsString("location").substring(0, row.getAsString("location").lastIndexOf(","));
                    String strLoc2 = row.getAsString("location").substring(row.getAsString("location").lastIndexOf(",") + 1, row.getAsString("location").length());
                    viewHolder.txtEventLocation1.setText(strLoc1.trim());
                    viewHolder.txtEventLocation2.setText(strLoc2.trim());
                } else {
                    viewHolder.txtEventLocation1.setText(row.getAsString("location").trim());
                    // The second line is cleared so a recycled holder does not keep the previous
                    // row's location.
                    viewHolder.txtEventLocation2.setText(null);
                }
                aQuery.id(viewHolder.imgEventAvatar).image(row.getAsString("user_avatar"), true, true);
                viewHolder.txtEventUserName.setText(row.getAsString("user_name"));

                // Listeners are set again on every bind and capture this row, so a recycled view
                // opens the row it now shows; the avatar click needs the host to be a
                // `JomMasterActivity`.
                viewHolder.imgEventAvatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((JomMasterActivity) getActivity()).gotoProfile(row.getAsString("user_id"));
                    }
                });

                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the event detail screen with the event id, its title and the user
                        // id this fragment received.
                        Intent intent = new Intent(getActivity(), JomEventDetailActivity.class);
                        intent.putExtra("IN_EVENT_ID", row.getAsString("id"));
                        intent.putExtra("IN_EVENT_TITLE", row.getAsString("title"));
                        intent.putExtra("IN_USERID", IN_USERID);
                        startActivity(intent);
                    }
                });
            } else {
                ((ProgressViewHolder) holder).progressBar.setIndeterminate(true);
            }
        }

        @Override
        public int getItemCount() {
            // The count includes the footer row while a page request is open.
            return myEventsData.size();
        }

        /**
         * Looks up each child view once per holder, so binding a row does no view searches.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public RoundedImageView imgEventAvatar;
            public SmartTextView txtEventDate;
            public View separator;
            public SmartTextView txtEventTime;
            public SmartTextView txtEventTitle;
            public SmartTextView txtEventLocation1;
            public SmartTextView txtEventLocation2;
            public LinearLayout lnrEventPending;
            public ImageView imgEventCover;
            public SmartTextView txtEventUserName;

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
         * Holder for the footer layout; it only keeps its progress bar.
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
