/*
 * Fetches past events from the server and shows them in a swipe-refreshable RecyclerView that
 * loads more rows as the user scrolls. getPastEventList resets paging and requests the first page.
 * On a 200 response it replaces the whole data list and installs a new adapter. Scrolling to the
 * end appends a null footer row, requests the next page, and when the reply arrives removes the
 * footer and appends the parsed rows. Both request paths share the isCalling flag and the paging
 * provider. A first-page load runs when the fragment becomes visible, from prepareViews if it is
 * already visible, on swipe-to-refresh and through update().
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

public class JomPastEventsFragment extends SmartFragment {
    private RecyclerView lstEvent;
    private AQuery                                aQuery;
    /**
     * Backing list the adapter reads on every call, including null entries that stand for the
     * loading footer. A first-page load swaps this field for a new list instead of filling the old
     * one, so code must not hold a reference to the old list across a load.
     */
    private ArrayList<ContentValues>              pastEventsData                  = new ArrayList<>();
    private SmartCaching                          smartCaching;
    private LinearLayoutManager                   linearLayoutManager;
    private RecyclerViewAdapter                   recyclerViewAdapter;
    private IjoomerPagingProvider                 pagingProvider;
    /**
     * Starts true, so scroll paging stays blocked until a first-page request gets a 200 response
     * and clears it.
     */
    private boolean                               isCalling                       = true;
    /**
     * Mirrors the last value passed to setMenuVisibility; prepareViews reads it to decide whether
     * to load at once.
     */
    private boolean                               isFragmentVisible               = false;
    /**
     * User id taken from the launching intent, or "0" when the extra is absent; it is only passed
     * on to the event detail screen.
     */
    private String                                            IN_USERID ;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    @Override
    public int setLayoutId() {
        return R.layout.jom_event_list;
    }

    @Override
    public View setLayoutView() {
        return null;
    }

    @Override
    public void initComponents(View view) {
        // Reads the host activity's intent, so it needs the fragment attached; initComponents is
        // where that holds.
        getIntentData();
        aQuery = new AQuery(getActivity());
        smartCaching = new SmartCaching(getActivity());
        pagingProvider = new IjoomerPagingProvider(getActivity());
        mSwipeRefreshLayout=(SwipeRefreshLayout)view.findViewById(R.id.swipeRefreshLayout);
        lstEvent = (RecyclerView)view.findViewById(R.id.lstEvent);
        lstEvent.setHasFixedSize(true);
        linearLayoutManager = new LinearLayoutManager(getActivity());
        // Kept in a field because the scroll listener asks it for visible positions and the item
        // count.
        lstEvent.setLayoutManager(linearLayoutManager);
    }

    @Override
    public void prepareViews(View view) {
        // If the fragment is not visible yet, no request is sent here; the later
        // setMenuVisibility(true) call starts the load instead.
        if(isFragmentVisible) {
            getPastEventList(true);
        }
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        this.isFragmentVisible = menuVisible;
        // lstEvent is only set in initComponents. While it is still null the views do not exist,
        // so the load is left to prepareViews.
        if(menuVisible && lstEvent!= null) {
            getActivity().invalidateOptionsMenu();
            getPastEventList(true);
        }
    }

    @Override
    public void setActionListeners(View view) {
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // Passes false so no blocking dialog appears over the swipe spinner; both response
                // callbacks stop the spinner.
                getPastEventList(false);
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
                int firstVisibleItem, total;
                // Example: first visible row 15, 5 rows on screen, 20 items in total gives 15 + 5
                // >= 20, so the end has been reached.
                firstVisibleItem = linearLayoutManager.findFirstVisibleItemPosition();
                int visibleItemCount = linearLayoutManager.getChildCount();
                total = linearLayoutManager.getItemCount();
                // Page only when the last visible row has reached the end of the list, more than
                // one row is present, no request is in flight and the provider reports another
                // page. The in-flight flag is cleared by a 200 response or a failed page request,
                // so this waits until a full load has succeeded.
                if ((firstVisibleItem + visibleItemCount >= total) && total > 1 && !isCalling && pagingProvider.hasNextPage()) {
                    // a null entry is shown as the loading footer; the insert is posted, as
                    // RecyclerView takes no adapter change inside a scroll callback
                    pastEventsData.add(null);
                    recyclerView.post(new Runnable() {
                        @Override
                        public void run() {
                            recyclerViewAdapter.notifyItemInserted(pastEventsData.size() - 1);
                        }
                    });
                    // Set before the request is queued, so the further onScrolled calls that keep
                    // arriving while it runs skip this block.
                    isCalling = true;
                    HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> requestParams=new HashMap<>();
                    requestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, getActivity());
                    requestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
                    requestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "getPastEvents");
                    requestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);
                    JSONObject p = new JSONObject();
                    try {
                        p.put("extName", "jomsocial");
                        p.put("extView", "event");
                        p.put("extTask", "events");
                        JSONObject paramsUserEvents = new JSONObject();
                        try {
                            paramsUserEvents.put("type", "past");
                            paramsUserEvents.put("sorting", "latest");
                            // Asks for the provider's current page number, as left by the last
                            // setPagingParams call.
                            paramsUserEvents.put("pageNO", pagingProvider.getPageNo());
                        } catch (Throwable t) { }
                        p.put("taskData", paramsUserEvents);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    requestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, p);
                    requestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
                        @Override
                        public void onResponseReceived(JSONObject response, boolean isCachedResponse, int responseCode) {
                            // Takes off the last entry, which is taken to be the null footer added
                            // before this request. After removal the size equals the footer's old
                            // index, which is why size() is passed to notifyItemRemoved.
                            pastEventsData.remove(pastEventsData.size() - 1);
                            recyclerViewAdapter.notifyItemRemoved(pastEventsData.size());
                            // On a non-200 reply the footer is still removed, but isCalling stays
                            // true, so scroll paging stays off until a first-page load succeeds.
                            if (responseCode == 200) {
                                isCalling = false;
                                try {
                                    // Page size and total count from the reply feed the provider,
                                    // which hasNextPage then uses to decide whether more scrolling
                                    // should request another page.
                                    pagingProvider.setPagingParams(response.getInt("pageLimit"), response.getInt("total"));
                                    HashMap<String, ArrayList<ContentValues>> data = smartCaching.parseResponse(response.getJSONArray("events"), "pastEventsTable");
                                    pastEventsData.addAll(data.get("pastEventsTable"));
                                    // Range start is the size before the append. Example: 20 rows
                                    // plus 10 parsed gives a size of 30, so insertion is reported
                                    // at 20 with a count of 10.
                                    recyclerViewAdapter.notifyItemRangeInserted(pastEventsData.size() - data.get("pastEventsTable").size(), data.get("pastEventsTable").size());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                        }

                        @Override
                        public void onResponseError() {
                            pastEventsData.remove(pastEventsData.size() - 1);
                            recyclerViewAdapter.notifyItemRemoved(pastEventsData.size());
                            isCalling = false;
                        }
                    });
                    // Same queueing call as the first-page load; the response listener above runs
                    // when the request finishes.
                    SmartWebManager.getInstance(getActivity()).addToRequestQueueMultipart(requestParams, null, "", false);
                }
            }
        });
    }

    /**
     * Public entry point for a full reload with the loading dialog, the same path used when the
     * fragment becomes visible.
     */
    public void update() {
       getPastEventList(true);
    }


    private void getIntentData() {
        // Reads the extra once and falls back to "0" so later code never puts a null user id into
        // the detail intent.
        IN_USERID=getActivity().getIntent().getStringExtra("IN_USERID")==null?"0":getActivity().getIntent().getStringExtra("IN_USERID");
    }
    /**
     * Loads the first page. isShowProgress chooses whether to show a blocking dialog, which both
     * callbacks then hide under the same flag.
     */
    private void getPastEventList(final boolean isShowProgress) {
        if (isShowProgress) {
            SmartUtils.showLoadingDialog(getActivity());
        }
        // Must run before pageNO is read below, so the request carries the reset page number
        // rather than the one left by earlier scroll paging.
        pagingProvider.restorePagingSettings();
        HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> requestParams=new HashMap<>();
        requestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, getActivity());
        requestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
        requestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "getPastEvents");
        requestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);
        JSONObject p = new JSONObject();
        try {
            p.put("extName", "jomsocial");
            p.put("extView", "event");
            p.put("extTask", "events");
            JSONObject paramsUserEvents = new JSONObject();
            try {
                paramsUserEvents.put("type", "past");
                paramsUserEvents.put("sorting", "latest");
                paramsUserEvents.put("pageNO", pagingProvider.getPageNo());
            } catch (Throwable t) { }
            p.put("taskData", paramsUserEvents);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        requestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, p);
        requestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(JSONObject response, boolean isCachedResponse, int responseCode) {
                if (responseCode == 200) {
                    // Clearing the flag here is what first allows the scroll listener to request
                    // further pages.
                    isCalling = false;
                    try {
                        pagingProvider.setPagingParams(response.getInt("pageLimit"), response.getInt("total"));
                        HashMap<String, ArrayList<ContentValues>> data = smartCaching.parseResponse(response.getJSONArray("events"), "pastEventsTable");
                        // Replaces the list reference instead of clearing and refilling it. The
                        // new adapter reads the pastEventsData field, so it sees the new list.
                        pastEventsData = data.get("pastEventsTable");
                        // A fresh adapter is set on each successful load, which redraws the list
                        // from scratch instead of sending change notifications.
                        recyclerViewAdapter = new RecyclerViewAdapter();
                        lstEvent.setAdapter(recyclerViewAdapter);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Runs for every response code, so a swipe spinner never stays on after a non-200
                // reply.
                mSwipeRefreshLayout.setRefreshing(false);

                if (isShowProgress) {
                    SmartUtils.hideLoadingDialog();
                }
            }

            @Override
            public void onResponseError() {
                // The error path only resets the UI. isCalling is left as it was, so paging stays
                // blocked if no first load has succeeded yet.
                mSwipeRefreshLayout.setRefreshing(false);

                if (isShowProgress) {
                    SmartUtils.hideLoadingDialog();
                }
            }
        });
        SmartWebManager.getInstance(getActivity()).addToRequestQueueMultipart(requestParams, null, "", false);
    }

    /**
     * Two row types, chosen from the data itself: a real ContentValues row is an event card, and a
     * null entry is the progress footer.
     */
    private class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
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
            // A null entry at this position means the footer, so the footer layout is inflated for
            // it.
            return pastEventsData.get(position) != null ? VIEW_ITEM : VIEW_PROG;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof ViewHolder) {
                ViewHolder viewHolder = (ViewHolder) holder;
                // Visibility is reset on every bind because holders are recycled. A card that last
                // hid the time or showed the separator would otherwise keep that state.
                viewHolder.separator.setVisibility(View.GONE);
                viewHolder.lnrEventPending.setVisibility(View.GONE);
                viewHolder.txtEventTime.setVisibility(View.VISIBLE);
                final ContentValues row = pastEventsData.get(position);
                viewHolder.txtEventTitle.setText(row.getAsString("title"));

                // Loads the cover scaled to the device width, which needs the host activity to be
                // a SmartActivity for the cast.
                aQuery.id(viewHolder.imgEventCover).image(row.getAsString("cover"), true, true, ((SmartActivity)getActivity()).getDeviceWidth(), 0);

                // The is_24format flag picks the date input pattern: the 24-hour pattern when it
                // is "1", otherwise the 12-hour pattern in the branch below. The output pattern is
                // the same either way.
                if (row.getAsString("is_24format").equals("1")) {
                    // When start and end compare equal under the equality formats, only the start
                    // date is shown and the time field is hidden. Otherwise the separator is shown
                    // and the end date fills the time field.
                    boolean isEqual = SmartUtils.isEqualDates(row.getAsString("startdate"), row.getAsString("enddate"), getString(R.string.jom_events_equals_date_input_format), getString(R.string.jom_events_equals_date_output_format));
                    Log.v("@@@@@ISEQUALDATES::", "" + isEqual);
                    if (isEqual) {
                        String date = SmartUtils.format(row.getAsString("startdate"), getString(R.string.jom_events_date_input_format), getString(R.string.jom_events_date_output_format));
                        viewHolder.txtEventDate.setText(date);
                        viewHolder.txtEventTime.setVisibility(View.GONE);
                    } else {
                        viewHolder.separator.setVisibility(View.VISIBLE);
                        String date = SmartUtils.format(row.getAsString("startdate"), getString(R.string.jom_events_date_input_format), getString(R.string.jom_events_date_output_format));
                        String time = SmartUtils.format(row.getAsString("enddate"), getString(R.string.jom_events_date_input_format), getString(R.string.jom_events_date_output_format));
                        viewHolder.txtEventDate.setText(date);
                        viewHolder.txtEventTime.setText(time);
                    }
                } else {
                    // Same equal-date check as the 24-hour branch; only the input pattern used for
                    // formatting differs.
                    boolean isEqual = SmartUtils.isEqualDates(row.getAsString("startdate"), row.getAsString("enddate"), getString(R.string.jom_events_equals_date_input_format), getString(R.string.jom_events_equals_date_output_format));
                    Log.v("@@@@@ISEQUALDATES::", "" + isEqual);
                    if (isEqual) {
                        String date = SmartUtils.format(row.getAsString("startdate"), getString(R.string.jom_events_date_input_format_12_hrs), getString(R.string.jom_events_date_output_format));
                        viewHolder.txtEventDate.setText(date);
                        viewHolder.txtEventTime.setVisibility(View.GONE);
                    } else {
                        viewHolder.separator.setVisibility(View.VISIBLE);
                        String date = SmartUtils.format(row.getAsString("startdate"), getString(R.string.jom_events_date_input_format_12_hrs), getString(R.string.jom_events_date_output_format));
                        String time = SmartUtils.format(row.getAsString("enddate"), getString(R.string.jom_events_date_input_format_12_hrs), getString(R.string.jom_events_date_output_format));
                        viewHolder.txtEventDate.setText(date);
                        viewHolder.txtEventTime.setText(time);
                    }
                }

                // Splits at the last comma. Example: "Main St, Springfield, Ohio" gives "Main St,
                // Springfield" on the first line and "Ohio" on the second, each trimmed.
                if (row.getAsString("location").contains(",")) {
                    String location1 = row.getAsString("location").substring(0, row.getAsString("location").lastIndexOf(","));
                    String location2 = row.getAsString("location").substring(row.getAsString("location").lastIndexOf(",") + 1, row.getAsString("location").length());
                    viewHolder.txtEventLocation1.setText(location1.trim());
                    viewHolder.txtEventLocation2.setText(location2.trim());
                } else {
                    viewHolder.txtEventLocation1.setText(row.getAsString("location").trim());
                    // Clears the second line so a recycled card does not keep the previous event's
                    // text.
                    viewHolder.txtEventLocation2.setText(null);
                }

                // Avatar is loaded without a target width, unlike the cover above.
                aQuery.id(viewHolder.imgEventAvatar).image(row.getAsString("user_avatar"), true, true);
                viewHolder.txtEventUserName.setText(row.getAsString("user_name"));
                // The listener captures this row, so a tap opens the profile of the event's user;
                // it needs the host to be a JomMasterActivity.
                viewHolder.imgEventAvatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((JomMasterActivity)getActivity()).gotoProfile(row.getAsString("user_id"));
                    }
                });
                // Tapping anywhere on the card opens the event detail screen with the event's id
                // and title and the user id read from the intent.
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        Intent intent  = new Intent(getActivity(), JomEventDetailActivity.class);
                        intent.putExtra("IN_EVENT_ID",row.getAsString("id"));
                        intent.putExtra("IN_EVENT_TITLE",row.getAsString("title"));
                        intent.putExtra("IN_USERID",IN_USERID);
                        startActivity(intent);
                    }
                });
            } else {
                ((ProgressViewHolder) holder).progressBar.setIndeterminate(true);
            }
        }

        @Override
        public int getItemCount() {
            // Counts footer entries too, so the footer row appears while a page request is in
            // flight.
            return pastEventsData.size();
        }

        /**
         * Holder for the footer row, whose progress bar is set indeterminate on bind.
         */
        public class ProgressViewHolder extends RecyclerView.ViewHolder {
            public ProgressBar progressBar;

            public ProgressViewHolder(View view) {
                super(view);
                progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
            }
        }

        /**
         * Caches the card's child views once per inflated row, so binding does no view lookups.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public ImageView           imgEventCover;
            public RoundedImageView    imgEventAvatar;
            public SmartTextView       txtEventTitle;
            public SmartTextView       txtEventDate;
            public SmartTextView       txtEventTime;
            public SmartTextView       txtEventLocation1;
            public SmartTextView       txtEventLocation2;
            public SmartTextView       txtEventUserName;
            public LinearLayout        lnrEventPending;
            public View                separator;

            public ViewHolder(View view) {
                super(view);
                imgEventAvatar = (RoundedImageView) view.findViewById(R.id.imgEventAvatar);
                txtEventDate = (SmartTextView) view.findViewById(R.id.txtEventDate);
                separator = view.findViewById(R.id.separator);
                txtEventTime = (SmartTextView) view.findViewById(R.id.txtEventTime);
                txtEventTitle = (SmartTextView) view.findViewById(R.id.txtEventTitle);
                txtEventLocation1 = (SmartTextView) view.findViewById(R.id.txtEventLocation1);
                txtEventLocation2 = (SmartTextView) view.findViewById(R.id.txtEventLocation2);
                lnrEventPending = (LinearLayout) view.findViewById(R.id.lnrEventPending);
                imgEventCover = (ImageView) view.findViewById(R.id.imgEventCover);
                txtEventUserName = (SmartTextView) view.findViewById(R.id.txtEventUserName);
            }
        }
    }
}
