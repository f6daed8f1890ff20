/*
 * Wraps each screen's layout in a DrawerLayout holding a vertical stack of a toolbar and a content
 * frame, and installs that toolbar as the support action bar. The overridden setContentView builds
 * this wrapper, so it has to run before manageAppBar, which receives the toolbar and a drawer
 * toggle that is null unless a side menu exists. The content frame also serves as the snackbar
 * container.
 */
package com.smart.framework;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.soltadex.deeplinkin.R;

/**
 * Base of every screen. onCreate runs the hooks in order: preOnCreate, the layout of
 * getLayoutID under a toolbar (with the side menu of getDrawerLayoutID when it is not 0),
 * initComponents, prepareViews, setActionListeners, then manageAppBar.
 */
public abstract class SmartActivity extends SmartSuperMaster {

    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Parent of the inflated screen layout, returned by getSnackBarContainer.
     */
    private FrameLayout contentFrame;
    private Snackbar snackbar;

    public abstract int getLayoutID();

    public void initComponents() {
    }

    public void preOnCreate() {
    }

    public void prepareViews() {
    }

    public void setActionListeners() {
    }

    public void manageAppBar(ActionBar actionBar, Toolbar toolbar, ActionBarDrawerToggle drawerToggle) {
    }

    /**
     * The layout of the side menu, or 0 for a screen without one.
     */
    public int getDrawerLayoutID() {
        return 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preOnCreate();
        // This call runs the overridden setContentView, which creates the toolbar and drawer
        // fields before any later hook reads them; preOnCreate runs before they exist.
        setContentView(getLayoutID());
        initComponents();
        prepareViews();
        setActionListeners();
        // getSupportActionBar is non-null here only because setContentView has already called
        // setSupportActionBar.
        manageAppBar(getSupportActionBar(), toolbar, drawerToggle);
        // AppCompat shows the activity's title again after onCreate: keep the one the screen set.
        setTitle(toolbar.getTitle());
    }

    @Override
    public void setContentView(int layoutResID) {
        drawerLayout = new DrawerLayout(this);
        LinearLayout main = new LinearLayout(this);
        main.setOrientation(LinearLayout.VERTICAL);

        // The dark action bar overlay gives the toolbar light title and icons; the popup theme set
        // next keeps its overflow menus light.
        toolbar = new Toolbar(new ContextThemeWrapper(this, R.style.ThemeOverlay_AppCompat_Dark_ActionBar));
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
        toolbar.setPopupTheme(R.style.ThemeOverlay_AppCompat_Light);
        main.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        contentFrame = new FrameLayout(this);
        getLayoutInflater().inflate(layoutResID, contentFrame, true);
        // Height 0 with weight 1 gives the content all the height left below the toolbar.
        main.addView(contentFrame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        drawerLayout.addView(main, new DrawerLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        if (getDrawerLayoutID() != 0) {
            // Inflated with drawerLayout as parent but not attached, then added with explicit
            // drawer parameters.
            View drawer = getLayoutInflater().inflate(getDrawerLayoutID(), drawerLayout, false);
            // The width is 280 density-independent pixels converted to pixels, which is 840 at a
            // density of 3. Gravity START is what makes DrawerLayout treat this child as a drawer
            // instead of content.
            DrawerLayout.LayoutParams params = new DrawerLayout.LayoutParams((int) (280 * getResources().getDisplayMetrics().density), ViewGroup.LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.START;
            drawerLayout.addView(drawer, params);
        }
        super.setContentView(drawerLayout);
        setSupportActionBar(toolbar);

        // The toggle is created only after setSupportActionBar, and syncState draws the drawer
        // indicator on the toolbar at once.
        if (getDrawerLayoutID() != 0) {
            drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.app_name, R.string.app_name);
            drawerLayout.addDrawerListener(drawerToggle);
            drawerToggle.syncState();
        }
    }

    public DrawerLayout getDrawerLayout() {
        return drawerLayout;
    }

    /**
     * This is the full display width in pixels from the resource metrics, not the width of the
     * window or the content frame.
     */
    public int getDeviceWidth() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return metrics.widthPixels;
    }

    public View getSnackBarContainer() {
        return contentFrame;
    }

    public void setSnackbar(Snackbar snackbar) {
        this.snackbar = snackbar;
    }
}
