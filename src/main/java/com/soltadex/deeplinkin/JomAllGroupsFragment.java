/*
 * Shows the "all" groups list from the jomsocial groups service in a RecyclerView. It loads the
 * first page in a full reload and loads later pages as the user scrolls to the end. getAllGroup
 * sends the first-page request, replaces allGroupsData and attaches a new adapter. The scroll
 * listener appends a null footer entry, requests the next page with the same sort and category,
 * then swaps the footer for the new rows. allGroupsData, isCalling and pagingProvider are shared
 * by both request paths and the adapter. A reload starts when the page becomes visible, on swipe
 * refresh, from update, or from filterAllGroups, which also replaces the sort and category.
 */
package com.soltadex.deeplinkin;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host activity is cast to JomGroupsActivity for resetSortFilter and prepareFilters, to
 * SmartActivity for the device width and to JomMasterActivity for profile navigation, so it must
 * be all of these.
 */
public class JomAllGroupsFragment extends SmartFragment {

    private RecyclerView lstAllGroup;

    private LinearLayoutManager linearLayoutManager;
    private RecyclerViewAdapter recyclerViewAdapter;

    private AQuery aQuery;
    private SmartCaching smartCaching;

    /**
     * Backing list read by the adapter on every call. Non-null entries are group rows parsed from
     * a response, and a null entry is the loading footer. It is replaced whole on a full reload
     * and appended to on paging.
     */
    private ArrayList<ContentValues> allGroupsData = new ArrayList<>();

    private IjoomerPagingProvider pagingProvider;

    /**
     * Guards scroll-triggered paging and is true while a request is in flight. It starts true, so
     * no next page is requested before the first full-reload response clears it.
     */
    private boolean isCalling = true;

    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Sort and category sent in taskData of every request; they come from the arguments or from
     * filterAllGroups.
     */
    private String IN_CATEGORY_ID;
    private String IN_SORT_TYPE;
    /**
     * Last value given to setMenuVisibility, so that prepareViews loads only when the page is
     * already showing.
     */
    private boolean isFragmentVisible = false;

    @Override
    public int setLayoutId() {
        return R.layout.jom_group_list;
    }

    @Override
    public View setLayoutView() {
        return null;
    }

    @Override
    public void initComponents(View view) {

        aQuery = new AQuery(getActivity());
        smartCaching = new SmartCaching(getActivity());

        pagingProvider = new IjoomerPagingProvider(getActivity());

        mSwipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);

        lstAllGroup = view.findViewById(R.id.rvGroupsList);
        lstAllGroup.setHasFixedSize(true);
        linearLayoutManager = new LinearLayoutManager(getActivity());
        lstAllGroup.setLayoutManager(linearLayoutManager);
    }

    private void getArgumentsInfo() {
        Bundle bundle = getArguments();

        // Bundle.getString gives null for a missing key, which is stored as an empty string so the
        // request always carries a sort and categoryID value.
        IN_SORT_TYPE = bundle.getString("IN_SORT_TYPE") == null ? "" : bundle.getString("IN_SORT_TYPE");
        IN_CATEGORY_ID = bundle.getString("IN_CATEGORY_ID") == null ? "" : bundle.getString("IN_CATEGORY_ID");
    }

    @Override
    public void prepareViews(View view) {
        // Paired with setMenuVisibility: whichever of the two runs once the views exist and the
        // page is visible starts the load.
        if (isFragmentVisible) {
            ((JomGroupsActivity) getActivity()).resetSortFilter();
            getArgumentsInfo();
            getAllGroup(true, false);
        }
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        // A FragmentPagerAdapter calls this when the page becomes current. Each time it turns true
        // after the views exist, the filters reset and the arguments are reread, which replaces
        // any sort or category set through filterAllGroups.
        super.setMenuVisibility(menuVisible);
        isFragmentVisible = menuVisible;
        // lstAllGroup is null until initComponents has run, so an earlier call only records
        // visibility.
        if (menuVisible && lstAllGroup != null) {
            ((JomGroupsActivity) getActivity()).resetSortFilter();
            getArgumentsInfo();
            getAllGroup(true, false);
        }
    }

    @Override
    public void setActionListeners(View view) {

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Swipe refresh reloads without the loading dialog; the full-reload response
                // handler stops the refresh spinner.
                getAllGroup(false, false);
            }
        });

        lstAllGroup.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recycler, int newState) {
                super.onScrollStateChanged(recycler, newState);
            }

            @Override
            public void onScrolled(final RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int visibleItemCount = linearLayoutManager.getChildCount();
                int totalItemCount = linearLayoutManager.getItemCount();
                int pastVisiblesItems = linearLayoutManager.findFirstVisibleItemPosition();

                // Fires when the last item is on screen. For example, first visible 12 with 8
                // visible children of 20 items gives 12 + 8 >= 20. totalItemCount > 1 keeps an
                // empty or single-row list from paging.
                if ((pastVisiblesItems + visibleItemCount) >= totalItemCount && totalItemCount > 1) {

                    if (!isCalling && pagingProvider.hasNextPage()) {
                        isCalling = true;
                        // getItemViewType turns this null entry into the footer row. It is always
                        // the last element, which both response handlers rely on when they remove
                        // size - 1.
                        allGroupsData.add(null);
                        try {
                            // The insert notice is posted to run later because RecyclerView
                            // rejects adapter change notifications made inside a scroll callback.
                            recyclerView.post(new Runnable() {
                                @Override
                                public void run() {
                                    recyclerViewAdapter.notifyItemInserted(allGroupsData.size() - 1);
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> params = new HashMap<>();
                        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, getActivity());
                        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
                        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "getAllGroups");
                        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);

                        JSONObject jsonParam = new JSONObject();
                        try {
                            jsonParam.put("extName", "jomsocial");
                            jsonParam.put("extView", "group");
                            jsonParam.put("extTask", "groups");

                            JSONObject taskData = new JSONObject();
                            try {
                                taskData.put("type", "all");
                                // Next pages keep the sort and category of the first page.
                                taskData.put("sort", IN_SORT_TYPE);
                                taskData.put("categoryID", IN_CATEGORY_ID);
                                // Read at send time from pagingProvider, whose state
                                // setPagingParams sets from each response.
                                taskData.put("pageNO", pagingProvider.getPageNo());
                            } catch (Throwable e) {
                            }

                            jsonParam.put("taskData", taskData);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, jsonParam);
                        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
                            @Override
                            public void onResponseReceived(JSONObject jsonObject, boolean isSuccess, int resultCode) {
                                // The footer is removed first, so the new size equals the footer's
                                // old index. For example, 20 rows plus a footer at index 20 leave
                                // size 20, the position notified.
                                allGroupsData.remove(allGroupsData.size() - 1);
                                recyclerViewAdapter.notifyItemRemoved(allGroupsData.size());
                                // Only a 200 reopens paging. Any other code leaves isCalling true
                                // until the next full-reload response sets it false.
                                if (resultCode == 200) {
                                    isCalling = false;
                                    try {
                                        pagingProvider.setPagingParams(jsonObject.getInt("pageLimit"), jsonObject.getInt("total"));
                                        HashMap<String, ArrayList<ContentValues>> data = smartCaching.parseResponse(jsonObject.getJSONArray("groups"), "allGroupsTable");
                                        allGroupsData.addAll(data.get("allGroupsTable"));
                                        // The start position is the size before the append. For
                                        // example, 20 rows plus 10 new rows give size 30, so
                                        // positions 20 to 29 are reported.
                                        recyclerViewAdapter.notifyItemRangeInserted(allGroupsData.size() - data.get("allGroupsTable").size(), data.get("allGroupsTable").size());
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            @Override
                            public void onResponseError() {
                                // The footer goes and paging reopens, so a later scroll can ask again.
                                allGroupsData.remove(allGroupsData.size() - 1);
                                recyclerViewAdapter.notifyItemRemoved(allGroupsData.size());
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
     * Public entry for a full reload with the loading dialog that keeps the current sort and
     * category.
     */
    public void update() {
        getAllGroup(true, false);
    }

    /**
     * Stores the new sort and category, then reloads. isFromFilter true stops the response from
     * rebuilding the activity's category filters.
     */
    public void filterAllGroups(String sortType, String categoryId) {
        IN_SORT_TYPE = sortType;
        IN_CATEGORY_ID = categoryId;
        getAllGroup(true, true);
    }

    /**
     * isShowProgress controls the blocking dialog and is false for swipe refresh; isFromFilter
     * skips prepareFilters.
     */
    private void getAllGroup(final boolean isShowProgress, final boolean isFromFilter) {

        if (isShowProgress)
            SmartUtils.showLoadingDialog(getActivity());

        // Called before getPageNo is read, so the reload's page number comes from the restored
        // settings rather than from where scrolling left off.
        pagingProvider.restorePagingSettings();

        HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> params = new HashMap<>();
        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, getActivity());
        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "getAllGroups");
        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);

        JSONObject jsonParam = new JSONObject();
        try {
            jsonParam.put("extName", "jomsocial");
            jsonParam.put("extView", "group");
            jsonParam.put("extTask", "groups");

            JSONObject taskData = new JSONObject();
            try {
                taskData.put("type", "all");
                taskData.put("sort", IN_SORT_TYPE);
                taskData.put("categoryID", IN_CATEGORY_ID);
                taskData.put("pageNO", pagingProvider.getPageNo());
            } catch (Throwable e) {
            }

            jsonParam.put("taskData", taskData);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, jsonParam);
        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(JSONObject jsonObject, boolean isSuccess, int resultCode) {
                // Cleared for every result code, so scroll paging is allowed again after any
                // full-reload response.
                isCalling = false;
                if (resultCode == 200) {
                    try {
                        pagingProvider.setPagingParams(jsonObject.getInt("pageLimit"), jsonObject.getInt("total"));
                        HashMap<String, ArrayList<ContentValues>> data = smartCaching.parseResponse(jsonObject.getJSONArray("groups"), "allGroupsTable");
                        // Replaces the whole list instead of appending, because this is a full
                        // reload. The adapter reads the allGroupsData field on every call, so it
                        // sees the new list.
                        allGroupsData = data.get("allGroupsTable");

                        // A fresh adapter is attached instead of notifying the old one, so every
                        // row is bound again from the new data.
                        recyclerViewAdapter = new RecyclerViewAdapter();
                        lstAllGroup.setAdapter(recyclerViewAdapter);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    try {
                        // Categories from an unfiltered load go to the activity to build its
                        // filter choices. An absent or empty array leaves them as they were.
                        if (!isFromFilter) {
                            if (jsonObject.has("categories")) {
                                JSONArray categories = jsonObject.getJSONArray("categories");
                                if (categories != null && categories.length() > 0) {
                                    ((JomGroupsActivity) getActivity()).prepareFilters(categories);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else if (resultCode == 204) {
                    // A 204 detaches the adapter so the list shows nothing. allGroupsData keeps
                    // its previous rows.
                    lstAllGroup.setAdapter(null);
                }

                // Runs for every result code and ends a swipe refresh.
                mSwipeRefreshLayout.setRefreshing(false);
                if (isShowProgress)
                    SmartUtils.hideLoadingDialog();
            }

            @Override
            public void onResponseError() {
                // On a request error only the dialog is hidden; the refresh spinner and isCalling
                // keep their values.
                if (isShowProgress)
                    SmartUtils.hideLoadingDialog();
            }
        });
        SmartWebManager.getInstance(getActivity()).addToRequestQueueMultipart(params, null, "", false);
    }

    /**
     * Displays allGroupsData, where rows are groups and null entries are the paging footer.
     */
    private class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Type for non-null rows; getItemViewType picks it and onCreateViewHolder inflates the
         * group item layout for it.
         */
        private final int VIEW_ITEM = 1;
        /**
         * Matches the null placeholder entries in allGroupsData.
         */
        private final int VIEW_FOOTER = 0;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder vh;
            if (viewType == VIEW_ITEM) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.jom_group_list_item, parent, false);
                vh = new ViewHolder(view);
            } else {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.jom_footer, parent, false);
                vh = new ProgressViewHolder(view);
            }
            return vh;
        }

        @Override
        public int getItemViewType(int position) {
            // A null entry is the paging footer and any other entry is a group row.
            return allGroupsData.get(position) != null ? VIEW_ITEM : VIEW_FOOTER;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            if (holder instanceof ViewHolder) {
                final ViewHolder itemHolder = (ViewHolder) holder;
                // The pending panel is always hidden in this list.
                itemHolder.lnrGroupPending.setVisibility(View.GONE);

                final ContentValues row = allGroupsData.get(position);

                // AQuery loads both images with memory and file caching on, and the cover is
                // requested at the device width.
                aQuery.id(itemHolder.imgGroupAvatar).image(row.getAsString("avatar"), true, true);
                aQuery.id(itemHolder.imgGroupCover).image(row.getAsString("cover"), true, true, ((SmartActivity) getActivity()).getDeviceWidth(), 0);

                itemHolder.txtGroupTitle.setText(row.getAsString("title"));
                itemHolder.txtGroupUserName.setText(row.getAsString("user_name"));
                // The member count from the row is followed by the localized group_member string.
                itemHolder.txtGroupMembers.setText(row.getAsString("members") + " " + getString(R.string.group_member));
                itemHolder.imgGroupAvatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opens the owner's profile only when user_profile is "1", compared
                        // ignoring case; otherwise the tap does nothing.
                        if (row.getAsString("user_profile").equalsIgnoreCase("1")) {
                            ((JomMasterActivity) getActivity()).gotoProfile(row.getAsString("user_id"));
                        }
                    }
                });

                itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opens the group detail screen with the row's id and title as extras.
                        Intent intent = new Intent(getActivity(), JomGroupDetailActivity.class);
                        intent.putExtra("IN_GROUP_ID", row.getAsString("id"));
                        intent.putExtra("IN_GROUP_TITLE", row.getAsString("title"));
                        startActivity(intent);
                    }
                });

            } else {
                ((ProgressViewHolder) holder).progressBar.setIndeterminate(true);
            }
        }

        @Override
        public int getItemCount() {
            // The count includes the footer entry while a page is loading.
            return allGroupsData.size();
        }

        /**
         * Looks up the item views once per inflated row, so binding only sets their content.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public LinearLayout lnrGroupItem;
            public ImageView imgGroupCover;
            public RoundedImageView imgGroupAvatar;
            public SmartTextView txtGroupTitle;
            public SmartTextView txtGroupUserName;
            public SmartTextView txtGroupCategory;
            public SmartTextView txtGroupMembers;
            public LinearLayout lnrGroupPending;

            public ViewHolder(View view) {
                super(view);
                lnrGroupItem = view.findViewById(R.id.lnrGroupItem);
                imgGroupCover = view.findViewById(R.id.imgGroupCover);
                imgGroupAvatar = view.findViewById(R.id.imgGroupAvatar);
                txtGroupTitle = view.findViewById(R.id.txtGroupTitle);
                txtGroupUserName = view.findViewById(R.id.txtGroupUserName);
                txtGroupCategory = view.findViewById(R.id.txtGroupCategory);
                txtGroupMembers = view.findViewById(R.id.txtGroupMembers);
                lnrGroupPending = view.findViewById(R.id.lnrGroupPending);
            }
        }

        public class ProgressViewHolder extends RecyclerView.ViewHolder {
            public ProgressBar progressBar;

            public ProgressViewHolder(View view) {
                super(view);
                progressBar = view.findViewById(R.id.progressBar);
            }
        }
    }
}
