package com.soltadex.deeplinkin;

import android.content.ContentValues;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.Stack;

/**
 * The photos of an album (IN_ALBUM_ID, IN_ALBUM_TITLE) in pages of 6: each full page that
 * loads brings the next one.
 */
public class JomAlbumsDetailActivity extends JomMasterActivity {

    private static final int PAGE_SIZE = 6;

    /**
     * The number of photos of the page that loaded last.
     */
    public static int IN_PHOTO_COUNT;

    private final Stack<JomAlbumPhotosFragment> photoFragmentStack = new Stack<>();
    private ArrayList<ContentValues> IN_ALBUM = new ArrayList<>();
    private ViewPager vpAlbumPages;
    private ProgressBar pbrAlbumOverlay;
    private FragmentPagerAdapter pagerAdapter;

    @Override
    public int getLayoutID() {
        return R.layout.jom_albums_detail;
    }

    @Override
    public void initComponents() {
        super.initComponents();
        ContentValues album = new ContentValues();
        album.put("id", getIntent().getStringExtra("IN_ALBUM_ID"));
        album.put("name", getIntent().getStringExtra("IN_ALBUM_TITLE"));
        IN_ALBUM.add(album);
        vpAlbumPages = (ViewPager) findViewById(R.id.vpAlbumPages);
        pbrAlbumOverlay = (ProgressBar) findViewById(R.id.pbrAlbumOverlay);
        pagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return photoFragmentStack.get(position);
            }

            @Override
            public int getCount() {
                return photoFragmentStack.size();
            }
        };
        addPage();
        vpAlbumPages.setAdapter(pagerAdapter);
    }

    @Override
    public void manageAppBar(ActionBar actionBar, Toolbar toolbar, ActionBarDrawerToggle drawerToggle) {
        super.manageAppBar(actionBar, toolbar, drawerToggle);
        toolbar.setTitle(getIntent().getStringExtra("IN_ALBUM_TITLE"));
    }

    private void addPage() {
        JomAlbumPhotosFragment page = new JomAlbumPhotosFragment(photoFragmentStack.size() + 1, 0, IN_ALBUM);
        page.setInitial(true);
        photoFragmentStack.push(page);
    }

    /**
     * A page has loaded: a full page means there may be more, so the next page follows it.
     */
    public void preparePhotosView() {
        removeOverlay();
        if (IN_PHOTO_COUNT == PAGE_SIZE) {
            addPage();
            pagerAdapter.notifyDataSetChanged();
        }
    }

    public void removeOverlay() {
        pbrAlbumOverlay.setVisibility(View.GONE);
    }

    public Stack<JomAlbumPhotosFragment> getPhotoFragmetStack() {
        return photoFragmentStack;
    }
}
