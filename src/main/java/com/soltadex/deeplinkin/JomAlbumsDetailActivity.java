package com.soltadex.deeplinkin;

import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;

import java.util.Stack;

/**
 * The photos of an album, in pages.
 */
public class JomAlbumsDetailActivity extends JomMasterActivity {

    public static int IN_PHOTO_COUNT;

    private final Stack<JomAlbumPhotosFragment> photoFragmentStack = new Stack<>();

    public void preparePhotosView() {
    }

    public void removeOverlay() {
    }

    public Stack<JomAlbumPhotosFragment> getPhotoFragmetStack() {
        return photoFragmentStack;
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
