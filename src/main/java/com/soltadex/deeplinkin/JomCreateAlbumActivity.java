package com.soltadex.deeplinkin;

import android.support.design.widget.TextInputLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.smart.customviews.SmartButton;
import com.smart.customviews.SmartEditText;
import com.smart.framework.SmartUtils;
import com.smart.webservice.SmartWebManager;

import org.json.JSONException;
import org.json.JSONObject;


/**
 * Creates a photo album (a name, a description, a place) and returns RESULT_OK.
 */
public class JomCreateAlbumActivity extends JomMasterActivity {

    private TextInputLayout tilAlbumName;
    private SmartEditText edtAlbumName, edtAlbumDescription, edtAlbumLocation;
    private SmartButton btnCreateAlbum;

    @Override
    public int getLayoutID() {
        return R.layout.jom_create_album;
    }

    @Override
    public int getDrawerLayoutID() {
        return 0;
    }

    @Override
    public void initComponents() {
        super.initComponents();
        tilAlbumName = (TextInputLayout) findViewById(R.id.tilAlbumName);
        edtAlbumName = (SmartEditText) findViewById(R.id.edtAlbumName);
        edtAlbumDescription = (SmartEditText) findViewById(R.id.edtAlbumDescription);
        edtAlbumLocation = (SmartEditText) findViewById(R.id.edtAlbumLocation);
        btnCreateAlbum = (SmartButton) findViewById(R.id.btnCreateAlbum);
    }

    @Override
    public void setActionListeners() {
        btnCreateAlbum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SmartUtils.hideSoftKeyboard(JomCreateAlbumActivity.this);
                if (edtAlbumName.getText().toString().trim().length() == 0) {
                    tilAlbumName.setError(getString(R.string.validation_value_required));
                } else {
                    tilAlbumName.setError(null);
                    createAlbum();
                }
            }
        });
    }

    @Override
    public void manageAppBar(ActionBar actionBar, Toolbar toolbar, ActionBarDrawerToggle drawerToggle) {
        super.manageAppBar(actionBar, toolbar, drawerToggle);
        toolbar.setTitle(getString(R.string.create_album));
    }

    private void createAlbum() {
        SmartUtils.showLoadingDialog(this);
        JSONObject taskData = new JSONObject();
        try {
            taskData.put("name", edtAlbumName.getText().toString().trim());
            taskData.put("description", edtAlbumDescription.getText().toString().trim());
            taskData.put("location", edtAlbumLocation.getText().toString().trim());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueMultipart(mediaRequest("createAlbum", "createAlbum", taskData, new SmartWebManager.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(JSONObject response, boolean isValidResponse, int responseCode) {
                SmartUtils.hideLoadingDialog();
                if (responseCode == 200) {
                    setResult(RESULT_OK);
                    supportFinishAfterTransition();
                }
            }

            @Override
            public void onResponseError() {
                SmartUtils.hideLoadingDialog();
            }
        }), null, "", true);
    }
}
