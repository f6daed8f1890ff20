package com.soltadex.deeplinkin;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import com.smart.customviews.SmartButton;
import com.smart.customviews.SmartEditText;
import com.smart.customviews.SmartSpinner;
import com.smart.framework.SmartUtils;
import com.smart.webservice.SmartWebManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The videos in three tabs: the viewer's (or IN_USERID's), the pending ones and a search, with a
 * sort and a category filter from the video categories.
 */
public class JomVideosActivity extends JomMasterActivity {

    private static final int PENDING = 1, SEARCH = 2;
    private static final String[] SORT_TYPES = {"latest", "mostviewed"};

    private TabLayout tabVideos;
    private ViewPager vpVideos;
    private LinearLayout lnrVideoFilter, lnrVideoSearch;
    private SmartSpinner spnVideoSort, spnVideoCategory;
    private SmartEditText edtVideoSearch;
    private SmartButton btnVideoSearch;
    private JomMyVideosFragment myVideosFragment;
    private JomPendingVideosFragment pendingVideosFragment;
    private JomSearchVideosFragment searchVideosFragment;
    private ArrayList<String> categoryIds = new ArrayList<>();
    private String appliedSort = SORT_TYPES[0];
    private String appliedCategory = "";

    @Override
    public int getLayoutID() {
        return R.layout.jom_videos;
    }

    @Override
    public void initComponents() {
        super.initComponents();
        tabVideos = (TabLayout) findViewById(R.id.tabVideos);
        vpVideos = (ViewPager) findViewById(R.id.vpVideos);
        lnrVideoFilter = (LinearLayout) findViewById(R.id.lnrVideoFilter);
        lnrVideoSearch = (LinearLayout) findViewById(R.id.lnrVideoSearch);
        spnVideoSort = (SmartSpinner) findViewById(R.id.spnVideoSort);
        spnVideoCategory = (SmartSpinner) findViewById(R.id.spnVideoCategory);
        edtVideoSearch = (SmartEditText) findViewById(R.id.edtVideoSearch);
        btnVideoSearch = (SmartButton) findViewById(R.id.btnVideoSearch);
        ArrayAdapter<String> sorts = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.video_sort_types));
        sorts.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnVideoSort.setAdapter(sorts);
        prepareFilters(new JSONArray());

        myVideosFragment = new JomMyVideosFragment();
        myVideosFragment.setArguments(filterArguments(SORT_TYPES[0]));
        pendingVideosFragment = new JomPendingVideosFragment();
        pendingVideosFragment.setArguments(filterArguments(SORT_TYPES[0]));
        searchVideosFragment = new JomSearchVideosFragment();
        final Fragment[] pages = {myVideosFragment, pendingVideosFragment, searchVideosFragment};
        final int[] titles = {R.string.my_videos, R.string.pending_videos, R.string.search};
        setupPages(vpVideos, tabVideos, pages, titles);
    }

    @Override
    public void prepareViews() {
        getCategories();
    }

    @Override
    public void setActionListeners() {
        vpVideos.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                lnrVideoFilter.setVisibility(position == SEARCH ? View.GONE : View.VISIBLE);
                lnrVideoSearch.setVisibility(position == SEARCH ? View.VISIBLE : View.GONE);
            }
        });
        AdapterView.OnItemSelectedListener filterListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                applyFilter();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
        spnVideoSort.setOnItemSelectedListener(filterListener);
        spnVideoCategory.setOnItemSelectedListener(filterListener);
        btnVideoSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SmartUtils.hideSoftKeyboard(JomVideosActivity.this);
                String keyword = edtVideoSearch.getText().toString().trim();
                if (keyword.length() == 0) {
                    edtVideoSearch.setError(getString(R.string.validation_value_required));
                    searchVideosFragment.removeSearch();
                } else {
                    searchVideosFragment.update(keyword);
                }
            }
        });
    }

    @Override
    public void manageAppBar(ActionBar actionBar, Toolbar toolbar, ActionBarDrawerToggle drawerToggle) {
        toolbar.setTitle(getString(R.string.videos));
    }

    /**
     * Filters the tab shown by the chosen sort and category; a choice already applied does nothing.
     */
    private void applyFilter() {
        String sort = SORT_TYPES[Math.max(0, spnVideoSort.getSelectedItemPosition())];
        String category = categoryIds.get(Math.max(0, spnVideoCategory.getSelectedItemPosition()));
        if (sort.equals(appliedSort) && category.equals(appliedCategory)) {
            return;
        }
        appliedSort = sort;
        appliedCategory = category;
        if (vpVideos.getCurrentItem() == PENDING) {
            pendingVideosFragment.filterPendingVideos(sort, category);
        } else {
            myVideosFragment.filterMyVideos(sort, category);
        }
    }

    /**
     * The category filter: every category, then the given ones ({id, name}).
     */
    public void prepareFilters(JSONArray categories) {
        categoryIds = fillCategoryFilter(spnVideoCategory, categories, appliedCategory);
    }

    private void getCategories() {
        SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueMultipart(mediaRequest("getVideoCategories", "videoCategories", new JSONObject(), new SmartWebManager.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(JSONObject response, boolean isValidResponse, int responseCode) {
                if (responseCode == 200) {
                    prepareFilters(response.optJSONArray("categories") == null ? new JSONArray() : response.optJSONArray("categories"));
                }
            }

            @Override
            public void onResponseError() {
            }
        }), null, "", false);
    }
}
