package com.soltadex.deeplinkin;

import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;

import org.json.JSONArray;

/**
 * The videos, in tabs, with sort and category filters.
 */
public class JomVideosActivity extends JomMasterActivity {

    public void prepareFilters(JSONArray categories) {
    }

    @Override
    public int getLayoutID() {
        return R.layout.jom_screen;
    }

    @Override
    public void initComponents() {
        super.initComponents();
    }

    @Override
    public void manageAppBar(ActionBar actionBar, Toolbar toolbar, ActionBarDrawerToggle drawerToggle) {
    }
}
