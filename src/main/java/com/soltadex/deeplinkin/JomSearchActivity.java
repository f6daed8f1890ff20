/*
 * Searches the server for members matching a typed keyword and shows them in a list that loads
 * further pages on demand. The search button checks the keyword, resets paging and the list, and
 * requests the first page. The scroll listener requests each following page with the same stored
 * keyword. Both paths go through search, which shares the isCalling flag, the paging provider and
 * resultData with the adapter; each reply appends rows and notifies the adapter. Tapping a row
 * opens that member's profile.
 */
package com.soltadex.deeplinkin;

import android.content.ContentValues;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.smart.caching.SmartCaching;
import com.smart.common.IjoomerPagingProvider;
import com.smart.customviews.RoundedImageView;
import com.smart.customviews.SmartButton;
import com.smart.customviews.SmartEditText;
import com.smart.customviews.SmartTextView;
import com.smart.framework.SmartApplication;
import com.smart.framework.SmartUtils;
import com.smart.webservice.SmartWebManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Searches the type of the extra IN_SEARCH_TYPE ("members": members by name or username); a
 * result opens the member's profile.
 */
public class JomSearchActivity extends JomMasterActivity {

    /**
     * Sent as the "type" of each search; defaults to "members" when the intent lacks it.
     */
    private String IN_SEARCH_TYPE;
    /**
     * Captured when the button is pressed and reused for every later page, so editing the field
     * afterwards changes nothing until the button is pressed again.
     */
    private String keyword = "";
    /**
     * True from the moment a request is queued until its response or error arrives. The scroll
     * listener checks it so that repeated scroll events don't queue the same page twice.
     */
    private boolean isCalling;

    private SmartEditText edtSearch;
    private SmartButton btnSearch;
    private RecyclerView rvSearchResult;
    private LinearLayoutManager linearLayoutManager;
    private RecyclerViewAdapter recyclerViewAdapter;
    /**
     * Rows shown by the adapter; every successful page appends to it, and only a new search
     * empties it.
     */
    private ArrayList<ContentValues> resultData = new ArrayList<>();
    private IjoomerPagingProvider pagingProvider;
    private SmartCaching smartCaching;
    private AQuery aQuery;

    @Override
    public int getLayoutID() {
        return R.layout.jom_search;
    }

    @Override
    public void initComponents() {
        super.initComponents();
        IN_SEARCH_TYPE = getIntent().getStringExtra("IN_SEARCH_TYPE") == null ? "members" : getIntent().getStringExtra("IN_SEARCH_TYPE");
        smartCaching = new SmartCaching(this);
        pagingProvider = new IjoomerPagingProvider(this);
        aQuery = new AQuery(this);
        edtSearch = (SmartEditText) findViewById(R.id.edtSearch);
        btnSearch = (SmartButton) findViewById(R.id.btnSearch);
        rvSearchResult = (RecyclerView) findViewById(R.id.rvSearchResult);
        linearLayoutManager = new LinearLayoutManager(this);
        rvSearchResult.setLayoutManager(linearLayoutManager);
        recyclerViewAdapter = new RecyclerViewAdapter();
        rvSearchResult.setAdapter(recyclerViewAdapter);
    }

    @Override
    public void setActionListeners() {
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SmartUtils.hideSoftKeyboard(JomSearchActivity.this);
                keyword = edtSearch.getText().toString().trim();
                // An empty or whitespace-only keyword marks the field with an error and leaves the
                // current results and paging untouched.
                if (keyword.length() == 0) {
                    edtSearch.setError(getString(R.string.validation_value_required));
                    return;
                }
                // Paging, the list and the adapter are reset together before the first page, so
                // rows from an earlier keyword aren't mixed with the new ones.
                pagingProvider.restorePagingSettings();
                resultData.clear();
                recyclerViewAdapter.notifyDataSetChanged();
                search(true);
            }
        });
        rvSearchResult.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Loads the next page when the last row is on screen. For example, with 10 rows,
                // reaching index 9 satisfies 9 >= 9; if no request is in flight and the provider
                // reports another page, search(false) runs. A list with one row or none never
                // pages.
                if (linearLayoutManager.findLastVisibleItemPosition() >= resultData.size() - 1 && resultData.size() > 1 && !isCalling && pagingProvider.hasNextPage()) {
                    search(false);
                }
            }
        });
    }

    @Override
    public void manageAppBar(ActionBar actionBar, Toolbar toolbar, ActionBarDrawerToggle drawerToggle) {
        super.manageAppBar(actionBar, toolbar, drawerToggle);
        toolbar.setTitle(getString(R.string.search));
    }

    /**
     * Posts the jomsocial friend/search task with the type, the keyword and the provider's current
     * page number. Only a first page shows the loading dialog; later pages load silently beneath
     * the list.
     */
    private void search(final boolean firstPage) {
        isCalling = true;
        if (firstPage) {
            SmartUtils.showLoadingDialog(this);
        }
        HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> requestParams = new HashMap<>();
        requestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, this);
        requestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
        requestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "searchMembers");
        requestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);
        JSONObject requestJson = new JSONObject();
        try {
            requestJson.put("extName", "jomsocial");
            requestJson.put("extView", "friend");
            requestJson.put("extTask", "search");
            JSONObject taskData = new JSONObject();
            taskData.put("type", IN_SEARCH_TYPE);
            taskData.put("keyword", keyword);
            taskData.put("pageNO", pagingProvider.getPageNo());
            requestJson.put("taskData", taskData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        requestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, requestJson);
        requestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(JSONObject response, boolean isValidResponse, int responseCode) {
                SmartUtils.hideLoadingDialog();
                // Cleared in both callbacks so that paging can resume after any outcome, including
                // a failed request.
                isCalling = false;
                if (responseCode == 200) {
                    try {
                        // The paging values are updated from this reply's pageLimit and total
                        // before its rows are added, so the next hasNextPage check reflects them.
                        pagingProvider.setPagingParams(response.getInt("pageLimit"), response.getInt("total"));
                        // Parsed rows are appended, not replaced, which is how consecutive pages
                        // build one list.
                        resultData.addAll(smartCaching.parseResponse(response.getJSONArray("member"), "allMembersTable", new String[]{"adminAccess"}).get("allMembersTable"));
                        recyclerViewAdapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (responseCode == 204 && firstPage) {
                    SmartUtils.tong(JomSearchActivity.this, getString(R.string.no_users));
                }
            }

            @Override
            public void onResponseError() {
                SmartUtils.hideLoadingDialog();
                isCalling = false;
            }
        });
        SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueMultipart(requestParams, null, "", true);
    }

    private class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder> {

        class ViewHolder extends RecyclerView.ViewHolder {
            RoundedImageView imgFriend;
            SmartTextView txtFriendName;

            ViewHolder(View itemView) {
                super(itemView);
                imgFriend = (RoundedImageView) itemView.findViewById(R.id.imgFriend);
                txtFriendName = (SmartTextView) itemView.findViewById(R.id.txtFriendName);
                // The friend-request row layout is reused here, so its approve and reject buttons
                // are hidden for search results.
                itemView.findViewById(R.id.btnApprove).setVisibility(View.GONE);
                itemView.findViewById(R.id.btnReject).setVisibility(View.GONE);
            }
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.jom_friend_request_list_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // Captured as final so each row's click opens the member bound to that row at bind
            // time.
            final ContentValues member = resultData.get(position);
            aQuery.id(holder.imgFriend).image(member.getAsString("user_avatar"), true, true);
            holder.txtFriendName.setText(member.getAsString("user_name"));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    gotoProfile(member.getAsString("user_id"));
                }
            });
        }

        @Override
        public int getItemCount() {
            return resultData.size();
        }
    }
}
