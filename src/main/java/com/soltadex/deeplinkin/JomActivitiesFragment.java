/*
 * Shows a paged stream of wall activities in a RecyclerView backed by activitiesData, a list of
 * ContentValues rows. The adapter reads that list by position, and the request callbacks fill it
 * or patch it in place. getActivities resets paging and empties the list, then sendRequest asks
 * for a page; scrolling to the last row asks for the next page, and isCalling keeps two page
 * requests from running at once. A like toggle or a comment result changes one row and redraws it.
 * A single MediaPlayer plays one row's clip at a time, and playingPosition tells the bound rows
 * which one shows the pause icon.
 */
package com.soltadex.deeplinkin;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.smart.caching.SmartCaching;
import com.smart.common.IjoomerPagingProvider;
import com.smart.customviews.RoundedImageView;
import com.smart.customviews.SmartButton;
import com.smart.customviews.SmartTextView;
import com.smart.framework.SmartApplication;
import com.smart.framework.SmartFragment;
import com.smart.webservice.SmartWebManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The home screen's stream of wall activities: like and unlike, the comments (request code 4,
 * whose result updates the row's count), the likes, the place on a map, and a new post
 * (request code 3, whose result reloads the stream).
 */
public class JomActivitiesFragment extends SmartFragment {

    /**
     * Request codes told apart in onActivityResult: WALL_POST reloads the whole list, while
     * POST_COMMENT patches a single row.
     */
    private static final int WALL_POST = 3, POST_COMMENT = 4;

    private SmartButton btnPostOnWall;
    private RecyclerView rvActivities;
    private LinearLayoutManager linearLayoutManager;
    private RecyclerViewAdapter recyclerViewAdapter;
    /**
     * Rows in display order, and adapter positions index straight into this list, so every clear
     * or append here is followed by an adapter notify.
     */
    private ArrayList<ContentValues> activitiesData = new ArrayList<>();
    /**
     * Holds the page to fetch and whether more pages exist; getActivities resets it, and each
     * page's pageLimit and total update it.
     */
    private IjoomerPagingProvider pagingProvider;
    private SmartCaching smartCaching;
    private AQuery aQuery;
    /**
     * True from the start of sendRequest until its response or error arrives, so scrolling cannot
     * queue a second page request meanwhile.
     */
    private boolean isCalling;
    /** The clip of a post being played, and the row it belongs to (-1: none). */
    private MediaPlayer mediaPlayer;
    /**
     * Compared with each bound row's position to choose between the pause and play icons.
     */
    private int playingPosition = -1;

    @Override
    public int setLayoutId() {
        return R.layout.jom_activities_fragment;
    }

    @Override
    public View setLayoutView() {
        return null;
    }

    @Override
    public void initComponents(View root) {
        smartCaching = new SmartCaching(getActivity());
        pagingProvider = new IjoomerPagingProvider(getActivity());
        aQuery = new AQuery(getActivity());
        btnPostOnWall = (SmartButton) root.findViewById(R.id.btnPostOnWall);
        rvActivities = (RecyclerView) root.findViewById(R.id.rvActivities);
        linearLayoutManager = new LinearLayoutManager(getActivity());
        rvActivities.setLayoutManager(linearLayoutManager);
        // getActivities and every response callback notify recyclerViewAdapter, so it must exist
        // before any request is sent.
        recyclerViewAdapter = new RecyclerViewAdapter();
        rvActivities.setAdapter(recyclerViewAdapter);
    }

    @Override
    public void prepareViews(View root) {
        // Starts from the first page with an empty list.
        getActivities();
    }

    @Override
    public void setActionListeners(View root) {
        btnPostOnWall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), JomWallAudioActivity.class);
                intent.putExtra("IN_POST_TYPE", "profile");
                intent.putExtra("IN_USERID", "0");
                // Started through the host activity, so the host's onActivityResult sees the
                // WALL_POST result first.
                getActivity().startActivityForResult(intent, WALL_POST);
            }
        });
        rvActivities.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Loads the next page once the last row is visible; for example, with 10 rows a
                // last visible position of 9 passes 9 >= 9. The size > 1 test keeps an empty or
                // one-row list from firing it, isCalling blocks a request while one is in flight,
                // and hasNextPage stops it after the last page.
                if (linearLayoutManager.findLastVisibleItemPosition() >= activitiesData.size() - 1 && activitiesData.size() > 1 && !isCalling && pagingProvider.hasNextPage()) {
                    sendRequest();
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed screen leaves the list unchanged.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == WALL_POST) {
            // A new post can appear anywhere in the stream, so the whole list is reloaded from the
            // first page.
            getActivities();
        } else if (requestCode == POST_COMMENT && data != null) {
            // The comments screen hands back the position it was given; -1 means the extra is
            // missing.
            int position = data.getIntExtra("IN_WALL_POSITION", -1);
            // The bounds check skips a missing position, and also one that no longer exists
            // because the list was reloaded or shrank in the meantime.
            if (position >= 0 && position < activitiesData.size()) {
                // Stored as a string like the other row values, so a count of 7 becomes "7"; a
                // missing count extra writes "0".
                activitiesData.get(position).put("commentCount", String.valueOf(data.getIntExtra("IN_COMMENT_COUNT", 0)));
                recyclerViewAdapter.notifyItemChanged(position);
            }
        }
    }

    private void getActivities() {
        // Order matters here: paging goes back to the first page before sendRequest reads
        // getPageNo, and the list is emptied and the adapter told before the response appends new
        // rows.
        pagingProvider.restorePagingSettings();
        activitiesData.clear();
        recyclerViewAdapter.notifyDataSetChanged();
        sendRequest();
    }

    private void sendRequest() {
        // Set before the request is queued, so scrolling during the call cannot send another one.
        isCalling = true;
        HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> requestParams = new HashMap<>();
        requestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, getActivity());
        requestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
        requestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "getActivities");
        requestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);
        JSONObject requestJson = new JSONObject();
        try {
            requestJson.put("extName", "jomsocial");
            requestJson.put("extView", "wall");
            requestJson.put("extTask", "activities");
            JSONObject taskData = new JSONObject();
            // The page number exactly as the provider reports it at the moment of sending.
            taskData.put("pageNO", pagingProvider.getPageNo());
            requestJson.put("taskData", taskData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        requestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, requestJson);
        requestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(JSONObject response, boolean isValidResponse, int responseCode) {
                // Cleared on every response whatever its code, so a failed page does not block
                // later scrolls.
                isCalling = false;
                if (responseCode == 200) {
                    try {
                        // pageLimit and total are what hasNextPage later decides from.
                        pagingProvider.setPagingParams(response.getInt("pageLimit"), response.getInt("total"));
                        // Appends rather than replaces, so pages pile up in order; the parsed rows
                        // are read from the returned map under the same table name that was passed
                        // in.
                        activitiesData.addAll(smartCaching.parseResponse(response.getJSONArray("activities"), "wallOrActivitiesTable").get("wallOrActivitiesTable"));
                        recyclerViewAdapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onResponseError() {
                // An error also clears the flag, so the next scroll to the end can try again.
                isCalling = false;
            }
        });
        SmartWebManager.getInstance(getActivity()).addToRequestQueueMultipart(requestParams, null, "", false);
    }

    /**
     * Likes or unlikes an activity; the row follows the server's answer.
     */
    private void likeActivity(final ContentValues activity, final int position) {
        // Takes the direction from the row's current state: any value other than "1", a missing
        // one included, makes this tap a like.
        final boolean like = !"1".equals(activity.getAsString("liked"));
        HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> requestParams = new HashMap<>();
        requestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, getActivity());
        requestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
        requestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "likeActivity");
        requestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);
        JSONObject requestJson = new JSONObject();
        try {
            requestJson.put("extName", "jomsocial");
            requestJson.put("extView", "wall");
            // addlike and unlike send the same taskData: the activity id as uniqueID and the type
            // "activity".
            requestJson.put("extTask", like ? "addlike" : "unlike");
            JSONObject taskData = new JSONObject();
            taskData.put("uniqueID", activity.getAsString("id"));
            taskData.put("type", "activity");
            requestJson.put("taskData", taskData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        requestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, requestJson);
        requestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(JSONObject response, boolean isValidResponse, int responseCode) {
                // The row changes only after a 200 reply; on an error nothing changes and the
                // button keeps its old label.
                if (responseCode == 200) {
                    activity.put("liked", like ? "1" : "0");
                    // likeCount is parsed from its string and written back; for example, "4"
                    // becomes "5" on a like and "3" on an unlike.
                    activity.put("likeCount", String.valueOf(Integer.parseInt(activity.getAsString("likeCount")) + (like ? 1 : -1)));
                    // Uses the position captured when the row was bound and redraws only that row,
                    // with its new label and count.
                    recyclerViewAdapter.notifyItemChanged(position);
                }
            }

            @Override
            public void onResponseError() {
            }
        });
        SmartWebManager.getInstance(getActivity()).addToRequestQueueMultipart(requestParams, null, "", true);
    }

    /**
     * Binds rows from activitiesData. Each click listener captures its row's ContentValues and
     * position at bind time, and a rebind replaces those listeners.
     */
    private class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder> {

        class ViewHolder extends RecyclerView.ViewHolder {
            RoundedImageView imgActivityUser;
            SmartTextView txtActivityUser, txtActivityDate, txtActivityMessage, txtActivityPlace, txtActivityMood, txtActivityClip;
            SmartButton btnActivityLike, btnActivityLikes, btnActivityComments;
            ImageView btnActivityPlay;
            View lnrActivityAudio;

            ViewHolder(View itemView) {
                super(itemView);
                imgActivityUser = (RoundedImageView) itemView.findViewById(R.id.imgActivityUser);
                txtActivityUser = (SmartTextView) itemView.findViewById(R.id.txtActivityUser);
                txtActivityDate = (SmartTextView) itemView.findViewById(R.id.txtActivityDate);
                txtActivityMessage = (SmartTextView) itemView.findViewById(R.id.txtActivityMessage);
                txtActivityPlace = (SmartTextView) itemView.findViewById(R.id.txtActivityPlace);
                btnActivityLike = (SmartButton) itemView.findViewById(R.id.btnActivityLike);
                btnActivityLikes = (SmartButton) itemView.findViewById(R.id.btnActivityLikes);
                btnActivityComments = (SmartButton) itemView.findViewById(R.id.btnActivityComments);
                txtActivityMood = (SmartTextView) itemView.findViewById(R.id.txtActivityMood);
                txtActivityClip = (SmartTextView) itemView.findViewById(R.id.txtActivityClip);
                btnActivityPlay = (ImageView) itemView.findViewById(R.id.btnActivityPlay);
                lnrActivityAudio = itemView.findViewById(R.id.lnrActivityAudio);
            }
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.jom_activity_list_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
            // Every click listener below closes over this row and position.
            final ContentValues activity = activitiesData.get(position);
            aQuery.id(holder.imgActivityUser).image(activity.getAsString("user_avatar"), true, true);
            holder.txtActivityUser.setText(activity.getAsString("user_name"));
            holder.txtActivityDate.setText(activity.getAsString("date"));
            holder.txtActivityMessage.setText(activity.getAsString("message"));
            // location, mood and fileUrl must be non-null strings here because length() is called
            // on them; an empty value hides the matching view.
            holder.txtActivityPlace.setVisibility(activity.getAsString("location").length() > 0 ? View.VISIBLE : View.GONE);
            holder.txtActivityPlace.setText(activity.getAsString("location"));
            holder.txtActivityMood.setVisibility(activity.getAsString("mood").length() > 0 ? View.VISIBLE : View.GONE);
            holder.txtActivityMood.setText(activity.getAsString("mood"));
            final String clip = activity.getAsString("fileUrl");
            holder.lnrActivityAudio.setVisibility(clip.length() > 0 ? View.VISIBLE : View.GONE);
            // Shows only the text after the last '/', so ".../clips/a.mp3" shows "a.mp3"; with no
            // '/', lastIndexOf returns -1 and the whole string is shown.
            holder.txtActivityClip.setText(clip.substring(clip.lastIndexOf('/') + 1));
            holder.btnActivityPlay.setImageResource(position == playingPosition ? R.drawable.ic_pause_black : R.drawable.ic_play_arrow);
            holder.btnActivityPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the row that is playing only stops it. Tapping any other row stops
                    // whatever is playing, because stopPlaying runs first, and then starts this
                    // row's clip.
                    boolean again = position == playingPosition;
                    stopPlaying();
                    if (!again) {
                        startPlaying(clip, position);
                    }
                }
            });
            // A liked value of "1" labels the button Unlike; any other value labels it Like.
            holder.btnActivityLike.setText(getString("1".equals(activity.getAsString("liked")) ? R.string.unlike : R.string.like));
            holder.btnActivityLikes.setText(activity.getAsString("likeCount") + getString(R.string.txt_likes));
            holder.btnActivityComments.setText(activity.getAsString("commentCount") + getString(R.string.txt_comments));
            holder.btnActivityLike.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    likeActivity(activity, position);
                }
            });
            holder.btnActivityComments.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), JomWallOrActivityComments.class);
                    intent.putExtra("IN_WALL_ID", activity.getAsString("id"));
                    // The position goes to the comments screen and comes back in its result, which
                    // lets onActivityResult update this row's commentCount.
                    intent.putExtra("IN_WALL_POSITION", position);
                    getActivity().startActivityForResult(intent, POST_COMMENT);
                }
            });
            holder.btnActivityLikes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The likes screen gets only the activity id.
                    startActivity(new Intent(getActivity(), JomWallOrActivityLikes.class).putExtra("IN_WALL_ID", activity.getAsString("id")));
                }
            });
            holder.txtActivityPlace.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), JomMapActivity.class);
                    // lat and long are passed on as the strings held in the row.
                    intent.putExtra("lat", activity.getAsString("lat"));
                    intent.putExtra("long", activity.getAsString("long"));
                    intent.putExtra("IN_MAP_HEADER", activity.getAsString("location"));
                    startActivity(intent);
                }
            });
            // The host must be a JomMasterActivity, or the cast throws; gotoProfile receives the
            // poster's user_id.
            holder.imgActivityUser.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((JomMasterActivity) getActivity()).gotoProfile(activity.getAsString("user_id"));
                }
            });
        }

        @Override
        public int getItemCount() {
            return activitiesData.size();
        }
    }

    /** Plays a post's clip, as the comments list plays its audio rows; the row shows pause until it ends. */
    private void startPlaying(String clip, int position) {
        // A fresh player for each clip; the click handler has already called stopPlaying, which
        // released the previous one.
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(getActivity(), Uri.parse(clip));
            // prepareAsync returns at once, so playback starts only in onPrepared, once the source
            // is ready.
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            mediaPlayer.prepareAsync();
            // Set before preparation ends, so the row shows the pause icon right away.
            playingPosition = position;
            // When the clip ends, stopPlaying releases the player and puts the row back to the
            // play icon.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stopPlaying();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            // A data source that cannot be set releases the player and clears playingPosition.
            stopPlaying();
        }
        // Rebinds every row so that the old row and the new row swap icons.
        recyclerViewAdapter.notifyDataSetChanged();
    }

    private void stopPlaying() {
        // When nothing is playing, only playingPosition is reset and the rows are rebound.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        playingPosition = -1;
        recyclerViewAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only the player is released here; the adapter is not notified.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
