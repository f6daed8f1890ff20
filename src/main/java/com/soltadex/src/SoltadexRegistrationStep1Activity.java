package com.soltadex.src;

import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;

import com.soltadex.deeplinkin.R;

/**
 * Sign-up, step 1: the account fields.
 */
public class SoltadexRegistrationStep1Activity extends SoltadexCoreMaster {

    @Override
    public int getLayoutID() {
        return R.layout.jom_screen;
    }

    @Override
    public void initComponents() {
    }

    @Override
    public void manageAppBar(ActionBar actionBar, Toolbar toolbar, ActionBarDrawerToggle drawerToggle) {
    }
}
