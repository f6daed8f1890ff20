/*
 * Shows HTML passed in the launching Intent as styled text in a single text view, with tappable
 * links, under a toolbar whose title comes from a second extra.
 */
package com.smart.common;

import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;

import com.smart.customviews.SmartTextView;
import com.smart.framework.SmartActivity;
import com.soltadex.deeplinkin.R;

/**
 * Shows the HTML of the extra IN_CONTENT under the title IN_HEADER_TITLE.
 */
public class IjoomerWebClientActivity extends SmartActivity {

    private SmartTextView txtContent;

    @Override
    public int getLayoutID() {
        return R.layout.ijoomer_web_client;
    }

    @Override
    public void initComponents() {
        txtContent = (SmartTextView) findViewById(R.id.txtContent);
    }

    @Override
    public void prepareViews() {
        String content = getIntent().getStringExtra("IN_CONTENT");
        // A missing extra becomes an empty string, so Html.fromHtml never receives null. The
        // result is a Spanned shown in a text view, not a page loaded in a browser view.
        txtContent.setText(Html.fromHtml(content == null ? "" : content));
        // Without LinkMovementMethod, the URL spans from the HTML would be drawn but would not
        // react to taps.
        txtContent.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void manageAppBar(ActionBar actionBar, Toolbar toolbar, ActionBarDrawerToggle drawerToggle) {
        actionBar.setDisplayHomeAsUpEnabled(true);
        toolbar.setTitle(getIntent().getStringExtra("IN_HEADER_TITLE"));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
