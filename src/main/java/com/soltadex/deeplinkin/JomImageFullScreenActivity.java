/*
 * Shows one remote image full screen and lets the user save it to shared storage. initComponents
 * reads the address from the "image_url" extra and has AQuery load it into the image view, with
 * the progress bar shown until the load finishes. The download menu item, once the storage
 * permission check passes, calls downloadPhoto. That method writes the same address to a
 * time-stamped PNG in a folder named after the app. Its callback reports the result, asks the
 * media scanner to index the file and closes the progress dialog.
 */
package com.soltadex.deeplinkin;

import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.smart.framework.SmartUtils;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.Calendar;

public class JomImageFullScreenActivity extends JomMasterActivity {
    ImageView mFullScreenImage;
    ProgressBar progressBar;

    /**
     * Shared by the initial load and by downloadPhoto, so both always use the address that came in
     * with the intent.
     */
    String url = "";

    /**
     * Set by downloadPhoto: 1 when it had to create the app folder on that call, 0 when the folder
     * was already there.
     */
    int tempFlag = 0;

    private AQuery aQuery;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_jom_album_photo_details,menu);
        return true;
    }

    @Override
    public void initComponents() {
        super.initComponents();
        aQuery = new AQuery(this);
        mFullScreenImage = (ImageView) findViewById(R.id.fullScreen_Imageview);
        url = getIntent().getStringExtra("image_url");
        progressBar = (ProgressBar) findViewById(R.id.progressbar_fullscreen);
        final Display display = getWindowManager().getDefaultDisplay();
        // The screen width is passed as AQuery's target width so the bitmap is decoded no wider
        // than needed. The trailing 0 means no fallback image resource.
        int width = display.getWidth();
        // A missing or empty extra leaves the view blank instead of starting a request.
        if (url != null && !url.equals("")) {
            aQuery.id(mFullScreenImage).progress(progressBar).image(url, true, true, width, 0);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if(id == R.id.action_delete){
            return true;
        }else if (id == R.id.action_download){
            // The download starts only when the permission check returns true, but the item counts
            // as handled in either case.
            if(CheckPermissionForWriteStorage())
                downloadPhoto();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void downloadPhoto(){
        // The dialog opened here is closed in the callback on both success and failure.
        SmartUtils.showProgressDialog(this, getString(R.string.dialog_loading_please_wait), true);

        File path = Environment.getExternalStorageDirectory();

        // The name is milliseconds since the epoch, so downloads made in different milliseconds
        // never share a file name.
        String imageName = String.valueOf(Calendar.getInstance().getTimeInMillis())+  ".png";

        // f is the folder, and file is the target inside it. The folder has to exist before the
        // download can write there.
        File f = new File(path, getString(R.string.app_name));
        File file = new File(path, getString(R.string.app_name) + "/" + imageName);

        if(!f.exists()){
            f.mkdir();
            tempFlag = 1;  // Folder is newly created.
        }else{
            tempFlag = 0;   // Folder already exists.
        }

        aQuery.download(url, file, new AjaxCallback<File>() {
            @Override
            public void callback(String url, File object, AjaxStatus status) {
                super.callback(url, object, status);
                // Only HTTP 200 counts as success. Any other code shows the status message
                // instead.
                if (status.getCode() == HttpURLConnection.HTTP_OK) {
                    SmartUtils.showSnackBar(JomImageFullScreenActivity.this, getString(R.string.alert_message_file_downloaded), Snackbar.LENGTH_SHORT);
                    // Scanning the new file makes it visible to gallery and media apps without
                    // waiting for a full rescan.
                    MediaScannerConnection.scanFile(JomImageFullScreenActivity.this, new String[] {file.getPath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                                public void onScanCompleted(String path, Uri uri) {
                                }
                            }
                    );
                }else{
                    SmartUtils.showSnackBar(JomImageFullScreenActivity.this,status.getMessage(), Snackbar.LENGTH_SHORT);
                }
                SmartUtils.hideProgressDialog();
            }
        });
    }


    @Override
    public void manageAppBar(ActionBar actionBar, Toolbar toolbar, ActionBarDrawerToggle mActionBarDrawerToggle) {
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDefaultDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing this way lets any shared-element transition play in reverse before the
                // activity closes.
                supportFinishAfterTransition();
            }
        });
    }

    @Override
    public int getLayoutID() {
        return R.layout.activity_jom_image_full_screen;
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
    }

}
