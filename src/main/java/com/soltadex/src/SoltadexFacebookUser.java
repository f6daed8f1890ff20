package com.soltadex.src;

import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.smart.customviews.SmartButton;
import com.soltadex.deeplinkin.R;

/**
 * After a Facebook sign-in that no account knows: become a new member, or link the Facebook
 * account to an existing one. Both screens get the extras IN_FACEBOOK_DATA and IS_VIRTUEMART_LOGIN.
 */
public class SoltadexFacebookUser extends SoltadexCoreMaster {

    private SmartButton btnNewUser, btnExistingUser;

    @Override
    public int getLayoutID() {
        return R.layout.soltadex_facebook_user;
    }

    @Override
    public void initComponents() {
        super.initComponents();
        btnNewUser = (SmartButton) findViewById(R.id.btnNewUser);
        btnExistingUser = (SmartButton) findViewById(R.id.btnExistingUser);
    }

    @Override
    public void setActionListeners() {
        btnNewUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open(SoltadexFacebookNewUser.class);
            }
        });
        btnExistingUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open(SoltadexFacebookExistingUser.class);
            }
        });
    }

    private void open(Class<?> screen) {
        Intent intent = new Intent(this, screen);
        intent.putExtra("IN_FACEBOOK_DATA", getIntent().getStringExtra("IN_FACEBOOK_DATA"));
        intent.putExtra("IS_VIRTUEMART_LOGIN", getIntent().getBooleanExtra("IS_VIRTUEMART_LOGIN", false));
        startActivity(intent);
        finish();
    }

    @Override
    public void manageAppBar(ActionBar actionBar, Toolbar toolbar, ActionBarDrawerToggle drawerToggle) {
        actionBar.setDisplayHomeAsUpEnabled(true);
        toolbar.setTitle(getString(R.string.facebook_sign_in));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                supportFinishAfterTransition();
            }
        });
    }
}
