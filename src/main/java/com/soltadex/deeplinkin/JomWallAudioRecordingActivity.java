package com.soltadex.deeplinkin;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.smart.customviews.SmartButton;
import com.smart.customviews.SmartTextView;
import com.smart.framework.SmartUtils;

import java.io.File;

/**
 * Records an audio clip for a wall post: the first tap starts recording, the second stops it
 * and hands the file to the post screen through SmartUtils.PATH_AUDIO.
 */
public class JomWallAudioRecordingActivity extends JomMasterActivity {

    private static final int RECORD_PERMISSION_CODE = 1011;

    private SmartTextView txtRecordingState;
    private SmartButton btnRecord;
    private MediaRecorder mediaRecorder;
    private String outputFile;

    @Override
    public int getLayoutID() {
        return R.layout.jom_wall_audio_recording;
    }

    @Override
    public void initComponents() {
        super.initComponents();
        txtRecordingState = (SmartTextView) findViewById(R.id.txtRecordingState);
        btnRecord = (SmartButton) findViewById(R.id.btnRecord);
    }

    @Override
    public void setActionListeners() {
        btnRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mediaRecorder != null) {
                    stopRecording();
                } else if (ContextCompat.checkSelfPermission(JomWallAudioRecordingActivity.this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    startRecording();
                } else {
                    ActivityCompat.requestPermissions(JomWallAudioRecordingActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, RECORD_PERMISSION_CODE);
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == RECORD_PERMISSION_CODE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startRecording();
        }
    }

    @Override
    public void manageAppBar(ActionBar actionBar, Toolbar toolbar, ActionBarDrawerToggle drawerToggle) {
        super.manageAppBar(actionBar, toolbar, drawerToggle);
        toolbar.setTitle(getString(R.string.select_audio));
    }

    private void startRecording() {
        File folder = new File(getExternalFilesDir(null) != null ? getExternalFilesDir(null) : getFilesDir(), "Audio");
        folder.mkdirs();
        outputFile = new File(folder, System.currentTimeMillis() + "_rec.mp3").getAbsolutePath();
        mediaRecorder = new MediaRecorder();
        try {
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mediaRecorder.setOutputFile(outputFile);
            mediaRecorder.prepare();
            mediaRecorder.start();
            txtRecordingState.setText(getString(R.string.recording));
            btnRecord.setText(getString(R.string.stop_recording));
        } catch (Exception e) {
            e.printStackTrace();
            mediaRecorder.release();
            mediaRecorder = null;
        }
    }

    private void stopRecording() {
        try {
            mediaRecorder.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
        mediaRecorder.release();
        mediaRecorder = null;
        SmartUtils.PATH_AUDIO = outputFile;
        supportFinishAfterTransition();
    }

    @Override
    protected void onDestroy() {
        if (mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
        }
        super.onDestroy();
    }
}
