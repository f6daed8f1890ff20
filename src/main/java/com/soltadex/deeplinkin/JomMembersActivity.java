/*
 * Hosts the all-members fragment in R.id.frmMembers under the shared side menu, with the
 * all-members title in the toolbar.
 */
package com.soltadex.deeplinkin;

import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;

/**
 * The site's members: the members list of the home screen on a screen of its own.
 */
public class JomMembersActivity extends JomMasterActivity {

    @Override
    public int getLayoutID() {
        return R.layout.jom_members_activity;
    }

    @Override
    public void initComponents() {
        super.initComponents();
        // When the activity is recreated, the fragment manager restores the earlier fragment, so
        // this check keeps a second copy from being added; commitNow adds the fragment before
        // initComponents returns.
        if (getSupportFragmentManager().findFragmentById(R.id.frmMembers) == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.frmMembers, new JomAllMembersFragment()).commitNow();
        }
    }

    @Override
    public void manageAppBar(ActionBar actionBar, Toolbar toolbar, ActionBarDrawerToggle drawerToggle) {
        super.manageAppBar(actionBar, toolbar, drawerToggle);
        toolbar.setTitle(getString(R.string.AllMembers));
    }
}
