/*
 * Shows a paged list of notifications fetched from the server and lets the user open each one, or
 * answer group invitations and join requests straight from its row. Each time the fragment becomes
 * visible, getNotifications resets the lastID cursor, sends the first request and rebuilds
 * notificationsData from the response's type1 and type2 arrays. The scroll listener then asks for
 * further type2 pages, sending last_id as the id of the last row received. The isCalling and
 * isHasNextPage flags are shared by both paths: they hold the scroll listener to one page request
 * at a time and stop paging once a page comes back empty. RecyclerViewAdapter reads
 * notificationsData directly and treats a null entry as the loading footer, while addClickablePart
 * colors the name or title that each message mentions.
 */
package com.soltadex.deeplinkin;

import android.content.ContentValues;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.smart.caching.SmartCaching;
import com.smart.customviews.SmartButton;
import com.smart.customviews.SmartTextView;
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
 * Notification list using the RecyclerView
 */
public class JomNotificationsFragment extends SmartFragment {

    /**
     * Loads the actor avatars into the rows' ImageViews from onBindViewHolder. It is built in
     * initComponents, so it is null before the views are created.
     */
    private AQuery aQuery;
    /**
     * Turns a JSON array of notifications into a list of ContentValues, returned in a map under
     * the "notificationsTable" key. The first load and the paging path both call it with the same
     * table name and field list, so their rows share one shape.
     */
    private SmartCaching smartCaching;

    /**
     * Null until initComponents runs. setMenuVisibility checks it to tell whether the views exist
     * yet before starting a load.
     */
    private RecyclerView lstNotifications;
    /**
     * Kept as a field because the scroll listener asks it for the first visible position, the
     * visible child count and the item count on every scroll event.
     */
    private LinearLayoutManager linearLayoutManager;
    /**
     * A new instance is built on each first-page response with code 200 and set on the list. The
     * paging callbacks call their notify methods on whichever instance is current at that moment.
     */
    private RecyclerViewAdapter recyclerViewAdapter;

    /**
     * Backing rows for the adapter, which reads this field on every call instead of holding its
     * own copy, so a list replaced in getNotifications is seen on the next bind. A null entry
     * stands for the loading footer shown while a page request is out. Real rows are ContentValues
     * holding type, message, date, details and metadata values.
     */
    public ArrayList<ContentValues> notificationsData = new ArrayList<ContentValues>();

    /**
     * Mirrors the last value passed to setMenuVisibility, so prepareViews can start the load that
     * setMenuVisibility had to skip because the views were not built yet.
     */
    private boolean isFragmentVisible = false;
    /**
     * Starts true so the scroll listener sends no page request before the first load has answered.
     * It is set true when a page request goes out. It goes false again on any first-page response,
     * on a paging response with code 200, or on a paging error. As a result, scrolling has at most
     * one page request outstanding at a time.
     */
    private boolean isCalling = true;
    /**
     * Stays false until a first-page response arrives with code 200. It goes false again when a
     * page comes back with an empty type2 array, which ends paging until the next full reload.
     */
    private boolean isHasNextPage = false;
    /**
     * Paging cursor, sent as last_id. "0" asks for the start of the list. After each non-empty
     * type2 array it becomes the id of that array's last element: if a page ends with ids 41, 38,
     * 35, the next request sends last_id "35".
     */
    private String lastID = "0";

    @Override
    public int setLayoutId() {
        // Layout resource for this fragment's view. initComponents finds lstNotifications inside
        // it, so that id must exist in this layout.
        return R.layout.jom_notification_list;
    }

    /**
     * Builds the helpers and configures the list before any listener or load touches them.
     * setActionListeners and getNotifications both dereference lstNotifications and
     * linearLayoutManager, so this must run first.
     */
    @Override
    public void initComponents(View view) {
        // Both helpers take the activity, so they are built here rather than in field
        // initializers, where getActivity would still return null.
        aQuery = new AQuery(getActivity());
        smartCaching = new SmartCaching(getActivity());

        lstNotifications = (RecyclerView) view.findViewById(R.id.lstNotifications);
        // Declares that adapter changes never alter the RecyclerView's own size, so it can skip
        // remeasuring itself when the footer row is inserted or removed.
        lstNotifications.setHasFixedSize(true);
        linearLayoutManager = new LinearLayoutManager(getActivity());
        lstNotifications.setLayoutManager(linearLayoutManager);
    }

    @Override
    public void prepareViews(View view) {
        // setMenuVisibility may have run before the views existed and skipped the load. This picks
        // that load up once the views are ready, but only if the fragment is the one being shown.
        if(isFragmentVisible) {
            ((JomHomeActivity) getActivity()).updateFloatingView(3);
            getNotifications();
        }
    }

    /**
     * The framework calls this whenever the fragment becomes or stops being the shown page,
     * possibly before its views exist.
     */
    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);

        // Recorded even while the views are missing, so prepareViews can read it later.
        isFragmentVisible = menuVisible;

        // Each time the fragment becomes visible with its views in place, the first page is
        // fetched again. That resets lastID and replaces every row shown. The null check covers
        // calls that arrive before initComponents.
        if(menuVisible && lstNotifications!=null) {
            ((JomHomeActivity) getActivity()).updateFloatingView(3);
            getNotifications();
        }
    }

    /**
     * Wires the paging trigger. It depends on linearLayoutManager and on the flags that
     * getNotifications sets, so it has no effect until the first load has answered.
     */
    @Override
    public void setActionListeners(View view) {
        // Pagination Listener
        lstNotifications.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            // Runs after every scroll step. It only acts when the last row is in view and the
            // flags allow a new request.
            @Override
            public void onScrolled(final RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // These three values decide whether the last row is on screen. With 10 items, the
                // first visible at position 7 and 3 rows on screen, 7 + 3 = 10 reaches
                // totalItemCount, so a page may be requested.
                int firstVisibleItem = linearLayoutManager.findFirstVisibleItemPosition();
                int visibleItemCount = linearLayoutManager.getChildCount();
                int totalItemCount = linearLayoutManager.getItemCount();

                if ((firstVisibleItem + visibleItemCount) >= totalItemCount) {
                    // With 0 or 1 item no page is requested, so an empty or single-row list never
                    // starts paging.
                    if (totalItemCount > 1) {

                        // isCalling keeps a second request from going out while one is pending,
                        // since onScrolled fires many times during a single fling. isHasNextPage
                        // stops requests once the server has returned an empty page.
                        if(!isCalling) {
                            if(isHasNextPage) {
                                // Call the paging service
                                isCalling = true;

                                // The null row becomes the footer, because getItemViewType maps it
                                // to VIEW_PROGRESS. It has to stay the last entry, since both
                                // paging callbacks remove the last row to take it away.
                                notificationsData.add(null);

                                try {
                                    // RecyclerView throws if its adapter is notified from inside a
                                    // scroll callback such as onScrolled. The insert notice is
                                    // therefore posted to run after the current pass.
                                    recyclerView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // This is the index of the null just added: with 20
                                            // rows, the list holds 21 entries and the footer sits
                                            // at 20.
                                            recyclerViewAdapter.notifyItemInserted(notificationsData.size() - 1);
                                        }
                                    });
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // Names the columns whose values the adapter later parses as JSON
                                // text with new JSONObject. The same two names are passed to
                                // parseResponse for every page.
                                final String[] unNormalizedFields = {"details", "metadata"};

                                // Request options for SmartWebManager, keyed by its enum. The TAG,
                                // URL and body match the first-page request; only the last_id
                                // value differs.
                                HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> webRequestParams = new HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object>();
                                webRequestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, getActivity());
                                webRequestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
                                webRequestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "getNotifications");
                                // Every request in this class goes to the same domain URL. The
                                // server picks the action from extName, extView and extTask in the
                                // JSON body.
                                webRequestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);
                                JSONObject jsonObject = new JSONObject();
                                try {
                                    jsonObject.put("extName", "jomsocial");
                                    jsonObject.put("extView", "user");
                                    jsonObject.put("extTask", "notifications");

                                    JSONObject taskDataInfo = new JSONObject();
                                    try {
                                        // The cursor from the previous page tells the server where
                                        // the next page starts.
                                        taskDataInfo.put("last_id", lastID);
                                    } catch (Exception e) {
                                    }

                                    jsonObject.put("taskData", taskDataInfo);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                webRequestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, jsonObject);
                                // Runs once the page request completes. The footer is removed
                                // before any new rows are appended, so the null never ends up in
                                // the middle of the list.
                                webRequestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
                                    @Override
                                    public void onResponseReceived(JSONObject jsonObject, boolean isFromCache, int responseCode) {
                                        // Hide footer
                                        notificationsData.remove(notificationsData.size() - 1);
                                        // After the removal, the size equals the footer's old
                                        // index. For example, 21 entries with the footer at 20
                                        // become 20 entries, so position 20 is reported removed.
                                        recyclerViewAdapter.notifyItemRemoved(notificationsData.size());

                                        if (responseCode == 200) {
                                            // A 200 or onResponseError re-enables paging. After any
                                            // other code isCalling stays true, and
                                            // scrolling sends no more page requests until
                                            // getNotifications completes and resets it.
                                            isCalling = false;

                                            JSONArray dataArray = null;
                                            try {
                                                JSONObject data = jsonObject.getJSONObject("data");
                                                // Pages read only type2. The type1 array is used
                                                // only by the first load.
                                                dataArray = data.getJSONArray("type2");

                                                if (dataArray != null && dataArray.length() > 0) {
                                                    // Taken from the raw array before parsing, so the
                                                    // next request continues after the last item of this
                                                    // page.
                                                    lastID = dataArray.getJSONObject(dataArray.length() - 1).getString("id");
                                                    HashMap<String, ArrayList<ContentValues>> cachingData = smartCaching.parseResponse(data.getJSONArray("type2"), "notificationsTable", unNormalizedFields);
                                                    // New rows go after the existing ones, where the
                                                    // footer used to be. notifyDataSetChanged then
                                                    // redraws every visible row.
                                                    notificationsData.addAll(cachingData.get("notificationsTable"));
                                                    recyclerViewAdapter.notifyDataSetChanged();
                                                } else {
                                                    // An empty page ends paging. Scrolling sends nothing
                                                    // more until getNotifications sets isHasNextPage
                                                    // again.
                                                    isHasNextPage = false;
                                                }
                                            } catch (JSONException e) {
                                                // A missing data object or type2 array lands here,
                                                // leaving lastID and isHasNextPage as they were.
                                                e.printStackTrace();
                                            }
                                        }

                                        try {
                                            // The response can arrive after the fragment has left
                                            // its activity, when getActivity returns null; the
                                            // cast and call are skipped then. This runs for every
                                            // response code.
                                            if (getActivity() != null)
                                                ((JomHomeActivity) getActivity()).updateTabLayout();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    @Override
                                    public void onResponseError() {
                                        // The footer goes and paging reopens, so a later scroll can ask again.
                                        notificationsData.remove(notificationsData.size() - 1);
                                        recyclerViewAdapter.notifyItemRemoved(notificationsData.size());
                                        isCalling = false;
                                    }
                                });
                                // Queues the request. The listener above runs when it completes,
                                // and until then isCalling blocks further paging.
                                SmartWebManager.getInstance(getActivity()).addToRequestQueueMultipart(webRequestParams, null, "", false);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Loads the first page from scratch, rebuilds notificationsData and attaches a new adapter.
     * Both prepareViews and setMenuVisibility call it whenever the fragment is shown with its
     * views ready.
     */
    private void getNotifications() {
        // The dialog stays up until a response or an error arrives; both callbacks hide it.
        SmartUtils.showLoadingDialog(getActivity());
        // Reset so the request asks for the start of the list. The response then moves the cursor
        // from its type2 array.
        lastID = "0";

        final String[] unNormalizedFields = {"details", "metadata"};

        HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> webRequestParams = new HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object>();
        webRequestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, getActivity());
        webRequestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
        webRequestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "getNotifications");
        webRequestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("extName", "jomsocial");
            jsonObject.put("extView", "user");
            jsonObject.put("extTask", "notifications");

            JSONObject taskDataInfo = new JSONObject();
            try {
                taskDataInfo.put("last_id", lastID);
            } catch (Exception e) {
            }

            jsonObject.put("taskData", taskDataInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        webRequestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, jsonObject);
        webRequestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
            // Handles the first page for any response code. It clears the paging guard and the
            // dialog whether or not rows were loaded.
            @Override
            public void onResponseReceived(JSONObject jsonObject, boolean isFromCache, int responseCode) {
                // Cleared for every response code, before the code is checked, so the scroll
                // listener may page once the first request has been answered.
                isCalling = false;

                if(responseCode == 200) {
                    try {
                        // Assumes more pages exist until a paging response returns an empty type2
                        // array.
                        isHasNextPage = true;

                        JSONObject data = jsonObject.getJSONObject("data");
                        JSONArray dataArray = data.getJSONArray("type1");
                        // A fresh list, so rows from earlier loads and any footer left over from
                        // paging are dropped. If type1 is empty, this empty list is kept and the
                        // type2 rows go into it.
                        notificationsData = new ArrayList<>();
                        if (dataArray != null && dataArray.length() > 0) {
                            HashMap<String, ArrayList<ContentValues>> cachingData = smartCaching.parseResponse(dataArray, "notificationsTable", unNormalizedFields);
                            // Replaces the empty list with the list parseResponse returned. The
                            // type2 rows are then appended to that same list.
                            notificationsData = cachingData.get("notificationsTable");
                        }

                        // type1 rows come first and never move the cursor. Only type2 sets lastID,
                        // so paging continues after the last type2 item.
                        dataArray = data.getJSONArray("type2");
                        if (dataArray != null && dataArray.length() > 0) {
                            // Same cursor rule as in paging: the id of the last type2 element, for
                            // example "35" when the array ends with id 35.
                            lastID = dataArray.getJSONObject(dataArray.length() - 1).getString("id");
                            HashMap<String, ArrayList<ContentValues>> cachingData = smartCaching.parseResponse(dataArray, "notificationsTable", unNormalizedFields);
                            notificationsData.addAll(cachingData.get("notificationsTable"));
                        }

                        // A new adapter is attached after every successful load, so the list is
                        // drawn from the rebuilt rows. The paging callbacks then notify this
                        // instance.
                        recyclerViewAdapter = new RecyclerViewAdapter();
                        lstNotifications.setAdapter(recyclerViewAdapter);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Hidden for a 200 response and for any other code alike.
                SmartUtils.hideLoadingDialog();

                try {
                    if(getActivity()!=null)
                        ((JomHomeActivity)getActivity()).updateTabLayout();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onResponseError() {
                // Only the dialog is handled here. isCalling, isHasNextPage and the rows keep
                // their earlier values.
                SmartUtils.hideLoadingDialog();
            }
        });
        SmartWebManager.getInstance(getActivity()).addToRequestQueueMultipart(webRequestParams, null, "", false);
    }

    /**
     * Adapter over notificationsData with two row kinds: a notification row, and a progress footer
     * for each null entry. Binding a row also wires navigation on tap. For invitation and
     * join-request types it wires Accept and Reject buttons, which call the server and drop the
     * row on success.
     */
    private class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * View type codes returned by getItemViewType and checked in onCreateViewHolder.
         */
        private final int VIEW_ITEM = 1;
        private final int VIEW_PROGRESS = 0;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder vh;
            // Any type other than VIEW_ITEM gets the footer layout, and VIEW_PROGRESS is the only
            // other value getItemViewType returns.
            if (viewType == VIEW_ITEM) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.jom_notification_list_item, parent, false);
                vh = new ViewHolder(v);
            } else {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.jom_footer, parent, false);
                vh = new ProgressViewHolder(v);
            }
            return vh;
        }

        @Override
        public int getItemViewType(int position) {
            // A null entry is the footer that the scroll listener adds while a page loads.
            return notificationsData.get(position) != null ? VIEW_ITEM : VIEW_PROGRESS;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            if (holder instanceof ViewHolder) {
                ViewHolder viewHolder = (ViewHolder) holder;

                // Alternates the row backgrounds: positions 0, 2 and 4 are gray, and 1, 3 and 5
                // are white. Because position counts every row, removing one row shifts the colors
                // of the rows after it on the next redraw.
                if (position % 2 == 0) {
                    viewHolder.lnrNotificationView.setBackgroundResource(R.color.notificationListGray);
                } else {
                    viewHolder.lnrNotificationView.setBackgroundResource(R.color.white);
                }

                final ContentValues currentRow = notificationsData.get(position);

                try {
                    // metadata holds JSON text, and actor_avatar is the image URL inside it. A
                    // parse failure or a missing key is logged, and the image is left unloaded.
                    JSONObject objRecord = new JSONObject(currentRow.getAsString("metadata"));
                    // AQuery's image(url, memCache, fileCache) loads the URL into imgUser, with
                    // both memory and file caching turned on.
                    aQuery.id(viewHolder.imgUser).image(objRecord.getString("actor_avatar"), true, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // A new listener is set on each bind, so a recycled view always opens the row it
                // currently shows.
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // details supplies the ids passed to each screen, and metadata
                            // supplies the titles. Any missing key raises a JSONException, which
                            // is caught below, and then nothing opens.
                            JSONObject objRecord = new JSONObject(currentRow.getAsString("details"));
                            JSONObject objMetaData = new JSONObject(currentRow.getAsString("metadata"));
                            String actId = "", actorId = "";
                            if(objRecord.has("actID"))
                                actId = objRecord.getString("actID");
                            if(objRecord.has("actorID"))
                                actorId = objRecord.getString("actorID");

                            // The screen is chosen by type, compared case-insensitively. The first
                            // two ifs and the following else-if chain test disjoint sets of types,
                            // so at most one activity starts per tap. A type found in none of them
                            // does nothing.
                            if (currentRow.getAsString("type").equalsIgnoreCase("profile.activity.add.comment") ||
                                    currentRow.getAsString("type").equalsIgnoreCase("profile.activity.reply.comment")) {
                                Intent i = new Intent(getActivity(), JomNotificationsDetailsActivity.class);
                                i.putExtra("ACTIVITY_ID", objRecord.getString("actID"));
                                startActivity(i);
                            }

                            if (currentRow.getAsString("type").equalsIgnoreCase("profile.like")) {
                                Intent i = new Intent(getActivity(), JomProfileActivity.class);
                                i.putExtra("IN_USERID", objRecord.getString("actorID"));
                                startActivity(i);
                            }

                            // Event types open the event screen, with the event id taken from
                            // details and the title from metadata.
                            if (currentRow.getAsString("type").equalsIgnoreCase("events.wall.create") ||
                                    currentRow.getAsString("type").equalsIgnoreCase("groups.create.event") ||
                                    currentRow.getAsString("type").equalsIgnoreCase("events.invitation.approved") ||
                                    currentRow.getAsString("type").equalsIgnoreCase("event.notify.creator") ||
                                    currentRow.getAsString("type").equalsIgnoreCase("events.activity.add.comment") ||
                                    currentRow.getAsString("type").equalsIgnoreCase("events.wall.create") ||
                                    currentRow.getAsString("type").equalsIgnoreCase("events.submit.wall.comment") ||
                                    currentRow.getAsString("type").equalsIgnoreCase("events.activity.reply.comment") ||
                                    currentRow.getAsString("type").equalsIgnoreCase("events.sendmail")) {
                                Intent i = new Intent(getActivity(), JomEventDetailActivity.class);
                                i.putExtra("IN_EVENT_ID", objRecord.getString("eventID"));
                                i.putExtra("IN_EVENT_TITLE", objMetaData.getString("event_title"));
                                startActivity(i);
                            } else if (currentRow.getAsString("type").equalsIgnoreCase("groups.wall.create") ||
                                    currentRow.getAsString("type").equalsIgnoreCase("groups.member.approved") ||
                                    currentRow.getAsString("type").equalsIgnoreCase("groups.activity.add.comment") ||
                                    currentRow.getAsString("type").equalsIgnoreCase("groups.sendmail") ||
                                    currentRow.getAsString("type").equalsIgnoreCase("groups.notify.creator")) {
                                Intent i = new Intent(getActivity(), JomGroupDetailActivity.class);
                                i.putExtra("IN_GROUP_ID", objRecord.getString("groupID"));
                                i.putExtra("IN_GROUP_TITLE", objMetaData.getString("group_name"));
                                startActivity(i);
                            } else if (currentRow.getAsString("type").equalsIgnoreCase("groups.create.discussion") ||
                                    currentRow.getAsString("type").equalsIgnoreCase("groups.discussion.reply") ||
                                    currentRow.getAsString("type").equalsIgnoreCase("groups.discussion.newfile")) {
                                // Discussion types need three values: the group id, the group name
                                // and the discussion id. A missing one stops the whole tap.
                                Intent i = new Intent(getActivity(), JomGroupDiscussionDetailsActivity.class);
                                i.putExtra("IN_GROUPID", objRecord.getString("groupID"));
                                i.putExtra("IN_GROUP_TITLE", objMetaData.getString("group_name"));
                                i.putExtra("IN_DISCUSSION_ID", objRecord.getString("discussionID"));
                                startActivity(i);
                            } else if (currentRow.getAsString("type").equalsIgnoreCase("groups.create.news")) {
                                Intent i = new Intent(getActivity(), JomGroupAnnouncementDetailsActivity.class);
                                i.putExtra("IN_GROUPID", objRecord.getString("groupID"));
                                i.putExtra("IN_GROUP_TITLE", objMetaData.getString("group_name"));
                                i.putExtra("IN_ANNOUNCEMENT_ID", objRecord.getString("announcementID"));
                                startActivity(i);
                            } else if (currentRow.getAsString("type").equalsIgnoreCase("inbox.create.message")) {
                                // Message notifications pass the chat id, the message id, the
                                // recipient count and the msgBody text, the last as the subject
                                // extra.
                                Intent i = new Intent(getActivity(), JomMessageConversations.class);
                                i.putExtra("IN_CHAT_ID", objRecord.getString("chat_id"));
                                i.putExtra("IN_MESSAGE_ID", objRecord.getString("messageID"));
                                i.putExtra("IN_RECIPIENT_COUNT", objRecord.getString("recipientCount"));
                                i.putExtra("IN_SUBJECT", objRecord.getString("msgBody"));
                                startActivity(i);
                            } else if (currentRow.getAsString("type").equalsIgnoreCase("friends.create.connection") ||
                                    currentRow.getAsString("type").equalsIgnoreCase("friends.request.connection")) {
                                Intent i = new Intent(getActivity(), JomProfileActivity.class);
                                if (currentRow.getAsString("type").equalsIgnoreCase("friends.create.connection") ||
                                        currentRow.getAsString("type").equalsIgnoreCase("friends.request.connection")) {
                                    i.putExtra("IN_USERID", objRecord.getString("actorID"));
                                }
                                startActivity(i);
                            } else if (currentRow.getAsString("type").equalsIgnoreCase("videos.tagging") ||
                                    currentRow.getAsString("type").equalsIgnoreCase("video.comment") ||
                                    currentRow.getAsString("type").equalsIgnoreCase("profile.status.update") ||
                                    currentRow.getAsString("type").equalsIgnoreCase("videos.like") ||
                                    currentRow.getAsString("type").equalsIgnoreCase("groups.create.video") ||
                                    currentRow.getAsString("type").equalsIgnoreCase("videos.reply.wall") ||
                                    currentRow.getAsString("type").equalsIgnoreCase("videos.submit.wall")) {
                                Intent i = new Intent(getActivity(), JomNotificationsDetailsActivity.class);
                                i.putExtra("ACTIVITY_ID", objRecord.getString("actID"));
                                startActivity(i);
                            } else if (currentRow.getAsString("type").equalsIgnoreCase("photos.submit.wall") ||
                                    currentRow.getAsString("type").equalsIgnoreCase("photos.reply.wall") ||
                                    currentRow.getAsString("type").equalsIgnoreCase("photos.tagging") ||
                                    currentRow.getAsString("type").equalsIgnoreCase("photos.like") ||
                                    currentRow.getAsString("type").equalsIgnoreCase("groups.create.album")) {
                                // Photo and album types open the album screen with albumID from
                                // details.
                                Intent i = new Intent(getActivity(), JomAlbumsDetailActivity.class);
                                i.putExtra("IN_USERID", "0");
                                i.putExtra("IN_ALBUM_ID", objRecord.getString("albumID"));
                                startActivity(i);
                            } else if (currentRow.getAsString("type").equalsIgnoreCase("comments.like") ||
                                    currentRow.getAsString("type").equalsIgnoreCase("profile.stream.like")) {
                                Intent i = new Intent(getActivity(), JomNotificationsDetailsActivity.class);
                                i.putExtra("ACTIVITY_ID", objRecord.getString("actID"));
                                startActivity(i);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                // Reset on every bind because rows are recycled. A view last used for an
                // invitation row would otherwise keep its buttons shown and its date hidden. The
                // type checks below switch them back for invitation types.
                viewHolder.lnrGroupInvitation.setVisibility(View.GONE);
                viewHolder.txtNotificationDate.setVisibility(View.VISIBLE);
                // message is HTML. Html.fromHtml turns it into styled text, and addClickablePart
                // colors the name or title it mentions. SPANNABLE stores the text so that its
                // spans stay attached.
                viewHolder.txtNotificationTitle.setText(addClickablePart(Html.fromHtml(currentRow.getAsString("message")), currentRow), TextView.BufferType.SPANNABLE);
                viewHolder.txtNotificationDate.setText(currentRow.getAsString("date"));

                // Invitation rows show Accept and Reject buttons in place of the date. If details
                // is not valid JSON, the constructor throws before the visibility changes, so the
                // row keeps its date and shows no buttons.
                if (currentRow.getAsString("type").equalsIgnoreCase("groups.invite")) {
                    try {
                        final JSONObject details = new JSONObject(currentRow.getAsString("details"));

                        viewHolder.txtNotificationDate.setVisibility(View.GONE);
                        viewHolder.lnrGroupInvitation.setVisibility(View.VISIBLE);

                        // Accept sends doAcceptRejectInvitation with the group id as uniqueID and
                        // type "1". The reject handler below sends the same task with type "0".
                        viewHolder.btnInvitationAccept.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The dialog covers the wait and is hidden in both callbacks.
                                SmartUtils.showLoadingDialog(getActivity());
                                HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> webRequestParams = new HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object>();
                                webRequestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, getActivity());
                                webRequestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
                                webRequestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "acceptGroupInvite");
                                webRequestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);
                                JSONObject jsonObject = new JSONObject();
                                try {
                                    jsonObject.put("extName", "jomsocial");
                                    jsonObject.put("extView", "group");
                                    jsonObject.put("extTask", "doAcceptRejectInvitation");

                                    JSONObject taskDataInfo = new JSONObject();
                                    try {
                                        // If details has no groupID, getString throws before
                                        // either put, so the request goes out with an empty
                                        // taskData.
                                        taskDataInfo.put("uniqueID", details.getString("groupID"));
                                        taskDataInfo.put("type", "1");
                                    } catch (Throwable tr) {
                                    }

                                    jsonObject.put("taskData", taskDataInfo);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                webRequestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, jsonObject);
                                webRequestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
                                    @Override
                                    public void onResponseReceived(JSONObject response, boolean isFromCache, int responseCode) {
                                        if (responseCode == 200) {
                                            // On code 200 the row at the bound position is removed
                                            // and the whole list is redrawn. Any other code leaves
                                            // the row and its buttons in place.
                                            notificationsData.remove(position);
                                            notifyDataSetChanged();
                                        }
                                        SmartUtils.hideLoadingDialog();
                                    }

                                    @Override
                                    public void onResponseError() {
                                        SmartUtils.hideLoadingDialog();
                                    }
                                });
                                SmartWebManager.getInstance(getActivity()).addToRequestQueueMultipart(webRequestParams, null, "", true);
                            }
                        });

                        // Reject for a group invitation uses the same task and ids as Accept, with
                        // type "0".
                        viewHolder.btnInvitationReject.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                SmartUtils.showLoadingDialog(getActivity());
                                HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> webRequestParams = new HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object>();
                                webRequestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, getActivity());
                                webRequestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
                                webRequestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "rejectGroupInvite");
                                webRequestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);
                                JSONObject jsonObject = new JSONObject();
                                try {
                                    jsonObject.put("extName", "jomsocial");
                                    jsonObject.put("extView", "group");
                                    jsonObject.put("extTask", "doAcceptRejectInvitation");

                                    JSONObject taskDataInfo = new JSONObject();
                                    try {
                                        taskDataInfo.put("uniqueID", details.getString("groupID"));
                                        taskDataInfo.put("type", "0");
                                    } catch (Throwable tr) {
                                    }

                                    jsonObject.put("taskData", taskDataInfo);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                webRequestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, jsonObject);
                                webRequestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
                                    @Override
                                    public void onResponseReceived(JSONObject response, boolean isFromCache, int responseCode) {
                                        if (responseCode == 200) {
                                            notificationsData.remove(position);
                                            notifyDataSetChanged();
                                        }
                                        SmartUtils.hideLoadingDialog();
                                    }

                                    @Override
                                    public void onResponseError() {
                                        SmartUtils.hideLoadingDialog();
                                    }
                                });
                                SmartWebManager.getInstance(getActivity()).addToRequestQueueMultipart(webRequestParams, null, "", true);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (currentRow.getAsString("type").equalsIgnoreCase("groups.invite")) {
                    try {
                        final JSONObject details = new JSONObject(currentRow.getAsString("details"));

                        viewHolder.txtNotificationDate.setVisibility(View.GONE);
                        viewHolder.lnrGroupInvitation.setVisibility(View.VISIBLE);

                        viewHolder.btnInvitationAccept.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                SmartUtils.showLoadingDialog(getActivity());
                                HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> webRequestParams = new HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object>();
                                webRequestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, getActivity());
                                webRequestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
                                webRequestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "acceptPendingEvent");
                                webRequestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);
                                JSONObject jsonObject = new JSONObject();
                                try {
                                    jsonObject.put("extName", "jomsocial");
                                    jsonObject.put("extView", "group");
                                    jsonObject.put("extTask", "doAcceptRejectInvitation");

                                    JSONObject taskDataInfo = new JSONObject();
                                    try {
                                        taskDataInfo.put("uniqueID", details.getString("groupID"));
                                        taskDataInfo.put("type", "1");
                                    } catch (Throwable tr) {
                                    }

                                    jsonObject.put("taskData", taskDataInfo);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                webRequestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, jsonObject);
                                webRequestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
                                    @Override
                                    public void onResponseReceived(JSONObject response, boolean isFromCache, int responseCode) {
                                        if (responseCode == 200) {
                                            notificationsData.remove(position);
                                            notifyDataSetChanged();
                                        }
                                        SmartUtils.hideLoadingDialog();
                                    }

                                    @Override
                                    public void onResponseError() {
                                        SmartUtils.hideLoadingDialog();
                                    }
                                });
                                SmartWebManager.getInstance(getActivity()).addToRequestQueueMultipart(webRequestParams, null, "", true);
                            }
                        });

                        viewHolder.btnInvitationReject.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                SmartUtils.showLoadingDialog(getActivity());
                                HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> webRequestParams = new HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object>();
                                webRequestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, getActivity());
                                webRequestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
                                webRequestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "rejectPendingEvent");
                                webRequestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);
                                JSONObject jsonObject = new JSONObject();
                                try {
                                    jsonObject.put("extName", "jomsocial");
                                    jsonObject.put("extView", "group");
                                    jsonObject.put("extTask", "doAcceptRejectInvitation");

                                    JSONObject taskDataInfo = new JSONObject();
                                    try {
                                        taskDataInfo.put("uniqueID", details.getString("groupID"));
                                        taskDataInfo.put("type", "0");
                                    } catch (Throwable tr) {
                                    }

                                    jsonObject.put("taskData", taskDataInfo);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                webRequestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, jsonObject);
                                webRequestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
                                    @Override
                                    public void onResponseReceived(JSONObject response, boolean isFromCache, int responseCode) {
                                        if (responseCode == 200) {
                                            notificationsData.remove(position);
                                            notifyDataSetChanged();
                                        }
                                        SmartUtils.hideLoadingDialog();
                                    }

                                    @Override
                                    public void onResponseError() {
                                        SmartUtils.hideLoadingDialog();
                                    }
                                });
                                SmartWebManager.getInstance(getActivity()).addToRequestQueueMultipart(webRequestParams, null, "", true);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Join requests to a group show the same buttons. Accept calls approveMember and
                // Reject calls removeMember, each with the group id as uniqueID and the
                // requester's actorID as memberID.
                if (currentRow.getAsString("type").equalsIgnoreCase("groups.member.join")) {
                    try {
                        final JSONObject details = new JSONObject(currentRow.getAsString("details"));

                        viewHolder.txtNotificationDate.setVisibility(View.GONE);
                        viewHolder.lnrGroupInvitation.setVisibility(View.VISIBLE);

                        viewHolder.btnInvitationAccept.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                SmartUtils.showLoadingDialog(getActivity());
                                HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> webRequestParams = new HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object>();
                                webRequestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, getActivity());
                                webRequestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
                                webRequestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "approveGroupMember");
                                webRequestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);
                                JSONObject jsonObject = new JSONObject();
                                try {
                                    jsonObject.put("extName", "jomsocial");
                                    jsonObject.put("extView", "group");
                                    jsonObject.put("extTask", "approveMember");

                                    JSONObject taskDataInfo = new JSONObject();
                                    try {
                                        taskDataInfo.put("uniqueID", details.getString("groupID"));
                                        taskDataInfo.put("memberID", details.getString("actorID"));
                                    } catch (Throwable tr) {
                                    }
                                    jsonObject.put("taskData", taskDataInfo);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                webRequestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, jsonObject);
                                webRequestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
                                    @Override
                                    public void onResponseReceived(JSONObject response, boolean isFromCache, int responseCode) {
                                        // Success removes the request row. Any other code leaves
                                        // it, so the user can press again.
                                        if (responseCode == 200) {
                                            notificationsData.remove(position);
                                            notifyDataSetChanged();
                                        }
                                        SmartUtils.hideLoadingDialog();
                                    }

                                    @Override
                                    public void onResponseError() {
                                        SmartUtils.hideLoadingDialog();
                                    }
                                });
                                SmartWebManager.getInstance(getActivity()).addToRequestQueueMultipart(webRequestParams, null, "", true);
                            }
                        });

                        viewHolder.btnInvitationReject.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                SmartUtils.showLoadingDialog(getActivity());
                                HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> webRequestParams = new HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object>();
                                webRequestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, getActivity());
                                webRequestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
                                webRequestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "rejectGroupMember");
                                webRequestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);
                                JSONObject jsonObject = new JSONObject();
                                try {
                                    jsonObject.put("extName", "jomsocial");
                                    jsonObject.put("extView", "group");
                                    jsonObject.put("extTask", "removeMember");

                                    JSONObject taskDataInfo = new JSONObject();
                                    try {
                                        taskDataInfo.put("uniqueID", details.getString("groupID"));
                                        taskDataInfo.put("memberID", details.getString("actorID"));
                                    } catch (Throwable tr) {
                                    }

                                    jsonObject.put("taskData", taskDataInfo);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                webRequestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, jsonObject);
                                webRequestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
                                    @Override
                                    public void onResponseReceived(JSONObject response, boolean isFromCache, int responseCode) {
                                        if (responseCode == 200) {
                                            notificationsData.remove(position);
                                            notifyDataSetChanged();
                                        }
                                        SmartUtils.hideLoadingDialog();
                                    }

                                    @Override
                                    public void onResponseError() {
                                        SmartUtils.hideLoadingDialog();
                                    }
                                });
                                SmartWebManager.getInstance(getActivity()).addToRequestQueueMultipart(webRequestParams, null, "", true);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Event join requests follow the same pattern, with extView "event" and the event
                // id as uniqueID.
                if (currentRow.getAsString("type").equalsIgnoreCase("event.join.request")) {
                    try {
                        final JSONObject details = new JSONObject(currentRow.getAsString("details"));

                        viewHolder.txtNotificationDate.setVisibility(View.GONE);
                        viewHolder.lnrGroupInvitation.setVisibility(View.VISIBLE);

                        viewHolder.btnInvitationAccept.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                SmartUtils.showLoadingDialog(getActivity());
                                HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> webRequestParams = new HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object>();
                                webRequestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, getActivity());
                                webRequestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
                                webRequestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "approveEventMember");
                                webRequestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);
                                JSONObject jsonObject = new JSONObject();
                                try {
                                    jsonObject.put("extName", "jomsocial");
                                    jsonObject.put("extView", "event");
                                    jsonObject.put("extTask", "approveMember");

                                    JSONObject taskDataInfo = new JSONObject();
                                    try {
                                        taskDataInfo.put("uniqueID", details.getString("eventID"));
                                        taskDataInfo.put("memberID", details.getString("actorID"));
                                    } catch (Throwable tr) {
                                    }

                                    jsonObject.put("taskData", taskDataInfo);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                webRequestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, jsonObject);
                                webRequestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
                                    @Override
                                    public void onResponseReceived(JSONObject response, boolean isFromCache, int responseCode) {
                                        if (responseCode == 200) {
                                            notificationsData.remove(position);
                                            notifyDataSetChanged();
                                        }
                                        SmartUtils.hideLoadingDialog();
                                    }

                                    @Override
                                    public void onResponseError() {
                                        SmartUtils.hideLoadingDialog();
                                    }
                                });
                                SmartWebManager.getInstance(getActivity()).addToRequestQueueMultipart(webRequestParams, null, "", true);
                            }
                        });

                        // Reject for an event join request calls removeMember on the event, with
                        // the same uniqueID and memberID as Accept.
                        viewHolder.btnInvitationReject.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                SmartUtils.showLoadingDialog(getActivity());
                                HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> webRequestParams = new HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object>();
                                webRequestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, getActivity());
                                webRequestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
                                webRequestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "approveEventMember");
                                webRequestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);
                                JSONObject jsonObject = new JSONObject();
                                try {
                                    jsonObject.put("extName", "jomsocial");
                                    jsonObject.put("extView", "event");
                                    jsonObject.put("extTask", "removeMember");

                                    JSONObject taskDataInfo = new JSONObject();
                                    try {
                                        taskDataInfo.put("uniqueID", details.getString("eventID"));
                                        taskDataInfo.put("memberID", details.getString("actorID"));
                                    } catch (Throwable tr) {
                                    }

                                    jsonObject.put("taskData", taskDataInfo);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                webRequestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, jsonObject);
                                webRequestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
                                    @Override
                                    public void onResponseReceived(JSONObject response, boolean isFromCache, int responseCode) {
                                        if (responseCode == 200) {
                                            notificationsData.remove(position);
                                            notifyDataSetChanged();
                                        }
                                        SmartUtils.hideLoadingDialog();
                                    }

                                    @Override
                                    public void onResponseError() {
                                        SmartUtils.hideLoadingDialog();
                                    }
                                });
                                SmartWebManager.getInstance(getActivity()).addToRequestQueueMultipart(webRequestParams, null, "", true);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (holder instanceof ProgressViewHolder) {
                ProgressViewHolder progressViewHolder = (ProgressViewHolder) holder;

                // The footer spinner has no progress value. Indeterminate makes it animate until a
                // paging callback removes the row.
                progressViewHolder.progressBar.setIndeterminate(true);
            }
        }

        @Override
        public int getItemCount() {
            // Counts the footer null too, so the footer takes a position while a page loads.
            return notificationsData.size();
        }

        /**
         * Holds a notification row's views, looked up once when the holder is created and reused
         * on every bind.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public LinearLayout lnrNotificationView;
            public ImageView imgUser;
            public SmartTextView txtNotificationTitle, txtNotificationDate;
            /**
             * Container for the Accept and Reject buttons. It is visible only for invitation and
             * join-request rows.
             */
            public LinearLayout lnrGroupInvitation;
            public SmartButton btnInvitationAccept, btnInvitationReject;

            public ViewHolder(View itemView) {
                super(itemView);

                lnrNotificationView = (LinearLayout) itemView.findViewById(R.id.lnrNotificationView);
                imgUser = (ImageView) itemView.findViewById(R.id.imgUser);
                txtNotificationTitle = (SmartTextView) itemView.findViewById(R.id.txtNotificationTitle);
                txtNotificationDate = (SmartTextView) itemView.findViewById(R.id.txtNotificationDate);

                lnrGroupInvitation = (LinearLayout) itemView.findViewById(R.id.lnrGroupInvitation);
                btnInvitationAccept = (SmartButton) itemView.findViewById(R.id.btnInvitationAccept);
                btnInvitationReject = (SmartButton) itemView.findViewById(R.id.btnInvitationReject);
            }
        }

        /**
         * Holder for the footer row; only its spinner is touched when bound.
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
     * Returns the message with the first occurrence of one metadata value colored in the accent
     * color. It uses actor_name for profile, friend and comment-like types, event_title for event
     * types, group_name for group types, video_title for video types and album_name for photo
     * types. Other types get an uncolored copy. Any exception, such as invalid metadata or a
     * missing key, makes it return null.
     */
    private SpannableStringBuilder addClickablePart(Spanned str, ContentValues currentRow) {
        try {
            SpannableStringBuilder ssb = null;

            String strMessage = str.toString();
            // Built from the Spanned rather than the plain string, so spans that came from the
            // HTML, such as bold, are kept. strMessage is used only for searching.
            ssb = new SpannableStringBuilder(str);

            JSONObject objRecord = new JSONObject(currentRow.getAsString("metadata"));
            // Logs the whole row at verbose level before choosing the value to color.
            Log.v("@@@@@DATATATATA", currentRow.toString());

            if (currentRow.getAsString("type").equalsIgnoreCase("profile.like") || currentRow.getAsString("type").equalsIgnoreCase("profile.status.update") ||
                    currentRow.getAsString("type").equalsIgnoreCase("profile.stream.like") || currentRow.getAsString("type").equalsIgnoreCase("profile.activity.add.comment") ||
                    currentRow.getAsString("type").equalsIgnoreCase("profile.activity.reply.comment") || currentRow.getAsString("type").equalsIgnoreCase("friends.create.connection") ||
                    currentRow.getAsString("type").equalsIgnoreCase("friends.request.connection") || currentRow.getAsString("type").equalsIgnoreCase("comments.like")) {
                // Checked first because indexOf returns -1 when the text is absent, which would
                // hand setSpan a negative start.
                if (strMessage.contains(objRecord.getString("actor_name"))) {
                    // Only the first match is colored; a later repeat of the same name stays
                    // plain.
                    ssb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.accent)), strMessage.indexOf(objRecord.getString("actor_name")),
                            strMessage.indexOf(objRecord.getString("actor_name")) + objRecord.getString("actor_name").length(), 0);
                }
            } else if (currentRow.getAsString("type").equalsIgnoreCase("events.wall.create") ||
                    currentRow.getAsString("type").equalsIgnoreCase("groups.create.event") ||
                    currentRow.getAsString("type").equalsIgnoreCase("events.invitation.approved") ||
                    currentRow.getAsString("type").equalsIgnoreCase("event.notify.creator") ||
                    currentRow.getAsString("type").equalsIgnoreCase("events.activity.add.comment") ||
                    currentRow.getAsString("type").equalsIgnoreCase("events.wall.create") ||
                    currentRow.getAsString("type").equalsIgnoreCase("events.submit.wall.comment") ||
                    currentRow.getAsString("type").equalsIgnoreCase("events.activity.reply.comment") ||
                    currentRow.getAsString("type").equalsIgnoreCase("events.invite") ||
                    currentRow.getAsString("type").equalsIgnoreCase("event.join.request") ||
                    currentRow.getAsString("type").equalsIgnoreCase("events.sendmail")) {
                if (strMessage.contains(objRecord.getString("event_title"))) {
                    ssb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.accent)), strMessage.indexOf(objRecord.getString("event_title")),
                            strMessage.indexOf(objRecord.getString("event_title")) + objRecord.getString("event_title").length(), 0);
                }
            } else if (currentRow.getAsString("type").equalsIgnoreCase("groups.wall.create") ||
                    currentRow.getAsString("type").equalsIgnoreCase("groups.member.approved") ||
                    currentRow.getAsString("type").equalsIgnoreCase("groups.activity.add.comment") ||
                    currentRow.getAsString("type").equalsIgnoreCase("groups.invite") ||
                    currentRow.getAsString("type").equalsIgnoreCase("groups.member.join") ||
                    currentRow.getAsString("type").equalsIgnoreCase("groups.sendmail") ||
                    currentRow.getAsString("type").equalsIgnoreCase("groups.notify.creator")) {
                // For the message "Team Blue joined Chess Club" with group_name "Chess Club",
                // indexOf gives 17, so the colored span runs from 17 to 27.
                if (strMessage.contains(objRecord.getString("group_name"))) {
                    ssb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.accent)), strMessage.indexOf(objRecord.getString("group_name")),
                            strMessage.indexOf(objRecord.getString("group_name")) + objRecord.getString("group_name").length(), 0);
                }
            } else if (currentRow.getAsString("type").equalsIgnoreCase("videos.tagging") ||
                    currentRow.getAsString("type").equalsIgnoreCase("video.comment") ||
                    currentRow.getAsString("type").equalsIgnoreCase("videos.like") ||
                    currentRow.getAsString("type").equalsIgnoreCase("groups.create.video") ||
                    currentRow.getAsString("type").equalsIgnoreCase("videos.reply.wall") ||
                    currentRow.getAsString("type").equalsIgnoreCase("videos.submit.wall")) {
                if (strMessage.contains(objRecord.getString("video_title"))) {
                    ssb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.accent)), strMessage.indexOf(objRecord.getString("video_title")),
                            strMessage.indexOf(objRecord.getString("video_title")) + objRecord.getString("video_title").length(), 0);
                }
            } else if (currentRow.getAsString("type").equalsIgnoreCase("photos.submit.wall") ||
                    currentRow.getAsString("type").equalsIgnoreCase("photos.reply.wall") ||
                    currentRow.getAsString("type").equalsIgnoreCase("photos.tagging") ||
                    currentRow.getAsString("type").equalsIgnoreCase("photos.like") ||
                    currentRow.getAsString("type").equalsIgnoreCase("groups.create.album")) {
                // Album types use album_name. A message that does not contain it is returned with
                // only its HTML styling.
                if (strMessage.contains(objRecord.getString("album_name"))) {
                    ssb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.accent)), strMessage.indexOf(objRecord.getString("album_name")),
                            strMessage.indexOf(objRecord.getString("album_name")) + objRecord.getString("album_name").length(), 0);
                }
            }

            return ssb;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public View setLayoutView() {
        // Returns null; this fragment supplies its layout only through the resource id from
        // setLayoutId.
        return null;
    }
}
