/*
 * Shows a user's friend list as a paged RecyclerView and lets the viewer change each member's
 * friendship, block, ignore, feature and ban state through server requests. initComponents reads
 * the user id and builds the helpers, prepareViews sends the first page request, and
 * setActionListeners adds a scroll listener that asks for later pages while a progress footer is
 * shown. The footer is a null entry in membersData. Every request is a JSON parameter map queued
 * on SmartWebManager, and its listener updates the shared membersData list and notifies
 * recyclerViewAdapter. isCalling starts true and is cleared by a 200 page response or a failed
 * scroll request, so scroll paging cannot begin before the first page has created the adapter.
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
import com.smart.framework.SmartApplication;
import com.smart.framework.SmartUtils;
import com.smart.webservice.SmartWebManager;
import com.smart.webservice.SmartWebManager.OnResponseReceivedListener;
import com.smart.webservice.SmartWebManager.REQUEST_METHOD_PARAMS;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class JomUserFriendsActivity extends JomMasterActivity {

    /**
     * Kept as a field because the scroll listener reads its child count, item count and first
     * visible position to decide when the end of the list is reached.
     */
    private LinearLayoutManager linearLayoutManager;
    private RecyclerViewAdapter recyclerViewAdapter;
    /**
     * Turns the JSON member array of each page response into ContentValues rows, keyed by the
     * table name "allMembersTable".
     */
    private SmartCaching smartCaching;
    /**
     * Holds the page number sent in each list request and, after setPagingParams, answers
     * hasNextPage for the scroll listener.
     */
    private IjoomerPagingProvider pagingProvider;
    private AQuery aQuery;
    /**
     * User whose friends are listed, sent as userID in every page request; getIntentData sets it
     * to "0" when the intent has no IN_USERID extra.
     */
    private String IN_USER_ID;
    /**
     * True while a page request is in flight or before the first page has arrived; the scroll
     * listener only asks for a page while it is false.
     */
    private boolean isCalling = true;

    private RecyclerView rvMembersList;
    /**
     * Rows backing the adapter, one ContentValues per member plus at most one null entry as the
     * loading footer. The first page response replaces the whole list, and later pages append to
     * it.
     */
    private ArrayList<ContentValues> membersData = new ArrayList<>();

    @Override
    public int getLayoutID() {
        return R.layout.jom_members_list;
    }

    @Override
    public int getDrawerLayoutID() {
        return 0;
    }

    @Override
    public void initComponents() {
        // getIntentData runs here so IN_USER_ID is already set when getMembersList builds its
        // request.
        super.initComponents();
        getIntentData();
        aQuery = new AQuery(this);
        smartCaching = new SmartCaching(this);
        pagingProvider = new IjoomerPagingProvider(this);
        rvMembersList = (RecyclerView) findViewById(R.id.rvMembersList);
        // Tells RecyclerView that adapter changes never change the view's own size, so inserts and
        // removals do not force it to measure itself again.
        rvMembersList.setHasFixedSize(true);
        linearLayoutManager = new LinearLayoutManager(this);
        rvMembersList.setLayoutManager(linearLayoutManager);
    }

    @Override
    public void prepareViews() {
        super.prepareViews();
        // The adapter is not created here but in the response of this request, so
        // recyclerViewAdapter stays null until the first page succeeds.
        getMembersList();
    }

    @Override
    public void setActionListeners() {
        super.setActionListeners();

        rvMembersList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The three values below describe the window of rows currently laid out, including
                // the footer row when one is present.
                int visibleItemCount = linearLayoutManager.getChildCount();
                int totalItemCount = linearLayoutManager.getItemCount();
                int pastVisibleItems = linearLayoutManager.findFirstVisibleItemPosition();
                // True once the last row is on screen; for example, first visible position 5 with
                // 6 visible rows and 11 rows in total gives 5 + 6 = 11 >= 11.
                if (((pastVisibleItems + visibleItemCount) >= totalItemCount)) {
                    // With zero or one row no further page is asked for, even when the bottom is
                    // reached.
                    if (totalItemCount > 1) {
                        // isCalling blocks a second request while one is pending, and hasNextPage
                        // uses the pageLimit and total stored from the last response.
                        if (!isCalling && pagingProvider.hasNextPage()) {
                            // Set before the request is queued, so the many onScrolled calls that
                            // follow during the same fling cannot add a second footer or a
                            // duplicate request.
                            isCalling = true;
                            // The null entry makes getItemViewType return VIEW_PROGRESS for this
                            // last row, so the footer with a spinning progress bar is shown.
                            membersData.add(null);
                            try {
                                // The insert notification is posted to run after the current
                                // scroll callback, since RecyclerView does not accept adapter
                                // changes while it is scrolling or computing a layout.
                                recyclerView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        recyclerViewAdapter.notifyItemInserted(membersData.size() - 1);
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // adminAccess is handed to parseResponse separately from the other
                            // columns; the options menu later parses that column back into a
                            // JSONObject to read canBeFeatured and canBeBanned.
                            final String[] unNormalizedFields = {"adminAccess"};
                            HashMap<REQUEST_METHOD_PARAMS, Object> dataMap = new HashMap<>();
                            dataMap.put(REQUEST_METHOD_PARAMS.CONTEXT, JomUserFriendsActivity.this);
                            dataMap.put(REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
                            // The same tag as the first-page request, with the same extName,
                            // extView and extTask, so both ask the server for the same friend
                            // list.
                            dataMap.put(REQUEST_METHOD_PARAMS.TAG, "getAllMembers");
                            dataMap.put(REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);
                            JSONObject params = new JSONObject();
                            try {
                                params.put("extName", "jomsocial");
                                params.put("extView", "friend");
                                params.put("extTask", "friends");

                                JSONObject task_data = new JSONObject();
                                try {
                                    task_data.put("userID", IN_USER_ID);
                                    // The page number comes from pagingProvider, whose state was
                                    // last set by setPagingParams in the previous response.
                                    task_data.put("pageNO", pagingProvider.getPageNo());
                                } catch (Throwable th) {
                                }

                                params.put("taskData", task_data);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            dataMap.put(REQUEST_METHOD_PARAMS.PARAMS, params);
                            dataMap.put(REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new OnResponseReceivedListener() {
                                @Override
                                public void onResponseReceived(JSONObject response, boolean isLocalData, int responseCode) {
                                    // The footer is always the last entry, so it is removed before
                                    // any new rows are appended. For example, 10 members plus the
                                    // footer give size 11; removing index 10 leaves size 10, which
                                    // is exactly the removed position passed to notifyItemRemoved.
                                    membersData.remove(membersData.size() - 1);
                                    recyclerViewAdapter.notifyItemRemoved(membersData.size());
                                    if (responseCode == 200) {
                                        isCalling = false;
                                        try {
                                            // Stores the page size and total count from this
                                            // response so the next scroll can ask hasNextPage.
                                            pagingProvider.setPagingParams(response.getInt("pageLimit"), response.getInt("total"));

                                            HashMap<String, ArrayList<ContentValues>> cacheDataMain = smartCaching.parseResponse(response.getJSONArray("member"), "allMembersTable", unNormalizedFields);
                                            // New members are appended after the existing ones;
                                            // the list is never replaced here, unlike in the
                                            // first-page response.
                                            membersData.addAll(cacheDataMain.get("allMembersTable"));
                                            // The insert range starts at the old size: with 10
                                            // rows before and 10 parsed, size becomes 20, so rows
                                            // 10 to 19 are announced as inserted.
                                            recyclerViewAdapter.notifyItemRangeInserted(membersData.size() - cacheDataMain.get("allMembersTable").size(), cacheDataMain.get("allMembersTable").size());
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
                            // Passes false as the last argument where the first-page request
                            // passes true.
                            SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueMultipart(dataMap, null, "", false);
                        }
                    }
                }
            }
        });
    }

    private void getIntentData() {
        // getStringExtra is read twice; a missing extra gives "0" instead of null, so task_data
        // never holds a null userID.
        IN_USER_ID = getIntent().getStringExtra("IN_USERID") == null ? "0" : getIntent().getStringExtra("IN_USERID");
    }

    /**
     * Loads the first page under a blocking loading dialog and, on success, installs a fresh
     * adapter over the parsed rows.
     */
    private void getMembersList() {
        SmartUtils.showLoadingDialog(this);
        // Runs before getPageNo is read below, so the first request uses the page number as this
        // call leaves it.
        pagingProvider.restorePagingSettings();

        final String[] unNormalizedFields = {"adminAccess"};
        HashMap<REQUEST_METHOD_PARAMS, Object> dataMap = new HashMap<>();
        dataMap.put(REQUEST_METHOD_PARAMS.CONTEXT, this);
        dataMap.put(REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
        dataMap.put(REQUEST_METHOD_PARAMS.TAG, "getAllMembers");
        dataMap.put(REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);
        JSONObject params = new JSONObject();
        try {
            params.put("extName", "jomsocial");
            params.put("extView", "friend");
            params.put("extTask", "friends");

            JSONObject task_data = new JSONObject();
            try {
                task_data.put("userID", IN_USER_ID);
                task_data.put("pageNO", pagingProvider.getPageNo());
            } catch (Throwable th) {
            }

            params.put("taskData", task_data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        dataMap.put(REQUEST_METHOD_PARAMS.PARAMS, params);
        dataMap.put(REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(JSONObject response, boolean isLocalData, int responseCode) {
                // Only a 200 response installs the adapter and clears isCalling; any other code
                // leaves the list without an adapter and scroll paging closed.
                if (responseCode == 200) {
                    isCalling = false;
                    try {
                        pagingProvider.setPagingParams(response.getInt("pageLimit"), response.getInt("total"));

                        HashMap<String, ArrayList<ContentValues>> cacheDataMain = smartCaching.parseResponse(response.getJSONArray("member"), "allMembersTable", unNormalizedFields);
                        // The list is replaced rather than appended to, and the adapter is created
                        // after the replacement, so its getItemCount and bind calls read the new
                        // rows.
                        membersData = cacheDataMain.get("allMembersTable");
                        recyclerViewAdapter = new RecyclerViewAdapter();
                        rvMembersList.setAdapter(recyclerViewAdapter);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Hidden on every response code, and on onResponseError below, so the dialog
                // opened at the top of this method always closes.
                SmartUtils.hideLoadingDialog();
            }

            @Override
            public void onResponseError() {
                SmartUtils.hideLoadingDialog();
            }
        });
        SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueMultipart(dataMap, null, "", true);
    }

    /**
     * Sends "0" as action when type is "feature", ignoring case, and "1" for anything else; on a
     * 200 response the row's is_featured flag becomes "1" or "0" to match. The options menu reads
     * that flag to choose between the feature and unfeature titles.
     */
    private void setFeatureUnFeature(String userID, final String type, final int position) {
        SmartUtils.showLoadingDialog(this);
        HashMap<REQUEST_METHOD_PARAMS, Object> dataMap = new HashMap<>();
        dataMap.put(REQUEST_METHOD_PARAMS.CONTEXT, this);
        dataMap.put(REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
        dataMap.put(REQUEST_METHOD_PARAMS.TAG, "setFeaturedFriend");
        dataMap.put(REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);
        JSONObject params = new JSONObject();
        try {
            params.put("extName", "jomsocial");
            params.put("extView", "friend");
            params.put("extTask", "doFeaturedUnfeaturedUser");

            JSONObject task_data = new JSONObject();
            try {
                task_data.put("userID", userID);
                task_data.put("action", type.equalsIgnoreCase("feature") ? "0" : "1");
            } catch (Throwable th) {
            }

            params.put("taskData", task_data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        dataMap.put(REQUEST_METHOD_PARAMS.PARAMS, params);
        dataMap.put(REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(JSONObject response, boolean isLocalData, int responseCode) {
                if (responseCode == 200) {
                    // Only the local row is changed; nothing is reloaded from the server, so the
                    // list shows the new state right after the 200 response.
                    if (type.equalsIgnoreCase("feature"))
                        membersData.get(position).put("is_featured", "1");
                    else
                        membersData.get(position).put("is_featured", "0");
                    // A full rebind is used, so every row, including this one, gets fresh
                    // listeners and bound values.
                    recyclerViewAdapter.notifyDataSetChanged();
                }
                SmartUtils.hideLoadingDialog();
            }

            @Override
            public void onResponseError() {
                SmartUtils.hideLoadingDialog();
            }
        });
        SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueMultipart(dataMap, null, "", false);
    }

    /**
     * Same request pattern as setFeatureUnFeature, with "block" sending action "0" and any other
     * type "1"; on success is_blocked decides whether the menu offers block or unblock. The
     * unfriend dialog also calls this after a successful removal when its check box is ticked.
     */
    private void blockUnBlockMember(String userID, final String type, final int position) {
        SmartUtils.showLoadingDialog(this);
        HashMap<REQUEST_METHOD_PARAMS, Object> dataMap = new HashMap<>();
        dataMap.put(REQUEST_METHOD_PARAMS.CONTEXT, this);
        dataMap.put(REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
        dataMap.put(REQUEST_METHOD_PARAMS.TAG, "blockMember");
        dataMap.put(REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);
        JSONObject params = new JSONObject();
        try {
            params.put("extName", "jomsocial");
            params.put("extView", "friend");
            params.put("extTask", "blockUnblockUser");

            JSONObject task_data = new JSONObject();
            try {
                task_data.put("userID", userID);
                task_data.put("action", type.equalsIgnoreCase("block") ? "0" : "1");
            } catch (Throwable th) {
            }

            params.put("taskData", task_data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        dataMap.put(REQUEST_METHOD_PARAMS.PARAMS, params);
        dataMap.put(REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(JSONObject response, boolean isLocalData, int responseCode) {
                if (responseCode == 200) {
                    // The flag is stored as the string "1" or "0" because onBindViewHolder's menu
                    // code compares it with equals("1").
                    if (type.equalsIgnoreCase("block"))
                        membersData.get(position).put("is_blocked", "1");
                    else
                        membersData.get(position).put("is_blocked", "0");
                    recyclerViewAdapter.notifyDataSetChanged();
                }
                SmartUtils.hideLoadingDialog();
            }

            @Override
            public void onResponseError() {
                SmartUtils.hideLoadingDialog();
            }
        });
        SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueMultipart(dataMap, null, "", false);
    }

    /**
     * Same request pattern again: "ignore" sends action "0" and any other type "1", and on success
     * is_ignored is set so the menu title flips between ignore and unignore.
     */
    private void ignoreUnIgnoreMember(String userID, final String type, final int position) {
        SmartUtils.showLoadingDialog(this);
        HashMap<REQUEST_METHOD_PARAMS, Object> dataMap = new HashMap<>();
        dataMap.put(REQUEST_METHOD_PARAMS.CONTEXT, this);
        dataMap.put(REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
        dataMap.put(REQUEST_METHOD_PARAMS.TAG, "ignoreMember");
        dataMap.put(REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);
        JSONObject params = new JSONObject();
        try {
            params.put("extName", "jomsocial");
            params.put("extView", "friend");
            params.put("extTask", "ignoreUnignoreUser");

            JSONObject task_data = new JSONObject();
            try {
                task_data.put("userID", userID);
                task_data.put("action", type.equalsIgnoreCase("ignore") ? "0" : "1");
            } catch (Throwable th) {
            }

            params.put("taskData", task_data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        dataMap.put(REQUEST_METHOD_PARAMS.PARAMS, params);
        dataMap.put(REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(JSONObject response, boolean isLocalData, int responseCode) {
                if (responseCode == 200) {
                    if (type.equalsIgnoreCase("ignore"))
                        membersData.get(position).put("is_ignored", "1");
                    else
                        membersData.get(position).put("is_ignored", "0");
                    recyclerViewAdapter.notifyDataSetChanged();
                }
                SmartUtils.hideLoadingDialog();
            }

            @Override
            public void onResponseError() {
                SmartUtils.hideLoadingDialog();
            }
        });
        SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueMultipart(dataMap, null, "", false);
    }

    /**
     * Always sends action "0", so this method only bans and has no counterpart that lifts a ban.
     * On a 200 response the member's row is removed from the list.
     */
    private void banFriend(String userID, final int position) {
        SmartUtils.showLoadingDialog(this);
        HashMap<REQUEST_METHOD_PARAMS, Object> dataMap = new HashMap<>();
        dataMap.put(REQUEST_METHOD_PARAMS.CONTEXT, this);
        dataMap.put(REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
        dataMap.put(REQUEST_METHOD_PARAMS.TAG, "banFriend");
        dataMap.put(REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);
        JSONObject params = new JSONObject();
        try {
            params.put("extName", "jomsocial");
            params.put("extView", "friend");
            params.put("extTask", "doBanUnbanUser");

            JSONObject task_data = new JSONObject();
            try {
                task_data.put("userID", userID);
                task_data.put("action", "0");
            } catch (Throwable th) {
            }

            params.put("taskData", task_data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        dataMap.put(REQUEST_METHOD_PARAMS.PARAMS, params);
        dataMap.put(REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(JSONObject response, boolean isLocalData, int responseCode) {
                if (responseCode == 200) {
                    // Later rows shift down by one; notifyDataSetChanged rebinds them, so each
                    // click listener captures its new position again.
                    membersData.remove(position);
                    recyclerViewAdapter.notifyDataSetChanged();
                }
                SmartUtils.hideLoadingDialog();
            }

            @Override
            public void onResponseError() {
                SmartUtils.hideLoadingDialog();
            }
        });
        SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueMultipart(dataMap, null, "", false);
    }

    /**
     * Inflates a dialog with the member's avatar, a title built from the name and a message box,
     * and on confirm sends an addfriend request with that message.
     */
    private void ShowNewFriendDialog(final ContentValues userData, final int position) {
        View promptView = LayoutInflater.from(this).inflate(R.layout.jom_add_as_friend_dialog, null);

        RoundedImageView imgMember = (RoundedImageView) promptView.findViewById(R.id.imgMember);
        SmartTextView txtAddFriendTitle = (SmartTextView) promptView.findViewById(R.id.txtAddFriendTitle);
        final SmartEditText edtAddFriendMessage = (SmartEditText) promptView.findViewById(R.id.edtAddFriendMessage);
        // AQuery loads the avatar URL into the image view with memory and file caching both
        // enabled.
        aQuery.id(imgMember).image(userData.getAsString("user_avatar"), true, true);
        // The title is plain concatenation of two string resources around user_name, with no
        // format placeholders.
        txtAddFriendTitle.setText(getString(R.string.add) + userData.getAsString("user_name") + getString(R.string.as_profile_add_some_intro));

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                .setTitle(getString(R.string.dialog_add_new_friend))
                .setPositiveButton(getString(R.string.add_friend), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The prompt is closed first, so only the loading dialog stays on screen
                        // while the request runs.
                        dialog.cancel();
                        SmartUtils.showLoadingDialog(JomUserFriendsActivity.this);
                        HashMap<REQUEST_METHOD_PARAMS, Object> dataMap = new HashMap<>();
                        dataMap.put(REQUEST_METHOD_PARAMS.CONTEXT, JomUserFriendsActivity.this);
                        dataMap.put(REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
                        dataMap.put(REQUEST_METHOD_PARAMS.TAG, "addFriend");
                        dataMap.put(REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);
                        JSONObject params = new JSONObject();
                        try {
                            params.put("extName", "jomsocial");
                            params.put("extView", "friend");
                            params.put("extTask", "addfriend");

                            JSONObject task_data = new JSONObject();
                            try {
                                task_data.put("memberId", userData.getAsString("user_id"));
                                // The text is sent as typed; an empty box sends an empty message.
                                task_data.put("message", edtAddFriendMessage.getText().toString());
                            } catch (Throwable th) {
                            }

                            params.put("taskData", task_data);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        dataMap.put(REQUEST_METHOD_PARAMS.PARAMS, params);
                        dataMap.put(REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new OnResponseReceivedListener() {
                            @Override
                            public void onResponseReceived(JSONObject response, boolean isLocalData, int responseCode) {
                                if (responseCode == 200) {
                                    // Status "2" makes the row show the request-sent text, and the
                                    // row button then routes to CancelFriendRequest instead of
                                    // this dialog.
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
                        SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueMultipart(dataMap, null, "", true);
                    }
                }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        alertDialogBuilder.setView(promptView);
        AlertDialog alertD = alertDialogBuilder.create();
        // Back or a touch outside closes the dialog the same way as the cancel button, without
        // sending anything.
        alertD.setCancelable(true);
        alertD.show();
    }

    /**
     * Confirms removal of a friend, sends removeFriend for the member, and can chain a block
     * request through the dialog's check box.
     */
    private void ShowUnFriendDialog(final ContentValues userData, final int position) {
        View promptView = LayoutInflater.from(this).inflate(R.layout.jom_unfriend_dialog, null);
        final SmartCheckBox chkBlockUser = (SmartCheckBox) promptView.findViewById(R.id.chkBlockUser);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                .setTitle(getString(R.string.remove_friend))
                .setMessage(String.format(getString(R.string.jom_advance_search_remove_friend), userData.getAsString("user_name")))
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        SmartUtils.showLoadingDialog(JomUserFriendsActivity.this);
                        HashMap<REQUEST_METHOD_PARAMS, Object> dataMap = new HashMap<>();
                        dataMap.put(REQUEST_METHOD_PARAMS.CONTEXT, JomUserFriendsActivity.this);
                        dataMap.put(REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
                        dataMap.put(REQUEST_METHOD_PARAMS.TAG, "unFriend");
                        dataMap.put(REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);
                        JSONObject params = new JSONObject();
                        try {
                            params.put("extName", "jomsocial");
                            params.put("extView", "friend");
                            params.put("extTask", "removeFriend");

                            JSONObject task_data = new JSONObject();
                            try {
                                task_data.put("memberId", userData.getAsString("user_id"));
                            } catch (Throwable th) {
                            }

                            params.put("taskData", task_data);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        dataMap.put(REQUEST_METHOD_PARAMS.PARAMS, params);
                        dataMap.put(REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new OnResponseReceivedListener() {
                            @Override
                            public void onResponseReceived(JSONObject response, boolean isLocalData, int responseCode) {
                                if (responseCode == 200) {
                                    // Status "4" makes the row show the add-as-friend text, and
                                    // its button opens ShowNewFriendDialog again.
                                    membersData.get(position).put("friendship_status", "4");
                                    recyclerViewAdapter.notifyDataSetChanged();
                                }
                                // The dialog is hidden before the optional block call below, which
                                // opens its own loading dialog and sets is_blocked when that
                                // second request succeeds.
                                SmartUtils.hideLoadingDialog();
                                // The member is also blocked when the dialog's box was ticked.
                                if (responseCode == 200 && chkBlockUser.isChecked()) {
                                    blockUnBlockMember(userData.getAsString("user_id"), "block", position);
                                }
                            }

                            @Override
                            public void onResponseError() {
                                SmartUtils.hideLoadingDialog();
                            }
                        });
                        SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueMultipart(dataMap, null, "", true);
                    }
                }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        alertDialogBuilder.setView(promptView);
        AlertDialog alertD = alertDialogBuilder.create();
        alertD.setCancelable(true);
        alertD.show();
    }

    /**
     * Asks for confirmation, then cancels the friend request sent to this member.
     *
     * @param userData the member
     */
    private void CancelFriendRequest(final ContentValues userData, final int position) {
        // The confirmation dialog comes from SmartUtils; only its positive button sends
        // deleteSentFriendReq, and a 200 response puts the row back to status "4".
        SmartUtils.getConfirmDialog(this, getString(R.string.cancel_friend_request), getString(R.string.are_you_sure_cancel_friend_request), getString(R.string.yes), getString(R.string.no), true, new AlertMagnatic() {

            @Override
            public void PositiveMethod(DialogInterface alert, int id) {
                SmartUtils.showLoadingDialog(JomUserFriendsActivity.this);
                HashMap<REQUEST_METHOD_PARAMS, Object> dataMap = new HashMap<>();
                dataMap.put(REQUEST_METHOD_PARAMS.CONTEXT, JomUserFriendsActivity.this);
                dataMap.put(REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
                dataMap.put(REQUEST_METHOD_PARAMS.TAG, "cancelFriendRequest");
                dataMap.put(REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);
                JSONObject params = new JSONObject();
                try {
                    params.put("extName", "jomsocial");
                    params.put("extView", "friend");
                    params.put("extTask", "deleteSentFriendReq");

                    JSONObject task_data = new JSONObject();
                    try {
                        task_data.put("memberId", userData.getAsString("user_id"));
                    } catch (Throwable th) {
                    }

                    params.put("taskData", task_data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                dataMap.put(REQUEST_METHOD_PARAMS.PARAMS, params);
                dataMap.put(REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new OnResponseReceivedListener() {
                    @Override
                    public void onResponseReceived(JSONObject response, boolean isLocalData, int responseCode) {
                        if (responseCode == 200) {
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
                SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueMultipart(dataMap, null, "", true);
            }


            // Choosing no does nothing; no request is sent and the row keeps status "2".
            @Override
            public void NegativeMethod(DialogInterface alert, int id) {
            }
        });
    }

    @Override
    public void manageAppBar(ActionBar aBar, Toolbar tBar, ActionBarDrawerToggle dToggle) {
        // Shows the up arrow in the toolbar; the listener set below makes tapping it finish the
        // screen.
        aBar.setDisplayHomeAsUpEnabled(true);
        aBar.setDefaultDisplayHomeAsUpEnabled(true);
        tBar.setTitle(getString(R.string.nav_friends));
        tBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes the activity, running a shared-element return transition when one was
                // set up.
                supportFinishAfterTransition();
            }
        });
    }


    /**
     * Reads the outer membersData field on every call instead of holding its own list, so the
     * first-page replacement and later appends are seen once notified. Rows use one of two
     * layouts: a member card or the progress footer.
     */
    private class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * View type ids: VIEW_ITEM for a member row, VIEW_PROGRESS for the null footer entry.
         */
        private final int VIEW_ITEM = 1;
        private final int VIEW_PROGRESS = 0;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder vh;
            // Any type other than VIEW_ITEM gets the footer layout, so the footer needs no other
            // check here.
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
            // A null entry, added only by the scroll listener, is the footer; every other entry is
            // a member row.
            return membersData.get(position) != null ? VIEW_ITEM : VIEW_PROGRESS;
        }


        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            if (holder instanceof ViewHolder) {
                ViewHolder viewHolder = (ViewHolder) holder;
                // member and position are captured by the click listeners below; position is the
                // index at bind time, which the request methods use to find the row to update.
                final ContentValues member = membersData.get(position);

                // Same AQuery call as in the add-friend dialog: memory and file caching enabled.
                aQuery.id(viewHolder.imgFriend).image(member.getAsString("user_avatar"), true, true);
                viewHolder.txtFriendName.setText(member.getAsString("user_name"));
                // The friend count is compared as an integer: 2 or more picks R.string.friend,
                // while 0 or 1 picks R.string.member_friend.
                if (member.getAsInteger("friendsCount") > 1)
                    viewHolder.txtMutualFriend.setText(member.getAsString("friendsCount") + " " + getString(R.string.friend));
                else
                    viewHolder.txtMutualFriend.setText(member.getAsString("friendsCount") + " " + getString(R.string.member_friend));

                // Only the exact string "1", ignoring case, counts as online; any other value
                // shows the offline background.
                if (member.getAsString("user_online").equalsIgnoreCase("1"))
                    viewHolder.imgOnlineStatus.setBackgroundResource(R.drawable.user_online_bg);
                else
                    viewHolder.imgOnlineStatus.setBackgroundResource(R.drawable.user_offline_bg);

                // Maps friendship_status to the button label: "1" friend, "2" request sent, "3"
                // pending approval, "4" add as friend.
                if (member.getAsString("friendship_status").equalsIgnoreCase("1"))
                    viewHolder.txtAddAsFriend.setText(getString(R.string.is_friend));
                else if (member.getAsString("friendship_status").equalsIgnoreCase("2"))
                    viewHolder.txtAddAsFriend.setText(getString(R.string.friend_request_sent));
                else if (member.getAsString("friendship_status").equalsIgnoreCase("3"))
                    viewHolder.txtAddAsFriend.setText(getString(R.string.friend_pending_approval));
                else if (member.getAsString("friendship_status").equalsIgnoreCase("4"))
                    viewHolder.txtAddAsFriend.setText(getString(R.string.add_as_friend));

                // A user_id of "0" hides both the friendship button and the options button, so no
                // request can be started for that row.
                if (member.getAsString("user_id").equals("0")) {
                    viewHolder.btnAddAsFriend.setVisibility(View.GONE);
                    viewHolder.btnOptions.setVisibility(View.GONE);
                } else {
                    viewHolder.btnAddAsFriend.setVisibility(View.VISIBLE);
                    viewHolder.btnOptions.setVisibility(View.VISIBLE);
                }

                // The popup menu is rebuilt on every tap, so its titles always reflect the row's
                // current flags.
                viewHolder.btnOptions.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PopupMenu popupMenu = new PopupMenu(v.getContext(), v);
                        popupMenu.inflate(R.menu.menu_jom_friends);
                        try {
                            // Any failure here, whether a missing adminAccess column, bad JSON or
                            // a missing key, is caught, and the feature and ban items keep the
                            // visibility they were inflated with.
                            JSONObject jsonAdminAccess = new JSONObject(member.getAsString("adminAccess"));
                            if (jsonAdminAccess.getString("canBeFeatured").equalsIgnoreCase("1"))
                                popupMenu.getMenu().findItem(R.id.action_feature_this).setVisible(true);
                            if (jsonAdminAccess.getString("canBeBanned").equalsIgnoreCase("1"))
                                popupMenu.getMenu().findItem(R.id.action_ban_user).setVisible(true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Each title is chosen from the row's current flag, and the matching
                        // handler below checks the same flag to send the opposite action.
                        if (member.getAsString("is_featured").equals("1"))
                            popupMenu.getMenu().findItem(R.id.action_feature_this).setTitle(getString(R.string.nav_unfeature_this));
                        else
                            popupMenu.getMenu().findItem(R.id.action_feature_this).setTitle(getString(R.string.nav_feature_this));
                        if (member.getAsString("is_blocked").equals("1"))
                            popupMenu.getMenu().findItem(R.id.action_block_user).setTitle(getString(R.string.nav_unblock));
                        else
                            popupMenu.getMenu().findItem(R.id.action_block_user).setTitle(getString(R.string.nav_block));
                        if (member.getAsString("is_ignored").equals("1"))
                            popupMenu.getMenu().findItem(R.id.action_ignore).setTitle(getString(R.string.nav_unignore));
                        else
                            popupMenu.getMenu().findItem(R.id.action_ignore).setTitle(getString(R.string.nav_ignore));
                        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            public boolean onMenuItemClick(MenuItem item) {
                                // Each menu choice first opens a confirmation dialog; the request
                                // method runs only from PositiveMethod, and declining sends
                                // nothing.
                                if (item.getItemId() == R.id.action_ignore) {
                                    if (member.getAsString("is_ignored").equals("1"))
                                        SmartUtils.getConfirmDialog(JomUserFriendsActivity.this, getString(R.string.nav_unignore), getString(R.string.sure_to_unignore), getString(R.string.friend_confirm), getString(R.string.friend_cancel), false, new AlertMagnatic() {

                                            @Override
                                            public void PositiveMethod(DialogInterface alert, int id) {
                                                // Passing "unignore" makes ignoreUnIgnoreMember send
                                                // action "1" and set is_ignored to "0" on success.
                                                ignoreUnIgnoreMember(member.getAsString("user_id"), "unignore", position);
                                            }

                                            @Override
                                            public void NegativeMethod(DialogInterface alert, int id) {
                                            }
                                        });
                                    else
                                        SmartUtils.getConfirmDialog(JomUserFriendsActivity.this, getString(R.string.nav_ignore), getString(R.string.sure_to_ignore), getString(R.string.friend_confirm), getString(R.string.friend_cancel), false, new AlertMagnatic() {

                                            @Override
                                            public void PositiveMethod(DialogInterface alert, int id) {
                                                ignoreUnIgnoreMember(member.getAsString("user_id"), "ignore", position);
                                            }

                                            @Override
                                            public void NegativeMethod(DialogInterface alert, int id) {
                                            }
                                        });
                                    return true;
                                } else if (item.getItemId() == R.id.action_block_user) {
                                    if (member.getAsString("is_blocked").equals("1"))
                                        SmartUtils.getConfirmDialog(JomUserFriendsActivity.this, getString(R.string.nav_block), getString(R.string.sure_to_unblock), getString(R.string.friend_confirm), getString(R.string.friend_cancel), false, new AlertMagnatic() {

                                            @Override
                                            public void PositiveMethod(DialogInterface alert, int id) {
                                                // Passing "unblock" sends action "1" and, on
                                                // success, sets is_blocked to "0".
                                                blockUnBlockMember(member.getAsString("user_id"), "unblock", position);
                                            }

                                            @Override
                                            public void NegativeMethod(DialogInterface alert, int id) {
                                            }
                                        });
                                    else
                                        SmartUtils.getConfirmDialog(JomUserFriendsActivity.this, getString(R.string.app_name), getString(R.string.sure_to_block), getString(R.string.friend_confirm), getString(R.string.friend_cancel), false, new AlertMagnatic() {

                                            @Override
                                            public void PositiveMethod(DialogInterface alert, int id) {
                                                blockUnBlockMember(member.getAsString("user_id"), "block", position);
                                            }

                                            @Override
                                            public void NegativeMethod(DialogInterface alert, int id) {
                                            }
                                        });
                                } else if (item.getItemId() == R.id.action_feature_this) {
                                    if (member.getAsString("is_featured").equalsIgnoreCase("1"))
                                        SmartUtils.getConfirmDialog(JomUserFriendsActivity.this, getString(R.string.nav_unfeature_this), getString(R.string.sure_to_unfeatured), getString(R.string.friend_confirm), getString(R.string.friend_cancel), false, new AlertMagnatic() {

                                            @Override
                                            public void PositiveMethod(DialogInterface alert, int id) {
                                                // Passing "unfeature" sends action "1" and, on
                                                // success, sets is_featured to "0".
                                                setFeatureUnFeature(member.getAsString("user_id"), "unfeature", position);
                                            }

                                            @Override
                                            public void NegativeMethod(DialogInterface alert, int id) {
                                            }
                                        });
                                    else
                                        SmartUtils.getConfirmDialog(JomUserFriendsActivity.this, getString(R.string.nav_feature_this), getString(R.string.sure_to_featured), getString(R.string.friend_confirm), getString(R.string.friend_cancel), false, new AlertMagnatic() {

                                            @Override
                                            public void PositiveMethod(DialogInterface alert, int id) {
                                                setFeatureUnFeature(member.getAsString("user_id"), "feature", position);
                                            }

                                            @Override
                                            public void NegativeMethod(DialogInterface alert, int id) {
                                            }
                                        });
                                    return true;
                                } else if (item.getItemId() == R.id.action_ban_user) {
                                    SmartUtils.getConfirmDialog(JomUserFriendsActivity.this, getString(R.string.nav_ban_user), getString(R.string.sure_to_ban_user), getString(R.string.friend_confirm), getString(R.string.friend_cancel), false, new AlertMagnatic() {

                                        @Override
                                        public void PositiveMethod(DialogInterface alert, int id) {
                                            // Confirming removes the member's row from the list
                                            // once the ban request returns 200.
                                            banFriend(member.getAsString("user_id"), position);
                                        }

                                        @Override
                                        public void NegativeMethod(DialogInterface alert, int id) {
                                        }
                                    });
                                    return true;
                                }
                                // Returning false tells PopupMenu that this listener did not
                                // handle the item.
                                return false;
                            }
                        });
                        popupMenu.show();
                    }
                });

                viewHolder.btnAddAsFriend.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The button's action follows the same status codes as its label: "4"
                        // opens the add dialog, "2" cancels the sent request, "1" opens the
                        // unfriend dialog, and "3" does nothing.
                        if (member.getAsString("friendship_status").equalsIgnoreCase("4")) {
                            ShowNewFriendDialog(member, position);
                        } else if (member.getAsString("friendship_status").equalsIgnoreCase("2")) {
                            CancelFriendRequest(member, position);
                        } else if (member.getAsString("friendship_status").equalsIgnoreCase("1")) {
                            ShowUnFriendDialog(member, position);
                        }
                    }
                });

                // Tapping the card opens the profile only when profile_access is "1"; otherwise
                // the tap is ignored.
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (member.getAsString("profile_access").equalsIgnoreCase("1"))
                            gotoProfile(member.getAsString("user_id"));
                    }
                });
            } else
                ((ProgressViewHolder) holder).progressBar.setIndeterminate(true);
        }

        @Override
        public int getItemCount() {
            // Counts the footer entry too, so the footer row exists exactly while its null entry
            // is in membersData.
            return membersData.size();
        }

        /**
         * Holds the views of one member card, looked up once per created holder and reused on
         * every bind.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public RoundedImageView imgFriend;
            public ImageView imgOnlineStatus;
            public SmartTextView txtFriendName, txtMutualFriend, txtAddAsFriend;
            public ImageView btnOptions;
            public CardView btnAddAsFriend;

            public ViewHolder(View itemView) {
                super(itemView);
                imgFriend = (RoundedImageView) itemView.findViewById(R.id.imgFriend);
                imgOnlineStatus = (ImageView) itemView.findViewById(R.id.imgOnlineStatus);
                txtFriendName = (SmartTextView) itemView.findViewById(R.id.txtFriendName);
                txtMutualFriend = (SmartTextView) itemView.findViewById(R.id.txtMutualFriend);
                btnOptions = (ImageView) itemView.findViewById(R.id.btnOptions);
                btnAddAsFriend = (CardView) itemView.findViewById(R.id.btnAddAsFriend);
                txtAddAsFriend = (SmartTextView) itemView.findViewById(R.id.txtAddAsFriend);
            }
        }

        /**
         * Holder for the footer layout; onBindViewHolder sets its progress bar to indeterminate
         * because no progress amount is known while a page loads.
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
