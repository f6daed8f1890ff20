/*
 * Builds a three-page tabbed pager of album lists: the given user's own albums, group albums and
 * event albums. Each page starts with the first sort type. A sort chosen in the spinner is sent
 * only to the page showing at that moment. Results for request code 200 are passed by hand to the
 * first page's fragment.
 */
package com.soltadex.deeplinkin;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.smart.customviews.SmartSpinner;

/**
 * The albums in three tabs: the viewer's (or IN_USERID's), groups' and events' albums, with a
 * sort. Opened from a group (IN_GROUP_ID) it shows the groups' albums. A result of an album
 * opened from the first tab (request code 200) goes to that tab.
 */
public class JomAlbumsActivity extends JomMasterActivity {

    /**
     * Only results with this request code are forwarded, and only to myAlbumsFragment.
     */
    private static final int SET_PROFILE_COVER = 200;
    /**
     * Indexed by spinner position, so R.array.album_sort_types lists its entries in this order,
     * and each of its positions must exist here.
     */
    private static final String[] SORT_TYPES = {"latest", "alphabetical"};

    private TabLayout tabAlbums;
    private ViewPager vpAlbums;
    private SmartSpinner spnAlbumSort;
    private JomMyAlbumsFragment myAlbumsFragment;
    private JomAlbumsGroupFragment groupAlbumsFragment;
    private JomAlbumsEventFragment eventAlbumsFragment;
    /**
     * A single value for all three pages, so choosing the sort already applied does nothing,
     * whichever tab is showing.
     */
    private String appliedSort = SORT_TYPES[0];

    @Override
    public int getLayoutID() {
        return R.layout.jom_albums;
    }

    @Override
    public void initComponents() {
        super.initComponents();
        tabAlbums = (TabLayout) findViewById(R.id.tabAlbums);
        vpAlbums = (ViewPager) findViewById(R.id.vpAlbums);
        spnAlbumSort = (SmartSpinner) findViewById(R.id.spnAlbumSort);
        ArrayAdapter<String> sorts = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.album_sort_types));
        sorts.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnAlbumSort.setAdapter(sorts);

        // A missing IN_USERID becomes "0", which is what the first page's fragment is given.
        String userId = getIntent().getStringExtra("IN_USERID") == null ? "0" : getIntent().getStringExtra("IN_USERID");
        myAlbumsFragment = new JomMyAlbumsFragment(userId);
        myAlbumsFragment.setArguments(arguments());
        groupAlbumsFragment = new JomAlbumsGroupFragment();
        groupAlbumsFragment.setArguments(arguments());
        eventAlbumsFragment = new JomAlbumsEventFragment();
        eventAlbumsFragment.setArguments(arguments());
        final Fragment[] pages = {myAlbumsFragment, groupAlbumsFragment, eventAlbumsFragment};
        final int[] titles = {R.string.my_albums, R.string.group_albums, R.string.event_albums};
        setupPages(vpAlbums, tabAlbums, pages, titles);
        // A group id in the intent opens the group albums page at index 1.
        if (getIntent().getStringExtra("IN_GROUP_ID") != null) {
            vpAlbums.setCurrentItem(1);
        }
    }

    @Override
    public void setActionListeners() {
        spnAlbumSort.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String sort = SORT_TYPES[position];
                // The spinner also reports its first selection; position 0 equals the starting
                // appliedSort, so that call returns without reloading.
                if (sort.equals(appliedSort)) {
                    return;
                }
                appliedSort = sort;
                // Page 0 is the user's own albums and page 1 the group albums; any other page is
                // treated as event albums.
                if (vpAlbums.getCurrentItem() == 0) {
                    myAlbumsFragment.filterMyAlbums(sort);
                } else if (vpAlbums.getCurrentItem() == 1) {
                    groupAlbumsFragment.filterGroupAlbums(sort);
                } else {
                    eventAlbumsFragment.filterEventAlbums(sort);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @Override
    public void manageAppBar(ActionBar actionBar, Toolbar toolbar, ActionBarDrawerToggle drawerToggle) {
        // Only the title is set here; super.manageAppBar is not called.
        toolbar.setTitle(getString(R.string.albums));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SET_PROFILE_COVER) {
            // The fragment does not get this result on its own, so it is passed on by hand; the
            // other pages get none.
            myAlbumsFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    private Bundle arguments() {
        // A new Bundle for each fragment, each starting with the first sort type, which matches
        // the initial appliedSort.
        Bundle bundle = new Bundle();
        bundle.putString("IN_FILTER_TYPE", SORT_TYPES[0]);
        return bundle;
    }
}
