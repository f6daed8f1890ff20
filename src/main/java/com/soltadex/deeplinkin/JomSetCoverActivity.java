package com.soltadex.deeplinkin;

import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;

/**
 * Picks a photo of an album as the profile cover.
 */
public class JomSetCoverActivity extends JomMasterActivity {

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
