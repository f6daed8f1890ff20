/*
 * Binds a list of chat messages to a RecyclerView, choosing a right-hand layout for the logged-in
 * user's messages and a left-hand one for everyone else. Each row shows an image, an audio player
 * or plain text, depending on the attachment type. One MediaPlayer is shared by all rows. The
 * adapter-wide isPlaying flag, the per-message playing flag and last_index decide which row's play
 * button pauses, switches or starts audio. While a row is marked playing, its holder polls the
 * player every 100 ms to move the seek bar and time labels.
 */
package com.soltadex.model;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.Utils.RecordButtonUtil;
import com.soltadex.deeplinkin.JomImageFullScreenActivity;
import com.soltadex.deeplinkin.R;
import com.smart.customviews.RoundedImageView;
import com.smart.customviews.SmartTextView;
import com.smart.framework.SmartUtils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class ChatConversationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View-type codes returned by getItemViewType and matched in onCreateViewHolder to pick the
     * left or right layout.
     */
    private final int VIEW_OTHER_USER = 1;
    private final int VIEW_LOGGED_USER = 2;
    public itemClick<Message> itemClick;
    public List<Message> list;
    public Context context;
    public String loggedUserID;
    /**
     * True from startPlaying until stopPlaying or completion; it tells the play button whether a
     * clip is already running somewhere in the list.
     */
    private boolean isPlaying = false;

    /**
     * Adapter position of the row whose play button was last pressed; -1 until any button is
     * pressed.
     */
    private int last_index = -1;

    /**
     * The one player shared by every row; null before any playback and after stopPlaying.
     */
    MediaPlayer mediaPlayer;

    public ChatConversationAdapter(Context context, String loggedUserID, itemClick<Message> listener) {
        itemClick = listener;
        this.context = context;
        this.loggedUserID = loggedUserID;
        list = new ArrayList<>();
    }


    /**
     * Keeps the caller's list itself rather than a copy and redraws every row.
     */
    public void setList(List<Message> mJomDataList) {
        list = mJomDataList;

        notifyDataSetChanged();
    }

    /**
     * Used only by getAudioTime; getAudioTime sets its zone to UTC before each use so the local
     * offset cannot shift the minutes.
     */
    private SimpleDateFormat timeFormatter = new SimpleDateFormat("m:ss", Locale.getDefault());

    /**
     * Never returns null, so callers can iterate without a check.
     */
    public List<Message> getList() {
        if (list == null) return new ArrayList<>();
        return list;
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // getItemViewType only returns the two codes handled here, so one branch always inflates a
        // view.
        View view = null;
        if (viewType == VIEW_OTHER_USER) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.jom_message_conversations_list_item_left, parent, false);
        } else if (viewType == VIEW_LOGGED_USER) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.jom_message_converstions_list_item_right, parent, false);
        }
        return new ViewHolder(view);
    }

    /**
     * A message whose user id matches loggedUserID, ignoring case, uses the right-hand layout; a
     * null user id falls back to the left-hand one.
     */
    @Override
    public int getItemViewType(int position) {
        if (list.get(position).getUserId() != null)
            return (list.get(position).getUserId().equalsIgnoreCase(loggedUserID)) ? VIEW_LOGGED_USER : VIEW_OTHER_USER;
        return VIEW_OTHER_USER;
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {

        final ViewHolder myHolder = (ViewHolder) holder;
        final Message message = list.get(position);
        // createdAt must be a numeric timestamp string; a null or non-numeric value throws, which
        // is caught and only logged, and the date text is not set.
        try {
            myHolder.tvDateOfConversation.setText(SmartUtils.getDateFromTimeStamp(Long.parseLong(message.getCreatedAt()), context.getResources().getString(R.string.jom_conversation_date_format)));
        } catch (Exception e) {
            e.printStackTrace();
        }


        String userImage = message.getUserAvatar();
        // Loads the avatar only for a real URL, skipping null, the literal text "null" and the
        // empty string; in those cases the image view is not changed.
        if (userImage != null && !userImage.equalsIgnoreCase("null") && !userImage.equalsIgnoreCase("")) {
            Picasso.get().load(userImage).placeholder(R.drawable.user_offline_bg).error(R.drawable.user_offline_bg).into(myHolder.imgMessageUser);
        }


        // Holders are recycled, so each branch below sets the visibility of every view it uses and
        // must not rely on what an earlier row left behind.
        try {
            if (message.getAttachment() != null) {

                if (message.getAttachment() != null && message.getAttachment().getType() != null && message.getAttachment().getType().length() > 0) {
                    // Attachment types are matched ignoring case: "image" shows the picture,
                    // "file" shows the audio player, and any other type is shown as plain text.
                    if (message.getAttachment().getType().equalsIgnoreCase("image")) {

                        if (!TextUtils.isEmpty(message.getAttachment().getUrl())) {
                            // The spinner is shown while Picasso loads and is hidden on success or
                            // error, so it never stays up once the load ends.
                            myHolder.pbrMessageImage.setVisibility(View.VISIBLE);
                            myHolder.imgAttached.setVisibility(View.VISIBLE);
                            Picasso.get().load("" + message.getAttachment().getUrl()).placeholder(R.drawable.jom_group_detail_photo_icon).error(R.drawable.jom_group_detail_photo_icon).into(myHolder.imgAttached, new Callback() {
                                @Override
                                public void onSuccess() {
                                    myHolder.pbrMessageImage.setVisibility(View.GONE);
                                }

                                @Override
                                public void onError(Exception e) {
                                    myHolder.pbrMessageImage.setVisibility(View.GONE);
                                }
                            });
                            myHolder.imgAttached.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent fullScreenIntent = new Intent(context, JomImageFullScreenActivity.class);
                                    fullScreenIntent.putExtra("image_url", message.getUrl());
                                    context.startActivity(fullScreenIntent);
                                }
                            });


                        } else {
                            myHolder.imgAttached.setVisibility(View.GONE);
                        }
                        myHolder.txtUserName.setText("" + message.getName());
                        myHolder.txtMessage.setText("" + message.getContent());

                        myHolder.audio_layout.setVisibility(View.GONE);

                        myHolder.txtUserName.setVisibility(View.VISIBLE);
                        myHolder.txtMessage.setVisibility(View.VISIBLE);
                        myHolder.imgMessageUser.setVisibility(View.VISIBLE);
                        myHolder.txtMsgDate.setVisibility(View.GONE);

                    } else if (message.getAttachment().getType().equalsIgnoreCase("file")) {
                        myHolder.audio_layout.setVisibility(View.VISIBLE);

                        myHolder.imgAttached.setVisibility(View.GONE);
                        myHolder.imgAttached.setVisibility(View.GONE);

                        myHolder.txtMessage.setVisibility(View.GONE);
                        myHolder.imgMessageUser.setVisibility(View.GONE);
                        myHolder.txtMsgDate.setVisibility(View.GONE);

                        myHolder.txtUserName.setText(message.getName());

                        // Shows only the last path segment, for example "a/b/rec.mp3" becomes
                        // "rec.mp3"; with no slash, lastIndexOf gives -1, so the whole string is
                        // kept.
                        String filename = message.getUrl();
                        filename = filename.substring(filename.lastIndexOf('/') + 1);
                        myHolder.text.setText(filename);
                        myHolder.text.setSelected(false);

                        // Applies the play or pause state stored on the message to the reused
                        // holder.
                        setUpData(myHolder, position, message);

                    } else {
                        myHolder.txtUserName.setVisibility(View.VISIBLE);
                        myHolder.txtMessage.setVisibility(View.VISIBLE);
                        myHolder.imgMessageUser.setVisibility(View.VISIBLE);
                        myHolder.txtMsgDate.setVisibility(View.GONE);
                        myHolder.imgAttached.setVisibility(View.GONE);
                        myHolder.txtUserName.setText("" + message.getName());
                        myHolder.txtMessage.setText("" + message.getContent());
                        myHolder.audio_layout.setVisibility(View.GONE);
                    }

                } else {
                    myHolder.txtUserName.setVisibility(View.VISIBLE);
                    myHolder.txtMessage.setVisibility(View.VISIBLE);
                    myHolder.imgMessageUser.setVisibility(View.VISIBLE);
                    myHolder.txtMsgDate.setVisibility(View.GONE);
                    myHolder.imgAttached.setVisibility(View.GONE);
                    myHolder.txtUserName.setText("" + message.getName());
                    myHolder.txtMessage.setText("" + message.getContent());
                    myHolder.audio_layout.setVisibility(View.GONE);
                }

            } else {
                myHolder.txtUserName.setVisibility(View.VISIBLE);
                myHolder.txtMessage.setVisibility(View.VISIBLE);
                myHolder.imgMessageUser.setVisibility(View.VISIBLE);
                myHolder.txtMsgDate.setVisibility(View.GONE);
                myHolder.imgAttached.setVisibility(View.GONE);
                myHolder.txtUserName.setText("" + message.getName());
                myHolder.txtMessage.setText("" + message.getContent());
                myHolder.audio_layout.setVisibility(View.GONE);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Passes the message, the action tag "DELETE" and the position captured at bind time to
        // the listener.
        myHolder.btnRemoveMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemClick.onClick(message, "DELETE", position);
            }
        });
    }

    /**
     * A message flagged as playing gets the pause icon, a visible seek bar and time labels, and
     * seekUpdation starts polling; otherwise the play icon shows and those controls are hidden.
     * The seek listener is attached in both cases.
     */
    private void setUpData(final ViewHolder myHolder, final int position, final Message message) {

        if (message.isPlaying()) {

            myHolder.btn_play.setImageResource(R.drawable.ic_pause_black);
            myHolder.progressBar.setVisibility(View.VISIBLE);

            myHolder.text_tot.setVisibility(View.VISIBLE);
            myHolder.text_start.setVisibility(View.VISIBLE);

            myHolder.seekUpdation(myHolder);
        } else {
            myHolder.btn_play.setImageResource(R.drawable.ic_play_arrow);
            myHolder.progressBar.setVisibility(View.GONE);

            myHolder.text_tot.setVisibility(View.INVISIBLE);
            myHolder.text_start.setVisibility(View.INVISIBLE);
        }

        myHolder.manageSeekBar(myHolder);
    }


    /**
     * The argument is multiplied by 1000, so it is read as seconds; for example 75 becomes 75000
     * ms, which formats as "1:15" under "m:ss".
     */
    public String getAudioTime(long milliSecond) {

        timeFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));

        Date date = new Date(milliSecond * 1000);

        return timeFormatter.format(date);
    }


    @Override
    public int getItemCount() {
        // Returns 0 for both a null and an empty list.
        return list != null && list.size() > 0 ? list.size() : 0;
    }


    public class ViewHolder extends RecyclerView.ViewHolder {
        public CardView fileAttached;
        public SmartTextView txtFileName;
        public ImageView btnRemoveMessage;


        LinearLayout lnrPreview;
        LinearLayout lnrConversation;
        public RoundedImageView imgMessageUser;
        public SmartTextView txtUserName, txtMsgDate, txtMessage, tvDateOfConversation;
        public LinearLayout lnrMessageView;
        public ImageView imgAttached;
        public ImageView imgPreview;
        public SmartTextView tvPreviewTitle, tvPreviewDesc;
        public ProgressBar pbrMessageImage;


        public TextView text;
        public SeekBar progressBar;
        public ImageView btn_play;
        public TextView text_start;
        public TextView text_tot;

        public RelativeLayout audio_layout;


        /**
         * Set from the tapped message's attachment URL just before startPlaying reads it.
         */
        String recordingUri;
        /**
         * Stored by seekUpdation so the polling runnable can call it again with the same holder.
         */
        private ViewHolder holder;
        /**
         * Created when the holder is built in onCreateViewHolder, so posted runnables run on that
         * thread's looper and may touch views.
         */
        public Handler mHandler = new Handler();
        private int lastProgress = 0;


        public ViewHolder(View itemView) {
            super(itemView);
            imgMessageUser = (RoundedImageView) itemView.findViewById(R.id.imgMessageUser);
            txtUserName = (SmartTextView) itemView.findViewById(R.id.txtUserName);
            txtMsgDate = (SmartTextView) itemView.findViewById(R.id.txtMsgDate);
            txtMessage = (SmartTextView) itemView.findViewById(R.id.txtMessage);
            lnrMessageView = (LinearLayout) itemView.findViewById(R.id.lnrMessageView);
            imgAttached = (ImageView) itemView.findViewById(R.id.imgAttached);
            pbrMessageImage = (ProgressBar) itemView.findViewById(R.id.pbrMessageImage);

            fileAttached = (CardView) itemView.findViewById(R.id.fileAttached);
            txtFileName = (SmartTextView) itemView.findViewById(R.id.txtFileName);
            btnRemoveMessage = (ImageView) itemView.findViewById(R.id.btnRemoveMessage);

            lnrPreview = (LinearLayout) itemView.findViewById(R.id.lnrPreview);
            lnrConversation = (LinearLayout) itemView.findViewById(R.id.lnrConversation);
            imgPreview = (ImageView) itemView.findViewById(R.id.imgPreview);
            tvPreviewTitle = (SmartTextView) itemView.findViewById(R.id.tvPreviewTitle);
            tvPreviewDesc = (SmartTextView) itemView.findViewById(R.id.tvPreviewDesc);
            tvDateOfConversation = (SmartTextView) itemView.findViewById(R.id.tvDateOfConversation);


            text = (TextView) itemView.findViewById(R.id.textView);

            progressBar = (SeekBar) itemView.findViewById(R.id.ProgressBar);

            btn_play = (ImageView) itemView.findViewById(R.id.play_pause);

            text_start = itemView.findViewById(R.id.txt_start);
            text_tot = itemView.findViewById(R.id.txt_tot);

            audio_layout = itemView.findViewById(R.id.audio_layout);

            btn_play.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {
                        // Uses the holder's current adapter position, not the one at bind time, so
                        // the right message is played after the list shifts.
                        final int currentpos = getAdapterPosition();
                        final Message record = list.get(currentpos);

                        recordingUri = record.getAttachment().getUrl();

                        // When something is already playing, the shared player is stopped first.
                        // Pressing the same row again just pauses it. Pressing another row clears
                        // every flag, marks this row and starts it.
                        if (isPlaying) {
                            stopPlaying();
                            // last_index identifies the row whose clip is currently loaded in the
                            // shared player.
                            if (currentpos == last_index) {
                                record.setPlaying(false);
                                stopPlaying();
                                notifyItemChanged(currentpos);
                            } else {
                                markAllPaused();
                                record.setPlaying(true);
                                notifyItemChanged(currentpos);
                                startPlaying(record, currentpos);

                                last_index = currentpos;
                            }
                        } else {
                            // With nothing playing, a message still flagged as playing is reset
                            // and stopped instead of started; the row is then redrawn and
                            // remembered as last_index.
                            if (record.isPlaying()) {
                                record.setPlaying(false);
                                stopPlaying();
                                Log.d("isPlayin", "True" + "");
                            } else {
                                startPlaying(record, currentpos);
                                record.setPlaying(true);
                                Log.d("isPlayin", "False" + "");
                            }

                            notifyItemChanged(currentpos);
                            last_index = currentpos;

                        }


                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // A null player makes release throw; that is caught, so calling this twice in a
                // row is harmless.
                private void stopPlaying() {
                    try {
                        mediaPlayer.release();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Cleared after release so later calls see no player and polling stops.
                    mediaPlayer = null;
                    isPlaying = false;


                }

                // prepareAsync() readies the source off the UI thread, network streams included;
                // the clip starts when it is ready.
                private void startPlaying(final Message record, final int currentpos) {
                    Log.e("***", "START Progress");
                    mediaPlayer = new MediaPlayer();
                    try {
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        // recordingUri must already hold this message's attachment URL, which
                        // onClick assigns before calling.
                        mediaPlayer.setDataSource(context, Uri.parse(recordingUri));
                        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                mp.start();
                                // The seek bar's range is the clip length in milliseconds,
                                // matching the positions that seekUpdation and seekTo use.
                                progressBar.setMax(mp.getDuration());
                            }
                        });
                        mediaPlayer.prepareAsync();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // On a bad source the player is released and the user sees a short toast;
                        // the exception goes no further.
                        mediaPlayer.release();
                        Toast.makeText(context, "Not Valid Audio file!", Toast.LENGTH_SHORT).show();
                        Log.e("LOG_TAG", "prepare() failed");
                    }
                    isPlaying = true;
                    // Completion releases the player, clears the row's flag and isPlaying, so the
                    // next tap on the row plays it again.
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            mp.release();
                            isPlaying = false;
                            record.setPlaying(false);
                            notifyItemChanged(currentpos);
                        }
                    });


                }


                // Clears the playing flag on every message and redraws all rows, so only the row
                // marked after this call shows the pause icon.
                private void markAllPaused() {
                    for (int i = 0; i < list.size(); i++) {
                        list.get(i).setPlaying(false);
                        list.set(i, list.get(i));
                    }
                    notifyDataSetChanged();
                }
            });


        }

        /**
         * Reads the player's duration and position in milliseconds, moves the seek bar and writes
         * both time labels, then always schedules the runnable 100 ms later.
         */
        public void seekUpdation(ViewHolder holder) {
            this.holder = holder;
            if (mediaPlayer != null) {
                try {
                    long total_duration = mediaPlayer.getDuration();
                    long current_duration = mediaPlayer.getCurrentPosition();
                    // Kept as an int for SeekBar.setProgress, which takes an int.
                    int currentProgress = mediaPlayer.getCurrentPosition();


                    holder.progressBar.setMax(mediaPlayer.getDuration());
                    holder.progressBar.setProgress(currentProgress);

                    text_tot.setText("" + RecordButtonUtil.milliSecondsToTimer(total_duration));
                    text_start.setText("" + RecordButtonUtil.milliSecondsToTimer(current_duration));
                    lastProgress = currentProgress;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            mHandler.postDelayed(runnable, 100);
        }

        /**
         * The polling stops by itself: it re-enters seekUpdation only while the player exists and
         * reports that it is playing, so pausing, stopping or finishing ends the loop after one
         * more tick.
         */
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        Log.e("Called", "started media player");
                        seekUpdation(holder);
                    } else {
                        Log.e("Called", "Null media player");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };

        /**
         * Only changes made by the user seek the player; the polling's own setProgress calls
         * report fromUser as false, so they do not seek back and make playback stutter.
         */
        public void manageSeekBar(ViewHolder holder) {
            holder.progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                    try {
                        if (mediaPlayer != null) {
                            if (fromUser) {
                                mediaPlayer.seekTo(i);
                            }
                        }
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

        }

    }
}
