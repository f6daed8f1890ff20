/*
 * Shows the groups in a pager of two tabs, all groups and pending invitations, under two spinners
 * for sort and category. initComponents builds the sort spinner and a category filter that holds
 * only the every-category entry. It also builds the two fragments, each starting with the first
 * sort and no category. A selection in either spinner runs applyFilter, which compares the choice
 * with appliedSort and appliedCategory and passes a new choice only to the fragment of the tab in
 * view. prepareFilters, resetSortFilter and hideCategoryFilter are public so that other code can
 * refill, reset or hide the filters.
 */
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

import com.smart.customviews.SmartSpinner;

import org.json.JSONArray;

import java.util.ArrayList;

/**
 * The groups in two tabs, all and the pending invitations, with a sort and (for all) a category
 * filter.
 */
public class JomGroupsActivity extends JomMasterActivity {

    /**
     * Spinner positions index this array, so R.array.group_sort_types must list its three captions
     * in this same order; position 2, for example, sends "mostmembers".
     */
    private static final String[] SORT_TYPES = {"latest", "alphabetical", "mostmembers"};

    private SmartSpinner spnGroupSort, spnGroupCategory;
    private TabLayout tabGroups;
    private ViewPager vpGroups;
    private JomAllGroupsFragment allGroupsFragment;
    private JomPendingGroupsFragment pendingGroupsFragment;
    /**
     * Category ids in spinner order, with "" at position 0 for every category; each prepareFilters
     * call replaces the whole list.
     */
    private ArrayList<String> categoryIds = new ArrayList<>();
    /**
     * The filter last passed to a fragment, kept so that a repeated selection event does not
     * reload the list.
     */
    private String appliedSort = SORT_TYPES[0];
    private String appliedCategory = "";

    @Override
    public int getLayoutID() {
        return R.layout.jom_groups;
    }

    @Override
    public void initComponents() {
        super.initComponents();
        spnGroupSort = (SmartSpinner) findViewById(R.id.spnGroupSort);
        spnGroupCategory = (SmartSpinner) findViewById(R.id.spnGroupCategory);
        tabGroups = (TabLayout) findViewById(R.id.tabGroups);
        vpGroups = (ViewPager) findViewById(R.id.vpGroups);
        ArrayAdapter<String> sorts = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.group_sort_types));
        sorts.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnGroupSort.setAdapter(sorts);
        // An empty array gives a filter with only the every-category entry until categories arrive
        // through prepareFilters.
        prepareFilters(new JSONArray());

        allGroupsFragment = new JomAllGroupsFragment();
        allGroupsFragment.setArguments(filterArguments(SORT_TYPES[0]));
        pendingGroupsFragment = new JomPendingGroupsFragment();
        pendingGroupsFragment.setArguments(filterArguments(SORT_TYPES[0]));
        setupPages(vpGroups, tabGroups, new Fragment[]{allGroupsFragment, pendingGroupsFragment}, new int[]{R.string.all_groups, R.string.pending_groups});
    }

    @Override
    public void setActionListeners() {
        AdapterView.OnItemSelectedListener filterListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                applyFilter();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
        spnGroupSort.setOnItemSelectedListener(filterListener);
        spnGroupCategory.setOnItemSelectedListener(filterListener);
    }

    @Override
    public void manageAppBar(ActionBar actionBar, Toolbar toolbar, ActionBarDrawerToggle drawerToggle) {
        toolbar.setTitle(getString(R.string.groups));
    }

    /**
     * Filters the tab shown by the chosen sort and category; a choice that is already applied
     * does nothing.
     */
    private void applyFilter() {
        // Math.max turns the -1 (AdapterView.INVALID_POSITION) that a spinner reports with nothing
        // selected into 0, which means the first sort or every category.
        String sort = SORT_TYPES[Math.max(0, spnGroupSort.getSelectedItemPosition())];
        String category = categoryIds.get(Math.max(0, spnGroupCategory.getSelectedItemPosition()));
        if (sort.equals(appliedSort) && category.equals(appliedCategory)) {
            return;
        }
        appliedSort = sort;
        appliedCategory = category;
        // Only the tab in view is filtered, and the pending fragment receives the sort alone.
        if (vpGroups.getCurrentItem() == 0) {
            allGroupsFragment.filterAllGroups(sort, category);
        } else {
            pendingGroupsFragment.filterPendingGroups(sort);
        }
    }

    /**
     * Back to the newest groups of every category, with the category filter shown.
     */
    public void resetSortFilter() {
        // The applied values are reset before the selections change, so if those selections fire
        // the listener, applyFilter finds the choice already applied and returns without
        // reloading.
        appliedSort = SORT_TYPES[0];
        appliedCategory = "";
        spnGroupSort.setSelection(0);
        spnGroupCategory.setSelection(0);
        spnGroupCategory.setVisibility(View.VISIBLE);
    }

    /**
     * The category filter: every category, then the given ones ({id, name}).
     */
    public void prepareFilters(JSONArray categories) {
        // Passing appliedCategory keeps the current category selected when the list is refilled;
        // if its id is no longer among the new categories, the filter falls back to position 0.
        categoryIds = fillCategoryFilter(spnGroupCategory, categories, appliedCategory);
    }

    public void hideCategoryFilter() {
        spnGroupCategory.setVisibility(View.GONE);
    }
}
