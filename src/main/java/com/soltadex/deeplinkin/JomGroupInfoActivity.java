/*
 * Shows a group's description, summary, admin, creation date and category, taken from
 * ContentValues rows passed in the IN_GROUP_DETAILS intent extra. initComponents reads the extra
 * and finds the views. prepareViews picks a row and fills the views, and manageAppBar puts that
 * row's title in the toolbar subtitle.
 */
package com.soltadex.deeplinkin;

import android.content.ContentValues;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.View;

import com.smart.customviews.SmartTextView;

import java.util.ArrayList;

public class JomGroupInfoActivity extends JomMasterActivity {

    private SmartTextView txtGroupDescription, txtGroupShortDescription, txtGroupCategory, txtGroupCreated, txtGroupAdmin;
    /**
     * Rows from the intent; an empty list is used when the extra is missing.
     */
    private ArrayList<ContentValues> IN_GROUP_DETAILS = new ArrayList<>();
    /**
     * The row shown on screen. prepareViews replaces it with a row from IN_GROUP_DETAILS when any
     * exist.
     */
    private ContentValues rowGroupDetails = new ContentValues();

    @Override
    public int getLayoutID() {
        return R.layout.jom_group_info;
    }

    @Override
    public int getDrawerLayoutID() {
        return 0;
    }

    @Override
    public void initComponents() {
        super.initComponents();

        getIntentData();

        txtGroupDescription = (SmartTextView) findViewById(R.id.txtGroupDescription);
        txtGroupShortDescription = (SmartTextView) findViewById(R.id.txtGroupShortDescription);
        txtGroupCategory = (SmartTextView) findViewById(R.id.txtGroupCategory);
        txtGroupCreated = (SmartTextView) findViewById(R.id.txtGroupCreated);
        txtGroupAdmin = (SmartTextView) findViewById(R.id.txtGroupAdmin);

    }

    @Override
    public void prepareViews() {

        // The loop assigns every row in turn, so the last one wins: with two rows, index 1 is
        // shown.
        if (IN_GROUP_DETAILS != null && IN_GROUP_DETAILS.size() > 0) {
            for (int i = 0; i < IN_GROUP_DETAILS.size(); i++)
                rowGroupDetails = IN_GROUP_DETAILS.get(i);
        }

        // Newlines, tabs and carriage returns become spaces in the stored row before rendering, so
        // a description of "a", newline, "b" shows as "a b".
        rowGroupDetails.put("description", rowGroupDetails.getAsString("description").replace("\n", " "));
        rowGroupDetails.put("description", rowGroupDetails.getAsString("description").replace("\t", " "));
        rowGroupDetails.put("description", rowGroupDetails.getAsString("description").replace("\r", " "));

        // The description and summary go through Html.fromHtml so their markup renders. The other
        // fields are set as plain text.
        txtGroupDescription.setText(Html.fromHtml(rowGroupDetails.getAsString("description")));
        txtGroupShortDescription.setText(Html.fromHtml(rowGroupDetails.getAsString("summary")));
        txtGroupAdmin.setText(rowGroupDetails.getAsString("user_name"));
        txtGroupCreated.setText(rowGroupDetails.getAsString("date"));
        txtGroupCategory.setText(rowGroupDetails.getAsString("category_name"));

    }

    @Override
    public void setActionListeners() {

    }

    private void getIntentData() {
        //noinspection unchecked
        IN_GROUP_DETAILS = getIntent().getSerializableExtra("IN_GROUP_DETAILS") == null ? new ArrayList<ContentValues>() : (ArrayList<ContentValues>) getIntent().getSerializableExtra("IN_GROUP_DETAILS");
        // Logs the first row, so the extra must hold at least one row or get(0) throws.
        Log.v("@@@@@@IN_GROUP_DETAILS", IN_GROUP_DETAILS.get(0).toString());
    }

    @Override
    public void manageAppBar(ActionBar actionBar, Toolbar toolbar, ActionBarDrawerToggle actionBarDrawerToggle) {
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDefaultDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationIcon(R.drawable.ic_window_close_white_24dp);
        toolbar.setTitle(getString(R.string.description));
        // The subtitle reads title from whatever rowGroupDetails holds when the bar is set up.
        toolbar.setSubtitle(rowGroupDetails.getAsString("title"));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                supportFinishAfterTransition();
            }
        });
    }
}
