package com.soltadex.src;

import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;

import com.soltadex.deeplinkin.R;

/**
 * Sends a forgotten username to the account's e-mail address.
 */
public class SoltadexForgotUsername extends SoltadexCoreMaster {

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
