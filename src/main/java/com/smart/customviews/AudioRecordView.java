/*
 * Builds its three children in code: a weighted text field, a send control and a record control,
 * and shows one of the last two depending on whether the field holds text. A touch listener on the
 * record control drives a small state machine of two flags, recording and locked, and reports each
 * change to an optional RecordingListener. setupRecording is the single reset point; it is called
 * at construction, after every text edit and from finish, so a completed or cancelled recording
 * always returns the view to composing.
 */
package com.smart.customviews;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatTextView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.soltadex.deeplinkin.R;

/**
 * A message composer: a text field, a send button shown while there is text, and a record
 * button. Holding the record button records; letting go completes the recording, sliding left
 * cancels it and sliding up locks it until the button is tapped again.
 */
public class AudioRecordView extends LinearLayout {

    public interface RecordingListener {
        void onRecordingStarted();

        void onRecordingLocked();

        void onRecordingCompleted();

        void onRecordingCanceled();
    }

    /**
     * This is measured in density-independent pixels; onRecordTouch multiplies it by the display
     * density, so on a density of 3 the finger must travel more than 180 pixels.
     */
    private static final int SLIDE_DP = 60;

    /**
     * This field is public and is also returned by getSendView; this class never sets a click
     * listener on it, so the owner decides what a tap on it does.
     */
    public View imageViewSend;

    private final EditText messageView;
    private final AppCompatTextView recordView;
    private RecordingListener recordingListener;
    /**
     * Set from the press that starts a recording until setupRecording clears it; while it is
     * false, MOVE, UP and CANCEL events change nothing.
     */
    private boolean recording;
    /**
     * Once this is set, lifting the finger no longer completes the recording; only a new press on
     * the record control does.
     */
    private boolean locked;
    /**
     * These are raw screen coordinates of the press, so the slide distance is measured on screen,
     * independent of where the control sits.
     */
    private float downX;
    private float downY;

    public AudioRecordView(Context context) {
        this(context, null);
    }

    public AudioRecordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        messageView = new AppCompatEditText(context);
        messageView.setHint(R.string.type_a_message);
        // Width 0 with weight 1 gives the text field all the width the two wrap-content controls
        // leave free.
        addView(messageView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        AppCompatTextView send = new AppCompatTextView(context);
        send.setText(R.string.send);
        send.setPadding(24, 24, 24, 24);
        imageViewSend = send;
        addView(send, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        recordView = new AppCompatTextView(context);
        recordView.setText(R.string.start_recording);
        recordView.setPadding(24, 24, 24, 24);
        addView(recordView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        messageView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit re-runs setupRecording, so the send and record controls swap as soon
                // as text appears or disappears.
                setupRecording();
            }
        });
        recordView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return onRecordTouch(event);
            }
        });
        // Sets the starting visibility: with an empty field the record control shows and the send
        // control is hidden.
        setupRecording();
    }

    public void setRecordingListener(RecordingListener listener) {
        recordingListener = listener;
    }

    public View getSendView() {
        return imageViewSend;
    }

    public EditText getMessageView() {
        return messageView;
    }

    /**
     * Back to composing: no recording; send shown while there is text, record otherwise.
     */
    public void setupRecording() {
        recording = false;
        locked = false;
        // The text is trimmed, so a field holding only spaces still shows the record control.
        boolean hasText = messageView.getText().toString().trim().length() > 0;
        imageViewSend.setVisibility(hasText ? VISIBLE : GONE);
        recordView.setVisibility(hasText ? GONE : VISIBLE);
        recordView.setText(R.string.start_recording);
    }

    private boolean onRecordTouch(MotionEvent event) {
        float slide = SLIDE_DP * getResources().getDisplayMetrics().density;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A press while locked is the second tap that ends a locked recording, and it is
                // reported as completed.
                if (locked) {
                    finish(true);
                } else {
                    downX = event.getRawX();
                    downY = event.getRawY();
                    recording = true;
                    recordView.setText("\u25cf");
                    if (recordingListener != null) {
                        recordingListener.onRecordingStarted();
                    }
                }
                // Consuming ACTION_DOWN is what makes the later MOVE, UP and CANCEL events of the
                // same gesture reach this listener.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (recording && !locked) {
                    // The left slide is checked first, so a move past both thresholds cancels
                    // rather than locks. Example at density 2, a threshold of 120 px: a press at x
                    // 500, y 900 moved to x 370, y 760 is 130 px left, so it cancels.
                    if (downX - event.getRawX() > slide) {
                        finish(false);
                    } else if (downY - event.getRawY() > slide) {
                        locked = true;
                        recordView.setText(R.string.stop_recording);
                        if (recordingListener != null) {
                            recordingListener.onRecordingLocked();
                        }
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
                // Lifting the finger completes only an unlocked recording; after a lock, the UP
                // event is consumed and nothing changes.
                if (recording && !locked) {
                    finish(true);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A gesture the system cancels, for example one taken over by a parent, counts as
                // a cancellation, not a completion.
                if (recording && !locked) {
                    finish(false);
                }
                return true;
            default:
                return false;
        }
    }

    private void finish(boolean completed) {
        // State is reset before the callback runs, so the listener already sees the view back in
        // composing mode.
        setupRecording();
        if (recordingListener != null) {
            if (completed) {
                recordingListener.onRecordingCompleted();
            } else {
                recordingListener.onRecordingCanceled();
            }
        }
    }
}
