/*
 * Shows a paged list of community members fetched from the server, and lets the user send a friend
 * request or open a member's profile. getMembersList loads the first page, parses the "member"
 * array through SmartCaching into ContentValues rows, and installs a fresh adapter over
 * membersData. The scroll listener appends later pages when the bottom of the list is reached.
 * membersData and isCalling are shared by these paths and by the adapter: a null row stands for
 * the loading footer, and isCalling blocks page requests while one is pending. ShowNewFriendDialog
 * posts an add-friend request and marks the row as pending when it succeeds.
 */
package com.soltadex.deeplinkin;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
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
import com.smart.framework.SmartFragment;
import com.smart.framework.SmartUtils;
import com.smart.webservice.SmartWebManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class JomAllMembersFragment extends SmartFragment {
    private AQuery aQuery;
    private SmartCaching smartCaching;
    private IjoomerPagingProvider pagingProvider;
    private SmartTextView txtHeader;
    private RecyclerView rvResultList;
    /**
     * Starts true so scrolling cannot request a page before the first load answers. It becomes
     * false after a 200 response or a next-page error, and true again while a next-page request is
     * in flight.
     */
    private boolean isCalling = true;
    /**
     * Rows in display order, one ContentValues per member, plus a trailing null while a next page
     * loads. The adapter reads this list directly, so every change to it here is followed by a
     * matching notify call.
     */
    private ArrayList<ContentValues> membersData = new ArrayList<>();
    private LinearLayoutManager linearLayoutManager;
    private RecyclerViewAdapter recyclerViewAdapter;
    private String IN_USERID;

    @Override
    public int setLayoutId() {
        return R.layout.jom_new_fragment;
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
        txtHeader = (SmartTextView) view.findViewById(R.id.txtHeader);
        rvResultList = (RecyclerView) view.findViewById(R.id.rvResultList);
        // Tells RecyclerView that adapter changes do not alter its own size, so inserting or
        // removing the footer row does not force the parent to lay out again.
        rvResultList.setHasFixedSize(true);
        // Kept in a field because the scroll listener reads its visible positions to detect the
        // bottom of the list.
        linearLayoutManager = new LinearLayoutManager(getActivity());
        rvResultList.setLayoutManager(linearLayoutManager);

    }

    @Override
    public void prepareViews(View view) {

        // The first page is requested once the views exist; later full reloads come only from
        // onResume.
        getMembersList();

    }

    private void getMembersList() {
        SmartUtils.showLoadingDialog(getActivity());
        // Paging state is restored before getPageNo is read at the request-building step below, so
        // the request carries the restored page number.
        pagingProvider.restorePagingSettings();

        // Passed to parseResponse as the list of fields it should not normalize; the scroll path
        // builds the same array for its own parse.
        final String[] unNormalizedFields = {"adminAccess"};

        HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> parameters = new HashMap<>();
        parameters.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, getActivity());
        parameters.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
        // Every call in this class posts to the same domain URL; the server tells the operations
        // apart by extName, extView and extTask in the body.
        parameters.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);

        JSONObject dataParams = new JSONObject();
        try {
            dataParams.put("extName", "jomsocial");
            dataParams.put("extView", "friend");
            dataParams.put("extTask", "members");
            JSONObject jData = new JSONObject();
            try {

                // Any failure while adding the page number is swallowed, which leaves taskData
                // without pageNO.
                jData.put("pageNO", pagingProvider.getPageNo());

            } catch (Throwable e) {
            }
            dataParams.put("taskData", jData);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        parameters.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, dataParams);
        parameters.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(JSONObject response, boolean isComplete, int responseCode) {
                if (responseCode == 200) {

                    // Cleared before parsing, so scroll paging is unlocked even if the parsing
                    // below throws.
                    isCalling = Boolean.FALSE;
                    try {
                        // pageLimit and total are handed to the provider, and hasNextPage later
                        // decides from them whether the scroll path may fetch more.
                        pagingProvider.setPagingParams(response.getInt("pageLimit"), response.getInt("total"));


                        HashMap<String, ArrayList<ContentValues>> hashMap = smartCaching.parseResponse(response.getJSONArray("member"), "allMembersTable", unNormalizedFields);
                        // The whole list is replaced rather than appended to, so a reload from
                        // onResume starts again from this page's rows.
                        membersData = hashMap.get("allMembersTable");

                        // A new adapter is created on each successful load. The scroll path uses
                        // recyclerViewAdapter, and it is safe to do so only because isCalling
                        // stays true until this line has run.
                        recyclerViewAdapter = new RecyclerViewAdapter();
                        rvResultList.setAdapter(recyclerViewAdapter);


                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else if (responseCode == 204) {
                    // A 204 means the server found no members; the list keeps whatever it showed
                    // before.
                    SmartUtils.tong(getActivity(), "No Match Found");
                }
                // Hidden for every status code; codes other than 200 and 204 leave the list
                // unchanged.
                SmartUtils.hideLoadingDialog();
            }

            @Override
            public void onResponseError() {
                // Only the dialog is dismissed here. isCalling keeps its value, so a failed first
                // load leaves scroll paging locked.
                SmartUtils.hideLoadingDialog();

            }
        });
        SmartWebManager.getInstance(getActivity()).addToRequestQueueMultipart(parameters, null, "", false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // SmartUtils holds a shared reload flag. It is cleared before the reload so that a later
        // resume does not fetch again unless something sets it anew.
        if (SmartUtils.isReloadRequired()) {
            SmartUtils.setIsReloadRequired(false);
            getMembersList();
        }
    }

    @Override
    public void setActionListeners(View view) {
        rvResultList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull final RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int pastVisibleItems = linearLayoutManager.findFirstVisibleItemPosition();
                int visibleItemCount = linearLayoutManager.getChildCount();
                int totalItemCount = linearLayoutManager.getItemCount();
                // Reached the bottom when the first visible index plus the visible child count
                // covers every item. For example, with first visible 10, 5 children and 15 items,
                // 10 + 5 >= 15. The check totalItemCount > 1 excludes an empty list and a list
                // holding only the footer.
                if ((pastVisibleItems + visibleItemCount) >= totalItemCount && totalItemCount > 1) {
                    //we have reached the bottom
                    if (!isCalling && pagingProvider.hasNextPage()) {
                        // Set before the footer is added, so the many onScrolled calls that follow
                        // skip this block until the response comes back.
                        isCalling = Boolean.TRUE;
                        // a null entry is shown as the loading footer
                        membersData.add(null);
                        try {
                            // The insert notification is posted rather than called directly,
                            // because RecyclerView rejects adapter change notifications made
                            // during a scroll callback.
                            recyclerView.post(new Runnable() {
                                @Override
                                public void run() {
                                    // size - 1 is the index of the null footer row that was just
                                    // appended.
                                    recyclerViewAdapter.notifyItemInserted(membersData.size() - 1);
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // The request body is built the same way as in getMembersList; only the
                        // handling of the response differs.
                        final String[] unNormalizedFields = {"adminAccess"};

                        HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> parameters = new HashMap<>();
                        parameters.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, getActivity());
                        parameters.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
                        parameters.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);

                        JSONObject dataParams = new JSONObject();
                        try {
                            dataParams.put("extName", "jomsocial");
                            dataParams.put("extView", "friend");
                            dataParams.put("extTask", "members");
                            JSONObject jData = new JSONObject();
                            try {

                                jData.put("pageNO", pagingProvider.getPageNo());

                            } catch (Throwable e) {
                            }
                            dataParams.put("taskData", jData);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        parameters.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, dataParams);
                        parameters.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
                            @Override
                            public void onResponseReceived(JSONObject response, boolean isComplete, int responseCode) {

                                // The footer is removed first, for every response code, so the
                                // null row never stays in the list. After the removal, the size
                                // equals the old footer index: with 20 members plus the footer,
                                // the size drops from 21 to 20 and row 20 is reported as removed.
                                membersData.remove(membersData.size() - 1);
                                recyclerViewAdapter.notifyItemRemoved(membersData.size());

                                if (responseCode == 200) {
                                    // Only a 200 unlocks paging. Any other code leaves isCalling
                                    // true, and no further page is requested.
                                    isCalling = Boolean.FALSE;
                                    try {

                                        pagingProvider.setPagingParams(response.getInt("pageLimit"), response.getInt("total"));
                                        HashMap<String, ArrayList<ContentValues>> hashMap = smartCaching.parseResponse(response.getJSONArray("member"), "allMembersTable", unNormalizedFields);
                                        membersData.addAll(hashMap.get("allMembersTable"));
                                        // The start index is the new size minus the number of
                                        // added rows. With 20 rows and 10 new ones, the size
                                        // becomes 30 and the range inserted is 20 to 29, with a
                                        // count of 10.
                                        recyclerViewAdapter.notifyItemRangeInserted(membersData.size() - hashMap.get("allMembersTable").size(), hashMap.get("allMembersTable").size());


                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            @Override
                            public void onResponseError() {
                                // The footer goes and paging reopens, so a later scroll can ask again.
                                membersData.remove(membersData.size() - 1);
                                // Uses the same index arithmetic as the success path: the size
                                // after removal is the old footer index.
                                recyclerViewAdapter.notifyItemRemoved(membersData.size());
                                isCalling = false;
                            }
                        });
                        SmartWebManager.getInstance(getActivity()).addToRequestQueueMultipart(parameters, null, "", false);

                    }
                }
            }
        });
    }

    /**
     * Opens the profile screen and passes the member id as the IN_USERID extra; the id is also
     * written to the verbose log.
     */
    public void gotoProfile(String inUSERID) {
        Intent intent = new Intent(getActivity(), JomProfileActivity.class);
        Log.v("@@@@INUSERID", inUSERID);
        intent.putExtra("IN_USERID",inUSERID);
        startActivity(intent);
    }

    /**
     * position is the row index captured when the row was bound; on success it selects the row in
     * membersData to mark as pending.
     */
    private void ShowNewFriendDialog(final ContentValues member, final int position) {
        View addFriendDialog = LayoutInflater.from(getActivity()).inflate(R.layout.jom_add_as_friend_dialog, null);

        final RoundedImageView imgMember = (RoundedImageView) addFriendDialog.findViewById(R.id.imgMember);
        SmartTextView txtAddFriendTitle = (SmartTextView) addFriendDialog.findViewById(R.id.txtAddFriendTitle);
        final SmartEditText edtAddFriendMessage = (SmartEditText) addFriendDialog.findViewById(R.id.edtAddFriendMessage);

        // AQuery loads the avatar with both its memory-cache and file-cache flags set.
        aQuery.id(imgMember).image(member.getAsString("user_avatar"), true, true);
        // The title is the member's name followed by a string resource, joined with no separator.
        txtAddFriendTitle.setText(
                "Add " + member.getAsString("user_name") + getResources().getString(R.string.jom_add_friend_intro_desc));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle)
                .setTitle(getString(R.string.dialog_add_new_friend))
                .setPositiveButton(getString(R.string.add_friend), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The choice dialog is closed before the loading dialog appears, so the
                        // two are never shown together.
                        dialog.cancel();
                        SmartUtils.showLoadingDialog(getActivity());
                        HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> parameters = new HashMap<>();
                        parameters.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, getActivity());
                        parameters.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
                        // Unlike the member-list calls, this request carries the tag "addFriend".
                        parameters.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "addFriend");
                        parameters.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);
                        JSONObject dataParams = new JSONObject();
                        try {
                            dataParams.put("extName", "jomsocial");
                            dataParams.put("extView", "friend");
                            dataParams.put("extTask", "addfriend");
                            JSONObject jData = new JSONObject();

                            try {
                                jData.put("memberId", member.getAsString("user_id"));
                                // A blank message is replaced by the hint string, so the server
                                // always receives a message.
                                if (!TextUtils.isEmpty(edtAddFriendMessage.getText().toString()))
                                    jData.put("message", edtAddFriendMessage.getText().toString());
                                else
                                    jData.put("message", getString(R.string.add_friend_message_hint));

                            } catch (Throwable e) {
                            }
                            dataParams.put("taskData", jData);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        parameters.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, dataParams);
                        parameters.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
                            @Override
                            public void onResponseReceived(JSONObject response, boolean isComplete, int responseCode) {

                                if (responseCode == 200) {
                                    // Marks the cached row "2". onBindViewHolder then shows it as
                                    // request sent, and the click handlers no longer open this
                                    // dialog for it.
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
                        SmartWebManager.getInstance(getActivity()).addToRequestQueueMultipart(parameters, null, "", true);
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        builder.setView(addFriendDialog);
        AlertDialog alertDialog = builder.create();
        // The dialog can be dismissed with Back, which sends no request.
        alertDialog.setCancelable(Boolean.TRUE);
        alertDialog.show();
    }

    /**
     * Reads membersData from the fragment directly, with no copy, so its count and rows always
     * match that list at the moment of binding.
     */
    private class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * The values returned by getItemViewType: 1 for a member row and 0 for the null footer
         * row.
         */
        private final int VIEW_ITEM = 1;
        private final int VIEW_PROGRESS = 0;

        @Override
        @NonNull
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder vh;
            if (viewType == VIEW_ITEM) {
                View v1 = LayoutInflater.from(parent.getContext()).inflate(R.layout.jom_friend_list_item_follow, parent, false);
                vh = new ViewHolder(v1);
            } else {
                View v2 = LayoutInflater.from(parent.getContext()).inflate(R.layout.jom_footer, parent, false);
                vh = new ProgressViewHolder(v2);
            }
            return vh;
        }

        @Override
        public int getItemViewType(int position) {
            // A null entry is the loading footer, so any null in membersData is drawn as a
            // progress row.
            return membersData.get(position) != null ? VIEW_ITEM : VIEW_PROGRESS;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
            // Dispatches on the holder class; it matches the view type because onCreateViewHolder
            // builds a ViewHolder only for VIEW_ITEM.
            if (holder instanceof ViewHolder) {
                ViewHolder viewHolder = (ViewHolder) holder;
                final ContentValues member = membersData.get(position);

                aQuery.id(viewHolder.imgFriend).image(member.getAsString("user_avatar"), true, true);
                viewHolder.txtFriendName.setText(member.getAsString("user_name"));

                try {
                    // Concatenating with "" turns a missing value into the string "null". That is
                    // why the checks below compare against "null", while their null test can never
                    // fail.
                    String domaineDactivite = "" + member.getAsString("field_donaine_dactivite");
                    String fieldPosteOccupe = "" + member.getAsString("FIELD_POSTE_OCUPPE");
                    if (domaineDactivite != null && !domaineDactivite.equalsIgnoreCase("") && !domaineDactivite.equalsIgnoreCase("null")) {
                        viewHolder.txtDomainName.setText("" + domaineDactivite);
                        viewHolder.txtDomainName.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.txtDomainName.setVisibility(View.GONE);
                    }
                    if (fieldPosteOccupe != null && !fieldPosteOccupe.equalsIgnoreCase("") && !fieldPosteOccupe.equalsIgnoreCase("null")) {
                        viewHolder.txtPost.setText("" + fieldPosteOccupe);
                        viewHolder.txtPost.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.txtPost.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // user_online, friendship_status and user_profile are read without the "" guard,
                // so each member row must carry these keys.
                if (member.getAsString("user_online").equalsIgnoreCase("1")) {
                    viewHolder.imgOnlineStatus.setBackgroundResource(R.drawable.user_online_bg);
                } else {
                    viewHolder.imgOnlineStatus.setBackgroundResource(R.drawable.user_offline_bg);
                }

                // Status 1 means already friends, 2 means a request was sent, and 4 means the
                // member can be added. Any other value leaves the text that a recycled view last
                // showed.
                if (member.getAsString("friendship_status").equalsIgnoreCase("1")) {
                    viewHolder.txtAddAsFriend.setText(getString(R.string.is_friend));
                } else if (member.getAsString("friendship_status").equalsIgnoreCase("2")) {
                    viewHolder.txtAddAsFriend.setText(getString(R.string.friend_request_sent));
                } else if (member.getAsString("friendship_status").equalsIgnoreCase("4")) {
                    viewHolder.txtAddAsFriend.setText(getString(R.string.add_as_friend));
                }
                String show_add_as_friend_text = "" + member.getAsString("show_add_as_friend_text");
                String show_follow_icon = "" + member.getAsString("show_follow_icon");
                String icon_add_as_friend_icon = "" + member.getAsString("show_add_as_friend_icon");
                if (show_add_as_friend_text.equalsIgnoreCase("1")) {
                    viewHolder.btnAddAsFriend.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.btnAddAsFriend.setVisibility(View.GONE);
                }
                if (show_follow_icon.equalsIgnoreCase("1")) {
                    viewHolder.btnAddAsFollower.setVisibility(View.VISIBLE);

                } else {
                    viewHolder.btnAddAsFollower.setVisibility(View.GONE);
                }
                // The icon flag wins over the text flag. When show_add_as_friend_icon is "1", the
                // icon button shows and btnAddAsFriend is hidden, even if show_add_as_friend_text
                // is "1".
                if (icon_add_as_friend_icon.equalsIgnoreCase("1")) {
                    viewHolder.btnAddUser.setVisibility(View.VISIBLE);
                    viewHolder.btnAddAsFriend.setVisibility(View.GONE);
                } else {
                    viewHolder.btnAddUser.setVisibility(View.GONE);
                }
                viewHolder.btnAddAsFriend.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only status 4 opens the request dialog; taps on rows with status 1 or 2
                        // do nothing.
                        if (member.getAsString("friendship_status").equalsIgnoreCase("4")) {
                            ShowNewFriendDialog(member, position);
                        } else if (member.getAsString("friendship_status").equalsIgnoreCase("2")) {

                        } else if (member.getAsString("friendship_status").equalsIgnoreCase("1")) {

                        }
                    }
                });
                viewHolder.btnAddUser.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Mirrors the btnAddAsFriend handler, so the icon and the text button lead
                        // to the same dialog.
                        if (member.getAsString("friendship_status").equalsIgnoreCase("4")) {
                            ShowNewFriendDialog(member, position);
                        } else if (member.getAsString("friendship_status").equalsIgnoreCase("2")) {

                        } else if (member.getAsString("friendship_status").equalsIgnoreCase("1")) {

                        }
                    }
                });

                viewHolder.btnAddAsFollower.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // This button only shows a toast; it sends no request.
                        Toast.makeText(getActivity(), "Comming Soon!", Toast.LENGTH_SHORT).show();
                    }
                });

                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The row opens a profile only when user_profile is "1"; otherwise the tap
                        // is ignored.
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
            // Includes the trailing null footer while a page loads, so that the footer gets a
            // position.
            return membersData.size();
        }

        /**
         * Holds the progress bar of the footer layout, which is created for VIEW_PROGRESS rows.
         */
        public class ProgressViewHolder extends RecyclerView.ViewHolder {
            public ProgressBar progressBar;

            public ProgressViewHolder(View v) {
                super(v);
                progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
            }
        }

        /**
         * Caches the views of one member row so that binding does not look them up again.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public RoundedImageView imgFriend;
            public ImageView imgOnlineStatus;
            public SmartTextView txtFriendName;
            public SmartTextView txtAddAsFriend;
            public SmartTextView txtDomainName;
            public SmartTextView txtPost;
            public ImageView img_add_follower;
            public ImageView img_add_user;
            public CardView btnAddAsFriend;
            public CardView btnAddUser;
            public CardView btnAddAsFollower;

            public ViewHolder(View itemView) {
                super(itemView);
                imgFriend = (RoundedImageView) itemView.findViewById(R.id.imgFriend);
                imgOnlineStatus = (ImageView) itemView.findViewById(R.id.imgOnlineStatus);
                txtFriendName = (SmartTextView) itemView.findViewById(R.id.txtFriendName);
                // The follower, add-user and add-friend buttons are the CardView containers, so
                // visibility and click handling apply to the whole card.
                btnAddAsFollower = (CardView) itemView.findViewById(R.id.img_add_follower_cardview);
                btnAddUser = (CardView) itemView.findViewById(R.id.img_add_user_cardview);
                btnAddAsFriend = (CardView) itemView.findViewById(R.id.btnAddAsFriend);
                txtAddAsFriend = (SmartTextView) itemView.findViewById(R.id.txtAddAsFriend);
                txtDomainName = (SmartTextView) itemView.findViewById(R.id.txtDomainName);
                txtPost = (SmartTextView) itemView.findViewById(R.id.txtPost);
                img_add_follower = (ImageView) itemView.findViewById(R.id.img_add_follower);
                img_add_user = (ImageView) itemView.findViewById(R.id.img_add_user);
            }
        }

    }
}
