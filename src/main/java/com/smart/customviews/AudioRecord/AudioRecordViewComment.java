package com.smart.customviews.AudioRecord;

import android.content.Context;
import android.util.AttributeSet;

import com.smart.customviews.AudioRecordView;

/**
 * The comment composer: an AudioRecordView under the name the comment screen uses.
 */
public class AudioRecordViewComment extends AudioRecordView {

    public interface RecordingListener extends AudioRecordView.RecordingListener {
    }

    public AudioRecordViewComment(Context context) {
        super(context);
    }

    public AudioRecordViewComment(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
