/*
 * Lists pending groups from the jomsocial group endpoint in a RecyclerView, with pull-to-refresh,
 * endless paging and per-row accept and reject actions. A full load in getPendingGroup replaces
 * pendingGroupsData and attaches a fresh adapter. Scrolling to the end appends the next page to
 * the same list, with a null entry standing in as a temporary loading footer. The first load
 * starts from prepareViews or from setMenuVisibility, whichever runs once the view exists and the
 * fragment is visible. The shared isCalling flag stops scroll paging until a full load has
 * replied, and again while a page request is in flight.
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
import android.view.View.OnClickListener;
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
import com.smart.webservice.SmartWebManager.OnResponseReceivedListener;
import com.smart.webservice.SmartWebManager.REQUEST_METHOD_PARAMS;
import com.smart.webservice.SmartWebManager.REQUEST_TYPE;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class JomPendingGroupsFragment extends SmartFragment {
    private AQuery aQuery;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private SmartCaching smartCaching;
    private IjoomerPagingProvider pagingProvider;
    private RecyclerView lstPendingGroup;
    private LinearLayoutManager linearLayoutManager;
    private RecyclerViewAdapter recyclerViewAdapter;
    /**
     * Backing list for the adapter, which reads this field on every call. A full load replaces the
     * reference, paging appends to it, and a null element marks the footer.
     */
    private ArrayList<ContentValues> pendingGroupsData = new ArrayList<>();
    private String IN_SORT_TYPE;
    private String IN_CATEGORY_ID;
    /**
     * Starts true so the scroll listener cannot fetch a page before the first full load replies.
     * It is set true again while a page request is pending and cleared by the replies.
     */
    private boolean isCalling = true;
    /**
     * Holds the last setMenuVisibility value so that prepareViews knows whether to load now.
     */
    private boolean isFragmentVisible = false;

    @Override
    public void initComponents(View view) {
        // Creates the helpers and finds the list views. setActionListeners relies on
        // mSwipeRefreshLayout and linearLayoutManager from here, so it must run after this method.
        aQuery = new AQuery(getActivity());
        smartCaching = new SmartCaching(getActivity());
        pagingProvider = new IjoomerPagingProvider(getActivity());
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        lstPendingGroup = (RecyclerView) view.findViewById(R.id.rvGroupsList);
        // The RecyclerView's own size does not depend on its rows, so it can skip resizing itself
        // when the adapter changes.
        lstPendingGroup.setHasFixedSize(true);
        linearLayoutManager = new LinearLayoutManager(getActivity());
        // Kept in a field because the scroll listener asks it for visible positions and the item
        // count.
        lstPendingGroup.setLayoutManager(linearLayoutManager);
    }

    /**
     * Reads sort and category from the fragment arguments, turning a missing value into an empty
     * string so taskData always carries both keys. Expects getArguments() to be set. Both
     * visibility paths call this, so a sort chosen through filterPendingGroups is replaced by the
     * argument value on the next visibility load.
     */
    private void getArgumentsInfo() {
        Bundle arguments = getArguments();
        IN_SORT_TYPE = arguments.getString("IN_SORT_TYPE") == null ? "" : arguments.getString("IN_SORT_TYPE");
        IN_CATEGORY_ID = arguments.getString("IN_CATEGORY_ID") == null ? "" : arguments.getString("IN_CATEGORY_ID");
    }

    @Override
    public void prepareViews(View view) {
        // The views exist at this point. Load only if setMenuVisibility already marked the
        // fragment visible; otherwise setMenuVisibility does the load later.
        if (isFragmentVisible) {
            ((JomGroupsActivity) getActivity()).resetSortFilter();
            ((JomGroupsActivity) getActivity()).hideCategoryFilter();
            getArgumentsInfo();
            getPendingGroup(true);
        }
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        // Recorded even before the views exist, so that prepareViews can act on it.
        isFragmentVisible = menuVisible;

        if (menuVisible) {
            // lstPendingGroup is null until initComponents runs, and in that case prepareViews
            // does the load instead. Each later return to visibility resets the filter UI and
            // reloads with the dialog.
            if (lstPendingGroup != null) {
                ((JomGroupsActivity) getActivity()).resetSortFilter();
                ((JomGroupsActivity) getActivity()).hideCategoryFilter();
                getArgumentsInfo();
                getPendingGroup(true);
            }
        }
    }

    @Override
    public void setActionListeners(View view) {
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Swipe refresh reloads without the loading dialog because the swipe spinner is
                // already showing. Both reply paths stop that spinner.
                getPendingGroup(false);
            }
        });

        // Endless scroll: when the end of the list is visible, it adds a footer, requests the next
        // page and then swaps the footer for the returned rows.
        lstPendingGroup.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Example: first visible 15, 5 children shown, 20 items. Since 15 + 5 >= 20, a
                // page is requested, provided more than one item is loaded and no request is
                // pending.
                int firstVisibleItem = linearLayoutManager.findFirstVisibleItemPosition();
                int visibleItemCount = linearLayoutManager.getChildCount();
                int totalItemCount = linearLayoutManager.getItemCount();

                // Load the next page once the end of the list is reached
                if (firstVisibleItem + visibleItemCount >= totalItemCount && totalItemCount > 1 && !isCalling) {
                    if (pagingProvider.hasNextPage()) {
                        // Set before the request so that further scroll events during this fetch
                        // fail the isCalling check.
                        isCalling = true;
                        // null entry shows the loading footer
                        pendingGroupsData.add(null);

                        try {
                            // Posted instead of called directly because RecyclerView rejects
                            // adapter changes made inside a scroll callback. The index is read
                            // when the runnable runs, after the current pass.
                            recyclerView.post(new Runnable() {
                                @Override
                                public void run() {
                                    recyclerViewAdapter.notifyItemInserted(pendingGroupsData.size() - 1);
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Same request body as getPendingGroup, but restorePagingSettings is not
                        // called, so pageNO is whatever page the provider currently reports.
                        HashMap<REQUEST_METHOD_PARAMS, Object> reqParams = new HashMap<REQUEST_METHOD_PARAMS, Object>();
                        reqParams.put(REQUEST_METHOD_PARAMS.CONTEXT, getActivity());
                        reqParams.put(REQUEST_METHOD_PARAMS.REQUEST_TYPES, REQUEST_TYPE.JSON_OBJECT);
                        reqParams.put(REQUEST_METHOD_PARAMS.TAG, "getPendingGroups");
                        reqParams.put(REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);
                        JSONObject params = new JSONObject();
                        try {
                            params.put("extName", "jomsocial");
                            params.put("extView", "group");
                            params.put("extTask", "groups");
                            JSONObject taskData = new JSONObject();
                            try {
                                taskData.put("type", "pending");
                                taskData.put("sort", IN_SORT_TYPE);
                                taskData.put("categoryID", IN_CATEGORY_ID);
                                taskData.put("pageNO", pagingProvider.getPageNo());
                            } catch (Throwable tx) {
                            }
                            params.put("taskData", taskData);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        reqParams.put(REQUEST_METHOD_PARAMS.PARAMS, params);
                        reqParams.put(REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
                            @Override
                            public void onResponseReceived(JSONObject response, boolean isFromCache, int statusCode) {
                                // Drops the footer, which is expected to still be last.
                                // notifyItemRemoved gets the new size, which is the footer's old
                                // index: with 21 entries and the footer at 20, the size becomes
                                // 20.
                                pendingGroupsData.remove(pendingGroupsData.size() - 1);
                                recyclerViewAdapter.notifyItemRemoved(pendingGroupsData.size());

                                // isCalling is cleared only for status 200 here. Any other status
                                // leaves it set, so scrolling sends no more page requests until a
                                // full load replies.
                                if (statusCode == 200) {
                                    isCalling = false;
                                    try {
                                        pagingProvider.setPagingParams(response.getInt("pageLimit"), response.getInt("total"));
                                        HashMap<String, ArrayList<ContentValues>> tempData = smartCaching.parseResponse(response.getJSONArray("groups"), "pendingGroupsTable");
                                        pendingGroupsData.addAll(tempData.get("pendingGroupsTable"));
                                        // New rows go after the existing ones. With 20 rows and 10
                                        // parsed, the size becomes 30, so the range starts at 30 -
                                        // 10 = 20 with a count of 10.
                                        recyclerViewAdapter.notifyItemRangeInserted(pendingGroupsData.size() - tempData.get("pendingGroupsTable").size(), tempData.get("pendingGroupsTable").size());
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            @Override
                            public void onResponseError() {
                                // On a failed request the footer is also removed and isCalling
                                // cleared, so the next scroll to the end can send another page
                                // request.
                                pendingGroupsData.remove(pendingGroupsData.size() - 1);
                                recyclerViewAdapter.notifyItemRemoved(pendingGroupsData.size());
                                isCalling = false;
                            }
                        });
                        SmartWebManager.getInstance(getActivity()).addToRequestQueueMultipart(reqParams, null, "", false);
                    }
                }
            }
        });
    }

    @Override
    public int setLayoutId() {
        // This layout must contain swipeRefreshLayout and rvGroupsList, which initComponents looks
        // up.
        return R.layout.jom_group_list;
    }

    @Override
    public View setLayoutView() {
        return null;
    }

    /**
     * Full reload with the dialog, keeping the current sort and category.
     */
    public void update() {
        getPendingGroup(true);
    }

    /**
     * Changes only the sort; the category from the arguments stays as it was. Reloads with the
     * dialog.
     */
    public void filterPendingGroups(String sortType) {
        IN_SORT_TYPE = sortType;
        getPendingGroup(true);
    }

    /**
     * Full reload: shows the blocking dialog only when isShowProgress is true, sends the
     * pending-groups request, and on a reply replaces the list instead of appending to it.
     */
    private void getPendingGroup(final boolean isShowProgress) {
        if (isShowProgress)
            SmartUtils.showLoadingDialog(getActivity());
        // Runs before getPageNo is read below, so the request uses the restored page rather than
        // the one reached by scrolling.
        pagingProvider.restorePagingSettings();
        HashMap<REQUEST_METHOD_PARAMS, Object> reqParams = new HashMap<REQUEST_METHOD_PARAMS, Object>();
        reqParams.put(REQUEST_METHOD_PARAMS.CONTEXT, getActivity());
        reqParams.put(REQUEST_METHOD_PARAMS.REQUEST_TYPES, REQUEST_TYPE.JSON_OBJECT);
        reqParams.put(REQUEST_METHOD_PARAMS.TAG, "getPendingGroups");
        reqParams.put(REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);
        JSONObject params = new JSONObject();
        try {
            params.put("extName", "jomsocial");
            params.put("extView", "group");
            params.put("extTask", "groups");
            JSONObject taskData = new JSONObject();
            try {
                taskData.put("type", "pending");
                taskData.put("sort", IN_SORT_TYPE);
                taskData.put("categoryID", IN_CATEGORY_ID);
                taskData.put("pageNO", pagingProvider.getPageNo());
            } catch (Throwable tx) {
            }
            params.put("taskData", taskData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        reqParams.put(REQUEST_METHOD_PARAMS.PARAMS, params);
        reqParams.put(REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(JSONObject response, boolean isFromCache, int statusCode) {
                // Cleared for every reply status. This is what first enables scroll paging after
                // the initial true value.
                isCalling = false;
                if (statusCode == 200) {
                    try {
                        pagingProvider.setPagingParams(response.getInt("pageLimit"), response.getInt("total"));
                        HashMap<String, ArrayList<ContentValues>> tempData = smartCaching.parseResponse(response.getJSONArray("groups"), "pendingGroupsTable");
                        // The parsed list replaces the old one, dropping any footer null and any
                        // rows from earlier pages.
                        pendingGroupsData = tempData.get("pendingGroupsTable");
                        // A new adapter is attached so the RecyclerView rebinds every row against
                        // the new list.
                        recyclerViewAdapter = new RecyclerViewAdapter();
                        lstPendingGroup.setAdapter(recyclerViewAdapter);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (statusCode == 204) {
                    // Status 204 is treated as no content. The adapter is removed so the list
                    // shows empty, while pendingGroupsData keeps its last contents.
                    lstPendingGroup.setAdapter(null);
                }
                // Every reply stops the swipe spinner. The dialog is closed only if this call
                // opened it.
                mSwipeRefreshLayout.setRefreshing(false);
                if (isShowProgress)
                    SmartUtils.hideLoadingDialog();
            }

            @Override
            public void onResponseError() {
                // On failure the current list and adapter stay as they were, and isCalling is not
                // changed.
                mSwipeRefreshLayout.setRefreshing(false);
                if (isShowProgress)
                    SmartUtils.hideLoadingDialog();
            }
        });
        SmartWebManager.getInstance(getActivity()).addToRequestQueueMultipart(reqParams, null, "", false);
    }

    /**
     * Binds pending group rows and the paging footer from pendingGroupsData, where a null entry
     * stands for the footer.
     */
    private class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * View type codes returned by getItemViewType. Any type other than VIEW_ITEM inflates the
         * footer.
         */
        private final int VIEW_ITEM = 1;
        private final int VIEW_FOOTER = 0;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder;
            if (viewType == VIEW_ITEM) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.jom_group_list_item, parent, false);
                viewHolder = new ViewHolder(view);
            } else {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.jom_footer, parent, false);
                viewHolder = new ProgressViewHolder(view);
            }
            return viewHolder;
        }

        @Override
        public int getItemViewType(int position) {
            // A null entry, added by the scroll listener while a page loads, selects the footer.
            return pendingGroupsData.get(position) != null ? VIEW_ITEM : VIEW_FOOTER;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder1, final int position) {
            // The holder class, chosen through the view type in onCreateViewHolder, decides which
            // branch binds.
            if (holder1 instanceof ViewHolder) {
                final ViewHolder holder = (ViewHolder) holder1;
                // The pending section of the shared group item layout is made visible for every
                // row here.
                holder.lnrGroupPending.setVisibility(View.VISIBLE);
                final ContentValues row = pendingGroupsData.get(position);

                aQuery.id(holder.imgGroupAvatar).image(row.getAsString("avatar"), true, true);
                // The cover is requested at the device width through AQuery's targetWidth, with no
                // fallback image. Both images use the memory and file caches.
                aQuery.id(holder.imgGroupCover).image(row.getAsString("cover"), true, true, ((SmartActivity) getActivity()).getDeviceWidth(), 0);

                holder.txtGroupTitle.setText(row.getAsString("title"));
                holder.txtGroupUserName.setText(row.getAsString("user_name"));
                // Member count followed by a localized label, for example "12" plus the
                // group_member string.
                holder.txtGroupMembers.setText(row.getAsString("members") + " " + getString(R.string.group_member));

                // Accept sends doAcceptRejectInvitation with the row's id and type "1". On a 200
                // reply, the row at the position captured during binding is removed. The progress
                // dialog closes on any reply or error.
                holder.lnrGroupPendingAccept.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SmartUtils.showProgressDialog(getActivity(), getString(R.string.dialog_loading_please_wait), true);
                        HashMap<REQUEST_METHOD_PARAMS, Object> reqParams = new HashMap<REQUEST_METHOD_PARAMS, Object>();
                        reqParams.put(REQUEST_METHOD_PARAMS.CONTEXT, getActivity());
                        reqParams.put(REQUEST_METHOD_PARAMS.REQUEST_TYPES, REQUEST_TYPE.JSON_OBJECT);
                        reqParams.put(REQUEST_METHOD_PARAMS.TAG, "acceptPendingGroup");
                        reqParams.put(REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);
                        JSONObject params = new JSONObject();
                        try {
                            params.put("extName", "jomsocial");
                            params.put("extView", "group");
                            params.put("extTask", "doAcceptRejectInvitation");
                            JSONObject taskData = new JSONObject();
                            try {
                                taskData.put("uniqueID", row.getAsString("id"));
                                taskData.put("type", "1");
                            } catch (Throwable tx) {
                            }
                            params.put("taskData", taskData);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        reqParams.put(REQUEST_METHOD_PARAMS.PARAMS, params);
                        reqParams.put(REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new OnResponseReceivedListener() {
                            @Override
                            public void onResponseReceived(JSONObject response, boolean isFromCache, int statusCode) {
                                if (statusCode == 200) {
                                    // notifyDataSetChanged rebinds every row, so each click
                                    // listener captures its row's new position.
                                    pendingGroupsData.remove(position);
                                    notifyDataSetChanged();
                                }
                                SmartUtils.hideProgressDialog();
                            }

                            @Override
                            public void onResponseError() {
                                SmartUtils.hideProgressDialog();
                            }
                        });
                        SmartWebManager.getInstance(getActivity()).addToRequestQueueMultipart(reqParams, null, "", true);
                    }
                });

                // Reject sends the same request with type "0" and removes the row the same way on
                // a 200 reply.
                holder.lnrGroupPendingReject.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SmartUtils.showProgressDialog(getActivity(), getString(R.string.dialog_loading_please_wait), true);
                        HashMap<REQUEST_METHOD_PARAMS, Object> reqParams = new HashMap<REQUEST_METHOD_PARAMS, Object>();
                        reqParams.put(REQUEST_METHOD_PARAMS.CONTEXT, getActivity());
                        reqParams.put(REQUEST_METHOD_PARAMS.REQUEST_TYPES, REQUEST_TYPE.JSON_OBJECT);
                        reqParams.put(REQUEST_METHOD_PARAMS.TAG, "rejectPendingGroup");
                        reqParams.put(REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);
                        JSONObject params = new JSONObject();
                        try {
                            params.put("extName", "jomsocial");
                            params.put("extView", "group");
                            params.put("extTask", "doAcceptRejectInvitation");
                            JSONObject taskData = new JSONObject();
                            try {
                                taskData.put("uniqueID", row.getAsString("id"));
                                taskData.put("type", "0");
                            } catch (Throwable tx) {
                            }
                            params.put("taskData", taskData);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        reqParams.put(REQUEST_METHOD_PARAMS.PARAMS, params);
                        reqParams.put(REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new OnResponseReceivedListener() {
                            @Override
                            public void onResponseReceived(JSONObject response, boolean isFromCache, int statusCode) {
                                if (statusCode == 200) {
                                    pendingGroupsData.remove(position);
                                    notifyDataSetChanged();
                                }
                                SmartUtils.hideProgressDialog();
                            }

                            @Override
                            public void onResponseError() {
                                SmartUtils.hideProgressDialog();
                            }
                        });
                        SmartWebManager.getInstance(getActivity()).addToRequestQueueMultipart(reqParams, null, "", true);
                    }
                });

                holder.imgGroupAvatar.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opens the profile only when user_profile is "1", ignoring case, using
                        // the row's user_id. The hosting activity must be a JomMasterActivity.
                        if (row.getAsString("user_profile").equalsIgnoreCase("1"))
                        {
                            ((JomMasterActivity) getActivity()).gotoProfile(row.getAsString("user_id"));
                        }
                    }
                });

                holder.itemView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The row is wrapped in a one-element list and read back at index 0, so
                        // the extras are just this row's id and title.
                        ArrayList<ContentValues> tempArrayList = new ArrayList<>();
                        tempArrayList.add(row);
                        Intent jomPendingGroupIntent = new Intent(getActivity(), JomGroupDetailActivity.class);
                        jomPendingGroupIntent.putExtra("IN_GROUP_ID", tempArrayList.get(0).getAsString("id"));
                        jomPendingGroupIntent.putExtra("IN_GROUP_TITLE", tempArrayList.get(0).getAsString("title"));
                        startActivity(jomPendingGroupIntent);
                    }
                });
            } else {
                ((ProgressViewHolder) holder1).progressBar.setIndeterminate(true);
            }
        }

        @Override
        public int getItemCount() {
            // Counts the footer null too, so the footer takes up a real adapter position.
            return pendingGroupsData.size();
        }

        /**
         * Caches the view lookups from jom_group_list_item so that binding does not search the
         * layout again.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public LinearLayout lnrGroupItem, lnrGroupPending, lnrGroupPendingAccept, lnrGroupPendingReject;
            public ImageView imgGroupCover;
            public RoundedImageView imgGroupAvatar;
            public SmartTextView txtGroupTitle, txtGroupUserName, txtGroupCategory, txtGroupMembers;

            public ViewHolder(View view) {
                super(view);
                lnrGroupItem = (LinearLayout) view.findViewById(R.id.lnrGroupItem);
                imgGroupCover = (ImageView) view.findViewById(R.id.imgGroupCover);
                imgGroupAvatar = (RoundedImageView) view.findViewById(R.id.imgGroupAvatar);
                txtGroupTitle = (SmartTextView) view.findViewById(R.id.txtGroupTitle);
                txtGroupUserName = (SmartTextView) view.findViewById(R.id.txtGroupUserName);
                txtGroupCategory = (SmartTextView) view.findViewById(R.id.txtGroupCategory);
                txtGroupMembers = (SmartTextView) view.findViewById(R.id.txtGroupMembers);
                lnrGroupPending = (LinearLayout) view.findViewById(R.id.lnrGroupPending);
                lnrGroupPendingAccept = (LinearLayout) view.findViewById(R.id.lnrGroupPendingAccept);
                lnrGroupPendingReject = (LinearLayout) view.findViewById(R.id.lnrGroupPendingReject);
            }
        }

        /**
         * Holds the progress bar from jom_footer, which onBindViewHolder sets to indeterminate.
         */
        public class ProgressViewHolder extends RecyclerView.ViewHolder {
            public ProgressBar progressBar;

            public ProgressViewHolder(View view) {
                super(view);
                progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
            }
        }

    }
}
