/*
 * Shows the members matched by an advanced member search and lets the user act on each one from
 * the list. The search filters come in as intent extras. getMembersList sends the first page
 * request and attaches the adapter when it answers. A scroll listener then appends later pages to
 * the same membersData list, using a null entry as a loading footer and the isCalling flag to hold
 * back further page requests. Row buttons and a popup menu send add, cancel or remove friend
 * requests and block or ignore requests. Each success edits that row's ContentValues in
 * membersData and refreshes the adapter, so membersData is the state the network callbacks and the
 * list view share.
 */
package com.soltadex.deeplinkin;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.androidquery.AQuery;
import com.smart.caching.SmartCaching;
import com.smart.common.IjoomerPagingProvider;
import com.smart.customviews.RoundedImageView;
import com.smart.customviews.SmartCheckBox;
import com.smart.customviews.SmartEditText;
import com.smart.customviews.SmartTextView;
import com.smart.framework.AlertMagnatic;
import com.smart.framework.SmartUtils;
import com.smart.webservice.SmartWebManager;
import com.smart.webservice.SmartWebManager.OnResponseReceivedListener;
import com.smart.webservice.SmartWebManager.REQUEST_METHOD_PARAMS;
import com.smart.webservice.SmartWebManager.REQUEST_TYPE;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.smart.framework.SmartApplication.REF_SMART_APPLICATION;

/**
 * Lifecycle hooks inherited from JomMasterActivity supply the layout, set up views, start the
 * first search and install the scroll listener. Every server call in the class goes through
 * SmartWebManager with a JSONObject whose extName, extView and extTask pick the server task and
 * whose taskData carries the arguments.
 */
public class JomAdvanceSearchResultActivity extends JomMasterActivity {
    private SmartCaching smartCaching;
    private AQuery aQuery;
    private RecyclerView rvResultList;
    /**
     * Rows in display order, so an adapter position is an index into this list. A null element is
     * the loading footer appended while a further page is requested. The first successful response
     * replaces this list object entirely. Later pages are appended to it.
     */
    private ArrayList<ContentValues> membersData = new ArrayList<>();
    private RecyclerViewAdapter recyclerViewAdapter;
    private String IN_OPERATOR;
    private String IN_AVATARONLY;
    private ArrayList<HashMap<String, String>> IN_SELECTEDARRAY;
    /**
     * Each map describes one search filter with the string keys fieldid, field, condition,
     * fieldType and value. Every page request turns each map into one formData entry, so the same
     * filters are resent with each page number.
     */
    private Set<HashMap<String, String>> IN_SELECTEDARRAY_SET;
    /**
     * Starts true so the scroll listener cannot request a page before the first page has come back
     * with 200. It is set true just before a further page request is sent. It goes back to false
     * on a 200 reply or on a request error.
     */
    private boolean isCalling = true;

    /**
     * Supplies the page number written into every search request and the hasNextPage check. Its
     * paging parameters are refreshed from the pageLimit and total fields of each successful
     * reply.
     */
    private IjoomerPagingProvider pagingProvider;
    /**
     * Kept as a field because the scroll listener reads visible and total positions from it on
     * every scroll event.
     */
    private LinearLayoutManager linearLayoutManager;

    @Override
    public int getLayoutID() {
        return R.layout.jom_advance_search_result_list;
    }


    @Override
    public void initComponents() {
        super.initComponents();
        // Runs first so that the operator, avatar flag and filter set are in place before
        // prepareViews builds the first request from them.
        getIntentData();
        aQuery = new AQuery(this);
        smartCaching = new SmartCaching(this);
        // Must exist before prepareViews, because getMembersList calls restorePagingSettings and
        // getPageNo on it.
        pagingProvider = new IjoomerPagingProvider(this);
        rvResultList = (RecyclerView) findViewById(R.id.rvResultList);
        // The list's size does not depend on its content, which lets RecyclerView skip some layout
        // passes when items are inserted or removed.
        rvResultList.setHasFixedSize(true);
        linearLayoutManager = new LinearLayoutManager(this);
        rvResultList.setLayoutManager(linearLayoutManager);
    }

    @Override
    public void prepareViews() {
        super.prepareViews();
        // Only sends the request. The adapter is created and attached in the response callback, so
        // the list stays empty until the first 200 reply.
        getMembersList();
    }

    @Override
    public void setActionListeners() {
        super.setActionListeners();

        // Paging is driven from here. Each scroll event checks whether the last row is on screen
        // and, if so, fetches the next page.
        rvResultList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(final RecyclerView recyclerView, int dxScroll, int dyScroll) {
                super.onScrolled(recyclerView, dxScroll, dyScroll);
                // Example: rows 40 to 47 are visible, so firstVisibleItem is 40, visibleItemCount
                // is 8 and totalItemCount is 48. Since 40 + 8 >= 48, the end of the list has been
                // reached.
                int firstVisibleItem = linearLayoutManager.findFirstVisibleItemPosition();
                int visibleItemCount = linearLayoutManager.getChildCount();
                int totalItemCount = linearLayoutManager.getItemCount();

                // Load the next page once the end of the list is reached
                if (firstVisibleItem + visibleItemCount >= totalItemCount) {
                    // A total above 1 keeps an empty or single-row list from paging. The isCalling
                    // check stops a second request while one is pending or before the first page
                    // arrived. Without it, every scroll event near the end would add another
                    // footer and request.
                    if (totalItemCount > 1 && !isCalling) {
                        // Paging stops when the provider reports no next page after the last
                        // setPagingParams call. No footer is then added.
                        if (pagingProvider.hasNextPage()) {
                            // Set before anything else so that further scroll events during this
                            // request fall through the check above.
                            isCalling = true;
                            // The null entry makes getItemViewType return VIEW_PROGRESS for the
                            // last position, so a spinner row shows while the page loads. It must
                            // be removed before the page rows are appended.
                            membersData.add(null);
                            try {
                                // The insert notification is posted instead of called directly,
                                // because RecyclerView rejects adapter change notifications made
                                // inside a scroll callback. Posting runs it after the current
                                // scroll pass.
                                recyclerView.post(new Runnable() {
                                    public void run() {
                                        recyclerViewAdapter.notifyItemInserted(membersData.size() - 1);
                                    }
                                });
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            // Passed to parseResponse together with the member array. It is
                            // declared final because the response callback below uses it.
                            final String[] unNormalizedFields = {"adminAccess"};
                            HashMap<REQUEST_METHOD_PARAMS, Object> params = new HashMap<>();
                            params.put(REQUEST_METHOD_PARAMS.CONTEXT, JomAdvanceSearchResultActivity.this);
                            params.put(REQUEST_METHOD_PARAMS.REQUEST_TYPES, REQUEST_TYPE.JSON_OBJECT);
                            params.put(REQUEST_METHOD_PARAMS.TAG, "getAllMembers");
                            params.put(REQUEST_METHOD_PARAMS.URL, REF_SMART_APPLICATION.DOMAIN_NAME);

                            // The request body matches the one in getMembersList field for field.
                            // The only difference is the page number, which comes from
                            // pagingProvider at the time of this scroll.
                            JSONObject reqParams = new JSONObject();
                            try {
                                reqParams.put("extName", "jomsocial");
                                reqParams.put("extView", "user");
                                reqParams.put("extTask", "advanceSearch");

                                JSONObject taskData = new JSONObject();
                                JSONArray formData;
                                try {
                                    taskData.put("operator", IN_OPERATOR);
                                    taskData.put("avatarOnly", IN_AVATARONLY);
                                    taskData.put("form", "0");
                                    // Read when the request is built. The value sent is whatever
                                    // page the provider reports at this moment.
                                    taskData.put("pageNO", pagingProvider.getPageNo());
                                    formData = new JSONArray();
                                    // One formData object is built per filter map. Because the
                                    // filters sit in a HashSet, the order of formData entries
                                    // follows the set's iteration order, not the order the filters
                                    // were chosen.
                                    Iterator<HashMap<String, String>> it = IN_SELECTEDARRAY_SET.iterator();
                                    while (it.hasNext()) {
                                        JSONObject arrJsonObject = new JSONObject();
                                        HashMap<String, String> map = it.next();
                                        arrJsonObject.put("fieldid", map.get("fieldid"));
                                        arrJsonObject.put("field", map.get("field"));
                                        arrJsonObject.put("condition", map.get("condition"));
                                        arrJsonObject.put("fieldType", map.get("fieldType"));
                                        String strMultipleValue = map.get("value");
                                        // A comma-separated value is sent as a JSON array, and a
                                        // single value as a plain string. Example: "red,blue"
                                        // splits into two parts and becomes ["red","blue"]. "red"
                                        // stays the string "red". "red," also yields one part,
                                        // because split drops trailing empty strings, so the
                                        // original "red," is sent as a string.
                                        String[] multipleValues = strMultipleValue.split(",");
                                        // Logs the array reference, not its elements, since arrays
                                        // use Object.toString.
                                        Log.v("$$$MultArray", multipleValues.toString());
                                        if (multipleValues.length > 1) {
                                            JSONArray arrJsonArray = new JSONArray();
                                            for (String strValue : multipleValues) {
                                                arrJsonArray.put(strValue);
                                            }
                                            arrJsonObject.put("value", arrJsonArray);
                                        } else {
                                            arrJsonObject.put("value", map.get("value"));
                                        }
                                        formData.put(arrJsonObject);
                                    }
                                    // Inside this inner try, an exception from any filter map
                                    // skips the remaining maps and this put. taskData then keeps
                                    // operator, avatarOnly, form and pageNO but has no formData.
                                    taskData.put("formData", formData);
                                } catch (Throwable e) {
                                }
                                reqParams.put("taskData", taskData);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            params.put(REQUEST_METHOD_PARAMS.PARAMS, reqParams);
                            params.put(REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new OnResponseReceivedListener() {
                                @Override
                                public void onResponseReceived(JSONObject response, boolean fromCache, int responseCode) {
                                    // The footer is the last element, so it is removed first,
                                    // before any checks, whatever the response code. After removal
                                    // the list size equals the footer's old index, which is why
                                    // that size is the position passed to notifyItemRemoved.
                                    membersData.remove(membersData.size() - 1);
                                    recyclerViewAdapter.notifyItemRemoved(membersData.size());
                                    if (responseCode == 200) {
                                        // Paging is re-enabled here and on a failed request. A
                                        // non-200 reply removes the footer but leaves isCalling
                                        // true, so paging stops.
                                        isCalling = false;
                                        // Set Paging Params If Available
                                        try {
                                            // The paging settings are refreshed from every page
                                            // reply, so a change in total on the server changes
                                            // when hasNextPage stops further requests.
                                            pagingProvider.setPagingParams(response.getInt("pageLimit"), response.getInt("total"));
                                            HashMap<String, ArrayList<ContentValues>> membersDataMap = smartCaching.parseResponse(response.getJSONArray("member"), "allMembersTable", unNormalizedFields);
                                            // The parsed rows for "allMembersTable" are appended
                                            // after the existing ones, so earlier rows keep their
                                            // positions.
                                            membersData.addAll(membersDataMap.get("allMembersTable"));
                                            // Start index = new size minus added count. Example:
                                            // 20 rows plus a footer makes 21. Removing the footer
                                            // leaves 20. Adding 10 parsed rows gives 30, so the
                                            // range starts at 30 - 10 = 20 and covers 10 items,
                                            // exactly the new rows.
                                            recyclerViewAdapter.notifyItemRangeInserted(membersData.size() - membersDataMap.get("allMembersTable").size(), membersDataMap.get("allMembersTable").size());
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                    }
                                }

                                @Override
                                public void onResponseError() {
                                    // The footer goes and paging reopens, so a later scroll can ask again.
                                    membersData.remove(membersData.size() - 1);
                                    recyclerViewAdapter.notifyItemRemoved(membersData.size());
                                    isCalling = false;
                                }
                            });

                            // Queues the page request. Its callbacks run later, which is why
                            // isCalling and the footer were set before this call.
                            SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueMultipart(params, null, "", false);
                        }
                    }
                }

            }
        });
    }

    /**
     * Reads the search inputs passed by the previous screen. The filter set is stored under the
     * key IN_SELECTEDARRAY and is cast to a HashSet of string maps.
     */
    private void getIntentData() {
        IN_OPERATOR = getIntent().getStringExtra("IN_OPERATOR");
        IN_AVATARONLY = getIntent().getStringExtra("IN_AVATARONLY");
        // If this extra is missing, the field stays null. Iterating it then throws inside the
        // catch-all block of each request builder, and requests go out without formData.
        IN_SELECTEDARRAY_SET = (HashSet<HashMap<String, String>>) getIntent().getSerializableExtra("IN_SELECTEDARRAY");
    }

    /**
     * Loads the first page of results. It shows the blocking loading dialog and builds the same
     * advanceSearch request as the scroll listener. On a 200 reply it replaces membersData and
     * attaches a new adapter. Both callbacks hide the dialog.
     */
    private void getMembersList() {
        SmartUtils.showLoadingDialog(this);
        // Called before getPageNo is read below, so the first request uses the page number the
        // provider holds after restorePagingSettings.
        pagingProvider.restorePagingSettings();

        final String[] unNormalizedFields = {"adminAccess"};
        HashMap<REQUEST_METHOD_PARAMS, Object> params = new HashMap<>();
        params.put(REQUEST_METHOD_PARAMS.CONTEXT, JomAdvanceSearchResultActivity.this);
        params.put(REQUEST_METHOD_PARAMS.REQUEST_TYPES, REQUEST_TYPE.JSON_OBJECT);
        params.put(REQUEST_METHOD_PARAMS.TAG, "getAllMembers");
        params.put(REQUEST_METHOD_PARAMS.URL, REF_SMART_APPLICATION.DOMAIN_NAME);

        JSONObject reqParams = new JSONObject();
        try {
            reqParams.put("extName", "jomsocial");
            reqParams.put("extView", "user");
            reqParams.put("extTask", "advanceSearch");

            JSONObject taskData = new JSONObject();
            JSONArray formData;
            JSONObject arrJsonObject = new JSONObject();
            try {
                taskData.put("operator", IN_OPERATOR);
                taskData.put("avatarOnly", IN_AVATARONLY);
                taskData.put("form", "0");
                taskData.put("pageNO", pagingProvider.getPageNo());
                formData = new JSONArray();
                // Gathers each filter's raw value string as the loop runs. The request body is
                // built from jObject, not from this list.
                List<String> listValues = new ArrayList<>();
                Iterator<HashMap<String, String>> it = IN_SELECTEDARRAY_SET.iterator();
                while (it.hasNext()) {
                    JSONObject jObject = new JSONObject();
                    HashMap<String, String> map = it.next();
                    jObject.put("fieldid", map.get("fieldid"));
                    jObject.put("field", map.get("field"));
                    jObject.put("condition", map.get("condition"));
                    jObject.put("fieldType", map.get("fieldType"));
                    listValues.add(map.get("value"));

                    String strMultipleValue = map.get("value");
                    // Same split rule as in the paging request. Example: "1,2,3" is sent as
                    // ["1","2","3"], while "5" is sent as the string "5".
                    String[] multipleValues = strMultipleValue.split(",");

                    if (multipleValues.length > 1) {
                        JSONArray arrJsonArray = new JSONArray();
                        for (String strValue : multipleValues) {
                            arrJsonArray.put(strValue);
                        }
                        jObject.put("value", arrJsonArray);
                    } else {
                        jObject.put("value", map.get("value"));
                    }

                    formData.put(jObject);
                }
                taskData.put("formData", formData);
            } catch (Throwable e) {
            }
            reqParams.put("taskData", taskData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        params.put(REQUEST_METHOD_PARAMS.PARAMS, reqParams);
        params.put(REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(JSONObject response, boolean fromCache, int responseCode) {
                if (responseCode == 200) {
                    // Opening paging here lets the scroll listener request page two once the user
                    // reaches the end of this first page.
                    isCalling = false;
                    // Set Paging Params If Available
                    try {
                        // This call must precede any scroll paging, since hasNextPage relies on
                        // the limit and total set here.
                        pagingProvider.setPagingParams(response.getInt("pageLimit"),response.getInt("total"));
                        HashMap<String, ArrayList<ContentValues>> membersDataMap = smartCaching.parseResponse(response.getJSONArray("member"), "allMembersTable", unNormalizedFields);
                        // Replaces the list rather than appending to it. The adapter reads the
                        // membersData field on every call, so it sees this new list.
                        membersData = membersDataMap.get("allMembersTable");
                        // The adapter is created only on a successful first page. Before this,
                        // recyclerViewAdapter is null and the RecyclerView has no adapter.
                        recyclerViewAdapter = new RecyclerViewAdapter();
                        rvResultList.setAdapter(recyclerViewAdapter);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else if (responseCode == 204) {
                    SmartUtils.tong(JomAdvanceSearchResultActivity.this, "No Match Found");
                }
                // Reached for every response code, so the dialog closes on 200, 204 and any other
                // code.
                SmartUtils.hideLoadingDialog();
            }

            @Override
            public void onResponseError() {
                SmartUtils.hideLoadingDialog();
            }
        });

        SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueMultipart(params, null, "", false);
    }

    /**
     * Sends a block or unblock request for one member. The type string is sent as given and also
     * picks the local update. position must still index the same member in membersData when the
     * reply arrives, because the flag is written at that index.
     */
    private void blockMember(String member_id, final String type, final int position) {
        SmartUtils.showLoadingDialog(this);
        HashMap<REQUEST_METHOD_PARAMS, Object> params = new HashMap<>();
        params.put(REQUEST_METHOD_PARAMS.CONTEXT, JomAdvanceSearchResultActivity.this);
        params.put(REQUEST_METHOD_PARAMS.REQUEST_TYPES, REQUEST_TYPE.JSON_OBJECT);
        params.put(REQUEST_METHOD_PARAMS.TAG, "blockMember");
        params.put(REQUEST_METHOD_PARAMS.URL, REF_SMART_APPLICATION.DOMAIN_NAME);

        JSONObject reqParams = new JSONObject();
        try {
            reqParams.put("extName", "jomsocial");
            reqParams.put("extView", "friend");
            reqParams.put("extTask", "blockUnblockUser");

            JSONObject taskData = new JSONObject();
            try {
                taskData.put("memberId", member_id);
                taskData.put("type", type);
            } catch (Throwable e) {
            }
            reqParams.put("taskData", taskData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        params.put(REQUEST_METHOD_PARAMS.PARAMS, reqParams);
        params.put(REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(JSONObject response, boolean fromCache, int responseCode) {
                if (responseCode == 200) {
                    // Only "block", in any letter case, sets is_blocked to "1". Any other type,
                    // such as "unblock", sets "0". The popup menu reads this flag to title its
                    // block item and choose the next action.
                    if (type.equalsIgnoreCase("block")) {
                        membersData.get(position).put("is_blocked", "1");
                    } else {
                        membersData.get(position).put("is_blocked", "0");
                    }
                    // notifyDataSetChanged rebinds every row. That re-creates the click listeners,
                    // so the menu built next for this row sees the new flag.
                    recyclerViewAdapter.notifyDataSetChanged();
                }
                SmartUtils.hideLoadingDialog();
            }

            @Override
            public void onResponseError() {
                SmartUtils.hideLoadingDialog();
            }
        });

        // Queued with the last argument false, the same value the search requests use.
        SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueMultipart(params, null, "", false);
    }

    /**
     * Sends an ignore or unignore request. On 200 it writes is_ignored at position in membersData,
     * following the same pattern as blockMember.
     */
    private void ignoreMember(String member_id, final String type, final int position) {
        SmartUtils.showLoadingDialog(this);
        HashMap<REQUEST_METHOD_PARAMS, Object> params = new HashMap<>();
        params.put(REQUEST_METHOD_PARAMS.CONTEXT, JomAdvanceSearchResultActivity.this);
        params.put(REQUEST_METHOD_PARAMS.REQUEST_TYPES, REQUEST_TYPE.JSON_OBJECT);
        params.put(REQUEST_METHOD_PARAMS.TAG, "ignoreMember");
        params.put(REQUEST_METHOD_PARAMS.URL, REF_SMART_APPLICATION.DOMAIN_NAME);

        JSONObject reqParams = new JSONObject();
        try {
            reqParams.put("extName", "jomsocial");
            reqParams.put("extView", "friend");
            reqParams.put("extTask", "ignoreUnignoreUser");

            JSONObject taskData = new JSONObject();
            try {
                taskData.put("memberId", member_id);
                taskData.put("type", type);
            } catch (Throwable e) {
            }
            reqParams.put("taskData", taskData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        params.put(REQUEST_METHOD_PARAMS.PARAMS, reqParams);
        params.put(REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(JSONObject response, boolean fromCache, int responseCode) {
                if (responseCode == 200) {
                    // Only "ignore", in any letter case, sets is_ignored to "1". Every other type
                    // sets "0". This flips the popup's next title between ignore and unignore.
                    if (type.equalsIgnoreCase("ignore")) {
                        membersData.get(position).put("is_ignored", "1");
                    } else {
                        membersData.get(position).put("is_ignored", "0");
                    }
                    recyclerViewAdapter.notifyDataSetChanged();
                }
                SmartUtils.hideLoadingDialog();
            }

            @Override
            public void onResponseError() {
                SmartUtils.hideLoadingDialog();
            }
        });

        SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueMultipart(params, null, "", false);
    }

    /**
     * Shows a dialog for sending a friend request to one member, with the member's avatar, a title
     * and an optional message. The positive button closes the dialog, sends the addfriend task
     * and, on a 200 reply, marks the row as request sent.
     */
    private void ShowNewFriendDialog(final ContentValues member, final int position) {
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View addFriendDialog = layoutInflater.inflate(R.layout.jom_add_as_friend_dialog, null);
        RoundedImageView imgMember = (RoundedImageView) addFriendDialog.findViewById(R.id.imgMember);
        SmartTextView txtAddFriendTitle = (SmartTextView) addFriendDialog.findViewById(R.id.txtAddFriendTitle);
        final SmartEditText edtAddFriendMessage = (SmartEditText) addFriendDialog.findViewById(R.id.edtAddFriendMessage);

        // Loads the member's avatar into the dialog through AQuery, using the same call the list
        // rows use.
        aQuery.id(imgMember).image(member.getAsString("user_avatar"), true, true);
        txtAddFriendTitle.setText("Add " + member.getAsString("user_name") + getResources().getString(R.string.jom_add_friend_intro_desc));
        AlertDialog.Builder builder = new AlertDialog.Builder(JomAdvanceSearchResultActivity.this, R.style.AppCompatAlertDialogStyle).setTitle(getString(R.string.dialog_add_new_friend)).setPositiveButton(getString(R.string.add_friend), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                SmartUtils.showLoadingDialog(JomAdvanceSearchResultActivity.this);
                HashMap<REQUEST_METHOD_PARAMS, Object> params = new HashMap<>();
                params.put(REQUEST_METHOD_PARAMS.CONTEXT, JomAdvanceSearchResultActivity.this);
                params.put(REQUEST_METHOD_PARAMS.REQUEST_TYPES, REQUEST_TYPE.JSON_OBJECT);
                params.put(REQUEST_METHOD_PARAMS.TAG, "addFriend");
                params.put(REQUEST_METHOD_PARAMS.URL, REF_SMART_APPLICATION.DOMAIN_NAME);

                JSONObject reqParams = new JSONObject();
                try {
                    reqParams.put("extName", "jomsocial");
                    reqParams.put("extView", "friend");
                    reqParams.put("extTask", "addfriend");

                    JSONObject taskData = new JSONObject();
                    try {
                        taskData.put("memberId", member.getAsString("user_id"));
                        // An empty message box falls back to the add_friend_message_hint string,
                        // so the request always carries a message.
                        if (!TextUtils.isEmpty(edtAddFriendMessage.getText().toString()))
                            taskData.put("message", edtAddFriendMessage.getText().toString());
                        else
                            taskData.put("message", getString(R.string.add_friend_message_hint));
                    } catch (Throwable e) {
                    }
                    reqParams.put("taskData", taskData);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                params.put(REQUEST_METHOD_PARAMS.PARAMS, reqParams);
                params.put(REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new OnResponseReceivedListener() {
                    @Override
                    public void onResponseReceived(JSONObject response, boolean fromCache, int responseCode) {
                        if (responseCode == 200) {
                            // Status "2" makes the row show friend_request_sent. It also makes the
                            // row's button open CancelFriendRequest on the next tap.
                            membersData.get(position).put("friendship_status", "2");
                            recyclerViewAdapter.notifyDataSetChanged();
                        }
                        SmartUtils.hideLoadingDialog();
                    }

                    @Override
                    public void onResponseError() {
                        SmartUtils.hideLoadingDialog();
                    }
                });

                // This call and the other friend requests pass true as the last argument, while
                // the search, block and ignore requests pass false.
                SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueMultipart(params, null, "", true);
            }
        }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.setView(addFriendDialog);
        AlertDialog addFriendDialogObj = builder.create();
        addFriendDialogObj.setCancelable(true);
        addFriendDialogObj.show();
    }

    /**
     * Confirms removing a friend. The dialog holds a checkbox that asks whether to block the
     * member as well. On a 200 reply the row returns to the add-as-friend state, and the block
     * request is sent if the box was ticked.
     */
    private void ShowUnFriendDialog(final ContentValues member, final int position) {
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View addFriendDialog = layoutInflater.inflate(R.layout.jom_unfriend_dialog, null);
        // Declared final because the response callback reads the checkbox state when the removal
        // reply arrives, not when the Yes button is pressed.
        final SmartCheckBox chkBlockUser = (SmartCheckBox) addFriendDialog.findViewById(R.id.chkBlockUser);

        AlertDialog.Builder builder = new AlertDialog.Builder(JomAdvanceSearchResultActivity.this, R.style.AppCompatAlertDialogStyle).setTitle(getString(R.string.remove_friend)).setMessage(String.format(getString(R.string.jom_advance_search_remove_friend), member.getAsString("user_name"))).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                SmartUtils.showLoadingDialog(JomAdvanceSearchResultActivity.this);
                HashMap<REQUEST_METHOD_PARAMS, Object> params = new HashMap<>();
                params.put(REQUEST_METHOD_PARAMS.CONTEXT, JomAdvanceSearchResultActivity.this);
                params.put(REQUEST_METHOD_PARAMS.REQUEST_TYPES, REQUEST_TYPE.JSON_OBJECT);
                params.put(REQUEST_METHOD_PARAMS.TAG, "unFriend");
                params.put(REQUEST_METHOD_PARAMS.URL, REF_SMART_APPLICATION.DOMAIN_NAME);

                JSONObject reqParams = new JSONObject();
                try {
                    reqParams.put("extName", "jomsocial");
                    reqParams.put("extView", "friend");
                    reqParams.put("extTask", "removeFriend");

                    JSONObject taskData = new JSONObject();
                    try {
                        taskData.put("memberId", member.getAsString("user_id"));
                    } catch (Throwable e) {
                    }
                    reqParams.put("taskData", taskData);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                params.put(REQUEST_METHOD_PARAMS.PARAMS, reqParams);
                params.put(REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new OnResponseReceivedListener() {
                    @Override
                    public void onResponseReceived(JSONObject response, boolean fromCache, int responseCode) {
                        if (responseCode == 200) {
                            // Status "4" makes the row show add_as_friend and routes the next
                            // button tap to ShowNewFriendDialog.
                            membersData.get(position).put("friendship_status", "4");
                            recyclerViewAdapter.notifyDataSetChanged();
                        }
                        SmartUtils.hideLoadingDialog();
                        // The member is also blocked when the dialog's box was ticked.
                        if (responseCode == 200 && chkBlockUser.isChecked()) {
                            // Runs only after a successful removal and after the first loading
                            // dialog is hidden. blockMember then opens its own loading dialog, and
                            // on success it sets is_blocked at the same position.
                            blockMember(member.getAsString("user_id"), "block", position);
                        }
                    }

                    @Override
                    public void onResponseError() {
                        SmartUtils.hideLoadingDialog();
                    }
                });

                SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueMultipart(params, null, "", true);
            }
        }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.setView(addFriendDialog);
        AlertDialog newFriendDialog = builder.create();
        newFriendDialog.setCancelable(true);
        newFriendDialog.show();
    }

    /**
     * Asks for confirmation through SmartUtils.getConfirmDialog and, on Yes, sends the
     * deleteSentFriendReq task. On a 200 reply it sets the row back to status "4". The No handler
     * does nothing, so the row stays unchanged.
     */
    private void CancelFriendRequest(final ContentValues member, final int position) {
        SmartUtils.getConfirmDialog(JomAdvanceSearchResultActivity.this, getString(R.string.cancel_friend_request), getString(R.string.are_you_sure_cancel_friend_request), getString(R.string.yes), getString(R.string.no), true, new AlertMagnatic() {

            @Override
            public void PositiveMethod(DialogInterface dialog, int which) {
                SmartUtils.showLoadingDialog(JomAdvanceSearchResultActivity.this);
                HashMap<REQUEST_METHOD_PARAMS, Object> params = new HashMap<>();
                params.put(REQUEST_METHOD_PARAMS.CONTEXT, JomAdvanceSearchResultActivity.this);
                params.put(REQUEST_METHOD_PARAMS.REQUEST_TYPES, REQUEST_TYPE.JSON_OBJECT);
                params.put(REQUEST_METHOD_PARAMS.TAG, "cancelFriendRequest");
                params.put(REQUEST_METHOD_PARAMS.URL, REF_SMART_APPLICATION.DOMAIN_NAME);

                JSONObject reqParams = new JSONObject();
                try {
                    reqParams.put("extName", "jomsocial");
                    reqParams.put("extView", "friend");
                    reqParams.put("extTask", "deleteSentFriendReq");

                    JSONObject taskData = new JSONObject();
                    try {
                        taskData.put("memberId", member.getAsString("user_id"));
                    } catch (Throwable e) {
                    }
                    reqParams.put("taskData", taskData);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                params.put(REQUEST_METHOD_PARAMS.PARAMS, reqParams);
                params.put(REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new OnResponseReceivedListener() {
                    @Override
                    public void onResponseReceived(JSONObject response, boolean fromCache, int responseCode) {
                        if (responseCode == 200) {
                            // Same status as after a friend removal, so the button label goes back
                            // to add_as_friend.
                            membersData.get(position).put("friendship_status", "4");
                            recyclerViewAdapter.notifyDataSetChanged();
                        }
                        SmartUtils.hideLoadingDialog();
                    }

                    @Override
                    public void onResponseError() {
                        SmartUtils.hideLoadingDialog();
                    }
                });

                SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueMultipart(params, null, "", true);
            }

            @Override
            public void NegativeMethod(DialogInterface dialog, int which) {

            }
        });
    }

    @Override
    public void manageAppBar(ActionBar actionBar, Toolbar toolbar, ActionBarDrawerToggle drawerToggle) {
        // Shows the up arrow. The navigation click below finishes the screen with
        // supportFinishAfterTransition, so a shared-element return transition can play.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDefaultDisplayHomeAsUpEnabled(true);
        toolbar.setTitle(getString(R.string.friends_search_result));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                supportFinishAfterTransition();
            }
        });
    }

    @Override
    public int getDrawerLayoutID() {
        return 0;
    }

    /**
     * Binds membersData to rows of two kinds. Non-null entries become member rows, and null
     * entries become the loading footer. All click handling for a row is set up at bind time, and
     * the row's ContentValues and position are captured in final locals.
     */
    private class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * The numbers only serve to tell the two view types apart. onCreateViewHolder treats every
         * type other than VIEW_ITEM as the footer.
         */
        private final int VIEW_ITEM = 1;
        private final int VIEW_PROGRESS = 0;

        /**
         * Holds the views of one member row. They are looked up once per inflated row and reused
         * across binds.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public RoundedImageView imgFriend;
            public ImageView imgOnlineStatus;
            public SmartTextView txtFriendName;
            public SmartTextView txtMutualFriend;
            public SmartTextView txtAddAsFriend;
            public ImageView btnOptions;
            public CardView btnAddAsFriend;

            public ViewHolder(View v) {
                super(v);
                imgFriend = (RoundedImageView) v.findViewById(R.id.imgFriend);
                imgOnlineStatus = (ImageView) v.findViewById(R.id.imgOnlineStatus);
                txtFriendName = (SmartTextView) v.findViewById(R.id.txtFriendName);
                txtMutualFriend = (SmartTextView) v.findViewById(R.id.txtMutualFriend);
                btnOptions = (ImageView) v.findViewById(R.id.btnOptions);
                btnAddAsFriend = (CardView) v.findViewById(R.id.btnAddAsFriend);
                txtAddAsFriend = (SmartTextView) v.findViewById(R.id.txtAddAsFriend);
            }
        }

        /**
         * Holds the footer's progress bar. It is shown for the null entry added during paging.
         */
        public class ProgressViewHolder extends RecyclerView.ViewHolder {
            public ProgressBar progressBar;

            public ProgressViewHolder(View v) {
                super(v);
                progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                          int viewType) {
            RecyclerView.ViewHolder vh;
            // Example: a null entry at position 30 gives VIEW_PROGRESS (0) and inflates
            // jom_footer. Any member entry gives VIEW_ITEM (1) and inflates jom_friend_list_item.
            if (viewType == VIEW_ITEM) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.jom_friend_list_item, parent, false);
                vh = new ViewHolder(v);
            } else {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.jom_footer, parent, false);
                vh = new ProgressViewHolder(v);
            }
            return vh;
        }

        @Override
        public int getItemViewType(int position) {
            // The footer is detected only by a null element, so membersData must hold null at the
            // spinner's position and nowhere else.
            return membersData.get(position) != null ? VIEW_ITEM : VIEW_PROGRESS;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            // Checking the holder's class, not the data, keeps binding in line with the type
            // chosen in onCreateViewHolder.
            if (holder instanceof ViewHolder) {
                final ViewHolder itemHolder = (ViewHolder) holder;
                final ContentValues member = membersData.get(position);
                aQuery.id(itemHolder.imgFriend).image(member.getAsString("user_avatar"), true, true);
                itemHolder.txtFriendName.setText(member.getAsString("user_name"));
                // A count above 1 uses the friend string, and 1 or 0 uses member_friend. Example:
                // "3" gives "3 " plus friend, while "1" gives "1 " plus member_friend. Either way
                // the number itself comes from getAsString.
                if (member.getAsInteger("friendsCount") > 1) {
                    itemHolder.txtMutualFriend.setText(member.getAsString("friendsCount") + " " + getString(R.string.friend));
                } else {
                    itemHolder.txtMutualFriend.setText(member.getAsString("friendsCount") + " " + getString(R.string.member_friend));
                }

                // "1" selects the online background, and every other value selects the offline
                // one.
                if (member.getAsString("user_online").equalsIgnoreCase("1")) {
                    itemHolder.imgOnlineStatus.setBackgroundResource(R.drawable.user_online_bg);
                } else {
                    itemHolder.imgOnlineStatus.setBackgroundResource(R.drawable.user_offline_bg);
                }

                // Maps the status to the button label: "1" gives is_friend, "2" gives
                // friend_request_sent and "4" gives add_as_friend. The same three values choose
                // the button's action further down.
                if (member.getAsString("friendship_status").equalsIgnoreCase("1")) {
                    itemHolder.txtAddAsFriend.setText(getString(R.string.is_friend));
                } else if (member.getAsString("friendship_status").equalsIgnoreCase("2")) {
                    itemHolder.txtAddAsFriend.setText(getString(R.string.friend_request_sent));
                } else if (member.getAsString("friendship_status").equalsIgnoreCase("4")) {
                    itemHolder.txtAddAsFriend.setText(getString(R.string.add_as_friend));
                }

                // The popup is built fresh on each tap. Its titles therefore reflect the
                // is_blocked and is_ignored flags at tap time, which blockMember and ignoreMember
                // update.
                itemHolder.btnOptions.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        PopupMenu popupMenu = new PopupMenu(v.getContext(), v);
                        popupMenu.inflate(R.menu.menu_jom_friends);
                        // A flag of "1" titles the item as the undo action, and every other value
                        // as the plain action. The click handler below tests the same flag to
                        // decide which request to send.
                        if (member.getAsString("is_blocked").equals("1")) {
                            popupMenu.getMenu().findItem(R.id.action_block_user).setTitle(getString(R.string.nav_unblock));
                        } else {
                            popupMenu.getMenu().findItem(R.id.action_block_user).setTitle(getString(R.string.nav_block));
                        }
                        if (member.getAsString("is_ignored").equals("1")) {
                            popupMenu.getMenu().findItem(R.id.action_ignore).setTitle(getString(R.string.nav_unignore));
                        } else {
                            popupMenu.getMenu().findItem(R.id.action_ignore).setTitle(getString(R.string.nav_ignore));
                        }

                        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                // Each action first asks for confirmation. Only the positive
                                // button sends the request, and the negative handlers do nothing.
                                if (item.getItemId() == R.id.action_ignore) {
                                    if (member.getAsString("is_ignored").equals("1")) {
                                        SmartUtils.getConfirmDialog(JomAdvanceSearchResultActivity.this, getString(R.string.nav_unignore), getString(R.string.sure_to_unignore), getString(R.string.friend_confirm), getString(R.string.friend_cancel), false, new AlertMagnatic() {
                                            @Override
                                            public void PositiveMethod(DialogInterface dialog, int which) {
                                                ignoreMember(member.getAsString("user_id"), "unignore", position);
                                            }

                                            @Override
                                            public void NegativeMethod(DialogInterface dialog, int which) {

                                            }
                                        });
                                    } else {
                                        SmartUtils.getConfirmDialog(JomAdvanceSearchResultActivity.this, getString(R.string.nav_ignore), getString(R.string.sure_to_ignore), getString(R.string.friend_confirm), getString(R.string.friend_cancel), false, new AlertMagnatic() {
                                            @Override
                                            public void PositiveMethod(DialogInterface dialog, int which) {
                                                ignoreMember(member.getAsString("user_id"), "ignore", position);
                                            }

                                            @Override
                                            public void NegativeMethod(DialogInterface dialog, int which) {

                                            }
                                        });
                                    }
                                    // Returning true marks the click as handled for the ignore and
                                    // block items.
                                    return true;
                                } else if (item.getItemId() == R.id.action_block_user) {
                                    if (member.getAsString("is_blocked").equals("1")) {
                                        SmartUtils.getConfirmDialog(JomAdvanceSearchResultActivity.this, getString(R.string.nav_block), getString(R.string.sure_to_unblock), getString(R.string.friend_confirm), getString(R.string.friend_cancel), false, new AlertMagnatic() {
                                            @Override
                                            public void PositiveMethod(DialogInterface dialog, int which) {
                                                blockMember(member.getAsString("user_id"), "unblock", position);
                                            }

                                            @Override
                                            public void NegativeMethod(DialogInterface dialog, int which) {

                                            }
                                        });
                                    } else {
                                        SmartUtils.getConfirmDialog(JomAdvanceSearchResultActivity.this, getString(R.string.app_name), getString(R.string.sure_to_block), getString(R.string.friend_confirm), getString(R.string.friend_cancel), false, new AlertMagnatic() {
                                            @Override
                                            public void PositiveMethod(DialogInterface dialog, int which) {
                                                blockMember(member.getAsString("user_id"), "block", position);
                                            }

                                            @Override
                                            public void NegativeMethod(DialogInterface dialog, int which) {

                                            }
                                        });
                                    }
                                    return true;
                                }
                                // Any other menu item is reported as not handled.
                                return false;
                            }
                        });

                        popupMenu.show();
                    }
                });

                // Chooses the action from friendship_status: "4" opens the add dialog, "2" the
                // cancel-request confirmation and "1" the unfriend dialog. Any other value does
                // nothing.
                itemHolder.btnAddAsFriend.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (member.getAsString("friendship_status").equalsIgnoreCase("4")) {
                            ShowNewFriendDialog(member, position);
                        } else if (member.getAsString("friendship_status").equalsIgnoreCase("2")) {
                            CancelFriendRequest(member, position);
                        } else if (member.getAsString("friendship_status").equalsIgnoreCase("1")) {
                            ShowUnFriendDialog(member, position);
                        }
                    }
                });

                itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only members whose user_profile is "1" open the profile screen, through
                        // gotoProfile with their user_id. Other rows ignore the tap.
                        if (member.getAsString("user_profile").equalsIgnoreCase("1")) {
                            gotoProfile(member.getAsString("user_id"));
                        }
                    }
                });

            } else {
                ((ProgressViewHolder) holder).progressBar.setIndeterminate(true);
            }

        }

        @Override
        public int getItemCount() {
            // Includes the footer entry while a page loads. For example, 20 members plus a footer
            // report 21 items.
            return membersData.size();
        }
    }

}
