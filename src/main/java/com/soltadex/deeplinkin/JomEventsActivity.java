package com.soltadex.deeplinkin;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.smart.customviews.SmartButton;
import com.smart.customviews.SmartEditText;
import com.smart.customviews.SmartSpinner;
import com.smart.framework.SmartUtils;

import org.json.JSONArray;

import java.util.ArrayList;

/**
 * The events in four tabs: all upcoming ones (with a category filter), the viewer's, past ones
 * and a search by keyword.
 */
public class JomEventsActivity extends JomMasterActivity {

    private static final int ALL = 0, SEARCH = 3;

    private TabLayout tabEvents;
    private ViewPager vpEvents;
    private LinearLayout lnrEventFilter, lnrEventSearch;
    private SmartSpinner spnEventCategory;
    private SmartEditText edtEventSearch;
    private SmartButton btnEventSearch;
    private JomAllEventsFragment allEventsFragment;
    private JomSearchEventFragment searchEventFragment;
    private ArrayList<String> categoryIds = new ArrayList<>();
    private String appliedCategory = "";

    @Override
    public int getLayoutID() {
        return R.layout.jom_events;
    }

    @Override
    public void initComponents() {
        super.initComponents();
        tabEvents = (TabLayout) findViewById(R.id.tabEvents);
        vpEvents = (ViewPager) findViewById(R.id.vpEvents);
        lnrEventFilter = (LinearLayout) findViewById(R.id.lnrEventFilter);
        lnrEventSearch = (LinearLayout) findViewById(R.id.lnrEventSearch);
        spnEventCategory = (SmartSpinner) findViewById(R.id.spnEventCategory);
        edtEventSearch = (SmartEditText) findViewById(R.id.edtEventSearch);
        btnEventSearch = (SmartButton) findViewById(R.id.btnEventSearch);
        prepareFilters(new JSONArray());

        allEventsFragment = new JomAllEventsFragment();
        allEventsFragment.setFilterType("");
        searchEventFragment = new JomSearchEventFragment();
        final Fragment[] pages = {allEventsFragment, new JomMyEventsFragment(), new JomPastEventsFragment(), searchEventFragment};
        final int[] titles = {R.string.all_events, R.string.my_events, R.string.past_events, R.string.search};
        setupPages(vpEvents, tabEvents, pages, titles);
    }

    @Override
    public void setActionListeners() {
        vpEvents.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                lnrEventFilter.setVisibility(position == ALL ? View.VISIBLE : View.GONE);
                lnrEventSearch.setVisibility(position == SEARCH ? View.VISIBLE : View.GONE);
            }
        });
        spnEventCategory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String category = categoryIds.get(position);
                if (!category.equals(appliedCategory)) {
                    appliedCategory = category;
                    allEventsFragment.filterAllEvents(category);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        btnEventSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SmartUtils.hideSoftKeyboard(JomEventsActivity.this);
                String keyword = edtEventSearch.getText().toString().trim();
                if (keyword.length() == 0) {
                    edtEventSearch.setError(getString(R.string.validation_value_required));
                    searchEventFragment.removeSearch();
                } else {
                    searchEventFragment.update(keyword);
                }
            }
        });
    }

    @Override
    public void manageAppBar(ActionBar actionBar, Toolbar toolbar, ActionBarDrawerToggle drawerToggle) {
        toolbar.setTitle(getString(R.string.events));
    }

    /**
     * The category filter: every category, then the given ones ({id, name}).
     */
    public void prepareFilters(JSONArray categories) {
        categoryIds = fillCategoryFilter(spnEventCategory, categories, appliedCategory);
    }
}
