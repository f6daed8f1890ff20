/*
 * Shows a paged list of members from the jomsocial friend/members task and lets the user send a
 * friend request from a row. prepareViews calls getMembersList, which resets paging and asks for
 * the first page. A 200 reply parses the "member" array into ContentValues rows, replaces
 * membersData, creates the adapter and opens scroll paging through isCalling. The scroll listener
 * then appends a null footer row, asks for the next page, and on reply drops the footer and
 * appends the new rows. ShowNewFriendDialog posts an addfriend request and, on 200, marks that
 * row's friendship_status as "2".
 */
package com.soltadex.deeplinkin;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.smart.caching.SmartCaching;
import com.smart.common.IjoomerPagingProvider;
import com.smart.customviews.RoundedImageView;
import com.smart.customviews.SmartEditText;
import com.smart.customviews.SmartTextView;
import com.smart.framework.SmartApplication;
import com.smart.framework.SmartUtils;
import com.smart.webservice.SmartWebManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class JomAllMemberFollowerActivity extends JomMasterActivity {

    /**
     * Turns each JSON member array into ContentValues rows filed under the table name
     * "allMembersTable"; both list requests read their rows back from the returned map under that
     * same key.
     */
    private SmartCaching smartCaching;
    /**
     * Loads the avatar images into each row and into the add-friend dialog.
     */
    private AQuery aQuery;
    private RecyclerView rvResultList;
    private RecyclerViewAdapter recyclerViewAdapter;

    private LinearLayoutManager linearLayoutManager;
    /**
     * Holds the page number sent with each list request and whether another page exists; each 200
     * list reply resets it from pageLimit and total.
     */
    private IjoomerPagingProvider pagingProvider;
    /**
     * Read only by manageAppBar, to decide whether the toolbar gets a subtitle.
     */
    private String IN_USERID;
    /**
     * Starts true so scroll paging stays blocked until the first page arrives. A 200 response or a
     * failed page request sets it false; after a 204 or any other code it stays true, and no
     * further page is requested.
     */
    private boolean isCalling = true;
    /**
     * The one data source for the adapter, the scroll listener and the friend dialog. A null entry
     * is the loading footer and only ever sits at the end. The first page replaces the whole list
     * and later pages append to it, so earlier positions keep pointing at the same member.
     */
    private ArrayList<ContentValues> membersData = new ArrayList<>();

    @Override
    public void initComponents() {
        super.initComponents();

        try{
            // The fallback "0" is used when the extra is missing or reading the intent throws.
            // manageAppBar treats "0" as having no user to name in the subtitle.
            IN_USERID = getIntent().getStringExtra("IN_USERID") == null ? "0" : getIntent().getStringExtra("IN_USERID");

        }catch (Exception e){
            IN_USERID = "0";
            e.printStackTrace();
        }

        aQuery = new AQuery(JomAllMemberFollowerActivity.this);
        smartCaching = new SmartCaching(JomAllMemberFollowerActivity.this);
        // Created here so that getMembersList, run from prepareViews, can reset it before the
        // first request.
        pagingProvider = new IjoomerPagingProvider(this);

        // set Item List
        this.rvResultList = (RecyclerView) findViewById(R.id.rvResultList);
        // Item inserts and removals at the end do not change the RecyclerView's own bounds, so
        // they need no relayout of the view itself.
        rvResultList.setHasFixedSize(true);
        // Kept in a field because the scroll listener reads visible and total positions from it on
        // every scroll event.
        linearLayoutManager = new LinearLayoutManager(this);
        rvResultList.setLayoutManager(linearLayoutManager);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The shared reload flag is only cleared here; the list is not fetched again on resume and
        // keeps what it already shows.
        if (SmartUtils.isReloadRequired()) {
            SmartUtils.setIsReloadRequired(false);
        }
    }


    @Override
    public void prepareViews() {
        super.prepareViews();
        // Only the first page is fetched here; every later page comes from the scroll listener.
        getMembersList();
    }

    @Override
    public void setActionListeners() {
        super.setActionListeners();
        // Uses recyclerViewAdapter, which exists only after the first page succeeds; isCalling
        // stays true until then, so no paging call can reach a null adapter.
        rvResultList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int firstVisibleItem, totalVisibleItemCount, totalItemCount;
                firstVisibleItem = linearLayoutManager.findFirstVisibleItemPosition();
                totalVisibleItemCount = linearLayoutManager.getChildCount();
                totalItemCount = linearLayoutManager.getItemCount();

                // Fires when the last row is on screen. For example, with the first visible item
                // at 12, 8 rows visible and 20 in all, 12 + 8 >= 20 triggers a load. Requiring
                // more than one item keeps an empty or one-row list from paging.
                if (firstVisibleItem + totalVisibleItemCount >= totalItemCount && totalItemCount > 1) {
                    // onScrolled runs many times for one fling, so isCalling is set before
                    // anything else to block duplicate requests until this page answers.
                    if (!isCalling && pagingProvider.hasNextPage()) {
                        isCalling = true;
                        // The null entry becomes the spinner footer, because getItemViewType maps
                        // null to VIEW_PROGRESS.
                        membersData.add(null);

                        try {
                            // The notify is posted to run after this callback, because the
                            // RecyclerView may not accept adapter change notices while it is still
                            // handling a scroll pass.
                            recyclerView.post(new Runnable() {
                                public void run() {
                                    recyclerViewAdapter.notifyItemInserted(membersData.size() - 1);
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        final String[] unNormalizedFields = {"adminAccess"};
                        HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> requestMap = new HashMap<>();
                        requestMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, JomAllMemberFollowerActivity.this);
                        requestMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
                        requestMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);
                        // Same body as the first-page request; only pageNO differs, taken from
                        // pagingProvider as advanced by the last reply.
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("extName", "jomsocial");
                            jsonObject.put("extView", "friend");
                            jsonObject.put("extTask", "members");

                            JSONObject taskData = new JSONObject();
                            // If reading the page number throws, the request still goes out, just
                            // without pageNO.
                            try {
                                taskData.put("pageNO", pagingProvider.getPageNo());
                            } catch (Throwable ignore) {
                            }
                            jsonObject.put("taskData", taskData);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        requestMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, jsonObject);

                        requestMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
                            @Override
                            public void onResponseReceived(JSONObject jsonObject, boolean fromCache, int responseCode) {

                                // The footer is removed first, whatever the response code, on the
                                // rule that it is the last entry. With 21 entries and the footer
                                // at index 20, the list drops to 20 and position 20 is reported
                                // removed.
                                membersData.remove(membersData.size() - 1);
                                recyclerViewAdapter.notifyItemRemoved(membersData.size());

                                // For 204 or any other non-200 code, isCalling stays true, so
                                // scrolling asks for no more pages.
                                if (responseCode == 200) {
                                    isCalling = false;
                                    try {
                                        // These values decide what hasNextPage and getPageNo
                                        // return at the next scroll.
                                        pagingProvider.setPagingParams(jsonObject.getInt("pageLimit"), jsonObject.getInt("total"));

                                        HashMap<String, ArrayList<ContentValues>> allCachedNotificationData = smartCaching.
                                                parseResponse(jsonObject.getJSONArray("member"), "allMembersTable", unNormalizedFields);

                                        membersData.addAll(allCachedNotificationData.get("allMembersTable"));
                                        // The insert starts at the new size minus the number
                                        // added. For example, with 20 rows and 10 new ones, the
                                        // size becomes 30 and the range starts at 20 with a count
                                        // of 10.
                                        recyclerViewAdapter.notifyItemRangeInserted(membersData.size() - allCachedNotificationData.get("allMembersTable").size(), allCachedNotificationData.get("allMembersTable").size());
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
                        // The request is queued on the shared manager; the reply comes back
                        // through the listener set just above.
                        SmartWebManager.getInstance(getApplicationContext()).
                                addToRequestQueueMultipart(requestMap, null, "", false);
                    }
                }

            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void manageAppBar(ActionBar actionBar, Toolbar toolbar, ActionBarDrawerToggle actionBarDrawerToggle) {

        // The title is the same in both branches; only a real user id adds the IN_USERNAME extra
        // as the subtitle.
        if (!IN_USERID.equals("0")){
            toolbar.setTitle(getString(R.string.AllMembers));
            toolbar.setSubtitle(getIntent().getStringExtra("IN_USERNAME"));
        }else {
            toolbar.setTitle(getString(R.string.AllMembers));
        }

        // With IN_PROFILE true, the drawer is switched off and the navigation icon becomes an up
        // arrow that closes this screen, running any shared-element return transition.
        if (getIntent().getBooleanExtra("IN_PROFILE", false)) {
            disableSideMenu();
            actionBar.setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                                                     public void onClick(View view) {
                                                         supportFinishAfterTransition();
                                                     }
                                                 }
            );
        }
    }

    @Override
    public int getLayoutID() {
        return R.layout.jom_advance_search_result_list;
    }

    // <editor-fold defaultstate="collapsed" desc="Get Members">
    private void getMembersList() {

        // Both listener methods hide this dialog on every outcome, so it cannot stay up after a
        // reply or an error.
        SmartUtils.showLoadingDialog(this);

        // Resetting before getPageNo makes this request start from the provider's restored page,
        // not from one left behind by earlier paging.
        pagingProvider.restorePagingSettings();

        final String[] unNormalizedFields = {"adminAccess"};
        HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> requestMap = new HashMap<>();
        requestMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, this);
        requestMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
        requestMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("extName", "jomsocial");
            jsonObject.put("extView", "friend");
            jsonObject.put("extTask", "members");

            JSONObject taskData = new JSONObject();
            try {
                taskData.put("pageNO", pagingProvider.getPageNo());
            } catch (Throwable ignore) {
            }
            jsonObject.put("taskData", taskData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        requestMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, jsonObject);
        requestMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(JSONObject jsonObject, boolean fromCache, int responseCode) {
                // This is the only place that first sets isCalling false, which lets the scroll
                // listener start paging.
                if (responseCode == 200) {
                    isCalling = false;
                    try {

                        pagingProvider.setPagingParams(jsonObject.getInt("pageLimit"), jsonObject.getInt("total"));

                        HashMap<String, ArrayList<ContentValues>> allCachedNotificationData = smartCaching.
                                parseResponse(jsonObject.getJSONArray("member"), "allMembersTable", unNormalizedFields);

                        // The list reference is replaced, not filled, and the adapter is made only
                        // now, so the adapter is bound to the parsed rows from its first pass.
                        membersData = allCachedNotificationData.get("allMembersTable");
                        recyclerViewAdapter = new RecyclerViewAdapter();
                        rvResultList.setAdapter(recyclerViewAdapter);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }else if (responseCode == 204) {
                    SmartUtils.tong(JomAllMemberFollowerActivity.this, "No Match Found");
                }
                SmartUtils.hideLoadingDialog();

            }

            @Override
            public void onResponseError() {
                // On a network error, only the loading dialog is cleared; no adapter is set and
                // paging stays blocked.
                SmartUtils.hideLoadingDialog();
            }
        });
        SmartWebManager.getInstance(getApplicationContext()).
                addToRequestQueueMultipart(requestMap, null, "", false);
    }
    // </editor-fold>

    private class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * getItemViewType returns these two values; onCreateViewHolder picks a layout from them.
         */
        private final int VIEW_ITEM = 1;
        private final int VIEW_PROGRESS = 0;

        @Override
        @NonNull
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder;
            // Real member rows inflate the member layout; the null placeholder gets the footer
            // layout with a progress bar.
            if (viewType == VIEW_ITEM) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.jom_friend_list_item_follow, parent, false);
                viewHolder = new ViewHolder(v);
            } else {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.jom_footer, parent, false);
                viewHolder = new ProgressViewHolder(v);
            }
            return viewHolder;
        }

        @Override
        public int getItemViewType(int position) {
            // A null entry is the only thing that marks the footer, so membersData must never hold
            // null anywhere but its last slot.
            return membersData.get(position) != null ? VIEW_ITEM : VIEW_PROGRESS;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof ViewHolder) {

                final ViewHolder viewHolder = (ViewHolder) holder;
                final ContentValues member = membersData.get(position);

                // In AQuery's image call, the two true arguments allow memory and file caching of
                // the avatar.
                aQuery.id(viewHolder.imgFriend).image(member.getAsString("user_avatar"), true, true);
                viewHolder.txtFriendName.setText(member.getAsString("user_name"));
                try {

                    // Joining with "" turns a missing field into the text "null", so the checks
                    // below test for "null" as well as for an empty string.
                    String Domain = ""+member.getAsString("field_donaine_dactivite");
                    String Poste = ""+member.getAsString("FIELD_POSTE_OCUPPE");

                    // The domain line is shown with its label prefix only when the field holds
                    // real text; otherwise it is removed from the layout.
                    if (Domain!=null && !Domain.equalsIgnoreCase("")&& !Domain.equalsIgnoreCase("null")) {
                        viewHolder.txtDomainName.setText("Domaine d'activité : "+Domain);
                        viewHolder.txtDomainName.setVisibility(View.VISIBLE);
                    }else {
                        viewHolder.txtDomainName.setVisibility(View.GONE);
                    }

                    if (Poste!=null && !Poste.equalsIgnoreCase("")&& !Poste.equalsIgnoreCase("null")) {
                        viewHolder.txtPost.setText(""+Poste);
                        viewHolder.txtPost.setVisibility(View.VISIBLE);
                    }else {
                        viewHolder.txtPost.setVisibility(View.GONE);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }

                // "1" selects the online background; any other value gets the offline one.
                if (member.getAsString("user_online").equalsIgnoreCase("1")) {
                    viewHolder.imgOnlineStatus.setBackgroundResource(R.drawable.user_online_bg);
                } else {
                    viewHolder.imgOnlineStatus.setBackgroundResource(R.drawable.user_offline_bg);
                }

                // Status "1" means already friends, "2" means request sent, "4" means can add. Any
                // other value leaves the label as the layout or the last row bound to this holder
                // set it.
                if (member.getAsString("friendship_status").equalsIgnoreCase("1")) {
                    viewHolder.txtAddAsFriend.setText(getString(R.string.is_friend));
                } else if (member.getAsString("friendship_status").equalsIgnoreCase("2")) {
                    viewHolder.txtAddAsFriend.setText(getString(R.string.friend_request_sent));
                } else if (member.getAsString("friendship_status").equalsIgnoreCase("4")) {
                    viewHolder.txtAddAsFriend.setText(getString(R.string.add_as_friend));

                }

                // Each flag shows its control only when it equals "1"; a missing flag becomes
                // "null" and hides it.
                String showAddAsFriendText = ""+member.getAsString("show_add_as_friend_text");
                String showFollowIcon = ""+member.getAsString("show_follow_icon");
                String showAddAsFriendIcon = ""+member.getAsString("show_add_as_friend_icon");

                if (showAddAsFriendText.equalsIgnoreCase("1")){
                    viewHolder.btnAddAsFriend.setVisibility(View.VISIBLE);
                }else {
                    viewHolder.btnAddAsFriend.setVisibility(View.GONE);
                }

                if (showFollowIcon.equalsIgnoreCase("1")){
                    viewHolder.img_add_follower.setVisibility(View.VISIBLE);
                }else {
                    viewHolder.img_add_follower.setVisibility(View.GONE);
                }

                // This check runs after the text-button check on purpose: when the add-user icon
                // is shown, the text button is hidden even if its own flag asked for it.
                if (showAddAsFriendIcon.equalsIgnoreCase("1")){
                    viewHolder.img_add_user.setVisibility(View.VISIBLE);
                    viewHolder.btnAddAsFriend.setVisibility(View.GONE);
                }else {
                    viewHolder.img_add_user.setVisibility(View.GONE);
                }


                // Only status "4" opens the dialog; status "1" or "2" does nothing. The bound
                // position is passed on so that a successful request can update this row.
                viewHolder.btnAddAsFriend.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (member.getAsString("friendship_status").equalsIgnoreCase("4")) {
                            ShowNewFriendDialog(member, position);
                        } else if (member.getAsString("friendship_status").equalsIgnoreCase("2")) {
                        } else if (member.getAsString("friendship_status").equalsIgnoreCase("1")) {
                        }
                    }
                });
                viewHolder.img_add_user.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (member.getAsString("friendship_status").equalsIgnoreCase("4")) {
                            ShowNewFriendDialog(member, position);
                        } else if (member.getAsString("friendship_status").equalsIgnoreCase("2")) {
                        } else if (member.getAsString("friendship_status").equalsIgnoreCase("1")) {
                        }
                    }
                });
                // The follow icon shows only a toast; it sends nothing.
                viewHolder.img_add_follower.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Toast.makeText(JomAllMemberFollowerActivity.this, "Comming Soon!", Toast.LENGTH_SHORT).show();
                    }
                });

                // A row tap opens the profile only when user_profile is "1".
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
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
            // The count includes the footer placeholder while a page is loading.
            return membersData.size();
        }

        /**
         * Looks up the row's views once when the row is inflated, so binding does not search the
         * layout again.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {

            public RoundedImageView imgFriend;
            public ImageView imgOnlineStatus, img_add_follower, img_add_user;
            public SmartTextView txtFriendName, txtAddAsFriend, txtDomainName, txtPost;
            public CardView btnAddAsFriend;

            public ViewHolder(View itemView) {
                super(itemView);

                imgFriend = (RoundedImageView) itemView.findViewById(R.id.imgFriend);
                imgOnlineStatus = (ImageView) itemView.findViewById(R.id.imgOnlineStatus);
                txtFriendName = (SmartTextView) itemView.findViewById(R.id.txtFriendName);
                btnAddAsFriend = (CardView) itemView.findViewById(R.id.btnAddAsFriend);
                txtAddAsFriend = (SmartTextView) itemView.findViewById(R.id.txtAddAsFriend);
                txtDomainName = (SmartTextView) itemView.findViewById(R.id.txtDomainName);
                txtPost = (SmartTextView) itemView.findViewById(R.id.txtPost);
                img_add_follower = (ImageView) itemView.findViewById(R.id.img_add_follower);
                img_add_user = (ImageView) itemView.findViewById(R.id.img_add_user);

            }
        }

        /**
         * Holds the footer's progress bar, which onBindViewHolder sets to indeterminate.
         */
        public class ProgressViewHolder extends RecyclerView.ViewHolder {

            public ProgressBar progressBar;

            public ProgressViewHolder(View itemView) {
                super(itemView);
                progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
            }
        }
    }

    /**
     * The position stays valid while the dialog is open, because paging only adds and removes
     * entries at the end of membersData. The dialog shows the member's avatar and name, plus a
     * field for an optional message.
     */
    private void ShowNewFriendDialog( final ContentValues member, final int position) {

        View mView = LayoutInflater.from(JomAllMemberFollowerActivity.this).inflate(R.layout.jom_add_as_friend_dialog, null);
        final RoundedImageView imgMember = (RoundedImageView) mView.findViewById(R.id.imgMember);
        SmartTextView txtAddFriendTitle = (SmartTextView) mView.findViewById(R.id.txtAddFriendTitle);
        final SmartEditText edtAddFriendMessage = (SmartEditText) mView.findViewById(R.id.edtAddFriendMessage);

        (aQuery.id(imgMember)).image(member.getAsString("user_avatar"), true, true);
        txtAddFriendTitle.setText("Add " + member.getAsString("user_name") + getResources().getString(R.string.jom_add_friend_intro_desc));

        AlertDialog.Builder builder = new AlertDialog.Builder(JomAllMemberFollowerActivity.this, R.style.AppCompatAlertDialogStyle).
                setTitle(getString(R.string.dialog_add_new_friend))
                .setPositiveButton(getString(R.string.add_friend), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The choice dialog is closed before the request so that the loading
                        // dialog alone covers the wait.
                        dialog.cancel();

                        SmartUtils.showLoadingDialog(JomAllMemberFollowerActivity.this);

                        HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> requestMap = new HashMap<>();
                        requestMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, JomAllMemberFollowerActivity.this);
                        requestMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
                        requestMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "addFriend");
                        requestMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("extName", "jomsocial");
                            jsonObject.put("extView", "friend");
                            jsonObject.put("extTask", "addfriend");

                            JSONObject taskData = new JSONObject();
                            try {
                                taskData.put("memberId", member.getAsString("user_id"));
                                // An empty message is replaced by the hint text, so the request
                                // always carries a message.
                                if (!TextUtils.isEmpty(edtAddFriendMessage.getText().toString()))
                                    taskData.put("message", edtAddFriendMessage.getText().toString());
                                else
                                    taskData.put("message", getString(R.string.add_friend_message_hint));
                            } catch (Throwable ignore) {
                            }
                            jsonObject.put("taskData", taskData);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        requestMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, jsonObject);

                        requestMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
                            @Override
                            public void onResponseReceived(JSONObject jsonObject, boolean fromCache, int responseCode) {
                                if (responseCode == 200) {
                                    // Setting the status to "2" makes the rebind label the row as
                                    // request sent, and its buttons then do nothing when tapped.
                                    membersData.get(position).put("friendship_status", "2");
                                    // This rebinds every visible row, not only the one that
                                    // changed.
                                    recyclerViewAdapter.notifyDataSetChanged();
                                }
                                // The loading dialog is hidden whatever the response code; a
                                // non-200 reply leaves the row unchanged.
                                SmartUtils.hideLoadingDialog();
                            }

                            @Override
                            public void onResponseError() {
                                SmartUtils.hideLoadingDialog();
                            }
                        });
                        SmartWebManager.getInstance(getApplicationContext()).
                                addToRequestQueueMultipart(requestMap, null, "", true);
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        builder.setView(mView);
        AlertDialog dialog = builder.create();
        // Back or an outside tap closes the dialog without sending any request.
        dialog.setCancelable(true);
        dialog.show();
    }
}
