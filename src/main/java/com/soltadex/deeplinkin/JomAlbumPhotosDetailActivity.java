/*
 * Pages through the list of photo rows passed in the intent, one fragment per photo. The toolbar
 * title shows the current place as "n / total", and it updates after each page change.
 */
package com.soltadex.deeplinkin;

import android.content.ContentValues;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;

import java.util.ArrayList;

/**
 * The photos of IN_PHOTO_LIST one at a time, starting at IN_SELECTED_INDEX.
 */
public class JomAlbumPhotosDetailActivity extends JomMasterActivity {

    /**
     * Stays an empty list when the extra is absent, which leaves the pager with no pages.
     */
    private ArrayList<ContentValues> IN_PHOTO_LIST = new ArrayList<>();
    private ViewPager vpPhotos;
    private Toolbar toolbar;

    @Override
    public int getLayoutID() {
        return R.layout.jom_album_photos_detail;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void initComponents() {
        super.initComponents();
        if (getIntent().getSerializableExtra("IN_PHOTO_LIST") != null) {
            IN_PHOTO_LIST = (ArrayList<ContentValues>) getIntent().getSerializableExtra("IN_PHOTO_LIST");
        }
        vpPhotos = (ViewPager) findViewById(R.id.vpPhotos);
        vpPhotos.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Each page is built from its own photo's ContentValues.
                return new JomAlbumPhotosDetailFragment(IN_PHOTO_LIST.get(position));
            }

            @Override
            public int getCount() {
                return IN_PHOTO_LIST.size();
            }
        });
        // The start index is capped at the last photo: with 5 photos an index of 9 opens index 4,
        // and with no photos max(0, -1) gives 0.
        vpPhotos.setCurrentItem(Math.min(getIntent().getIntExtra("IN_SELECTED_INDEX", 0), Math.max(0, IN_PHOTO_LIST.size() - 1)));
    }

    @Override
    public void setActionListeners() {
        vpPhotos.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showPosition();
            }
        });
    }

    @Override
    public void manageAppBar(ActionBar actionBar, Toolbar toolbar, ActionBarDrawerToggle drawerToggle) {
        super.manageAppBar(actionBar, toolbar, drawerToggle);
        // Kept so that page changes can retitle the toolbar; showPosition does nothing until this
        // is set.
        this.toolbar = toolbar;
        showPosition();
    }

    private void showPosition() {
        if (toolbar != null) {
            // Shown one-based, so the third of seven photos reads "3 / 7".
            toolbar.setTitle((vpPhotos.getCurrentItem() + 1) + " / " + IN_PHOTO_LIST.size());
        }
    }
}
